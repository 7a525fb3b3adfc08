/*
 * Edits per-channel speaker delay for five output tiles (FL, FR, RL, RR, SUB), each showing the
 * delay in milliseconds and the matching distance. Plus/minus presses, typed edits in either field
 * and auto-calculation results all end in doDelayUpdate. doDelayUpdate writes the millisecond
 * value into the current profile's channels and sends a delay command to the DSP. Mute toggles go
 * through channelMuteChanged and a gain command instead. delayInit reloads every tile from the
 * profile when the view is created, on resume and when a profile-update broadcast arrives. Tile
 * lookups by channelName.ordinal() require the list order FL, FR, RL, RR, SUB to match the enum
 * ordinals.
 */
package zalronia.venom.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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

import zalronia.venom.AutoCalculateActivity;
import zalronia.venom.MainActivity;
import zalronia.venom.R;
import zalronia.venom.TrillionApplication;
import zalronia.venom.entity.Channel;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.entity.DSPConstants.CHANNEL_NAME;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Profile;
import zalronia.venom.events.ProfileUpdateEvent;
import zalronia.venom.listener.DelayChannelViewListener;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ToastUtil;
import zalronia.venom.view.BaseDelayChannelView;

/**
 * Toolbar title, back handling, keyboard hiding and tab selection come in through BaseFragment
 * overrides; rootView, commandManager and venomFragmentListener are inherited and used throughout.
 */
public class DelayFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = DelayFragment.class.getSimpleName();

    /**
     * Millisecond amount added or removed per plus/minus press, kept as a BigDecimal so each step
     * is added in decimal arithmetic before rounding to three places.
     */
    private static final BigDecimal DELAY_STEP_DECIMAL = new BigDecimal(DSPConstants.DELAY_VALUE_STEP);
    /**
     * Conversion factor between delay milliseconds and distance in inches: distance = ms times
     * this, ms = distance divided by this, both rounded to three decimals.
     */
    private static final BigDecimal DELAY_MS_2_INCH_DECIMAL = new BigDecimal(DSPConstants.MS2Inch);

    private BaseDelayChannelView mFLVolumeLeft;
    private BaseDelayChannelView mFRVolumeRight;
    private BaseDelayChannelView mRLVolumeLeft;
    private BaseDelayChannelView mRRVolumeRight;
    private BaseDelayChannelView mSubVolumeBottom;

    private ImageView carModeImage;

    /**
     * The five tiles in creation order. doDelayUpdate and the edit handlers treat the index as the
     * CHANNEL_NAME ordinal, and delayInit treats it as the profile channel index, so the SUB tile
     * shows profile channel 4. The list is cleared at the start of onCreateView so a recreated
     * view does not append a second set.
     */
    private ArrayList<BaseDelayChannelView> mCustomiseVolumes = new ArrayList<>();

    private AppCompatButton delayCalcButton;

    private View contentView;

    /**
     * Identifies the auto-calculation result in onActivityResult.
     */
    private static final int AUTO_CALCULATE_REQUEST_CODE = 1005;

    /**
     * Part of the toolbar title. It stays empty until onResume maps a known car mode, and an
     * unknown mode keeps the previous name.
     */
    private String carModeName = "";

    /**
     * Tapping the page background closes the soft keyboard and lets each tile react to it being
     * hidden.
     */
    private View.OnClickListener onBodyViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onSoftKeyBoardHide();
            hideSoftKeyBoard();
        }
    };

    /**
     * Callbacks from each tile: selection highlight, mute toggles, and typed edits of the
     * millisecond field (onDbTextChanged) or the distance field (onAngleTextChanged).
     */
    private DelayChannelViewListener delayChannelViewListener = new DelayChannelViewListener() {
        @Override
        public void updateUI(CHANNEL_NAME channelName) {
            LogUtil.d(TAG, "channel " + channelName + " changed.");
            for (int i = 0; i < mCustomiseVolumes.size(); i++) {
                BaseDelayChannelView delayChannelView = mCustomiseVolumes.get(i);

                // Tags are CHANNEL_NAME enum constants, so reference comparison works; only the
                // tile carrying this tag is highlighted and every other tile is cleared.
                if (delayChannelView.getTag() == channelName) {
                    delayChannelView.setStatusUI(true);
                } else {
                    delayChannelView.setStatusUI(false);
                }
            }
        }

        @Override
        public void onChannelMuteStatusChanged(CHANNEL_NAME channelName, boolean isMute) {
            channelMuteChanged(channelName, isMute);
        }


        @Override
        public void onDbTextChanged(CHANNEL_NAME channelName) {
            onChannelDelayMsEditableChanged(channelName);
        }

        @Override
        public void onAngleTextChanged(CHANNEL_NAME channelName) {
            onChannelDelayDistanceEditableChanged(channelName);
        }
    };

    /**
     * Raises the tile's delay by one step if the result stays within DELAY_MS_MAX, then derives
     * the distance again from the new ms value. If the step would pass the maximum, the current
     * values are written back unchanged, and doDelayUpdate sends only if the shown value differs
     * from the profile. The clicked button's tag must be its BaseDelayChannelView.
     */
    private View.OnClickListener mPlusBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            BaseDelayChannelView channelView = (BaseDelayChannelView) view.getTag();

            float msFloat = channelView.getDbText();
            float distanceFloat = channelView.getAngleText();

            // ms keeps the full binary expansion of the float; only the stepped value below is
            // rounded.
            BigDecimal ms = new BigDecimal(msFloat);

            boolean canPlus = ms.add(DELAY_STEP_DECIMAL).floatValue() <= DSPConstants.DELAY_MS_MAX;
            if (canPlus) {
                // Example: a float of 0.1f is stored as 0.100000001490116…; after the step is
                // added, the sum is cut back to three decimal places before it becomes a float
                // again, so the binary error does not pile up over repeated presses.
                ms = ms.add(DELAY_STEP_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP);
                msFloat = ms.floatValue();
                // The distance comes from the rounded ms value, not from the old distance, so the
                // two fields always agree after a press.
                distanceFloat = ms.multiply(DELAY_MS_2_INCH_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }
            channelView.setDbText(msFloat);
            channelView.setAngleText(distanceFloat);
            // Marks this tile as the selected one before the value is pushed to the profile and
            // the device.
            delayChannelViewListener.updateUI((CHANNEL_NAME) channelView.getTag());
            doDelayUpdate((CHANNEL_NAME) channelView.getTag());
        }
    };

    /**
     * Works like the plus handler in reverse: it lowers the delay by one step only if the result
     * stays at or above DELAY_MS_MIN, and otherwise writes the current values back.
     */
    private View.OnClickListener mMinusBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseDelayChannelView channelView = (BaseDelayChannelView) view.getTag();
            float msFloat = channelView.getDbText();
            float distanceFloat = channelView.getAngleText();

            BigDecimal ms = new BigDecimal(msFloat);
            boolean canMinus = ms.subtract(DELAY_STEP_DECIMAL).floatValue() >= DSPConstants.DELAY_MS_MIN;

            if (canMinus) {
                ms = ms.subtract(DELAY_STEP_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP);
                msFloat = ms.floatValue();
                distanceFloat = ms.multiply(DELAY_MS_2_INCH_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }
            channelView.setDbText(msFloat);
            channelView.setAngleText(distanceFloat);

            delayChannelViewListener.updateUI((CHANNEL_NAME) channelView.getTag());
            doDelayUpdate((CHANNEL_NAME) channelView.getTag());
        }
    };

    /**
     * Binds the five tiles, tags each with its CHANNEL_NAME and wires the shared click, listener
     * and step handlers; the add order here fixes the index-to-channel mapping used elsewhere. The
     * profile-update receiver is registered on the activity here and unregistered in onDestroy.
     * delayInit fills the tiles before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_delay, container, false);
        mCustomiseVolumes.clear();

        mFLVolumeLeft = (BaseDelayChannelView) rootView.findViewById(R.id.fl_customise_left);
        mCustomiseVolumes.add(mFLVolumeLeft);
        mFLVolumeLeft.setTag(CHANNEL_NAME.FL);
        mFLVolumeLeft.setOnClickListener(this);
        mFLVolumeLeft.setDelayChannelViewListener(delayChannelViewListener);
        mFLVolumeLeft.setPlusBtnClick(mPlusBtnClickListener);
        mFLVolumeLeft.setMinusBtnClick(mMinusBtnClickListener);

        mFRVolumeRight = (BaseDelayChannelView) rootView.findViewById(R.id.fr_customise_right);
        mCustomiseVolumes.add(mFRVolumeRight);
        mFRVolumeRight.setTag(CHANNEL_NAME.FR);
        mFRVolumeRight.setOnClickListener(this);
        mFRVolumeRight.setDelayChannelViewListener(delayChannelViewListener);
        mFRVolumeRight.setPlusBtnClick(mPlusBtnClickListener);
        mFRVolumeRight.setMinusBtnClick(mMinusBtnClickListener);

        mRLVolumeLeft = (BaseDelayChannelView) rootView.findViewById(R.id.rl_customise_left);
        mCustomiseVolumes.add(mRLVolumeLeft);
        mRLVolumeLeft.setTag(CHANNEL_NAME.RL);
        mRLVolumeLeft.setOnClickListener(this);
        mRLVolumeLeft.setDelayChannelViewListener(delayChannelViewListener);
        mRLVolumeLeft.setPlusBtnClick(mPlusBtnClickListener);
        mRLVolumeLeft.setMinusBtnClick(mMinusBtnClickListener);

        mRRVolumeRight = (BaseDelayChannelView) rootView.findViewById(R.id.rr_customise_right);
        mCustomiseVolumes.add(mRRVolumeRight);
        mRRVolumeRight.setTag(CHANNEL_NAME.RR);
        mRRVolumeRight.setOnClickListener(this);
        mRRVolumeRight.setDelayChannelViewListener(delayChannelViewListener);
        mRRVolumeRight.setPlusBtnClick(mPlusBtnClickListener);
        mRRVolumeRight.setMinusBtnClick(mMinusBtnClickListener);

        mSubVolumeBottom = (BaseDelayChannelView) rootView.findViewById(R.id.sub_customise_bottom);
        mCustomiseVolumes.add(mSubVolumeBottom);
        mSubVolumeBottom.setTag(CHANNEL_NAME.SUB);
        mSubVolumeBottom.setOnClickListener(this);
        mSubVolumeBottom.setDelayChannelViewListener(delayChannelViewListener);
        mSubVolumeBottom.setPlusBtnClick(mPlusBtnClickListener);
        mSubVolumeBottom.setMinusBtnClick(mMinusBtnClickListener);
        // The auto-calculate, write-to-device and save-file buttons share onClick, which
        // dispatches by view id.
        delayCalcButton = (AppCompatButton) rootView.findViewById(R.id.fragment_delay_button_delay_calc);
        delayCalcButton.setOnClickListener(this);
        AppCompatButton writeDevice = (AppCompatButton) rootView.findViewById(R.id.fragment_home_button_write_device);
        writeDevice.setOnClickListener(this);
        AppCompatButton saveFile = (AppCompatButton) rootView.findViewById(R.id.fragment_home_button_save_file);
        saveFile.setOnClickListener(this);
        contentView = rootView.findViewById(R.id.contentView);
        contentView.setOnClickListener(onBodyViewClickListener);
        carModeImage = (ImageView) rootView.findViewById(R.id.carModeImage);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ProfileUpdateEvent.ACTION_PROFILE_UPDATE);
        getActivity().registerReceiver(profileUpdateReceiver, filter);
        delayInit();
        return rootView;
    }

    /**
     * Forwards the keyboard-hidden event to every tile.
     */
    @Override
    public void onSoftKeyBoardHide() {
        for (int i = 0; i < mCustomiseVolumes.size(); i++) {
            BaseDelayChannelView delayChannelView = mCustomiseVolumes.get(i);
            delayChannelView.onSoftKeyBoardHide();
        }
    }

    /**
     * Maps the tile to its profile channel ids; SUB covers 4 and 5, so both get the same delay.
     * The tile's ms value is copied into each channel whose stored delay differs, and one delay
     * command is sent per changed channel, skipping a null command. The profile is changed in
     * memory only; unlike channelMuteChanged, this method does not call saveCurrentProfile.
     */
    private void doDelayUpdate(CHANNEL_NAME channelName) {
        Integer[] channelIds = getChannelIdByChannelName(channelName);
        Profile profile = venomFragmentListener.getCurrentProfile();
        for (int channelId : channelIds) {
            // The tile lookup does not depend on channelId, so every pass reads the same view.
            BaseDelayChannelView channelView = mCustomiseVolumes.get(channelName.ordinal());
            Channel channel = profile.channels[channelId];
            LogUtil.d(TAG, "delay value in config :" + channel);
            if (channelView.getDbText() == channel.delay) {
                LogUtil.d(TAG, "value not changed, ignore: " + channelId);
            } else {
                // The profile channel is updated before the command is built, because the command
                // reads the delay back from profile.channels[channelId].
                channel.delay = channelView.getDbText();
                byte[] cmd = commandManager.getDelayCmd(channelId,
                        profile.channels[channelId].delay);
                if (cmd != null) {
                    venomFragmentListener.sendDspCommandNoReply(cmd);
                }

            }
        }
    }

    /**
     * The content view gets left and right padding equal to the toolbar_text_size dimension. This
     * setView overload with padding is restricted API in the support AlertDialog, hence the lint
     * suppression.
     */
    @SuppressLint("RestrictedApi")
    private void showSaveFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.fragment_home_save_file_dialog_title));
        View layout = View.inflate(getActivity(), R.layout.stub_fragment_home_save_file_dialog, null);
        AppCompatEditText editText = (AppCompatEditText) layout.findViewById(R.id.fragment_home_save_file_edit);
        int padding = getResources().getDimensionPixelOffset(R.dimen.toolbar_text_size);
        builder.setView(layout, padding, 0, padding, 0);
        builder.setPositiveButton(R.string.fragment_home_save_file_dialog_confirm_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileName = editText.getText().toString();
                LogUtil.i(TAG, "file name :" + fileName);
                dialog.dismiss();
                // A typed name gets the .ceoff extension appended; an empty entry stays empty, so
                // saveConfigToFile saves nothing.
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
     * Asks before overwriting an existing file: Continue saves to the same path, and Cancel only
     * closes the dialog.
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

    /**
     * Stops with a toast if the file cannot be created or storage permission is missing. The save
     * runs synchronously on the calling thread, between showing and dismissing the non-cancelable
     * progress dialog. A result of -1 means failure; any other value is reported as success.
     */
    private void saveToDisk(String filePath) {
        if (!AppUtils.createFileAndCheckPermission(filePath)) {
            ToastUtil.ToastLong(getActivity(), R.string.no_external_storage_permission_tip);
            return;
        }
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.fragment_home_save_file_progress));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The current profile is converted to its write structure at the moment of saving.
        int result = commandManager.saveProfileToLocalFile(filePath, venomFragmentListener.getCurrentProfile().buildWriteStruct());
        int message;
        if (result == -1) {
            message = R.string.fragment_home_save_file_failed_toast;
        } else {
            message = R.string.fragment_home_save_file_success_toast;
        }
        progressDialog.dismiss();
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the path under AppUtils.APP_PATH and routes a name that already exists through the
     * overwrite prompt before writing.
     */
    private void saveConfigToFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        String filePath = AppUtils.APP_PATH + "/" + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            Log.d("", "file.exists:" + filePath);
            showFileExitAlert(filePath);
        } else {
            saveToDisk(filePath);
        }
    }

    /**
     * Maps a tile to profile channel indexes: each front and rear tile owns one channel (0 to 3),
     * while SUB drives both 4 and 5.
     */
    private Integer[] getChannelIdByChannelName(CHANNEL_NAME channelName) {
        switch (channelName) {
            case FL:
                return new Integer[]{0};
            case FR:
                return new Integer[]{1};
            case RL:
                return new Integer[]{2};
            case RR:
                return new Integer[]{3};
            case SUB:
                return new Integer[]{4, 5};
        }
        return null;
    }

    /**
     * Typed ms edit: the distance is ms times the factor, rounded half-up to three decimals. If
     * that equals the distance already shown, the method returns before writing anything, so such
     * an edit is not sent to the device.
     */
    private void onChannelDelayMsEditableChanged(CHANNEL_NAME channelName) {
        BaseDelayChannelView delayChannelView = mCustomiseVolumes.get(channelName.ordinal());
        float msFloat = delayChannelView.getDbText();
        float distanceFloat = delayChannelView.getAngleText();

        BigDecimal ms = new BigDecimal(msFloat);
        BigDecimal newDistance = ms.multiply(DELAY_MS_2_INCH_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP);
        float newValF = newDistance.floatValue();
        if (newValF == distanceFloat) {
            return;
        }

        delayChannelView.setAngleText(newValF);
        doDelayUpdate(channelName);
    }

    /**
     * Typed distance edit: ms is the distance divided by the factor, rounded half-up to three
     * decimals, with an early return when that matches the shown ms. Otherwise the ms field is
     * updated and doDelayUpdate sends it, since the profile and the device command carry ms, not
     * distance.
     */
    private void onChannelDelayDistanceEditableChanged(CHANNEL_NAME channelName) {
        BaseDelayChannelView delayChannelView = mCustomiseVolumes.get(channelName.ordinal());
        float distanceFloat = delayChannelView.getAngleText();
        float msFloat = delayChannelView.getDbText();

        BigDecimal distanceVal = new BigDecimal(distanceFloat);
        BigDecimal newMs = distanceVal.divide(DELAY_MS_2_INCH_DECIMAL, 3, BigDecimal.ROUND_HALF_UP);
        float newValF = newMs.floatValue();
        if (newValF == msFloat) {
            return;
        }

        delayChannelView.setDbText(newValF);
        doDelayUpdate(channelName);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Refreshes the car-mode image and name from the application object, then reloads the tiles
     * from the profile. Modes 0 to 3 pick the car, UTV, motorcycle and marine strings. A resource
     * id of 0 or less leaves the current image in place.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e(TAG, "onResume()");

        int selectedCarModeImageResId = ((TrillionApplication)
                (getActivity().getApplication())).carModeResId;
        if (selectedCarModeImageResId > 0)
            carModeImage.setImageResource(selectedCarModeImageResId);

        switch (((TrillionApplication) (getActivity().getApplication())).carMode) {
            case 0:
                carModeName = getString(R.string.select_car);
                break;
            case 1:
                carModeName = getString(R.string.select_utv);
                break;
            case 2:
                carModeName = getString(R.string.select_motorcycle);
                break;
            case 3:
                carModeName = getString(R.string.select_marine);
                break;
            default:
                break;
        }
        delayInit();
    }

    /**
     * Tab selection calls onResume directly, so the tiles and car-mode name are refreshed each
     * time this page is selected.
     */
    @Override
    public void onFragmentSelectedChange(boolean isSelected) {
        LogUtil.e(TAG, "onFragmentSelectedChange isSelected=" + isSelected);
        if (isSelected) {
            onResume();
        }
    }

    /**
     * The title format string takes carModeName, which onResume sets.
     */
    @Override
    public ToolbarViewHolder getToolBarViewHolder() {
        ToolbarViewHolder viewHolder = new ToolbarViewHolder();
        viewHolder.titleText = getString(R.string.delay_title, carModeName);
        viewHolder.imgViewId = R.drawable.tab_delay;
        return viewHolder;
    }

    /**
     * Clears the highlight on every tile and returns true in every case.
     */
    @Override
    public boolean onBackPressed() {
        for (int i = 0; i < mCustomiseVolumes.size(); i++) {
            BaseDelayChannelView delayChannelView = mCustomiseVolumes.get(i);
            delayChannelView.setStatusUI(false);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_delay_button_delay_calc:
                // Starts the auto-calculation screen by explicit component; its distances come
                // back in onActivityResult under AUTO_CALCULATE_REQUEST_CODE.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                ComponentName cn = new ComponentName(getActivity(), AutoCalculateActivity.class.getCanonicalName());
                intent.setComponent(cn);
                startActivityForResult(intent, AUTO_CALCULATE_REQUEST_CODE);
                break;
            case R.id.fragment_home_button_save_file:
                showSaveFileDialog();
                break;
            // Replaces this page with the burn fragment under the DELAY id.
            case R.id.fragment_home_button_write_device:
                ((MainActivity) getActivity()).replaceFragment(FragmentIds.DELAY, new ProfileBurnFragment());
                break;
            default:
                break;
        }
    }


    /**
     * On RESULT_OK, reads the int array extra distance_arrays; a missing extra yields null, which
     * autoCalculateDelay ignores.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AUTO_CALCULATE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                int[] channelDistance = data.getIntArrayExtra("distance_arrays");
                autoCalculateDelay(channelDistance);
            } else {
                LogUtil.d(TAG, "user cancel calculate delay.");
            }

        }
    }

    /**
     * The largest distance gets 0 ms. Every other tile is delayed by (largest minus its distance)
     * divided by the factor, rounded half-up to three decimals. Example: for distances {120, 100},
     * tile 0 gets 0 and tile 1 gets 20 divided by the factor. An empty array leaves nothing to
     * loop over. Only the ms field is set here; this method does not recompute the distance field.
     */
    private void autoCalculateDelay(int[] distance) {
        if (distance != null) {
            int maxDistance = Integer.MIN_VALUE;
            for (int dis : distance) {
                if (maxDistance < dis) {
                    maxDistance = dis;
                }
            }

            LogUtil.d(TAG, "max distance :" + maxDistance);
            final BigDecimal maxDistanceBD = new BigDecimal(maxDistance);

            // The distance array is expected in view order with at most five entries; each tile's
            // delay goes through doDelayUpdate, which updates the profile channels of the tile
            // (SUB: 4 and 5) and sends the delay to the device.
            for (int i = 0; i < distance.length; i++) {
                BigDecimal currentDistance = new BigDecimal(distance[i]);
                float delay = maxDistanceBD.subtract(currentDistance).divide(DELAY_MS_2_INCH_DECIMAL, 3, BigDecimal.ROUND_HALF_UP).floatValue();
                LogUtil.d(TAG, "auto calc :" + i + ", delay is :" + delay);
                mCustomiseVolumes.get(i).setDbText(delay);
                doDelayUpdate((CHANNEL_NAME) mCustomiseVolumes.get(i).getTag());
            }
        }
    }

    /**
     * Loads profile channels 0 to 4 into the tiles in list order: mute state, ms rounded half-up
     * to three decimals, and a distance derived from the unrounded stored value. It runs on view
     * creation, on resume and on a profile-update broadcast, and sends nothing to the device.
     */
    private void delayInit() {
        LogUtil.d(TAG, "delayInit");
        Profile profile = venomFragmentListener.getCurrentProfile();

        int channelSize = mCustomiseVolumes.size();
        for (int i = 0; i < channelSize; i++) {
            BaseDelayChannelView channelView = mCustomiseVolumes.get(i);

            BigDecimal msDecimal = new BigDecimal(profile.channels[i].delay);
            channelView.setMuteEnable(profile.channels[i].mute == MuteStatus.MUTE);
            channelView.setDbText(msDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue());
            channelView.setAngleText(msDecimal.multiply(DELAY_MS_2_INCH_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue());
            LogUtil.d(TAG, "index=" + i + " Mute=" + profile.channels[i].mute);
        }
    }

    /**
     * Applies a tile's mute toggle to each of its profile channels whose status differs, saves the
     * profile through the listener and sends a gain command, because mute travels with gain and
     * phase in that command. Channels already in the requested state are skipped, so repeating the
     * same state sends nothing.
     */
    private void channelMuteChanged(CHANNEL_NAME channelName, boolean isMuted) {
        Integer[] channelIds = getChannelIdByChannelName(channelName);
        Profile profile = venomFragmentListener.getCurrentProfile();
        for (int channelId : channelIds) {
            Channel channelData = profile.channels[channelId];
            MuteStatus muteStatus;
            if (isMuted) {
                muteStatus = MuteStatus.MUTE;
            } else {
                muteStatus = MuteStatus.UN_MUTE;
            }

            if (channelData.mute == muteStatus) {
                LogUtil.d(TAG, "delay fragment mute status not changed.");
            } else {
                channelData.mute = muteStatus;
                profile.channels[channelId] = channelData;
                venomFragmentListener.saveCurrentProfile(profile);
                byte[] gainCmd = commandManager.getGainCmd(channelId, channelData.gain, channelData.mute, channelData.phase);
                if (gainCmd != null) {
                    venomFragmentListener.sendDspCommandNoReply(gainCmd);
                }
            }
        }
    }

    /**
     * Re-runs delayInit when the profile-update action arrives, so the tiles follow profile
     * changes made while this page exists.
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ProfileUpdateEvent.ACTION_PROFILE_UPDATE.equals(intent.getAction())) {
                delayInit();
            }
        }
    };

    /**
     * Unregisters the broadcast receiver from the activity before the base teardown runs.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(profileUpdateReceiver);
        super.onDestroy();
    }
}
