/*
 * Abstract base for the app's fragments: on attach it keeps the context, the input method service,
 * and, when the host implements OnVenomFragmentListener, that host as both listener and
 * MainActivity. Subclasses learn of visibility through onFragmentSelectedChange, fed by
 * onHiddenChanged and by a visible hint that arrived before attach. showProcess and dismissProcess
 * manage a single loading dialog.
 */
package zalronia.venom.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import zalronia.venom.MainActivity;
import zalronia.venom.dialog.LoadingDialog;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.Profile;
import zalronia.venom.utils.LogUtil;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    protected MainActivity mActivity;
    protected OnVenomFragmentListener venomFragmentListener;
    /**
     * Each fragment instance builds its own DspCommandManager.
     */
    protected DspCommandManager commandManager = new DspCommandManager();

    protected View rootView;

    protected Context mContext = null;
    protected InputMethodManager imm = null;

    private LoadingDialog loadingDialog;

    /**
     * 标记本fragment是否会被显示
     */
    private boolean isVisible;
    /**
     * 标记view绑定销毁机制
     */
    private boolean isAttach;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected void showProcess() {
        // Any earlier dialog is dismissed first, so loadingDialog only ever holds the latest one.
        dismissProcess();
        loadingDialog = new LoadingDialog(mContext);
        loadingDialog.show();
    }

    protected void showProcess(String message) {
        dismissProcess();
        loadingDialog = new LoadingDialog(mContext, message);
        loadingDialog.show();
    }

    /**
     * Does nothing if no dialog was shown; the reference is kept after dismissal, so a repeat call
     * dismisses the same dialog again.
     */
    protected void dismissProcess() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        isAttach = true;
        if (context instanceof OnVenomFragmentListener) {
            this.venomFragmentListener = (OnVenomFragmentListener) context;
            // The cast assumes the listener host is a MainActivity; any other listener class
            // throws ClassCastException here.
            mActivity = (MainActivity) context;
        }
        // Replays a visible hint that was set before attach, so the subclass sees the selection
        // once a context exists.
        if (isVisible)
            onFragmentSelectedChange(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the listener is cleared; mActivity and mContext keep pointing at the old host.
        this.venomFragmentListener = null;
        isAttach = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtil.e(TAG, "onHiddenChanged :" + hidden);
        // hidden is inverted so subclasses receive true when the fragment becomes shown.
        onFragmentSelectedChange(!hidden);
    }

    /**
     * Empty hook that subclasses override to react to being shown or hidden.
     */
    public void onFragmentSelectedChange(boolean selected) {

    }

    public interface OnVenomFragmentListener {

        Profile getCurrentProfile();

        void saveCurrentProfile(Profile profile);

        String getDeviceName();

        void sendDspCommandNoReply(byte[] cmd);

        void updateProfileWithDspCeoff(String response);

        void profileIndexChanged();

    }

    /**
     * Defaults: sharing enabled, change-password hidden, all ids zero and no title text;
     * subclasses override to customise.
     */
    public ToolbarViewHolder getToolBarViewHolder() {
        return new ToolbarViewHolder();
    }

    public class ToolbarViewHolder {
        public boolean isShareEnabled = true;
        public boolean isChangePwShow = false;
        public int titleId;
        public int navigationButtonTextId;
        public String titleText;
        public int imgViewId;
    }

    /**
     * Any exception, such as a null current focus or a detached fragment, is swallowed and the
     * keyboard is left as it was.
     */
    protected void hideSoftKeyBoard() {
        //隐藏软键盘
        try {
            ((InputMethodManager) (mContext.getSystemService(Context.INPUT_METHOD_SERVICE)))
                    .hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            ((Activity) mContext).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {

        }
    }

    /**
     * 显示软键盘后回调此接口
     */
    public void onSoftKeyBoardOpen() {
    }

    /**
     * 隐藏软键盘后回调此接口
     */
    public void onSoftKeyBoardHide() {
    }

    /**
     * Every subclass must handle the back press and return a boolean to the caller.
     */
    public abstract boolean onBackPressed();

}
