/*
 * Drives the home screen of a DSP controller, showing the current profile's main and bass volumes,
 * its input source, two preset buttons and the Bluetooth link state, and turning taps into DSP
 * commands sent through venomFragmentListener. onCreateView finds the views, wires listeners in
 * bindViews and initEvent, then calls registerMessageEvent and subscribeHomeInitObserver.
 * onFragmentSelectedChange repeats that setup when the tab is selected and drops the bus
 * subscriptions when it is left. The volume, mute, source and preset handlers edit the Profile
 * returned by getCurrentProfile before sending, and mIsMaster picks whether steps and mute act on
 * main or bass. The file buttons open a file picker, a save dialog, or a password-gated burn
 * screen.
 */
package zalronia.venom.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding.view.RxView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import zalronia.venom.MainActivity;
import zalronia.venom.R;
import zalronia.venom.TrillionApplication;
import zalronia.venom.bluetooth.RxDspBus;
import zalronia.venom.entity.AppInfo;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.entity.DspSource;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Profile;
import zalronia.venom.events.DeviceConnectEvent;
import zalronia.venom.events.ProfileUpdateEvent;
import zalronia.venom.manager.SendManager;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ToastUtil;
import zalronia.venom.utils.WindowUtil;
import zalronia.venom.view.listener.DspMainSubSwitchListener;
import zalronia.venom.view.listener.DspSourceSwitchListener;
import zalronia.venom.view.listener.FileClickListener;
import zalronia.venom.view.widget.SwitchButton;
import zalronia.venom.view.widget.SwitchView;
import zalronia.venom.view.widget.VolumeButtonView;
import zalronia.venom.view.widget.VolumeStepView;

public class HomeFragment extends BaseFragment {
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * The two preset radio buttons in display order. The position i in this list is passed to
     * getProfilePRIndex(i) to find that button's PR slot, so the order set in onCreateView decides
     * which slot each button shows and switches to.
     */
    private List<RadioButton> measureUnitList = new ArrayList<>();
    /**
     * Underline views paired by position with measureUnitList. changeMeasure shows only the line
     * at the checked button's position, so both lists must keep the same length and order.
     */
    private List<View> measureLineList = new ArrayList<>();

    /**
     * Read once in onCreateView from the application object. The write button reads its connection
     * and password flags on every tap, and the password dialog reads the stored phone and password
     * from it.
     */
    private AppInfo appInfo;

    private ImageView volumePlusImage;
    private ImageView volumeMinusImage;
    private ImageView mMuteBtn;
    private SwitchButton mSwitchButtonSUB;
    private SwitchView mSwitchView;
    private TextView deviceNameText;
    private TextView hilevelTextView;

    private ImageView bluetoothConnectStateImage;

    private ProgressBar bluetoothConnectStateProgress;

    private View mContainer;

    private AppCompatButton openDocButton;
    private AppCompatButton saveDocButton;
    private AppCompatButton writeDeviceButton;
    private VolumeButtonView mMainVol;
    private VolumeButtonView mSubVol;
    private VolumeStepView volumeStepView;

    /**
     * Selects the channel that the plus and minus images, the mute button and volumeStepView act
     * on: true for main volume, false for bass. It is set by the main/sub switch and by tapping
     * either volume view, and read again on every step and mute.
     */
    private boolean mIsMaster = true;  // is master or subwoofer

    /**
     * Shared error handler for the bus subscriptions and the mute stream. It only logs the
     * message, and an RxJava error ends the stream it belongs to.
     */
    private Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            LogUtil.e(TAG, throwable.getMessage());
        }
    };

    /**
     * Both stay null until registerMessageEvent runs. unregisterMessageEvent checks each one for
     * null and for being already unsubscribed, so it can be called more than once, for example
     * from onFragmentSelectedChange and then from onDestroy.
     */
    private Subscription deviceMessageSubscription = null;
    private Subscription homeFragmentSubscription = null;

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back-press handling to the caller instead of consuming it here.
        return false;
    }

    /**
     * The early return looks only at deviceMessageSubscription. Once that check passes, the device
     * and profile subscriptions are both created together in this call.
     */
    private void registerMessageEvent() {
        LogUtil.d(TAG, "register observable called.");
        if (deviceMessageSubscription != null && !deviceMessageSubscription.isUnsubscribed()) {
            LogUtil.d(TAG, "already register message event observer");
            return;
        }
        LogUtil.d(TAG, "observable not register.");
        // Only MSG_DEVICE_CONNECT_STATE_CHANGED events are acted on. Their obj is cast to Integer
        // in the inner subscriber, and any exception there goes to errorAction.
        deviceMessageSubscription = RxDspBus.getInstance().toObservableSticky(DeviceConnectEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DeviceConnectEvent>() {
                    @Override
                    public void call(DeviceConnectEvent deviceConnectEvent) {
                        if (deviceConnectEvent.what == DeviceConnectEvent.MSG_DEVICE_CONNECT_STATE_CHANGED) {
                            // The filter drops a null obj, so a state-change event without a state
                            // value leaves the views as they were.
                            Observable.just(deviceConnectEvent.obj)
                                    .filter(new Func1<Object, Boolean>() {
                                        @Override
                                        public Boolean call(Object o) {
                                            return o != null;
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Object>() {
                                        @Override
                                        public void call(Object deviceConnectState) {
                                            LogUtil.d(TAG, "device state :" + deviceConnectState);
                                            // States -1 and 0 clear the name, hide the spinner and
                                            // show the plain icon. States 1 and 2 clear the name
                                            // and show the spinner. State 3 hides the spinner,
                                            // shows the connected icon and sets the listener's
                                            // device name. Any other value hides the spinner and
                                            // shows the plain icon but leaves the name text
                                            // untouched.
                                            switch ((Integer) deviceConnectState) {
                                                case -1:
                                                case 0:
                                                    deviceNameText.setText("");
                                                    bluetoothConnectStateProgress.setVisibility(View.INVISIBLE);
                                                    bluetoothConnectStateImage.setImageResource(R.mipmap.ic_fragment_home_bt);
                                                    break;
                                                case 1:
                                                case 2:
                                                    deviceNameText.setText("");
                                                    bluetoothConnectStateProgress.setVisibility(View.VISIBLE);
                                                    bluetoothConnectStateImage.setImageResource(R.mipmap.ic_fragment_home_bt);
                                                    break;
                                                case 3:
                                                    bluetoothConnectStateProgress.setVisibility(View.INVISIBLE);
                                                    bluetoothConnectStateImage.setImageResource(R.mipmap.ic_fragment_home_bt_connected);
                                                    // Without a listener, the name is blanked rather
                                                    // than left over from an earlier state.
                                                    if (venomFragmentListener != null) {
                                                        deviceNameText.setText(venomFragmentListener.getDeviceName());
                                                    } else {
                                                        deviceNameText.setText("");
                                                    }
                                                    break;
                                                default:
                                                    bluetoothConnectStateProgress.setVisibility(View.INVISIBLE);
                                                    bluetoothConnectStateImage.setImageResource(R.mipmap.ic_fragment_home_bt);
                                                    break;
                                            }
                                        }
                                    }, errorAction);

                        }
                    }
                }, errorAction);

        // Any stored sticky ProfileUpdateEvent is handled once here. Either update kind refreshes
        // the views, and the event is then removed so that a later registration does not handle it
        // a second time.
        ProfileUpdateEvent profileUpdateEvent = RxDspBus.getInstance().getStickyEvent(ProfileUpdateEvent.class);
        if (profileUpdateEvent != null) {
            LogUtil.d(TAG, "ProfileUpdateEvent what ? " + profileUpdateEvent.what);
            switch (profileUpdateEvent.what) {
                case ProfileUpdateEvent.MSG_PROFILE_UPDATE:
                case ProfileUpdateEvent.MSG_HOME_PROFILE_UPDATE:
                    subscribeHomeInitObserver();
                    break;
                default:
                    break;
            }
            RxDspBus.getInstance().removeStickyEvent(ProfileUpdateEvent.class);
        }
        // Live profile updates of either kind rerun subscribeHomeInitObserver on the main thread,
        // which reads the profile afresh from the listener. Any other what value is ignored.
        homeFragmentSubscription = RxDspBus.getInstance().toObservable(ProfileUpdateEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ProfileUpdateEvent>() {
                    @Override
                    public void call(ProfileUpdateEvent profileUpdateEvent) {
                        switch (profileUpdateEvent.what) {
                            case ProfileUpdateEvent.MSG_PROFILE_UPDATE: {
                                subscribeHomeInitObserver();
                            }
                            break;
                            case ProfileUpdateEvent.MSG_HOME_PROFILE_UPDATE: {
                                subscribeHomeInitObserver();
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }, errorAction);
    }

    /**
     * Ends both bus subscriptions if they are live. The click streams set up in bindViews are not
     * touched here.
     */
    private void unregisterMessageEvent() {
        if (deviceMessageSubscription != null && !deviceMessageSubscription.isUnsubscribed()) {
            deviceMessageSubscription.unsubscribe();
        }
        if (homeFragmentSubscription != null && !homeFragmentSubscription.isUnsubscribed()) {
            homeFragmentSubscription.unsubscribe();
        }
    }

    /**
     * Selecting the tab registers again and reloads the views from the current profile. Leaving it
     * drops both subscriptions, so connection and profile events that arrive while another tab is
     * shown do not reach these views.
     */
    @Override
    public void onFragmentSelectedChange(boolean selected) {
        LogUtil.d(TAG, "onFragmentSelectedChange :" + selected);
        if (selected) {
            registerMessageEvent();
            subscribeHomeInitObserver();
        } else {
            unregisterMessageEvent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        mContainer = rootView.findViewById(R.id.container);

        bluetoothConnectStateImage = (ImageView) rootView.findViewById(R.id.bluetooth_connect_state_img);
        bluetoothConnectStateProgress = (ProgressBar) rootView.findViewById(R.id.bluetooth_connect_state_progress);
        mMuteBtn = (ImageView) rootView.findViewById(R.id.mute_btn);
        mSwitchButtonSUB = (SwitchButton) rootView.findViewById(R.id.switch_button_mas_sub);
        mSwitchView = (SwitchView) rootView.findViewById(R.id.switch_view);
        hilevelTextView = (TextView) rootView.findViewById(R.id.hilevelTextView);

        deviceNameText = (TextView) rootView.findViewById(R.id.deviceNameText);

        openDocButton = (AppCompatButton) rootView.findViewById(R.id.fragment_home_button_open_file);
        writeDeviceButton = (AppCompatButton) rootView.findViewById(R.id.fragment_home_button_write_device);
        saveDocButton = (AppCompatButton) rootView.findViewById(R.id.fragment_home_button_save_file);

        mMainVol = (VolumeButtonView) rootView.findViewById(R.id.main_volume);
        mSubVol = (VolumeButtonView) rootView.findViewById(R.id.sub_volume);

        volumeStepView = (VolumeStepView) rootView.findViewById(R.id.volumeStepView);

        volumePlusImage = (ImageView) rootView.findViewById(R.id.volumePlusImage);
        volumeMinusImage = (ImageView) rootView.findViewById(R.id.volumeMinusImage);

        // Both lists are cleared first because onCreateView can run again for the same fragment
        // instance, whose lists survive. Without the clear they would grow to four entries, and
        // changeMeasure would keep the old views.
        measureUnitList.clear();
        measureUnitList.add((RadioButton) rootView.findViewById(R.id.profileName1));
        measureUnitList.add((RadioButton) rootView.findViewById(R.id.profileName2));

        measureLineList.clear();
        measureLineList.add(rootView.findViewById(R.id.measureLine1));
        measureLineList.add(rootView.findViewById(R.id.measureLine2));

        appInfo = TrillionApplication.get().getAppInfo();

        // bindViews and initEvent use the view fields found above, so they must come after the
        // lookups.
        bindViews();

        initEvent();

        // Registration and loading also happen here, not only in onFragmentSelectedChange, so the
        // first display is filled without waiting for a selection callback.
        registerMessageEvent();
        subscribeHomeInitObserver();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moves focus to the container on resume so that no other view keeps focus when the screen
        // comes back.
        mContainer.requestFocus();
        mContainer.requestFocusFromTouch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the bus subscriptions when the fragment itself is destroyed.
        unregisterMessageEvent();
    }

    /**
     * Last profile read from the listener, written by subscribeHomeInitObserver and by each volume
     * step. profileIndexChanged returns early while it is null.
     */
    private Profile currProfile;

    /**
     * Copies the listener's current profile into every home view. venomFragmentListener must be
     * non-null when this runs, and the profile is dereferenced without a null check inside the
     * subscriber.
     */
    private void subscribeHomeInitObserver() {
        currProfile = venomFragmentListener.getCurrentProfile();

        // observeOn posts the work to the main thread's queue, so the views are filled after the
        // current call returns rather than inside it.
        Observable.just(currProfile)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Profile>() {
                    @Override
                    public void call(Profile profile) {
                        LogUtil.d(TAG, "main volume change to :" + profile.mainVolume
                                + ", bass volume :" + profile.bassVolume);
                        mMainVol.setText(String.valueOf(profile.mainVolume));
                        /**
                         * In DSP
                         * 12 ~ 0 ~ 12 => 0 ~ 24
                         * drop by 12 to make text show correct.
                         */
                        mSubVol.setText(String.valueOf(profile.bassVolume - 12));

                        // The step view gets the value and the range of the selected channel. Main
                        // is scaled against MAIN_VOLUME_MAX and bass against 24, so a stored bass
                        // of 12 sits halfway.
                        volumeStepView.setVolumeValue(mIsMaster ? profile.mainVolume : profile.bassVolume,
                                mIsMaster ? Profile.MAIN_VOLUME_MAX : 24);

                        // A null source leaves the switch and the label as they were. Positions
                        // are fixed: BT is 0, AUX 1, CH_4 2 and CH_2 3, and only the two CH
                        // sources turn the high-level label white. Any other enum value keeps
                        // position 0 with black text.
                        if (profile.dspSource != null) {
                            int selectedSource = 0;
                            boolean isHighLevel = false;
                            switch (profile.dspSource) {
                                case BT:
                                    selectedSource = 0;
                                    break;
                                case AUX:
                                    selectedSource = 1;
                                    break;
                                case CH_4:
                                    selectedSource = 2;
                                    isHighLevel = true;
                                    break;
                                case CH_2:
                                    selectedSource = 3;
                                    isHighLevel = true;
                                    break;
                            }
                            mSwitchView.setItemSelected(selectedSource, false);

                            int levelTextColor = isHighLevel ? R.color.white : R.color.black;
                            hilevelTextView.setTextColor(getResources().getColor(levelTextColor));
                        }

                        mMainVol.setText(String.valueOf(profile.mainVolume));
                        /**
                         * In DSP
                         * 12 ~ 0 ~ 12 => 0 ~ 24
                         * drop by 12 to make text show correct.
                         */
                        mSubVol.setText(String.valueOf(profile.bassVolume - 12));

                        // For button i, getProfilePRIndex(i) gives its PR slot. A slot whose
                        // presentOccupy entry is 0 shows the not-saved text, and any other slot
                        // shows its stored name. Both arrays must be long enough for every slot
                        // returned.
                        for (int i = 0; i < measureUnitList.size(); i++) {
                            int prIndex = TrillionApplication.get().getProfilePRIndex(i);

                            String profileName = profile.presentOccupy[prIndex] == 0 ? getString(R.string.fragment_home_tablayout_pr_config_not_saved) : profile.prNameArray[prIndex];
                            measureUnitList.get(i).setText(profileName);
                        }

                        // The current PR index is made relative to the first button's slot.
                        // Example: with a first slot of 4, a currentPrIndex of 5 gives 1, so the
                        // second button is checked, while 3 gives -1 and no button is changed.
                        int currentButtonIndex = profile.currentPrIndex - TrillionApplication.get().getProfilePRIndex(0);

                        // The checked button is the current PR index's button in this mode, and
                        // a slot of another mode is ignored.
                        if (currentButtonIndex >= 0 && currentButtonIndex < measureUnitList.size()) {
                            changeMeasure(currentButtonIndex);
                        }
                    }
                });
    }

    /**
     * Wires the plus and minus images, the source switch, the main/sub switch and the preset
     * buttons. The preset buttons go through the confirmation dialog rather than switching at
     * once.
     */
    private void initEvent() {
        volumePlusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleVolumePlusOrMinus(true);
            }
        });

        volumeMinusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleVolumePlusOrMinus(false);
            }
        });

        mSwitchView.setDspSourceSwitchListener(new DspSourceSwitchListener() {
            @Override
            public void onDspSourceSwitch(DspSource dspSource) {
                dspSourceSwitch(dspSource);
            }
        });

        mSwitchButtonSUB.setDspMainSubSwitchListener(new DspMainSubSwitchListener() {
            @Override
            public void onDspMainSubSwitch(DspMainSubSwitchListener.MainSub mainSub) {
                masterAndSubSwitch(mainSub == DspMainSubSwitchListener.MainSub.MAIN);
            }
        });

        for (RadioButton uiMeasureUnit : measureUnitList) {
            uiMeasureUnit.setOnClickListener(showAlertDialogButtonClicked);
        }
    }

    /**
     * Steps the selected channel by one and clamps it: main to MAIN_VOLUME_MIN..MAIN_VOLUME_MAX,
     * bass to 0..24. The new value is written into the object getCurrentProfile returned. A
     * command is built only when the clamped value differs from the old one, but the label and the
     * step view are redrawn either way.
     */
    private void handleVolumePlusOrMinus(boolean isPlus) {
        byte[] cmd = null;
        currProfile = venomFragmentListener.getCurrentProfile();

        if (mIsMaster) {
            int tmpVol;
            if (isPlus) {
                tmpVol = currProfile.mainVolume + 1;
                tmpVol = tmpVol > Profile.MAIN_VOLUME_MAX ? Profile.MAIN_VOLUME_MAX : tmpVol;
            } else {
                tmpVol = currProfile.mainVolume - 1;
                tmpVol = tmpVol < Profile.MAIN_VOLUME_MIN ? Profile.MAIN_VOLUME_MIN : tmpVol;
            }

            if (currProfile.mainVolume != tmpVol) {
                currProfile.mainVolume = tmpVol;
                // While main is muted the command carries MAIN_VOLUME_MUTE_VALUE instead of the
                // level. The new level is therefore only stored, and the mute toggle later sends
                // it.
                cmd = commandManager.genSetMainVolumeCommand(currProfile.mainVolumeMute == MuteStatus.MUTE ? DSPConstants.MAIN_VOLUME_MUTE_VALUE : (byte) currProfile.mainVolume);
            }
            mMainVol.setText(Integer.toString(currProfile.mainVolume));
            volumeStepView.setVolumeValue(currProfile.mainVolume, Profile.MAIN_VOLUME_MAX);
        } else {
            int tmpBass;
            if (isPlus) {
                tmpBass = currProfile.bassVolume + 1;
                // Bass is stored on the device scale 0..24. The label shows bassVolume - 12, so
                // stored 0, 12 and 24 display as -12, 0 and 12.
                tmpBass = tmpBass > 24 ? 24 : tmpBass;
            } else {
                // allow 0
                tmpBass = currProfile.bassVolume - 1;
                tmpBass = tmpBass < 0 ? 0 : tmpBass;
            }

            // Example: at a bassVolume of 24, a plus step gives 25, which clamps back to 24 and
            // equals the stored value, so no command is built and cmd stays null.
            if (currProfile.bassVolume != tmpBass) {
                currProfile.bassVolume = tmpBass;
                // While bass is muted the command carries 25 instead of the level, so a step
                // changes only the stored bassVolume and the device stays muted until unmute sends
                // the new level.
                cmd = commandManager.genSetBassVolumeCommand(currProfile.bassVolumeMute == MuteStatus.MUTE ? DSPConstants.BASS_VOLUME_MUTE_VALUE : (byte) currProfile.bassVolume);
            }

            /**
             * In DSP Bass volume is 12 ~ 0 ~ 12 => 0 ~ 24.
             * Because of the UI needs, should drop 12 and only show 0 ~12 ~ 0 => -12 ~ 0 ~ 12,
             * the string shows matches UI view.
             */
            mSubVol.setText(Integer.toString(currProfile.bassVolume - 12));
            volumeStepView.setVolumeValue(currProfile.bassVolume, 24);
        }
        // cmd is null when the step was clamped to the current value, and the send is then
        // skipped.
        if (cmd != null) {
            venomFragmentListener.sendDspCommandNoReply(cmd);
        }
    }

    /**
     * switch master or subwoofer
     */
    private void masterAndSubSwitch(boolean isMaster) {
        // Rebuilds the selection state from the current profile: the step view's value and range,
        // which volume view is focused, and the mute image for the chosen channel.
        Profile profile = venomFragmentListener.getCurrentProfile();

        mIsMaster = isMaster;

        volumeStepView.setVolumeValue(mIsMaster ? profile.mainVolume : profile.bassVolume,
                mIsMaster ? Profile.MAIN_VOLUME_MAX : 24);

        mMainVol.setFocus(mIsMaster);
        mSubVol.setFocus(!mIsMaster);

        // The mute image follows the chosen channel's flag. Example: main unmuted and bass muted
        // shows volume_on after switching to main and volume_off after switching to sub.
        MuteStatus muteStatus = isMaster ? profile.mainVolumeMute : profile.bassVolumeMute;
        mMuteBtn.setBackgroundResource(muteStatus == MuteStatus.MUTE ? R.mipmap.volume_off : R.mipmap.volume_on);
    }

    /**
     * profile index selected changed. profile index from 0
     */
    private void profileIndexChanged(int index) {
        // The tapped button is checked before the other checks, so the UI shows the tapped preset
        // even when no command is sent.
        changeMeasure(index);
        // Still null if neither subscribeHomeInitObserver nor a volume step has run yet.
        if (currProfile == null) {
            return;
        }
        int prIndex = TrillionApplication.get().getProfilePRIndex(index);

        // Tapping the preset that is already active sends nothing and saves nothing.
        if (prIndex == currProfile.currentPrIndex) {
            return;
        }

        byte[] cmd = commandManager.genSwitchSceneCommand((byte) (prIndex));

        // A null command leaves currentPrIndex unchanged, so a switch that was not sent is never
        // saved.
        if (cmd == null) {
            return;
        }
        // The profile records the new slot before the send and the save, so saveCurrentProfile and
        // the profileIndexChanged callback both see the updated index.
        currProfile.currentPrIndex = prIndex;
        venomFragmentListener.sendDspCommandNoReply(cmd);
        venomFragmentListener.saveCurrentProfile(currProfile);
        venomFragmentListener.profileIndexChanged();
    }

    /**
     * modify measure
     */
    private void changeMeasure(int buttonIndex) {
        // Every button and every line is reset first, so exactly one of each is left checked or
        // visible after the call.
        for (RadioButton uiMeasureUnit : measureUnitList) {
            uiMeasureUnit.setChecked(false);
        }
        // buttonIndex must be 0 or 1 here because both lists hold exactly two entries, one for
        // each profile button.
        measureUnitList.get(buttonIndex).setChecked(true);

        for (View view : measureLineList) {
            view.setVisibility(View.GONE);
        }
        measureLineList.get(buttonIndex).setVisibility(View.VISIBLE);
    }

    /**
     * Recolours the high-level label for the picked source at once, then sends a switch command
     * only when the source differs from the profile's. The profile field is set before the command
     * is built and sent.
     */
    private void dspSourceSwitch(DspSource dspSource) {
        boolean isHighLevel = false;
        switch (dspSource) {
            case CH_4:
            case CH_2:
                isHighLevel = true;
                break;
        }
        int levelTextColor = isHighLevel ? R.color.white : R.color.font_color_91;
        hilevelTextView.setTextColor(getResources().getColor(levelTextColor));

        DspSource oldSource = venomFragmentListener.getCurrentProfile().dspSource;

        LogUtil.d(TAG, "current source :" + oldSource + ", target source :" + dspSource);

        // Picking the same source again sends nothing, although the label colour above has already
        // been reapplied.
        if (oldSource == dspSource) {
            return;
        }

        venomFragmentListener.getCurrentProfile().dspSource = dspSource;

        byte[] cmd = commandManager.genSwitchSourceCommand(dspSource);

        LogUtil.d(TAG, "send source switch command : " + AppUtils.getHexString(cmd));
        venomFragmentListener.sendDspCommandNoReply(cmd);
    }

    /**
     * Asks for confirmation before switching to the clicked profile
     */
    private View.OnClickListener showAlertDialogButtonClicked = new View.OnClickListener() {
        // A tap on a preset opens a confirmation dialog. The tapped button is unchecked until
        // Continue is pressed, so the check mark appears only once the switch is confirmed.
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Do you want to overwrite this file?");

            // The id is stored in a field because the Continue handler runs later, after this
            // method has returned.
            whichClicked = v.getId();
            for (RadioButton uiMeasureUnit : measureUnitList) {
                if (uiMeasureUnit.getId() == whichClicked) {
                    uiMeasureUnit.setChecked(false);
                }
            }

            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    for (RadioButton uiMeasureUnit : measureUnitList) {
                        if (uiMeasureUnit.getId() == whichClicked) {
                            uiMeasureUnit.setChecked(true);
                        }
                    }

                    // Continue maps the two preset ids to button positions 0 and 1. Any other id
                    // does nothing.
                    switch (whichClicked) {
                        case R.id.profileName1:
                            profileIndexChanged(0);
                            break;
                        case R.id.profileName2:
                            profileIndexChanged(1);
                            break;
                        default:
                            break;
                    }


                }
            });
            // Cancel passes no listener, so the dialog just closes and the tapped button stays
            // unchecked.
            builder.setNegativeButton("Cancel", null);
            builder.create().show();
        }
    };


    /**
     * Id of the profile button waiting for confirmation
     */
    private int whichClicked = 0;

    /**
     * Switches the profile directly when a measure button is pressed
     */
    private View.OnClickListener measureUnitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.profileName1:
                    profileIndexChanged(0);
                    break;
                case R.id.profileName2:
                    profileIndexChanged(1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Hooks click streams on the two volume views, the three file buttons and the mute button. The
     * Subscription results are not kept, so unregisterMessageEvent does not end them.
     */
    private void bindViews() {
        /**
         * mMainVol click events
         */
        RxView.clicks(mMainVol)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void nothing) {
                        mMainVol.setFocus(true);
                        mSubVol.setFocus(false);
                        mIsMaster = true;
                        // The main step value is parsed back from the label text with
                        // Integer.valueOf, so the label must hold a plain integer when this runs.
                        // The bass handler reads the profile instead.
                        volumeStepView.setVolumeValue(Integer.valueOf(mMainVol.getText()), Profile.MAIN_VOLUME_MAX);
                        mSwitchButtonSUB.setItemSelected(0, true);
                    }
                });

        /**
         * mSubVol click events
         */
        RxView.clicks(mSubVol)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void nothing) {
                        Profile profile = venomFragmentListener.getCurrentProfile();
                        mMainVol.setFocus(false);
                        mSubVol.setFocus(true);
                        mIsMaster = false;
                        volumeStepView.setVolumeValue(profile.bassVolume, 24);
                        mMuteBtn.setBackgroundResource(profile.bassVolumeMute == MuteStatus.MUTE ? R.mipmap.volume_off : R.mipmap.volume_on);
                        mSwitchButtonSUB.setItemSelected(1, true);
                    }
                });


        // debounce waits for 200 ms of quiet and emits on RxJava's computation scheduler, so
        // observeOn moves back to the main thread before any fragment or view work.
        RxView.clicks(openDocButton)
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void nothing) {
                        FileListFragment fileListFragment = new FileListFragment();
                        // The picked file name goes to localFileSelected, which ignores an empty
                        // name and otherwise asks the listener to load the profile from that file.
                        fileListFragment.setFileClickListener(new FileClickListener() {
                            @Override
                            public void fileClick(String file) {
                                localFileSelected(file);
                            }
                        });
                        ((MainActivity) getActivity()).replaceFragment(FragmentIds.HOME, fileListFragment);
                    }
                });
        RxView.clicks(writeDeviceButton)
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void nothing) {
                        // Write flow: when not connected, an error dialog is shown. When already
                        // authorised, the burn screen opens. Otherwise, while hasGotPassword is
                        // false, a tap only requests the device password through SendManager.
                        // After that, a tap opens the set-password dialog if
                        // noPasswordAfterConnect is set, or the password prompt if it is not.
                        if (appInfo.isDeviceConnected()) {
                            if (TrillionApplication.get().getIsAuthorised()) {
                                ((MainActivity) getActivity()).replaceFragment(FragmentIds.HOME, new ProfileBurnFragment());
                            } else {
                                if (!appInfo.hasGotPassword) {// request hardware password
                                    SendManager.getInstance().sendNeedReturn(commandManager.getPasswordCmd(), SendManager.TYPE_GET_PASSWORD);
                                } else {
                                    if (appInfo.noPasswordAfterConnect) {
                                        ((MainActivity) getActivity()).showSetPasswordDialog();
                                    } else {
                                        showPasswordDialog();
                                    }
                                }
                            }
                        } else {
                            showNormalTipDialog(R.string.dialog_not_connect_error);
                        }
                    }
                });
        RxView.clicks(saveDocButton)
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void nothing) {
                        showSaveFileDialog();
                    }
                });
        /**
         * mute button click event
         */
        RxView.clicks(mMuteBtn)
                .debounce(200, TimeUnit.MILLISECONDS)
                .flatMap(new Func1<Void, Observable<Profile>>() {
                    @Override
                    public Observable<Profile> call(Void nothing) {
                        // The profile is fetched after the debounce, so the toggle acts on
                        // whichever profile is current at that moment.
                        return Observable.just(venomFragmentListener.getCurrentProfile());
                    }
                })
                // toggled on the main thread, where the volume, switch and sync code reads and
                // writes the same profile and mIsMaster
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Profile, Profile>() {
                    @Override
                    public Profile call(Profile profile) {
                        byte[] cmd;
                        boolean muteStatus;

                        if (mIsMaster) {
                            profile.mainVolumeMute = profile.mainVolumeMute == MuteStatus.MUTE ? MuteStatus.UN_MUTE : MuteStatus.MUTE;

                            muteStatus = profile.mainVolumeMute == MuteStatus.MUTE;
                            cmd = commandManager.genSetMainVolumeCommand(muteStatus ? DSPConstants.MAIN_VOLUME_MUTE_VALUE : (byte) profile.mainVolume);
                        } else {
                            profile.bassVolumeMute = profile.bassVolumeMute == MuteStatus.MUTE ? MuteStatus.UN_MUTE : MuteStatus.MUTE;

                            muteStatus = profile.bassVolumeMute == MuteStatus.MUTE;
                            cmd = commandManager.genSetBassVolumeCommand(muteStatus ? DSPConstants.BASS_VOLUME_MUTE_VALUE : (byte) profile.bassVolume);
                        }
                        venomFragmentListener.sendDspCommandNoReply(cmd);
                        return profile;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Profile>() {
                    @Override
                    public void call(Profile profile) {
                        // mIsMaster is read again here and not captured in the step before, so a
                        // main/sub switch between the two steps picks the other channel's mute
                        // state for the image.
                        MuteStatus muteStatus = mIsMaster ? profile.mainVolumeMute : profile.bassVolumeMute;
                        mMuteBtn.setBackgroundResource(muteStatus == MuteStatus.MUTE ? R.mipmap.volume_off : R.mipmap.volume_on);
                    }
                }, errorAction);
    }

    /**
     * Shows a non-cancelable dialog with one button and the not-connected title, whatever the
     * message is, including the wrong-password message.
     */
    private void showNormalTipDialog(int message) {
        LogUtil.d(TAG, "show set password dialog.");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_not_connect_title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                WindowUtil.hideSoftInput(getActivity());
            }
        });
        builder.create().show();
        // The keyboard is hidden right after showing and again on confirm, because this dialog can
        // follow the password dialog and its text field.
        WindowUtil.hideSoftInput(getActivity());
    }

    /**
     * Prompts for the device password, with appInfo.hardwarePhone formatted into the title. The
     * dialog cannot be cancelled by tapping outside it, so one of its three buttons must be used.
     */
    private void showPasswordDialog() {
        LogUtil.d(TAG, "show password dialog.");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);
        builder.setView(view);
        final AppCompatEditText passwordEdit = (AppCompatEditText) view.findViewById(R.id.password_edit);
        passwordEdit.setHint(R.string.dialog_password_hint);
        builder.setTitle(getString(R.string.dialog_password_title, appInfo.hardwarePhone));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WindowUtil.hideSoftInput(getActivity());
                String password = passwordEdit.getText().toString();
                // The entry must equal hardwarePassword exactly, and hardwarePassword must be
                // non-null because equals is called on it. A match sets the app-wide authorised
                // flag, so later write taps go straight to the burn screen. A mismatch shows the
                // error dialog.
                if (appInfo.hardwarePassword.equals(password)) {
                    TrillionApplication.get().setIsAuthorised(true);
                    ((MainActivity) getActivity()).replaceFragment(FragmentIds.HOME, new ProfileBurnFragment());
                } else {
                    showNormalTipDialog(R.string.dialog_password_error);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WindowUtil.hideSoftInput(getActivity());
                dialog.dismiss();
            }
        });
        // Forgot-password closes this dialog and opens a confirmation whose Continue sends the
        // clear-password command.
        builder.setNeutralButton(R.string.dialog_forget_password_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showForgetPasswordDialog();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showForgetPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_forget_password_title);
        builder.setMessage(R.string.dialog_forget_password_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WindowUtil.hideSoftInput(getActivity());
                // sendNeedReturn is given TYPE_CLEAR_PASSWORD as the reply type. Nothing in this
                // fragment waits for or reads that reply.
                SendManager.getInstance().sendNeedReturn(commandManager.cleanUpPassword(), SendManager.TYPE_CLEAR_PASSWORD);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WindowUtil.hideSoftInput(getActivity());
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The lint suppression covers the setView overload that takes padding, which the support
     * library marks as restricted.
     */
    @SuppressLint("RestrictedApi")
    private void showSaveFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.fragment_home_save_file_dialog_title));

        View saveFileView = View.inflate(getActivity(), R.layout.stub_fragment_home_save_file_dialog, null);
        final AppCompatEditText editText = (AppCompatEditText) saveFileView.findViewById(R.id.fragment_home_save_file_edit);

        // A text-size dimension is reused as the dialog's left and right padding in pixels.
        int horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.toolbar_text_size);
        builder.setView(saveFileView, horizontalPadding, 0, horizontalPadding, 0);

        builder.setPositiveButton(R.string.fragment_home_save_file_dialog_confirm_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileName = editText.getText().toString();
                LogUtil.i(TAG, "file name :" + fileName);
                dialog.dismiss();

                // The extension is appended to a typed name only, so an empty entry saves nothing.
                saveConfigToFile(TextUtils.isEmpty(fileName) ? fileName : fileName + ".ceoff");
            }
        });

        builder.setNegativeButton(R.string.fragment_home_save_file_dialog_cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Used by saveConfigToFile when the target path already exists. Continue writes over the file
     * through saveToDisk, and Cancel closes the dialog without saving.
     */
    private void showFileExistsAlert(final String filePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("File exit, Do you want to overwrite this file?");

        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveToDisk(filePath);
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Checks or creates the file first, and a false result shows the storage-permission toast and
     * skips saving. The write then runs on the calling main thread while the progress dialog is
     * shown.
     */
    private void saveToDisk(String filePath) {
        if (!AppUtils.createFileAndCheckPermission(filePath)) {
            ToastUtil.ToastLong(getActivity(), R.string.no_external_storage_permission_tip);
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.fragment_home_save_file_progress));
        progressDialog.setCancelable(false);
        progressDialog.show();

        int saveResult = commandManager.saveProfileToLocalFile(
                filePath,
                venomFragmentListener.getCurrentProfile().buildWriteStruct());
        // Only -1 counts as failure. Any other return value, such as 0, shows the success toast.
        int toastTextId = saveResult == -1 ? R.string.fragment_home_save_file_failed_toast : R.string.fragment_home_save_file_success_toast;
        progressDialog.dismiss();

        Toast.makeText(getActivity(), toastTextId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the path under AppUtils.APP_PATH and asks before replacing an existing file. Example:
     * the name abc.ceoff becomes APP_PATH + "/abc.ceoff".
     */
    private void saveConfigToFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        final String filePath = AppUtils.APP_PATH + "/" + fileName;

        File file = new File(filePath);
        if (file.exists()) {// 如果文件已存在
            Log.d("", "file.exists:" + filePath);
            showFileExistsAlert(filePath);
        } else {
            saveToDisk(filePath);
        }
    }

    /**
     * Ignores an empty or null selection. Otherwise the listener loads the file's coefficients
     * into the profile.
     */
    private void localFileSelected(String file) {
        if (TextUtils.isEmpty(file)) {
            return;
        }
        venomFragmentListener.updateProfileWithDspCeoff(file);
    }

}
