/*
 * Hosts four bottom tabs and links their fragments to a DSP device on a Bluetooth serial link.
 * Each tab owns a stack of fragments: selecting a tab shows the top of its stack, pages such as
 * the file list are pushed above it, and Back pops them again. Device bytes reach
 * handleDataPacket, which acts on the request type SendManager is waiting on. After connecting,
 * the app handshakes, reads the active profile, its coefficients and the profile names, then
 * fetches the password. currentProfile is shared by replies, opened files and fragments, and each
 * change is announced on RxDspBus and as a broadcast.
 */
package zalronia.venom;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import zalronia.venom.bluetooth.BluetoothSppService;
import zalronia.venom.bluetooth.RxDspBus;
import zalronia.venom.dsp.DspCeoff;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.dsp.ReceiveReport;
import zalronia.venom.entity.AppInfo;
import zalronia.venom.entity.Bypass;
import zalronia.venom.entity.Channel;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.entity.DspSource;
import zalronia.venom.entity.FilterType;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Profile;
import zalronia.venom.events.DeviceConnectEvent;
import zalronia.venom.events.ProfileUpdateEvent;
import zalronia.venom.fragments.BaseFragment;
import zalronia.venom.fragments.ChannelFragment;
import zalronia.venom.fragments.DelayFragment;
import zalronia.venom.fragments.EqualizerFragment;
import zalronia.venom.fragments.FileListFragment;
import zalronia.venom.fragments.FragmentIds;
import zalronia.venom.fragments.HomeFragment;
import zalronia.venom.fragments.ProfileBurnFragment;
import zalronia.venom.fragments.WelcomeFragment;
import zalronia.venom.manager.SendManager;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.ByteUtils;
import zalronia.venom.utils.Common;
import zalronia.venom.utils.DebugHelper;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ToastUtil;
import zalronia.venom.utils.WindowUtil;
import zalronia.venom.view.listener.FileClickListener;

public class MainActivity extends BaseActivity implements
        BaseFragment.OnVenomFragmentListener {

    private final static String TAG = MainActivity.class.getSimpleName();
    /**
     * Static flag set when Back on a root page adds WelcomeFragment; while it is true the next
     * Back finishes the activity, and onCreate resets it to false.
     */
    public static boolean isWelcomePageShow = false;
    /**
     * Height of the visible window frame taken at the first global layout; later layouts compare
     * against it to tell whether the soft keyboard is up.
     */
    public static int firstHeight;
    private TabLayout footTabLayout = null;
    private Toolbar toolbar = null;
    private TextView toolbarTitleTextView = null;
    private TextView toolbarNavigationView = null;
    private ImageView toolbarTitleImageView = null;
    private ImageView toolbarShareView = null;
    private TextView modifyPasswordBtn = null;
    private FragmentManager fragmentManager;
    /**
     * Fragment now on screen, set by showFragment and replaceFragment; updateToolBar reads its
     * toolbar holder, so it must be non-null before any toolbar update.
     */
    private BaseFragment currentFragment = null;
    /**
     * Profile state shared by the whole screen: device replies, opened files and fragments all
     * change this object, and saveCurrentProfile can swap it for another.
     */
    private Profile currentProfile = null;
    private Handler mHandler;
    /**
     * Parse state for a multi-packet profile reply; it is renewed together with abyData before
     * each read so old packets never mix with a new reply.
     */
    private ReceiveReport receiveReport = null;// 接收到的指令集

    private DspCommandManager commandManager = new DspCommandManager();
    private BluetoothSppService bluetoothSppService;
    private SendManager sendManager;
    // header tab states
    private boolean mIsFactorySelected = false;
    /**
     * mIsFactorySelected zeroes delays in changeHeadUnit and sets the toolbar colour outside the
     * equalizer tab; mIsEqOffSelected sets that colour on the equalizer tab and is refreshed from
     * the profile's eqBypass after each coefficient read.
     */
    private boolean mIsEqOffSelected = false;

    /**
     * Raised by fragments through profileIndexChanged(); the next showFragment on the equalizer,
     * delay or channel tab clears it and reads the profile again once.
     */
    private boolean profileIndexChanged = false;
    /**
     * Set by updateToolBar when the current fragment gives its own navigation button text.
     */
    private boolean isBackBtnShow = false;
    private boolean isEqPageShow = false;

    private Stack<BaseFragment> homeStack = new Stack<>();
    private Stack<BaseFragment> equalizerStack = new Stack<>();
    private Stack<BaseFragment> delayStack = new Stack<>();
    private Stack<BaseFragment> channelStack = new Stack<>();
    /**
     * Maps each FragmentIds ordinal to its tab's stack; initFragments gives each stack one root
     * page, and removeTopFragmentInStack never pops below that root. onBackPressed looks this
     * array up by tab position directly, so the tab order in initTabViews must match the ordinals.
     */
    private SparseArray<Stack<BaseFragment>> fragments = new SparseArray<>();


    /**
     * 设置密码对话框的内容
     */
    private String phone;
    /**
     * phone and password hold the last values typed in the set or modify dialog; appInfo only
     * takes them when handleDataPacket sees the device reply to that request.
     */
    private String password;
    private AppInfo appInfo;
    /**
     * Bytes of a profile reply gathered over several packets; getProfileWithIndex and
     * handleReadProfile reset it to an empty array.
     */
    private byte[] abyData;
    /**
     * Created in initValue and not cancelable; dismissed by a finished sync, the syncedTimeOut
     * watchdog, a receive error or the end of a full settings send.
     */
    private ProgressDialog progressDialog;
    /**
     * Keeps toOpenBluetooth from stacking a second prompt while one is on screen; reset when
     * either dialog button is tapped.
     */
    private boolean isBtDialogOpen = false;
    /**
     * Set when the user refuses to turn on Bluetooth or denies location; toConnectDevice clears it
     * once, so the next Home display does not prompt again at once.
     */
    private boolean isRejectOpenBT = false;
    /**
     * Shared error callback for the Rx subscriptions; its body is empty, so a failing stream just
     * terminates without output.
     */
    private Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
        }
    };

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A blank profile exists before initValue and the fragments run, so getCurrentProfile
        // never returns null at startup.
        currentProfile = new Profile();
        isWelcomePageShow = false;
        initToolbars();
        initFragments();
        initTabViews();
        // initValue must run before the first showFragment, because showFragment(HOME) reaches
        // toConnectDevice, which uses bluetoothSppService and the permission checks.
        initValue();

        // select home tab
        showFragment(FragmentIds.HOME);
        // The listener is registered only after Home has been shown directly, so that first
        // display skips subscribeTabSelectChangedObservable and its authorisation check.
        footTabLayout.addOnTabSelectedListener(tabSelectedListener);
        // When the app is launched to open a file, that file's data URI is loaded into the
        // profile.
        if (getIntent() != null && getIntent().getData() != null) {
            LogUtil.d(TAG, "onCreate 用APP打开文件");
            subscribeStartByFileObserver(getIntent().getData());
        }
        initKeyboard();
    }

    private boolean mIsFirstLayout = true;
    private boolean mHasKeyboard = false;
    /**
     * Detects the soft keyboard by height: if the first frame is 1800 px high and a later one is
     * 1000 px, the difference 800 beats mJudgeKeyboardHeight and open (-3) is reported; back to
     * 1800 the difference is 0 and closed (-2) is reported. mHasKeyboard limits reports to real
     * changes of state.
     */
    private void initKeyboard() {
        globalView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        //r will be populated with the coordinates of your view that area still visible.
                        globalView.getWindowVisibleDisplayFrame(r);

                        // The very first layout only records the baseline height and reports
                        // nothing.
                        if (mIsFirstLayout) {
                            mIsFirstLayout = false;
                            firstHeight = r.height();

                        } else {
                            final int heightDiff = firstHeight - r.height();

                            // A frame taller than the baseline gives a negative difference and is
                            // ignored, leaving the keyboard state unchanged.
                            if (heightDiff < 0) {
                                return;
                            }

                            if (!mHasKeyboard && (heightDiff > mJudgeKeyboardHeight)) {
                                mHasKeyboard = true;
                                onKeyboardStateChanged(-3);
                            } else if (mHasKeyboard && (heightDiff < mJudgeKeyboardHeight)) {
                                mHasKeyboard = false;
                                onKeyboardStateChanged(-2);
                            }
                        }
                    }
                });
    }

    public static boolean isKeyboardOpen = false;

    /**
     * Acts only when the application reports activity type 1; -2 clears isKeyboardOpen and -3 sets
     * it, each also passed to currentFragment, and any other value is ignored.
     */
    public void onKeyboardStateChanged(int state) {
        if (TrillionApplication.get().getCurrActivityType() == 1) {
            switch (state) {
                case -2:
                    isKeyboardOpen = false;
                    LogUtil.d(TAG, "收起键盘");
                    if (currentFragment != null) {
                        currentFragment.onSoftKeyBoardHide();
                    }
                    break;

                case -3:
                    isKeyboardOpen = true;
                    LogUtil.d(TAG, "打开键盘");
                    if (currentFragment != null) {
                        currentFragment.onSoftKeyBoardOpen();
                    }
                    break;
            }
        }
    }

    /**
     * Builds four tabs from the customise_tab layout, each with a title and icon; the order Home,
     * crossover, delay, channel sets positions 0 to 3, which FragmentIds.forIntentValue and the
     * fragments array both use.
     */
    private void initTabViews() {
        footTabLayout = (TabLayout) findViewById(R.id.foot_tab);
        // home tab
        TabLayout.Tab tab = footTabLayout.newTab();
        View tabView = View.inflate(this, R.layout.customise_tab, null);
        TextView title = (TextView) tabView.findViewById(R.id.tab_title);
        ImageView icon = (ImageView) tabView.findViewById(R.id.tab_icon);
        title.setText(R.string.home);
        icon.setImageResource(R.drawable.tab_home_pink);
        tab.setCustomView(tabView);
        footTabLayout.addTab(tab);

        // equalizer tab
        tab = footTabLayout.newTab();
        tabView = View.inflate(this, R.layout.customise_tab, null);
        title = (TextView) tabView.findViewById(R.id.tab_title);
        icon = (ImageView) tabView.findViewById(R.id.tab_icon);
        title.setText(R.string.crossover);
        icon.setImageResource(R.drawable.tab_equalizer_pink);
        tab.setCustomView(tabView);
        footTabLayout.addTab(tab);

        // delay tab
        tab = footTabLayout.newTab();
        tabView = View.inflate(this, R.layout.customise_tab, null);
        title = (TextView) tabView.findViewById(R.id.tab_title);
        icon = (ImageView) tabView.findViewById(R.id.tab_icon);
        title.setText(R.string.delay);
        icon.setImageResource(R.drawable.tab_delay);
        tab.setCustomView(tabView);
        footTabLayout.addTab(tab);

        // channel tab
        tab = footTabLayout.newTab();
        tabView = View.inflate(this, R.layout.customise_tab, null);
        title = (TextView) tabView.findViewById(R.id.tab_title);
        icon = (ImageView) tabView.findViewById(R.id.tab_icon);
        title.setText(R.string.channel);
        icon.setImageResource(R.drawable.tab_graphic_eq_pink);
        tab.setCustomView(tabView);
        footTabLayout.addTab(tab);
    }

    private void initToolbars() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbarTitleTextView = (TextView) toolbar.findViewById(R.id.page_name);
        toolbarTitleImageView = (ImageView) toolbar.findViewById(R.id.page_name_iv);
        toolbarShareView = (ImageView) toolbar.findViewById(R.id.toolbar_share_button);
        // debounce emits a tap only after 500 ms with no further taps, so a burst opens a single
        // file list; debounce runs on a background scheduler, so observeOn brings the fragment
        // work back to the main thread.
        RxView.clicks(toolbarShareView)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // The file list is pushed on top of the selected tab's stack; a tapped
                        // non-empty path is loaded and sent to the device through
                        // updateProfileWithDspCeoff.
                        FileListFragment fragment = new FileListFragment();
                        fragment.setFileClickListener(new FileClickListener() {

                            @Override
                            public void fileClick(String filePath) {
                                if (!TextUtils.isEmpty(filePath)) {
                                    updateProfileWithDspCeoff(filePath);
                                }
                            }
                        });
                        replaceFragment(FragmentIds.forIntentValue(footTabLayout.getSelectedTabPosition()), fragment);
                    }
                });
        modifyPasswordBtn = (TextView) toolbar.findViewById(R.id.modifyPasswordBtn);
        // Debounced like the share button, so quick repeated taps open only one modify-password
        // dialog.
        RxView.clicks(modifyPasswordBtn)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                showPasswordModifyDialog();
            }
        });
        toolbarNavigationView = (TextView) toolbar.findViewById(R.id.left_btn);

        // Taps here are not debounced; each runs onBackPressed, whatever isBackBtnShow holds.
        RxView.clicks(toolbarNavigationView)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {

            @Override
            public void call(Void aVoid) {
                LogUtil.d(TAG, "navigationView click");
                if (isBackBtnShow) {
                    onBackPressed();
                } else {
                    onBackPressed();
                }
            }
        }, errorAction);
    }

    /**
     * Selecting a tab shows the top of its stack; leaving a tab pops any pushed page above its
     * root without showing the page below; reselection does nothing.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            LogUtil.i(TAG, "tab :" + tab.getText() + " onTabSelected");
            subscribeTabSelectChangedObservable(tab, true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            LogUtil.i(TAG, "tab :" + tab.getText() + " onTabUnselected");
            subscribeTabSelectChangedObservable(tab, false);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

    };

    /**
     * Watchdog posted for 12 s by getProfileWithIndex and removed when a sync ends; if the dialog
     * is still up it closes it, and the message depends on whether the handshake ever finished.
     */
    private Runnable syncedTimeOut = new Runnable() {

        @Override
        public void run() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (SendManager.getInstance().handShake) {
                    ToastUtil.ToastLong(MainActivity.this,
                            R.string.dialog_progress_device_synced_failed);
                } else {
                    ToastUtil.ToastLong(MainActivity.this,
                            R.string.handshake_fail_tip);
                }
            }
        }
    };

    /**
     * Sends the EQ bypass state and then one delay command per channel; with factory selected
     * every delay goes out as 0.0, but currentProfile is left unchanged, so clearing the flag
     * sends the stored delays again. Commands are dropped while disconnected.
     */
    private void changeHeadUnit() {
        byte[] cmd;
        List<byte[]> cmds = new ArrayList<>();
        LogUtil.d(TAG, "HeadUnit enable =" + mIsFactorySelected);

        // HeadUnit:EQ Bypass
        if (mIsFactorySelected) {
            LogUtil.d(TAG, "enable EQ bypass");
            cmd = commandManager.getEQBypassCmd(Bypass.BYPASS_ENABLE);
        } else {
            LogUtil.d(TAG, "disable EQ bypass");
            cmd = commandManager.getEQBypassCmd(Bypass.BYPASS_DISABLE);
        }
        cmds.add(cmd);

        // HeadUnit:Disable Delay
        for (int i = 0; i < currentProfile.channels.length; i++) {
            Channel channel = currentProfile.channels[i];
            cmd = commandManager.getDelayCmd(i, mIsFactorySelected ? 0.0
                    : channel.delay);
            cmds.add(cmd);
        }
        for (byte[] aCmd : cmds) {
            sendDspCommandNoReply(aCmd);
        }
    }

    /**
     * Each tab stack starts with one root fragment that lives for the whole activity; the
     * SparseArray then keys the stacks by ordinal.
     */
    private void initFragments() {
        fragmentManager = getSupportFragmentManager();
        homeStack.add(new HomeFragment());
        equalizerStack.add(new EqualizerFragment());
        delayStack.add(new DelayFragment());
        channelStack.add(new ChannelFragment());

        fragments.put(FragmentIds.HOME.ordinal(), homeStack);
        fragments.put(FragmentIds.EQUALIZER.ordinal(), equalizerStack);
        fragments.put(FragmentIds.DELAY.ordinal(), delayStack);
        fragments.put(FragmentIds.CHANNEL.ordinal(), channelStack);
    }

    /**
     * Hides the current page, then adds the target (top of that tab's stack) on first use or shows
     * it if already added, and refreshes the toolbar. Side effects follow: Home starts the
     * connection, other tabs re-read the profile if flagged, and the navigation text colour
     * follows the equalizer or factory flag.
     */
    private void showFragment(FragmentIds fragmentIds) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        BaseFragment targetFragment = fragments.get(fragmentIds.ordinal()).peek();
        // Hiding only a visible page keeps the transaction from hiding a page that is already
        // hidden.
        if (currentFragment != null && !currentFragment.isHidden()) {
            transaction.hide(currentFragment);
        }
        if (!targetFragment.isAdded()) {
            // The tag joins the id and stack size, giving for example "fragment[DELAY]_1" for the
            // delay root.
            transaction.add(R.id.content_container, targetFragment, "fragment[" + fragmentIds + "]_" + fragments.get(fragmentIds.ordinal()).size());
        } else {
            transaction.show(targetFragment);
        }

        currentFragment = targetFragment;
        transaction.commit();
        // commit() only schedules the transaction; running it now makes isAdded() and isHidden()
        // reflect this change before the toolbar update and any later showFragment call.
        fragmentManager.executePendingTransactions();
        updateToolBar();
        LogUtil.d(TAG, "showFragment");

        // to connect device
        if (fragmentIds == FragmentIds.HOME) {
            // Every Home display checks the link: it asks for permission and scans when
            // disconnected, or handshakes if connected without one.
            toConnectDevice();
        } else if (profileIndexChanged && (fragmentIds == FragmentIds.CHANNEL
                || fragmentIds == FragmentIds.DELAY
                || fragmentIds == FragmentIds.EQUALIZER)) {
            // Clearing the flag first means one profile read per index change, however many tabs
            // are opened afterwards.
            profileIndexChanged = false;
            toGetCurrentProfile(false);
        }


        // set toolbar navigationButton
        if (fragmentIds == FragmentIds.EQUALIZER) {
            // The equalizer tab colours the navigation text by its EQ-off flag; every other tab
            // uses the factory flag.
            changeToolbarColor(mIsEqOffSelected);
        } else {
            changeToolbarColor(mIsFactorySelected);
        }
    }

    /**
     * Pushes a page onto a tab's stack above the page it hides, adding it without a tag; the
     * transaction is not executed at once, but currentFragment and the toolbar switch straight
     * away. File list and burn pages force white navigation text.
     */
    public void replaceFragment(FragmentIds fragmentIds, BaseFragment fragment) {
        Stack<BaseFragment> stack = fragments.get(fragmentIds.ordinal());
        BaseFragment hideFragment = stack.peek();
        stack.push(fragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(hideFragment);
        transaction.add(R.id.content_container, fragment);
        transaction.commit();
        currentFragment = fragment;
        updateToolBar();
        LogUtil.d(TAG, "replaceFragment");

        if (currentFragment instanceof FileListFragment
                || currentFragment instanceof ProfileBurnFragment) {
            changeToolbarColor(false);
        }
    }

    /**
     * A stack's root is never removed: with one entry the call returns. The popped page is removed
     * only if it was added. With alsoShowPreFragment false, as on tab change, the page below stays
     * hidden until showFragment shows that tab again, e.g. Home [Home, FileList] left for Delay
     * comes back showing Home.
     */
    public void removeTopFragmentInStack(FragmentIds fragmentIds, boolean alsoShowPreFragment) {
        Stack<BaseFragment> stack = fragments.get(fragmentIds.ordinal());
        if (stack.size() <= 1) {
            return;
        }
        BaseFragment fragment = stack.pop();
        if (fragment.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }

        if (alsoShowPreFragment) {
            showFragment(fragmentIds);
        }
    }

    /**
     * Toolbar state comes wholly from currentFragment's holder: a non-empty titleText wins,
     * otherwise a positive titleId is resolved; nav text falls back to the default back label;
     * share and password buttons follow their flags.
     */
    private void updateToolBar() {
        LogUtil.d(TAG, "current fragment :" + currentFragment.getTag()
                + ", tabview :" + currentFragment.getToolBarViewHolder().isShareEnabled);
        BaseFragment.ToolbarViewHolder holder = currentFragment.getToolBarViewHolder();
        String title = currentFragment.getToolBarViewHolder().titleText;
        int titleId = currentFragment.getToolBarViewHolder().titleId;
        if (TextUtils.isEmpty(title) && titleId > 0) {
            title = getString(titleId);
        }
        // Only a null title shows the image; an empty titleText with no titleId stays "" and
        // leaves the text view shown but blank.
        toolbarTitleImageView.setVisibility(title == null ? View.VISIBLE : View.GONE);
        toolbarTitleTextView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        toolbarTitleTextView.setText(title);
        if (holder.navigationButtonTextId != 0) {
            isBackBtnShow = true;
            isEqPageShow = false;
            String navigationTitle = getString(holder.navigationButtonTextId);
            toolbarNavigationView.setText(navigationTitle);
        } else {
            isBackBtnShow = false;
            toolbarNavigationView.setText(getString(R.string.action_bar_back));
        }

        if (holder.isShareEnabled) {
            toolbarShareView.setVisibility(View.VISIBLE);
        } else {
            toolbarShareView.setVisibility(View.GONE);
        }

        if (holder.isChangePwShow) {
            modifyPasswordBtn.setVisibility(View.VISIBLE);
        } else {
            modifyPasswordBtn.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent stores the new intent so getIntent() returns it; a file opened while the
        // activity is running is loaded like one opened at launch.
        setIntent(intent);
        if (getIntent() != null && getIntent().getData() != null) {
            LogUtil.d(TAG, "onNewIntent 用APP打开文件");
            subscribeStartByFileObserver(getIntent().getData());
        }
    }

    @Override
    public void profileIndexChanged() {
        profileIndexChanged = true;
    }

    @Override
    public synchronized void sendDspCommandNoReply(byte[] command) {
        if (!bluetoothSppService.isDeviceConnected()) {
            return;
        }
        SendManager.getInstance().sendNeedReturn(command, SendManager.TYPE_NORMAL);
    }

    @Override
    public Profile getCurrentProfile() {
        // Reads under the activity's own monitor, the same lock sendDspCommandNoReply holds.
        synchronized (this) {
            return currentProfile;
        }
    }

    @Override
    public void saveCurrentProfile(Profile profile) {
        LogUtil.d(TAG, "saveCurrentProfile");
        // After this the activity's reply handlers and file loaders change the object passed in,
        // not the previous one.
        this.currentProfile = profile;
    }

    /**
     * true picks the accent colour and false white; the null check allows calls before
     * initToolbars has run.
     */
    private void changeToolbarColor(boolean isNormalColor) {
        if (toolbarNavigationView != null) {
            toolbarNavigationView.setTextColor(getResources().getColor(
                    isNormalColor ? R.color.color_accent_fragment_home_pr : R.color.white)
            );
        }
    }

    @Override
    public void updateProfileWithDspCeoff(final String filePath) {
        if (!AppUtils.createFileAndCheckPermission(filePath)) {
            ToastUtil.ToastLong(MainActivity.this,
                    R.string.no_external_storage_permission_tip);
            return;
        }

        progressDialog.setMessage(getString(R.string.dialog_synced_setting_to_device));
        progressDialog.show();

        File file = new File(filePath);
        String fileAllName = file.getName();
        // The stored name is the text before the first dot, so "bass.dsp" becomes "bass" and
        // "a.b.c" becomes "a".
        String fileName = fileAllName.substring(0, fileAllName.indexOf('.'));
        LogUtil.e(TAG, "updateProfileWithDspCeoff fileName=" + fileName);
        final DspCeoff dspCeoff = commandManager.readFromLocalFile(filePath);

        boolean refresh = currentProfile.buildFromDspCeoff(dspCeoff);
        if (refresh) {
            currentProfile.openFileName = fileName;
            // The progress dialog stays up here and is closed by the completion callback of the
            // send stream.
            subscribeSendAllSettingsToDeviceObserver();
            // Two notices go out: an RxDspBus event for in-app subscribers and the
            // ACTION_PROFILE_UPDATE broadcast for receivers.
            RxDspBus.getInstance().post(new ProfileUpdateEvent(ProfileUpdateEvent.MSG_HOME_PROFILE_UPDATE));
            sendBroadcast(new Intent(ProfileUpdateEvent.ACTION_PROFILE_UPDATE));
        } else {
            currentProfile.openFileName = null;
            progressDialog.dismiss();
            ToastUtil.ToastLong(MainActivity.this,
                    R.string.dialog_synced_setting_failed);
        }

    }

    @Override
    public String getDeviceName() {
        return bluetoothSppService.getDeviceName();
    }

    /**
     * Loads a file opened from outside the app into currentProfile only: unlike
     * updateProfileWithDspCeoff it sends nothing to the device and shows no progress dialog. Empty
     * paths are filtered out, and the read and build run on the main thread after observeOn.
     */
    private void subscribeStartByFileObserver(Uri uri) {
        LogUtil.d(TAG, "subscribeStartByFileObserver:path=" + uri.getPath());
        if (!AppUtils.createFileAndCheckPermission(uri.getPath())) {
            ToastUtil.ToastLong(MainActivity.this,
                    R.string.no_external_storage_permission_tip);
            return;
        }

        Observable.just(uri.getPath()).filter(new Func1<String, Boolean>() {

            @Override
            public Boolean call(String filePath) {
                LogUtil.d(TAG, "file path :" + filePath);
                return !TextUtils.isEmpty(filePath);
            }
        }).observeOn(AndroidSchedulers.mainThread()).map(new Func1<String, Boolean>() {

            @Override
            public Boolean call(String path) {
                DspCeoff ceoff = commandManager.readFromLocalFile(path);
                return currentProfile.buildFromDspCeoff(ceoff);
            }
        }).subscribe(new Action1<Boolean>() {

            @Override
            public void call(Boolean refresh) {
                if (refresh) {
                    // postSticky keeps the event so a subscriber that registers after this call
                    // still gets it; onDestroy removes all sticky events.
                    RxDspBus.getInstance().postSticky(new ProfileUpdateEvent(ProfileUpdateEvent.MSG_HOME_PROFILE_UPDATE));
                    sendBroadcast(new Intent(ProfileUpdateEvent.ACTION_PROFILE_UPDATE));
                }
            }
        });
    }

    /**
     * Snapshots currentProfile and builds on the computation scheduler the full command list: main
     * volume, bass volume, EQ enable, source, then per channel high-pass, low-pass, gain with mute
     * and phase, delay and each EQ band. With two channels of ten bands that is 4 + 2 × (4 + 10) =
     * 32 commands.
     */
    private void subscribeSendAllSettingsToDeviceObserver() {
        Observable.just(currentProfile).subscribeOn(Schedulers.computation())
                .flatMap(new Func1<Profile, Observable<byte[]>>() {

                    @Override
                    public Observable<byte[]> call(Profile profile) {
                        List<byte[]> cmds = new ArrayList<>();
                        cmds.add(commandManager.genSetMainVolumeCommand((byte) profile.mainVolume));
                        cmds.add(commandManager.genSetBassVolumeCommand((byte) profile.bassVolume));
                        // The EQ command gets true when the profile's eqBypass is BYPASS_ENABLE.
                        cmds.add(commandManager.enableEqCmd(profile.eqBypass == Bypass.BYPASS_ENABLE));
                        cmds.add(commandManager.genSwitchSourceCommand(profile.dspSource));
                        for (int i = 0; i < profile.channels.length; i++) {
                            Channel channel = profile.channels[i];
                            // Both crossover filters are sent as Butterworth, whatever filter type
                            // the channel holds; bypass and slope are cast to int for the command
                            // builder.
                            cmds.add(commandManager.getHpfCmd(
                                    i,
                                    (int) channel.crossover.getHPBypass(),
                                    channel.crossover.getHPFs(),
                                    (int) channel.crossover.getHPSlope(),
                                    FilterType.BUTTER_WORTH
                            ));
                            cmds.add(commandManager.getLpfCmd(
                                    i,
                                    (int) channel.crossover.getLPBypass(),
                                    channel.crossover.getLPFs(),
                                    (int) channel.crossover.getLPSlope(),
                                    FilterType.BUTTER_WORTH
                            ));
                            cmds.add(commandManager.getGainCmd(
                                    i,
                                    channel.gain,
                                    channel.mute,
                                    channel.phase
                            ));
                            cmds.add(commandManager.getDelayCmd(
                                    i,
                                    channel.delay
                            ));
                            for (int j = 0; j < channel.eqArray.length; j++) {
                                // EQ band numbers sent to the device start at 1, so array entry 0
                                // is band 1.
                                cmds.add(commandManager.getEqCmd(
                                        i,
                                        j + 1,
                                        channel.eqArray[j].freq,
                                        channel.eqArray[j].eqFactor,
                                        channel.eqArray[j].eqGain
                                ));
                            }
                        }
                        return Observable.from(cmds);
                    }
                }).filter(new Func1<byte[], Boolean>() {

            @Override
            public Boolean call(byte[] cmd) {
                // Commands the builder returns as null are skipped instead of being sent.
                return cmd != null;
            }
        }).delay(60, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .subscribe(new Action1<byte[]>() {

                    @Override
                    public void call(byte[] cmd) {
                        sendDspCommandNoReply(cmd);
                    }
                }, errorAction, new Action0() {

                    @Override
                    public void call() {
                        // Completion arrives on an io thread, so the dialog and toast are posted
                        // back to the main thread through mHandler.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                ToastUtil.ToastLong(MainActivity.this,
                                        R.string.dialog_synced_setting_success);
                            }
                        });
                    }
                });

    }

    /**
     * Gates the crossover, delay and channel tabs (positions 1 to 3) for users not yet authorised.
     * While disconnected they open freely; once connected the device password is fetched first if
     * needed, then a set or enter password dialog appears. Home, authorised users and tab
     * unselection go straight to show or pop.
     */
    private void subscribeTabSelectChangedObservable(final TabLayout.Tab tab,
                                                     final boolean isSelected) {
        boolean hasAuthority = TrillionApplication.get().getIsAuthorised();

        LogUtil.e(TAG, "tab :" + tab.getText()
                + (isSelected ? " selected" : " unSelected,appInfo.isAuthorised=" + hasAuthority));
        if (!hasAuthority) {
            if (tab.getPosition() > 0 && tab.getPosition() < 4 && isSelected) {
                if (!bluetoothSppService.isDeviceConnected()) {
                    if (isSelected) {
                        showFragment(FragmentIds.forIntentValue(tab.getPosition()));
                    } else {
                        removeTopFragmentInStack(FragmentIds.forIntentValue(tab.getPosition()), false);
                    }
                    return;
                }

                LogUtil.e(TAG, "hasGotPassword=" + appInfo.hasGotPassword
                        + ",noPasswordAfterConnect=" + appInfo.noPasswordAfterConnect);

                // Without the password the device is asked for it and the user is sent back to
                // Home; selecting tab 0 fires the listener again, unselecting this tab and showing
                // Home.
                if (!appInfo.hasGotPassword) {
                    SendManager.getInstance().sendNeedReturn(commandManager.getPasswordCmd(), SendManager.TYPE_GET_PASSWORD);
                    footTabLayout.getTabAt(0).select();
                    return;
                }
                // A device with no password gets the set-password dialog, otherwise the entry
                // dialog; either way the flow falls through and the requested page is shown behind
                // the dialog.
                if (appInfo.noPasswordAfterConnect) {
                    showSetPasswordDialog();
                } else {
                    showPasswordDialog();
                }
            }
        }

        if (isSelected) {
            showFragment(FragmentIds.forIntentValue(tab.getPosition()));
        } else {
            removeTopFragmentInStack(FragmentIds.forIntentValue(tab.getPosition()), false);
        }
    }

    /**
     * 普通的提示
     *
     * @param msg
     */
    private void showNormalTipDialog(int msg) {
        LogUtil.d(TAG, "show set password dialog.");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                MainActivity.this);
        // The title is fixed to the not-connected title whatever message is passed; the dialog can
        // only be closed with its one button, which also hides the keyboard.
        builder.setTitle(R.string.dialog_not_connect_title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WindowUtil.hideSoftInput(MainActivity.this);
                    }
                });
        builder.create().show();
        WindowUtil.hideSoftInput(MainActivity.this);
    }


    /**
     * 普通的提示
     *
     * @param title
     * @param msg
     */
    private void showNormalTipDialog(int title, int msg) {
        LogUtil.d(TAG, "show set password dialog.");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                MainActivity.this);
        // Same single-button dialog with a caller-chosen title, used to report a password set or
        // changed.
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WindowUtil.hideSoftInput(MainActivity.this);
                    }
                });
        builder.create().show();
        WindowUtil.hideSoftInput(MainActivity.this);
    }

    /**
     * Asks for phone and password; it is accepted only when the password has exactly 6 characters
     * and the phone is non-empty, e.g. "123456" and "555" send TYPE_SET_PASSWORD, while "12345"
     * gives a tip and a return to Home. AlertDialog closes itself on any button press, so bad
     * input closes it as well.
     */
    public void showSetPasswordDialog() {
        LogUtil.d(TAG, "show set password dialog.");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                MainActivity.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_set_password,
                null);
        builder.setView(view);
        final AppCompatEditText phoneEdit = (AppCompatEditText) view
                .findViewById(R.id.phone_edit);
        final AppCompatEditText passwordEdit = (AppCompatEditText) view
                .findViewById(R.id.password_edit);
        phoneEdit.setHint("less than 11 digits phone number");
        passwordEdit.setHint(R.string.dialog_password_hint);
        builder.setTitle(R.string.dialog_set_password_title);
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.dialog_password_confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WindowUtil.hideSoftInput(MainActivity.this);
                        phone = phoneEdit.getText().toString();
                        password = passwordEdit.getText().toString();
                        // Values are kept in the fields so that handleDataPacket can store them in
                        // appInfo once the device confirms.
                        if (password.length() == 6 && phone.length() != 0) {
                            SendManager.getInstance().sendNeedReturn(commandManager.setPassword(password, phone), SendManager.TYPE_SET_PASSWORD);
                            WindowUtil.hideSoftInput(MainActivity.this);
                            dialog.dismiss();
                        } else {
                            showNormalTipDialog(R.string.dialog_password_and_phone_error);
                            footTabLayout.getTabAt(0).select();
                        }
                    }
                });
        builder.setNegativeButton(R.string.dialog_password_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WindowUtil.hideSoftInput(MainActivity.this);
                        dialog.dismiss();
                        footTabLayout.getTabAt(0).select();
                    }
                });
        builder.create().show();
    }

    /**
     * The title shows the device's stored phone number. The entry is checked only against
     * appInfo.hardwarePassword, with no device command: a match marks the app authorised so later
     * tab switches skip the gate, a mismatch shows a tip and returns to Home.
     */
    private void showPasswordDialog() {
        LogUtil.d(TAG, "show password dialog.");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                MainActivity.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_password, null);
        builder.setView(view);
        final AppCompatEditText passwordEdit = (AppCompatEditText) view
                .findViewById(R.id.password_edit);
        passwordEdit.setHint(R.string.dialog_password_hint);
        builder.setTitle(getString(R.string.dialog_password_title,
                appInfo.hardwarePhone));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WindowUtil.hideSoftInput(MainActivity.this);
                        String pw = passwordEdit.getText().toString();

                        if (appInfo.hardwarePassword.equals(pw)) {
                            TrillionApplication.get().setIsAuthorised(true);
                        } else {
                            showNormalTipDialog(R.string.dialog_password_error);
                            footTabLayout.getTabAt(0).select();
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.dialog_password_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WindowUtil.hideSoftInput(MainActivity.this);
                        dialog.dismiss();
                        footTabLayout.getTabAt(0).select();
                    }
                });
        builder.setNeutralButton(R.string.dialog_forget_password_btn,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The forget dialog opens and the user is sent back to Home, so the locked
                        // page is left until a new password is set.
                        showForgetPasswordDialog();
                        dialog.dismiss();
                        footTabLayout.getTabAt(0).select();
                    }
                });
        builder.create().show();
    }

    /**
     * Confirming resets currentProfile to its defaults, broadcasts the change and asks the device
     * to clear its password; appInfo's password data is reset only when handleDataPacket gets the
     * TYPE_CLEAR_PASSWORD reply.
     */
    private void showForgetPasswordDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                MainActivity.this);
        builder.setTitle(R.string.dialog_forget_password_title);
        builder.setMessage(R.string.dialog_forget_password_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WindowUtil.hideSoftInput(MainActivity.this);
                        currentProfile.initProfile();
                        sendBroadcast(new Intent(ProfileUpdateEvent.ACTION_PROFILE_UPDATE));

                        SendManager.getInstance().sendNeedReturn(
                                commandManager.cleanUpPassword(),
                                SendManager.TYPE_CLEAR_PASSWORD);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.dialog_password_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WindowUtil.hideSoftInput(MainActivity.this);
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Prefills the stored phone number and shows the stored values as hints; checks input like the
     * set dialog but sends TYPE_CHANGE_PASSWORD, and bad input only shows a tip without changing
     * tabs. sendManager is the same singleton SendManager.getInstance() returns, assigned in
     * initValue.
     */
    private void showPasswordModifyDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                MainActivity.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_set_password,
                null);
        builder.setView(view);
        final AppCompatEditText phoneEdit = (AppCompatEditText) view
                .findViewById(R.id.phone_edit);
        final AppCompatEditText passwordEdit = (AppCompatEditText) view
                .findViewById(R.id.password_edit);
        phoneEdit.setText(appInfo.hardwarePhone);
        phoneEdit.setHint(appInfo.hardwarePhone);
        passwordEdit.setHint(appInfo.hardwarePassword);
        builder.setTitle(R.string.dialog_modify_password_title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WindowUtil.hideSoftInput(MainActivity.this);
                        phone = phoneEdit.getText().toString();
                        password = passwordEdit.getText().toString();
                        if (password.length() == 6 && phone.length() != 0) {
                            sendManager.sendNeedReturn(commandManager.setPassword(password, phone), SendManager.TYPE_CHANGE_PASSWORD);
                            dialog.dismiss();
                        } else {
                            showNormalTipDialog(R.string.dialog_password_and_phone_error);
                        }
                    }
                });
        builder.setNegativeButton(R.string.dialog_password_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideSoftKeyBoard();
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Back key to be pressed ，Removal of the current page
     */
    @Override
    public void onBackPressed() {
        // With the welcome page up, Back finishes the activity instead of popping that page.
        if (isWelcomePageShow) {
            finish();
        } else {
            // A tab with pushed pages pops one and shows the one below; at the root the welcome
            // page is added. For Home [Home, FileList]: Back shows Home, the next Back shows the
            // welcome page, and a third finishes.
            if (fragments.get(footTabLayout.getSelectedTabPosition()).size() > 1) {
                removeTopFragmentInStack(FragmentIds.forIntentValue(footTabLayout.getSelectedTabPosition()), true);
            } else {
                android.app.FragmentTransaction fragmentTransaction = this
                        .getFragmentManager().beginTransaction();
                // The welcome page goes through the framework FragmentManager into contentView,
                // apart from the support-library stacks used for the tabs.
                fragmentTransaction.add(R.id.contentView,
                        new WelcomeFragment());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                isWelcomePageShow = true;
            }
        }
    }

    /**
     * 初始化
     */
    private void initValue() {
        // The Handler is created on the main thread in onCreate, so runnables posted to it from
        // background callbacks run on the UI thread.
        mHandler = new Handler();
        sendManager = SendManager.getInstance();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        appInfo = TrillionApplication.get().getAppInfo();
        // Connection state starts false on each creation; only onConnected sets it true.
        appInfo.setDeviceConnected(false);
        bluetoothSppService = new BluetoothSppService(this);
        // Both listeners must be attached before any scan, so the first connection and its first
        // packets are not missed.
        bluetoothSppService.setDataReceivedListener(onDataReceivedListener);
        bluetoothSppService.setBluetoothConnectionListener(bluetoothConnectionListener);
        requestStoragePermission();
    }

    /**
     * Passes raw packets to handleDataPacket; on a receive error it tears down the session as
     * onDisconnected does, but also dismisses the progress dialog and resets SendManager, and it
     * shows the disconnect toast only if the service still reports a connection.
     */
    private BluetoothSppService.OnDataReceivedListener onDataReceivedListener = new BluetoothSppService.OnDataReceivedListener() {

        @Override
        public void onDataReceived(byte[] data) {
            handleDataPacket(data);
        }

        @Override
        public void receivedException() {
            LogUtil.e(TAG, getString(R.string.device_disconnected_tip));
            if (bluetoothSppService.isDeviceConnected()) {
                ToastUtil.ToastLong(MainActivity.this,
                        R.string.device_disconnected_tip);
            }
            progressDialog.dismiss();
            SendManager.getInstance().disconnect();
            appInfo.setDeviceConnected(false);
            RxDspBus.getInstance().post(new DeviceConnectEvent(DeviceConnectEvent.MSG_DEVICE_CONNECT_STATE_CHANGED, 0));
            bluetoothSppService.scanDevice(false);
            // Clearing isSyncPrName makes the next full coefficient read also read the profile
            // names again.
            currentProfile.isSyncPrName = false;
        }
    };
    private BluetoothSppService.BluetoothConnectionListener bluetoothConnectionListener = new BluetoothSppService.BluetoothConnectionListener() {

        @Override
        public void startConnect() {
        }

        @Override
        public void onConnected() {
            LogUtil.d(TAG, "连接成功 deviceName="
                    + bluetoothSppService.getDeviceName());
            appInfo.setDeviceConnected(true);
            // The handshake and profile read start 200 ms after connecting instead of at once.
            mHandler.postDelayed(handShakeRunnable, 200);
            ToastUtil.ToastLong(MainActivity.this,
                    R.string.device_connected_tip);
            RxDspBus.getInstance().post(new DeviceConnectEvent(DeviceConnectEvent.MSG_DEVICE_CONNECT_STATE_CHANGED, 3));
        }

        @Override
        public void onDisconnected() {
            LogUtil.e(TAG, getString(R.string.device_disconnected_tip));
            ToastUtil.ToastLong(MainActivity.this,
                    R.string.device_disconnected_tip);
            appInfo.setDeviceConnected(false);
            // A pending search timeout is cancelled so it cannot post a second state event after
            // this disconnect.
            mHandler.removeCallbacks(searchTimeOut);
            RxDspBus.getInstance().post(new DeviceConnectEvent(DeviceConnectEvent.MSG_DEVICE_CONNECT_STATE_CHANGED, 0));
            bluetoothSppService.scanDevice(false);
            currentProfile.isSyncPrName = false;
        }

        @Override
        public void onConnectTimeOut() {
            LogUtil.e(TAG, Common.SEARCH_DEVICE_TIME_OUT / 1000 + "s 连接时间到");
            // A connection timeout starts a new attempt through the location check, which scans
            // again once permission is held.
            requestPermission();
        }
    };

    /**
     * Sends the handshake, then restarts the profile read with initCommand; toGetCurrentProfile
     * does nothing if the link has dropped meanwhile.
     */
    private Runnable handShakeRunnable = new Runnable() {

        @Override
        public void run() {
            SendManager.getInstance().handShakeDevice();
            toGetCurrentProfile(true);
        }
    };

    @TargetApi(23)
    private void requestPermission() {
        // Android 6.0 and later need location permission for Bluetooth scan results; without it
        // the request goes out with code 22 and onRequestPermissionsResult goes on with
        // findDevices(false).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION}, 22);//自定义的code
                LogUtil.d(TAG, "没有权限，请求权限");
                return;
            } else {
                LogUtil.d(TAG, "已有定位权限");
            }
        }
        findDevices(true);
    }

    private void requestStoragePermission() {
        // Asks for storage with code 4545; the debug helper is set up only when permission was
        // already held at this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4545);//自定义的code
                LogUtil.d(TAG, "没有存储权限，请求权限");
            } else {
                LogUtil.d(TAG, "已有存储权限");
                if (AppUtils.IS_DEBUG) {
                    DebugHelper.init();
                }
            }
        }
    }

    private void findDevices(boolean isToScanDevice) {
        // Listeners are told a search is starting before the adapter check, so the event is posted
        // even when the Bluetooth prompt follows.
        RxDspBus.getInstance().post(new DeviceConnectEvent(DeviceConnectEvent.MSG_DEVICE_CONNECT_STATE_CHANGED, 1));
        if (bluetoothSppService.getBluetoothAdapter().isEnabled()) {
            bluetoothSppService.scanDevice(isToScanDevice);
        } else {
            toOpenBluetooth();
        }
    }

    /**
     * Offers two ways to turn Bluetooth on: the system enable request (code 21) or the Bluetooth
     * settings screen (code 20); onActivityResult handles each.
     */
    private void toOpenBluetooth() {
        if (isBtDialogOpen) {
            return;
        }
        isBtDialogOpen = true;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                MainActivity.this, android.app.AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(R.string.open_bluetooth_message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent,
                                21);
                        isBtDialogOpen = false;
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.setting),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivityForResult(intent,
                                20);
                        dialog.dismiss();
                        isBtDialogOpen = false;
                    }
                });
        builder.show();
    }

    private Runnable searchTimeOut = new Runnable() {

        @Override
        public void run() {
            // Sends message 12 to mHandler and posts the connect-state event with value 0;
            // onDisconnected removes this runnable.
            mHandler.sendEmptyMessage(12);
            RxDspBus.getInstance().post(
                    new DeviceConnectEvent(DeviceConnectEvent.MSG_DEVICE_CONNECT_STATE_CHANGED, 0));
        }
    };

    /**
     * Dispatches one device packet: a null packet is ignored, the single byte 17 ends the
     * handshake, a 10-byte packet with bytes 1 and 2 equal to 0x07 and 0x01 is parsed as the
     * current profile, and then the switch handles whatever SendManager is waiting for. A profile
     * packet therefore can also complete a pending request.
     */
    private void handleDataPacket(byte[] data) {
        if (data == null) {
            return;
        }
        if (data.length == 1 && data[0] == 17) {
            SendManager.getInstance().handShakeComplete();
            return;
        }

        if (data.length == 10) {
            if (data[1] == (byte) 0x07 && data[2] == (byte) 0x01) {// the current profile parameter read
                handleReadProfile(data);
            }
        }
        if (SendManager.getInstance().needWait) {
            switch (SendManager.getInstance().type) {
                case SendManager.TYPE_CHANGE_PASSWORD:
                case SendManager.TYPE_SET_PASSWORD:
                    // set (19) or modify (21) password success, stop that thread
                    appInfo.setPasswordInfo(password, phone);
                    SendManager.getInstance().sendComplete();
                    TrillionApplication.get().setIsAuthorised(true);
                    showNormalTipDialog(
                            R.string.dialog_tip_title,
                            R.string.dialog_set_password_success);
                    break;
                case SendManager.TYPE_CLEAR_PASSWORD:
                    // clear password success, stop that thread
                    appInfo.initDevicePasswordInfo();
                    SendManager.getInstance().sendComplete();
                    break;
                case SendManager.TYPE_GET_PASSWORD:
                    // The password reply itself carries the stored password data, which appInfo
                    // parses.
                    appInfo.setPasswordInfo(data);
                    SendManager.getInstance().sendComplete();
                    break;
                case SendManager.TYPE_NORMAL:
                    SendManager.getInstance().sendComplete();
                    break;
                case SendManager.TYPE_INIT_PROFILES:
                    SendManager.getInstance().sendComplete();
                    break;
                case SendManager.TYPE_OTHER_COMMAND:
                    SendManager.getInstance().sendComplete();
                    break;
                case SendManager.TYPE_FILE_COMMAND:
                    SendManager.getInstance().sendComplete();
                    break;
                case SendManager.TYPE_DSP_NAME_COMMAND:
                    SendManager.getInstance().sendComplete();
                    break;
                case SendManager.TYPE_WRITE_DEVICE:
                    SendManager.getInstance().sendComplete();
                    break;
                case SendManager.TYPE_READ_PROFILES_WITH_INDEX:
                    // Each packet extends the buffer and the whole buffer is parsed again; a parse
                    // error is printed and the next packet retries with more bytes.
                    abyData = ByteUtils.appendByteArray(abyData, data);
                    try {
                        receiveReport = AppUtils.DSP_ParseResponse(abyData,
                                receiveReport);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The reply is complete once iSignal and iType are both positive; names are
                    // parsed only when the file holds 110 bytes, but the password request, success
                    // toast and watchdog removal happen either way.
                    if (receiveReport.iSignal > 0 && receiveReport.iType > 0) {
                        LogUtil.e(TAG, "send get password command out");
                        if (receiveReport.file.file_len == 110) {
                            receiveReport.dspNames = commandManager.parseDspName(receiveReport.file.file_dat);
                            LogUtil.d(TAG, "receiveReport 解析完成:" + receiveReport.dspNames);
                            SendManager.getInstance().sendComplete();
                            currentProfile.buildFromDspNames(receiveReport.dspNames);
                            RxDspBus.getInstance().post(new ProfileUpdateEvent(ProfileUpdateEvent.MSG_HOME_PROFILE_UPDATE));
                        }
                        // The password is fetched after the sync, so the tab gate has
                        // hardwarePassword when the user next switches tabs.
                        SendManager.getInstance().sendNeedReturn(commandManager.getPasswordCmd(), SendManager.TYPE_GET_PASSWORD);
                        ToastUtil.ToastLong(MainActivity.this,
                                R.string.dialog_progress_device_synced_success);
                        progressDialog.dismiss();
                        mHandler.removeCallbacks(syncedTimeOut);
                    }
                    break;
                case SendManager.TYPE_READ_PROFILES:
                    abyData = ByteUtils.appendByteArray(abyData, data);
                    try {
                        receiveReport = AppUtils.DSP_ParseResponse(abyData,
                                receiveReport);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // When complete, the coefficients go into currentProfile and the EQ-off flag
                    // follows its bypass; the first read after a connection goes on to read the
                    // names, and later reads end the sync here.
                    if (receiveReport.iSignal > 0 && receiveReport.iType > 0) {
                        receiveReport.dspCeoff = commandManager.parseDspCeoff(receiveReport.file.file_dat);
                        LogUtil.d(TAG, "解析完成:" + receiveReport);
                        SendManager.getInstance().sendComplete();
                        currentProfile.buildFromDspCeoff(receiveReport.dspCeoff);
                        mIsEqOffSelected = currentProfile.eqBypass == Bypass.BYPASS_ENABLE;
                        sendBroadcast(new Intent(ProfileUpdateEvent.ACTION_PROFILE_UPDATE));
                        if (!currentProfile.isSyncPrName) {
                            // profile names are read from index 9
                            getProfileWithIndex(9);
                        } else {
                            ToastUtil.ToastLong(MainActivity.this,
                                    R.string.dialog_progress_device_synced_success);
                            progressDialog.dismiss();
                            mHandler.removeCallbacks(syncedTimeOut);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Starts a read of the profile at index: sets the dialog text, arms the 12 s syncedTimeOut,
     * clears the parse buffers and asks SendManager for the data; the reply comes back in chunks
     * to the read-profiles branches of handleDataPacket.
     */
    private void getProfileWithIndex(int index) {
        progressDialog.setMessage(getString(R.string.dialog_progress_device_start_synced));
        // no progress dialog while reading the profile names
        if (!isFinishing() && index != 9) {
            progressDialog.show();
        }
        // Each call posts another watchdog; removeCallbacks on success removes every pending copy.
        mHandler.postDelayed(syncedTimeOut, 12000L);
        receiveReport = new ReceiveReport();
        abyData = new byte[0];
        SendManager.getInstance().getReadProfilesCmdWithIndex(index);
    }

    /**
     * Decodes the current profile packet: byte 3 is the source, 4 the main volume, 5 the bass
     * volume, 7 and 8 the slot occupancy flags. It then switches the device to the stored profile
     * index and reads that profile in full.
     */
    private void handleReadProfile(byte[] result) {
        LogUtil.d(TAG, "final CurrentProfiles result :" + AppUtils.getHexString(result));
        currentProfile.dspSource = DspSource.forIntentValue(result[3]);
        LogUtil.d(TAG, "result[3] is :" + result[3] + ", dsp source :" + currentProfile.dspSource);
        currentProfile.setMainVolume(result[4]);
        currentProfile.setBassVolume(result[5]);
        // The bass mute sentinel is turned into MUTE with volume 0, so the stored volume never
        // holds the sentinel.
        if (currentProfile.bassVolume == DSPConstants.BASS_VOLUME_MUTE_VALUE) {
            currentProfile.bassVolumeMute = MuteStatus.MUTE;
            currentProfile.bassVolume = 0;
        } else {
            currentProfile.bassVolumeMute = MuteStatus.UN_MUTE;
        }
        // The index comes from the application's saved value, not from the packet, and a
        // switch-scene command for it is sent at once.
        currentProfile.currentPrIndex = TrillionApplication.get().getProfilePRIndex(0);
        SendManager.getInstance().sendNeedReturn(commandManager.genSwitchSceneCommand((byte) (currentProfile.currentPrIndex)), SendManager.TYPE_NORMAL);
        LogUtil.d(TAG, "current profile index :" + currentProfile.currentPrIndex);

        // Ten slots: entries 0–1 from bits 1 and 0 of byte 8, entries 2–9 from bits 7 down to 0 of
        // byte 7. With byte 8 = 0x02 and byte 7 = 0x81 the result is [1,0,1,0,0,0,0,0,0,1]; the
        // masks stay in the low eight bits, so sign extension of the byte changes no test.
        int[] presentOccupy = new int[8 + 2];
        byte firstTwoFlags = result[8];
        byte nextEightFlags = result[7];
        for (int i = 0; i < 2; i++) {
            if ((firstTwoFlags & (1 << (1 - i))) > 0) {
                presentOccupy[i] = 1;
            } else {
                presentOccupy[i] = 0;
            }
        }
        for (int i = 0; i < 8; i++) {
            if ((nextEightFlags & (1 << (7 - i))) > 0) {
                presentOccupy[i + 2] = 1;
            } else {
                presentOccupy[i + 2] = 0;
            }
        }
        currentProfile.presentOccupy = presentOccupy;
        LogUtil.d(TAG, "current occupy :" + Arrays.toString(currentProfile.presentOccupy));
        receiveReport = new ReceiveReport();
        abyData = new byte[0];
        RxDspBus.getInstance().post(new ProfileUpdateEvent(ProfileUpdateEvent.MSG_HOME_PROFILE_UPDATE));
        getProfileWithIndex(currentProfile.currentPrIndex);
    }

    /**
     * Does nothing while disconnected; true has SendManager.initCommand start the sequence over,
     * false only re-reads the coefficients of currentPrIndex.
     */
    private void toGetCurrentProfile(boolean requestPr) {
        if (!bluetoothSppService.isDeviceConnected()) {
            return;
        }
        if (requestPr) {
            SendManager.getInstance().initCommand();
        } else {
            getProfileWithIndex(currentProfile.currentPrIndex);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "requestCode=" + requestCode);
        switch (requestCode) {
            case 20:
                // Back from Bluetooth settings with the adapter still off, the prompt is shown
                // again.
                if (!bluetoothSppService.getBluetoothAdapter().isEnabled()) {
                    toOpenBluetooth();
                }
                break;
            case 21:
                // The system enable request was accepted, so scanning starts; a refusal is
                // recorded so the next Home display skips the prompt once.
                if (resultCode == RESULT_OK) {
                    bluetoothSppService.scanDevice(false);
                } else {
                    LogUtil.d(TAG, "拒绝蓝牙打开");
                    isRejectOpenBT = true;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the location request (code 22) is handled: a grant goes on to
            // findDevices(false), and a denial records the refusal and shows a toast.
            case 22:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtil.d(TAG, "开启权限permission granted!");
                    findDevices(false);
                } else {
                    LogUtil.d(TAG, "没有权限!");
                    isRejectOpenBT = true;
                    ToastUtil.ToastLong(MainActivity.this,
                            R.string.no_location_permission_tip);
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void refreshPage() {
        // Calls this activity's onResume directly, which passes onResume on to currentFragment,
        // then refreshes the toolbar and restarts the profile read.
        onResume();
        updateToolBar();
        toGetCurrentProfile(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e(TAG, "onResume():isConnected=" + bluetoothSppService.isDeviceConnected());
        // Each activity resume is passed to the visible page, including pages that the activity
        // hid itself.
        if (currentFragment != null) {
            currentFragment.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Discovery is cancelled whenever the activity stops.
        bluetoothSppService.cancelDiscovery();
        LogUtil.d(TAG, "onStop()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "on pause");
    }

    /**
     * 连接上设备
     */
    private void toConnectDevice() {
        // A recorded refusal is used up by one Home display: that display skips the prompt and the
        // next one tries again. A connected device that has not handshaken is asked to handshake.
        if (isRejectOpenBT) {
            isRejectOpenBT = false;
        } else if (!bluetoothSppService.isDeviceConnected()) {
            requestPermission();
        } else {
            if (!SendManager.getInstance().handShake) {
                SendManager.getInstance().handShakeDevice();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "on destroy");
        // Clears sticky bus events such as the file-open update, drops every pending Handler
        // runnable (watchdog, handshake) and stops the Bluetooth service.
        RxDspBus.getInstance().removeAllStickyEvents();
        mHandler.removeCallbacksAndMessages(null);
        bluetoothSppService.stopService();
    }
}
