/*
 * Shows the five output channel controls (FL, FR, RL, RR and SUB) of the current DSP profile and
 * keeps the profile and the device in step with edits. Each BaseDelayChannelView is tagged with
 * its CHANNEL_NAME and reports gain, angle and mute changes through shared listeners. Those
 * handlers map the name to one or two profile channel ids, update the matching Channel entries,
 * save the profile and send a gain command that expects no reply. channelInit fills the views from
 * the profile when the view is created, on resume, when the page becomes selected and when a
 * profile-update broadcast arrives. Three buttons hand off to ProfileBurnFragment, save the
 * profile to a file under the app path, or reset every channel.
 */
package zalronia.venom.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

import zalronia.venom.MainActivity;
import zalronia.venom.R;
import zalronia.venom.TrillionApplication;
import zalronia.venom.entity.Channel;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Phase;
import zalronia.venom.entity.Profile;
import zalronia.venom.events.ProfileUpdateEvent;
import zalronia.venom.listener.DelayChannelViewListener;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ToastUtil;
import zalronia.venom.view.BaseDelayChannelView;

/**
 * 通道
 */
public class ChannelFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = ChannelFragment.class.getSimpleName();

    /**
     * Holds the channel views in the order FL, FR, RL, RR, SUB. Some methods index it by
     * CHANNEL_NAME ordinal and others by profile channel id, so this order must match both.
     */
    private ArrayList<BaseDelayChannelView> mCustomiseVolumes = new ArrayList<>();
    private BaseDelayChannelView mFLVolumeLeft, mFRVolumeRight, mRLVolumeLeft, mRRVolumeRight, mSubVolumeBottom;
    private View contentView;
    private ImageView carModeImage;

    /**
     * A tap on the content area outside the edit boxes first lets each channel view react to the
     * keyboard closing, then hides the keyboard.
     */
    private View.OnClickListener onBodyViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 点击编辑框以外的区域，关闭软件盘
            onSoftKeyBoardHide();
            hideSoftKeyBoard();
        }
    };

    /**
     * Shared by all five channel views; each callback receives the tag of the view that changed.
     */
    private DelayChannelViewListener delayChannelViewListener = new DelayChannelViewListener() {
        @Override
        public void updateUI(DSPConstants.CHANNEL_NAME channelName) {
            LogUtil.d(TAG, "channel " + channelName + " changed.");
            // Highlights only the view whose tag is the reported name and clears all the others.
            // Tags are enum constants, so == compares identity.
            for (int i = 0; i < mCustomiseVolumes.size(); i++) {
                BaseDelayChannelView channelView = mCustomiseVolumes.get(i);
                if (channelView.getTag() == channelName) {
                    channelView.setStatusUI(true);
                } else {
                    channelView.setStatusUI(false);
                }
            }

        }

        // Left empty: angle changes reach the profile through mOnAngleChangedListener instead.
        @Override
        public void onAngleTextChanged(DSPConstants.CHANNEL_NAME channelName) {
        }

        @Override
        public void onDbTextChanged(DSPConstants.CHANNEL_NAME channelName) {
            channelGainUpdate(channelName);
        }

        @Override
        public void onChannelMuteStatusChanged(DSPConstants.CHANNEL_NAME channelName, boolean isMute) {
            LogUtil.d(TAG, "channel :" + channelName + ", muteStatus change to :" + isMute);
            channelMuteChanged(channelName, isMute);
        }
    };

    /**
     * Installed as each view's angle-button handler, so the clicked view's tag must be a
     * CHANNEL_NAME. channelGainUpdate reads both gain and angle, so an angle change is saved and
     * sent the same way as a gain change.
     */
    private View.OnClickListener mOnAngleChangedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil.d(TAG, "channel2 :" + v.getTag());
            channelGainUpdate((DSPConstants.CHANNEL_NAME) v.getTag());
        }
    };

    /**
     * The clicked button's tag is expected to be its owning channel view, whose own tag is the
     * channel name. After the step, that channel is highlighted.
     */
    private View.OnClickListener mPlusBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseDelayChannelView channelView = (BaseDelayChannelView)v.getTag();
            plusOrMinusChannelGainByStep((DSPConstants.CHANNEL_NAME)channelView.getTag(), true);
            delayChannelViewListener.updateUI((DSPConstants.CHANNEL_NAME)channelView.getTag());
        }
    };

    /**
     * Mirrors the plus handler with a downward step.
     */
    private View.OnClickListener mMinusBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseDelayChannelView channelView = (BaseDelayChannelView)v.getTag();
            plusOrMinusChannelGainByStep((DSPConstants.CHANNEL_NAME)channelView.getTag(), false);
            delayChannelViewListener.updateUI((DSPConstants.CHANNEL_NAME)channelView.getTag());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_channel, container, false);
        // Cleared first because onCreateView can run again on the same fragment when its view is
        // recreated. Without this the list would grow past five, and index-based lookups would
        // reach stale views.
        mCustomiseVolumes.clear();

        // Each of the five views gets the same setup: its name tag, this fragment as click
        // handler, and the shared change, plus, minus and angle listeners.
        mFLVolumeLeft = (BaseDelayChannelView) rootView.findViewById(R.id.fl_customise_left);
        mCustomiseVolumes.add(mFLVolumeLeft);
        mFLVolumeLeft.setTag(DSPConstants.CHANNEL_NAME.FL);
        mFLVolumeLeft.setOnClickListener(this);
        mFLVolumeLeft.setDelayChannelViewListener(delayChannelViewListener);
        mFLVolumeLeft.setPlusBtnClick(mPlusBtnClickListener);
        mFLVolumeLeft.setMinusBtnClick(mMinusBtnClickListener);
        mFLVolumeLeft.setAngleToButton(mOnAngleChangedListener);

        mFRVolumeRight = (BaseDelayChannelView) rootView.findViewById(R.id.fr_customise_right);
        mCustomiseVolumes.add(mFRVolumeRight);
        mFRVolumeRight.setTag(DSPConstants.CHANNEL_NAME.FR);
        mFRVolumeRight.setOnClickListener(this);
        mFRVolumeRight.setDelayChannelViewListener(delayChannelViewListener);
        mFRVolumeRight.setPlusBtnClick(mPlusBtnClickListener);
        mFRVolumeRight.setMinusBtnClick(mMinusBtnClickListener);
        mFRVolumeRight.setAngleToButton(mOnAngleChangedListener);

        mRLVolumeLeft = (BaseDelayChannelView) rootView.findViewById(R.id.rl_customise_left);
        mCustomiseVolumes.add(mRLVolumeLeft);
        mRLVolumeLeft.setTag(DSPConstants.CHANNEL_NAME.RL);
        mRLVolumeLeft.setOnClickListener(this);
        mRLVolumeLeft.setDelayChannelViewListener(delayChannelViewListener);
        mRLVolumeLeft.setPlusBtnClick(mPlusBtnClickListener);
        mRLVolumeLeft.setMinusBtnClick(mMinusBtnClickListener);
        mRLVolumeLeft.setAngleToButton(mOnAngleChangedListener);


        mRRVolumeRight = (BaseDelayChannelView) rootView.findViewById(R.id.rr_customise_right);
        mCustomiseVolumes.add(mRRVolumeRight);
        mRRVolumeRight.setTag(DSPConstants.CHANNEL_NAME.RR);
        mRRVolumeRight.setOnClickListener(this);
        mRRVolumeRight.setDelayChannelViewListener(delayChannelViewListener);
        mRRVolumeRight.setPlusBtnClick(mPlusBtnClickListener);
        mRRVolumeRight.setMinusBtnClick(mMinusBtnClickListener);
        mRRVolumeRight.setAngleToButton(mOnAngleChangedListener);

        mSubVolumeBottom = (BaseDelayChannelView) rootView.findViewById(R.id.sub_customise_bottom);
        mCustomiseVolumes.add(mSubVolumeBottom);
        mSubVolumeBottom.setTag(DSPConstants.CHANNEL_NAME.SUB);
        mSubVolumeBottom.setOnClickListener(this);
        mSubVolumeBottom.setDelayChannelViewListener(delayChannelViewListener);
        mSubVolumeBottom.setPlusBtnClick(mPlusBtnClickListener);
        mSubVolumeBottom.setMinusBtnClick(mMinusBtnClickListener);
        mSubVolumeBottom.setAngleToButton(mOnAngleChangedListener);

        AppCompatButton writeToDeviceButton = (AppCompatButton) rootView.findViewById(R.id.fragment_home_button_write_device);
        writeToDeviceButton.setOnClickListener(this);

        AppCompatButton saveFileButton = (AppCompatButton) rootView.findViewById(R.id.fragment_home_button_save_file);
        saveFileButton.setOnClickListener(this);

        AppCompatButton resetChannelButton = (AppCompatButton) rootView.findViewById(R.id.fragment_channel_button_reset);
        resetChannelButton.setOnClickListener(this);

        carModeImage = (ImageView) rootView.findViewById(R.id.carModeImage);
        contentView = rootView.findViewById(R.id.contentView);
        contentView.setOnClickListener(onBodyViewClickListener);

        // Registered here and unregistered in onDestroy; the receiver refreshes the views whenever
        // a profile update is broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ProfileUpdateEvent.ACTION_PROFILE_UPDATE);
        getActivity().registerReceiver(profileUpdateReceiver, intentFilter);

        // Fills the views from the current profile before the view is returned; onResume fills
        // them again.
        channelInit();
        return rootView;
    }

    /**
     * Forwards the keyboard-hidden notice to every channel view.
     */
    @Override
    public void onSoftKeyBoardHide() {
        for (int i = 0; i < mCustomiseVolumes.size(); i++) {
            mCustomiseVolumes.get(i).onSoftKeyBoardHide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TrillionApplication trillionApplication = (TrillionApplication) getActivity().getApplication();
        int carModeResId = trillionApplication.carModeResId;
        // A resource id of 0 or less is treated as unset, so the image keeps whatever it already
        // shows.
        if (carModeResId > 0) {
            carModeImage.setImageResource(carModeResId);
        }

        // Re-reads the profile each time, so changes made to it while this page was hidden show up
        // again.
        channelInit();
    }

    @Override
    public void onFragmentSelectedChange(boolean isFragmentSelect) {
        LogUtil.e(TAG, "onFragmentSelectedChange isSelected=" + isFragmentSelect);
        // Reuses onResume to refresh the car image and channel values whenever this page becomes
        // selected; deselection does nothing.
        if (isFragmentSelect) {
            onResume();
        }
    }

    @Override
    public ToolbarViewHolder getToolBarViewHolder() {
        ToolbarViewHolder holder = new ToolbarViewHolder();
        holder.titleText = this.getString(R.string.channel_title);
        holder.imgViewId = R.drawable.tab_graphic_eq_pink;

        return holder;
    }

    @Override
    public boolean onBackPressed() {
        // Clears the highlight on every channel view and returns true.
        for (int i = 0; i < mCustomiseVolumes.size(); i++) {
            mCustomiseVolumes.get(i).setStatusUI(false);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The channel views also route their clicks here, but their ids match none of the cases,
        // so those clicks do nothing.
        switch (v.getId()) {
            case R.id.fragment_home_button_write_device:
                // 烧录设备
                MainActivity activity = (MainActivity) getActivity();
                // Replaces this page with ProfileBurnFragment under the CHANNEL id; the write
                // itself happens there.
                activity.replaceFragment(FragmentIds.CHANNEL, new ProfileBurnFragment());
                break;
            case R.id.fragment_home_button_save_file:
                // 保存文件
                showSaveFileDialog();
                break;
            case R.id.fragment_channel_button_reset:
                // 重置
                resetChannel();
                break;
        }
    }

    @SuppressLint("RestrictedApi")
    private void showSaveFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.fragment_home_save_file_dialog_title));
        View view = View.inflate(getActivity(), R.layout.stub_fragment_home_save_file_dialog, null);
        final AppCompatEditText editText = (AppCompatEditText) view.findViewById(R.id.fragment_home_save_file_edit);
        // The toolbar text size dimension doubles as the horizontal padding around the dialog's
        // edit box.
        int padding = getResources().getDimensionPixelOffset(R.dimen.toolbar_text_size);
        builder.setView(view, padding, 0, padding, 0);

        builder.setPositiveButton(R.string.fragment_home_save_file_dialog_confirm_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String fileName = editText.getText().toString();
                LogUtil.i(TAG, "file name :" + fileName);
                dialog.dismiss();
                // For example, a typed "bass" becomes "bass.ceoff" before it is passed on.
                saveConfigToFile(TextUtils.isEmpty(fileName) ? fileName : fileName + ".ceoff");
            }
        });

        builder.setNegativeButton(R.string.fragment_home_save_file_dialog_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Asks before overwriting an existing file. Continue writes over it through saveToDisk; Cancel
     * has a null listener, so the dialog just closes and nothing is saved.
     */
    private void showFileExitAlert(final String filePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("File exit, Do you want to overwrite this file?");
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveToDisk(filePath);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    private void saveToDisk(String filePath) {
        // A false result shows the storage-permission tip, and nothing is written.
        boolean hasPermission = AppUtils.createFileAndCheckPermission(filePath);
        if (!hasPermission) {
            ToastUtil.ToastLong(getActivity(), R.string.no_external_storage_permission_tip);
            return;
        }

        // The progress dialog cannot be cancelled, and it is shown and dismissed around a call
        // made on the same thread.
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.fragment_home_save_file_progress));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Serialises the current profile with buildWriteStruct and hands it to the command
        // manager. A result of -1 selects the failure toast; any other value selects the success
        // toast.
        int result = commandManager.saveProfileToLocalFile(filePath, venomFragmentListener.getCurrentProfile().buildWriteStruct());
        int message = result == -1 ? R.string.fragment_home_save_file_failed_toast : R.string.fragment_home_save_file_success_toast;
        progressDialog.dismiss();
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty name returns without saving. The dialog appends ".ceoff" to a typed name only, so a
     * blank input reaches this point empty.
     */
    private void saveConfigToFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        // For example, "bass.ceoff" becomes APP_PATH + "/bass.ceoff".
        fileName = AppUtils.APP_PATH + "/" + fileName;

        File file = new File(fileName);
        // An existing file goes through the overwrite prompt; otherwise the file is written
        // straight away.
        if (file.exists()) {
            Log.d("", "file.exists:" + fileName);
            showFileExitAlert(fileName);
            return;
        } else {
            saveToDisk(fileName);
        }
    }

    /**
     * Steps one channel's gain by 0.5, shows the new value and pushes it through
     * channelGainUpdate.
     */
    private void plusOrMinusChannelGainByStep(DSPConstants.CHANNEL_NAME channelName, boolean isPlus) {
        // channelid is equals ordinal
        BaseDelayChannelView channelView = mCustomiseVolumes.get(channelName.ordinal());
        float gain = channelView.getDbText();
        // The bound is checked before stepping, so a gain at or past CH_MAX_GAIN or CH_MIN_GAIN
        // stays as it is. For example, -5.0 becomes -4.5 on plus and -5.5 on minus.
        if (isPlus && gain < DSPConstants.CH_MAX_GAIN) { // MAX
            gain += 0.5;
        } else if (!isPlus && gain > DSPConstants.CH_MIN_GAIN) { // MIN
            gain -= 0.5;
        }
        // Rounds to three decimals, half up, before showing. channelGainUpdate compares the shown
        // value with the stored one and sends nothing when they are equal.
        channelView.setDbText(new BigDecimal(gain)
                .setScale(3, BigDecimal.ROUND_HALF_UP)
                .floatValue());
        // 界面数据变化，更新底层增益
        channelGainUpdate((DSPConstants.CHANNEL_NAME) channelView.getTag());
    }

    /*
    重置通道相位为正向 增益为-5 关闭静音
     */
    private void resetChannel() {
        LogUtil.d(TAG, "rest channel.");
        Profile profile = venomFragmentListener.getCurrentProfile();
        int size = mCustomiseVolumes.size();
        // The index i is the profile channel id; channel 5 has no view of its own and is shown on
        // the last view (SUB), like channel 4.
        for (int i = 0; i < profile.channels.length; i++) {
            // Each Channel object of the profile is changed in place. Unlike channelGainUpdate,
            // this path does not call saveCurrentProfile.
            Channel channel = profile.channels[i];
            channel.gain = -5;
            channel.phase = Phase.POSITIVE_PHASE;
            channel.mute = MuteStatus.UN_MUTE;

            // With five views and six profile channels, i = 5 gives Math.min(5, 4) = 4, so the SUB
            // view is set twice with the same values.
            BaseDelayChannelView channelView = mCustomiseVolumes.get(Math.min(i, size - 1));
            channelView.setDbText(channel.gain);
            channelView.setAngleText(channel.phase == Phase.POSITIVE_PHASE ? 0 : 180);
            channelView.setMuteEnable(channel.mute == MuteStatus.MUTE);
            // A command is sent for every channel, whether or not it changed; a null command is
            // skipped.
            byte[] gainCommand = commandManager.getGainCmd(i, channel.gain, channel.mute, channel.phase);
            if (gainCommand != null) {
                venomFragmentListener.sendDspCommandNoReply(gainCommand);
            }
        }
    }

    /*
        通道与增益和相位之间的关系：
        0 -- FL -- 增益0
        1 -- FR -- 增益1
        2 -- RL -- 增益2
        3 -- RR -- 增益3
        4 -- SUB -- 增益4
        5 -- SUB -- 增益5
         */
    private Integer[] getChannelIdByChannelName(DSPConstants.CHANNEL_NAME channelName) {
        // Stays null for any name outside the five cases.
        Integer[] channelIds = null;
        switch (channelName) {
            case FL:
                channelIds = new Integer[]{0};
                break;
            case FR:
                channelIds = new Integer[]{1};
                break;
            case RL:
                channelIds = new Integer[]{2};
                break;
            case RR:
                channelIds = new Integer[]{3};
                break;
            case SUB:
                channelIds = new Integer[]{4, 5};
                break;
        }
        return channelIds;
    }

    /**
     * Copies mute, gain and phase from profile channels 0 to 4 into the view at the same index.
     * Channel 5 is not read here because the SUB view shows channel 4. A positive phase shows as
     * angle 0, and any other phase as 180.
     */
    private void channelInit() {
        LogUtil.d(TAG, "channelInit");
        Profile currLocalProfile = venomFragmentListener.getCurrentProfile();
        for (int i = 0; i < mCustomiseVolumes.size(); i++) {
            BaseDelayChannelView channelView = mCustomiseVolumes.get(i);
            channelView.setMuteEnable(currLocalProfile.channels[i].mute == MuteStatus.MUTE);
            channelView.setDbText(currLocalProfile.channels[i].gain);
            channelView.setAngleText(currLocalProfile.channels[i].phase == Phase.POSITIVE_PHASE ? 0 : 180);
            LogUtil.d(TAG, "index=" + i + " Mute=" + currLocalProfile.channels[i].mute + ",Phase=" + currLocalProfile.channels[i].phase);
        }
    }

    /**
     * For each profile id behind the name, reads gain and angle from the single view of that name.
     * Only when either value differs from the stored channel does it write the change, save the
     * whole profile and send a gain command carrying the unchanged mute state.
     */
    private void channelGainUpdate(DSPConstants.CHANNEL_NAME channelName) {
        LogUtil.d(TAG, "channel changed :" + channelName);
        Integer[] channelIds = getChannelIdByChannelName(channelName);
        Profile currLocalProfile = venomFragmentListener.getCurrentProfile();
        for (int channelId : channelIds) {
            LogUtil.d(TAG, "channel :" + channelId);
            BaseDelayChannelView channelView = mCustomiseVolumes.get(channelName.ordinal());
            Channel oldChannel = currLocalProfile.channels[channelId];

            float newGain = channelView.getDbText();
            Phase newPhase = null;
            // Angle 0 maps to positive phase and 180 to negative; any other angle leaves newPhase
            // null.
            if (channelView.getAngleText() == 0) {
                newPhase = Phase.POSITIVE_PHASE;
            } else if (channelView.getAngleText() == 180) {
                newPhase = Phase.NEGATIVE_PHASE;
            }
            LogUtil.d(TAG, "old gain :" + oldChannel.gain + ", new gain :" + newGain
                    + ", old mute :" + oldChannel.mute + ", old phase :" + oldChannel.phase
                    + ", new phase :" + newPhase);

            // Each id is compared on its own. For example, in a SUB edit where channel 4 differs
            // but channel 5 already matches, only channel 4's command is sent.
            if (oldChannel.gain == newGain && oldChannel.phase == newPhase) {
                LogUtil.d(TAG, "channel not changed, ignore.");
                continue;
            }

            oldChannel.gain = newGain;
            oldChannel.phase = newPhase;
            currLocalProfile.channels[channelId] = oldChannel;
            // The profile is saved once per changed id, so a SUB change that alters both ids saves
            // twice.
            venomFragmentListener.saveCurrentProfile(currLocalProfile);

            byte[] gainCommand = commandManager.getGainCmd(channelId, oldChannel.gain, oldChannel.mute, oldChannel.phase);
            if (gainCommand != null) {
                venomFragmentListener.sendDspCommandNoReply(gainCommand);
            }
        }
    }

    /**
     * Follows the same flow as channelGainUpdate, but for mute only: gain and phase stay, and the
     * gain command is rebuilt with the new mute state. Muting SUB therefore mutes both ids 4 and
     * 5.
     */
    private void channelMuteChanged(DSPConstants.CHANNEL_NAME channelName, boolean isMute) {
        Integer[] channelIds = getChannelIdByChannelName(channelName);
        Profile currLocalProfile = venomFragmentListener.getCurrentProfile();
        for (int channelId : channelIds) {
            LogUtil.d(TAG, "channel :" + channelId);

            Channel oldChannel = currLocalProfile.channels[channelId];
            MuteStatus newMuteStatus = isMute ? MuteStatus.MUTE : MuteStatus.UN_MUTE;
            if (oldChannel.mute == newMuteStatus) {
                LogUtil.d(TAG, "channel not changed, ignore.");
                continue;
            }

            oldChannel.mute = newMuteStatus;
            currLocalProfile.channels[channelId] = oldChannel;
            venomFragmentListener.saveCurrentProfile(currLocalProfile);
            byte[] gainCommand = commandManager.getGainCmd(channelId, oldChannel.gain, oldChannel.mute, oldChannel.phase);
            if (gainCommand != null) {
                venomFragmentListener.sendDspCommandNoReply(gainCommand);
            }
        }
    }

    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Refreshes only on the profile-update action the filter was built with.
            if (action.equals(ProfileUpdateEvent.ACTION_PROFILE_UPDATE)) {
                channelInit();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Balances the registration made in onCreateView.
        getActivity().unregisterReceiver(profileUpdateReceiver);
        super.onDestroy();
    }
}
