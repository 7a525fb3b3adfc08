/*
 * Lists the non-hidden entries of the app folder whose paths end in ".ceoff", with directories
 * first, and lets the user pick, share or delete them. subscribeInitObserver scans the folder on
 * an IO thread. Back on the main thread, it installs a new FileAdapter and hides the share bar. It
 * runs when the view is created and again after each successful delete. Row buttons go through
 * ItemClickListener: share opens the share bar for the WeChat and email targets, and trash deletes
 * the file off the main thread. Tapping a row asks for confirmation before handing the path to the
 * registered FileClickListener.
 */
package zalronia.venom.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import zalronia.venom.R;
import zalronia.venom.TrillionApplication;
import zalronia.venom.dialog.SyncedSettingDialog;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.NetworkUtil;
import zalronia.venom.utils.ToastUtil;
import zalronia.venom.view.listener.FileClickListener;

public class FileListFragment extends BaseFragment {
    private static final String TAG = FileListFragment.class.getSimpleName();

    private ListView fileListView = null;
    private Stack<String> filePathStack = null;

    // 分享布局相关变量及静态量
    private static final int CLICK_TYPE_SHARE = 1;
    private static final int CLICK_TYPE_TRASH = 2;
    /**
     * Request code given to the email chooser; onActivityResult only logs it, so no outcome of the
     * send is acted on.
     */
    private static final int REQUEST_SEND_EMAIL = 1000;
    private View shareLayout;
    private View shareWechatImage;
    private View shareEmailImage;
    private int currSharePosition = 0;  //当前点击分享的位置

    /**
     * Optional; while it is null, tapping a row does nothing at all, not even showing the
     * confirmation dialog.
     */
    private FileClickListener fileClickListener;

    private Subscription navigationButtonSubscription = null;

    /**
     * Must be set before the user taps a row, because the item click handler checks it at tap
     * time.
     */
    public void setFileClickListener(FileClickListener fileClickListener) {
        this.fileClickListener = fileClickListener;
    }

    @Override
    public ToolbarViewHolder getToolBarViewHolder() {
        ToolbarViewHolder holder = new ToolbarViewHolder();
        holder.titleId = R.string.file_list;
        holder.isShareEnabled = false;
        holder.navigationButtonTextId = R.string.toolbar_back_button_text;
        return holder;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);
        fileListView = (ListView) view.findViewById(R.id.file_list);

        fileListView.setOnItemClickListener(fileListItemClickListener);

        shareLayout = view.findViewById(R.id.shareLayout);
        shareWechatImage = view.findViewById(R.id.shareWechatImage);
        shareEmailImage = view.findViewById(R.id.shareEmailImage);

        // The stack and the views must exist before subscribeInitObserver runs, because its
        // main-thread callback writes to all of them.
        filePathStack = new Stack<>();
        subscribeInitObserver();

        shareWechatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toShareWechat();
            }
        });

        shareEmailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toShareEmail();
            }
        });

        return view;
    }

    /**
     * One comparator instance, reused by every sort in subscribeInitObserver.
     */
    private final FileComparator COMPARATOR = new FileComparator();

    /**
     * Orders directories before files, and each group by name using String.compareTo, which
     * compares char codes and is case-sensitive. For example, "B.ceoff" sorts before "a.ceoff",
     * and a directory compared with a file returns -1.
     */
    private class FileComparator
            implements Comparator<File>
    {
        @Override
        public int compare(final File file1, final File file2)
        {
            if (
                    (file1.isDirectory()  && !file2.isDirectory()) ||
                            (!file1.isDirectory() &&  file2.isDirectory())
                    )
            {
                return file1.isDirectory() ? -1 : 1;
            } // Directories go before files.
            else if (file1.isDirectory() && file2.isDirectory())
            {
                return file1.getName().compareTo(file2.getName());
            } // Sort directories by name.
            else // Both are the files. Sort by name.
            {
                return file1.getName().compareTo(file2.getName());
            }
        } // compare

    } // class FileComparator

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Looks up the tapped File in the current adapter by position. With a listener set, it shows a
     * confirmation dialog. Confirm passes the absolute path on, goes back and closes the dialog;
     * cancel only closes it.
     */
    private AdapterView.OnItemClickListener fileListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File clickFile = (File) fileListView.getAdapter().getItem(position);
            LogUtil.d(TAG, "点击了文件:" + clickFile.getAbsoluteFile());

            if (fileClickListener != null) {
                SyncedSettingDialog dialog = new SyncedSettingDialog(getActivity());
                dialog.setOnDialogListener(new SyncedSettingDialog.OnDialogListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        fileClickListener.fileClick(clickFile.getAbsolutePath());
                        // The path is handed over before navigating back, so the receiver has it
                        // before this screen is left.
                        getActivity().onBackPressed();
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * Wraps the sorted array built by the scan; item ids are simply the array indices.
     */
    private class FileAdapter extends BaseAdapter {
        private File[] files = null;

        public FileAdapter(File[] files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            // files is not null here, because the scan drops a null listing before any adapter is
            // built.
            return files.length;
        }

        @Override
        public Object getItem(int i) {
            return files[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewHolder holder = null;

            // A row view is inflated only when none is recycled; a recycled row carries its holder
            // as a keyed tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_fragment_filelist_item,
                        null);
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) convertView
                        .getTag(R.id.activity_filelist_file_title);
            }

            // Child views and both click listeners are rebound on every call, so a recycled row
            // gets listeners carrying its new position rather than the one it was first built for.
            holder.fileName = ((TextView) convertView
                    .findViewById(R.id.file_title));
            //即点分享，又点删除
            holder.shareImageButton = ((ImageView) convertView
                    .findViewById(R.id.share_button));
            holder.shareImageButton.setOnClickListener(new ItemClickListener(CLICK_TYPE_SHARE, position));
            holder.trashButton = ((ImageView) convertView.findViewById(R.id.trash_button));
            holder.trashButton.setOnClickListener(new ItemClickListener(CLICK_TYPE_TRASH, position));

            holder.fileName.setText(files[position].getName());

            // Stored under a resource id key so that the recycled-row branch above can fetch the
            // same holder back.
            convertView.setTag(R.id.activity_filelist_file_title, holder);
            return convertView;
        }

        private class ViewHolder {
            TextView fileName;
            ImageView shareImageButton;
            ImageView trashButton;
        }
    }

    /**
     * Holds the row position and action captured when the row was bound; any type other than
     * CLICK_TYPE_SHARE is treated as a delete.
     */
    private class ItemClickListener implements View.OnClickListener {
        int position = -1;
        int clickType = -1;

        public ItemClickListener(int clickType, int position) {
            this.clickType = clickType;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (clickType == CLICK_TYPE_SHARE) {
                onItemSharedClick(position);
            } else {
                onItemTrashClick(position);
            }

        }
    }

    /**
     **************************************************
     * @see 分享
     **************************************************
     */
    private void onItemSharedClick(int position) {
        // Only reveals the share bar; sharing itself starts when one of its two icons is tapped.
        shareLayout.setVisibility(View.VISIBLE);
        // The remembered position is read later by both share targets; a list refresh closes
        // the share bar, so it always refers to a row of the list on screen.
        currSharePosition = position;
    }

    /**
     * Without a network connection it only shows a toast. Otherwise it reads the file at
     * currSharePosition from the adapter and hands its absolute path to the application's WeChat
     * share.
     */
    private void toShareWechat() {
        if (NetworkUtil.isNetworkConnected(getActivity()))  {
            File clickFile = (File) fileListView.getAdapter().getItem(currSharePosition);
            String uri = clickFile.getAbsolutePath();
            ((TrillionApplication) getActivity().getApplication()).shareToWechat(uri);
        } else {
            ToastUtil.ToastLong(getActivity(), R.string.network_disconnect);
        }
    }

    /**
     * 发送邮件到用户邮箱
     */
    private void toShareEmail() {
        // Opens a chooser for ACTION_SEND with the file attached as a file Uri and its name as the
        // subject; the generic binary type lets any sending app accept it. Without a network it
        // only shows a toast.
        if (NetworkUtil.isNetworkConnected(getActivity())) {
            File clickFile = (File) fileListView.getAdapter().getItem(currSharePosition);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_SUBJECT, clickFile.getName());
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clickFile));
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_email_software)), REQUEST_SEND_EMAIL);
        } else {
            ToastUtil.ToastLong(getActivity(), R.string.network_disconnect);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "requestCode=" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onItemTrashClick(int position) {
        // Deletes the row's file. Missing or unreadable files are filtered out, so nothing further
        // happens for them. The delete runs on an IO thread and its result returns to the main
        // thread. Only a successful delete triggers a rescan, which also hides the share bar; a
        // failed one leaves the list unchanged.
        Observable.just((File) fileListView.getAdapter().getItem(position))
                .filter(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        LogUtil.d(TAG, "file :" + file.getName() + ", is exists ? " + file.exists() + ", canRead ?" + file.canRead());
                        return (file.exists() && file.canRead());
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        return file.delete();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isDelete) {
                        LogUtil.d(TAG, "delete success ? " + isDelete);
                        if (isDelete) {
                            subscribeInitObserver();
                        }
                    }
                });
    }

    /**
     * Scans AppUtils.APP_PATH on an IO thread: it creates the folder if needed, lists it, keeps
     * non-hidden entries ending in ".ceoff", sorts them and wraps them in an adapter. For example,
     * ".x.ceoff", "b.ceoff" and "notes.txt" yield only b.ceoff. The empty onError leaves the
     * previous list on screen.
     */
    private void subscribeInitObserver() {
        final File file = new File(AppUtils.APP_PATH);
        Observable.just(file)
                .subscribeOn(Schedulers.io())
                .map(new Func1<File, File[]>() {
                    @Override
                    public File[] call(File s) {
                        // Reads the captured file rather than the parameter s; both refer to the
                        // same object passed to just.
                        if (!file.exists()) {
                            file.mkdir();
                        }
                        return file.listFiles();
                    }
                })
                .filter(new Func1<File[], Boolean>() {
                    @Override
                    public Boolean call(File[] files) {
                        // listFiles returns null when the path is not a readable directory;
                        // dropping that value ends the chain without touching the UI.
                        return files != null;
                    }
                })
                .map(new Func1<File[], File[]>() {
                    @Override
                    public File[] call(File[] files) {
                        ArrayList<File> fileList = new ArrayList<File>();

                        for (File aFile : files) {
                            if (aFile.isHidden()) {
                                continue;
                            }

                            String path = aFile.getPath();

                            if (path.endsWith(".ceoff")) {
                                fileList.add(aFile);
                            }
                        }
                        return fileList.toArray(new File[fileList.size()]);
                    }
                })
                .flatMap(new Func1<File[], Observable<FileAdapter>>() {
                    @Override
                    public Observable<FileAdapter> call(File[] files) {
                        // Sorting happens before the adapter is built, so the array order is the
                        // display order.
                        Arrays.sort(files, COMPARATOR);
                        return Observable.just(new FileAdapter(files));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FileAdapter>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(FileAdapter fileAdapter) {
                        // Runs on the main thread since it touches views. The new adapter replaces
                        // the old one, and the share bar is hidden along with it.
                        filePathStack.push(file.getAbsolutePath());
                        fileListView.setAdapter(fileAdapter);
                        shareLayout.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onFragmentSelectedChange(boolean isFragmentSelected) {

    }
}
