/*
 * Edits the equalizer and crossover of one channel pair at a time in the current profile. Three
 * radio buttons choose the pair: channels 0/1, 2/3 or 4/5. Each change from the seven band seek
 * views, the two cutoff fields, the slope dialogs, EQ on/off, reset or copy is written to both
 * channels of the pair. The curve is then recomputed off the main thread and drawn, and DSP
 * commands are built by commandManager and sent without reply. soundFieldChanged reloads every
 * control from the profile, which is fetched anew from venomFragmentListener each time.
 * modifyGains keeps user gains so they can be restored when the EQ is turned back on.
 */
package zalronia.venom.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding.view.RxView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import zalronia.venom.R;
import zalronia.venom.TrillionApplication;
import zalronia.venom.entity.Bypass;
import zalronia.venom.entity.Channel;
import zalronia.venom.entity.Crossover;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.entity.Eq;
import zalronia.venom.entity.FilterType;
import zalronia.venom.entity.Profile;
import zalronia.venom.events.ProfileUpdateEvent;
import zalronia.venom.manager.EqualizerManager;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ToastUtil;
import zalronia.venom.view.SelectAllRunnable;
import zalronia.venom.view.listener.OnSeekViewChangeListener;
import zalronia.venom.view.widget.EqualizerView;
import zalronia.venom.view.widget.SeekView;

public class EqualizerFragment extends BaseFragment {
    private static final String TAG = EqualizerFragment.class.getSimpleName();

    /**
     * Each value indexes measureUnitList and picks a channel pair in getCurrentChannel.
     */
    private static final int FRONT_SOUND_FIELD = 0;
    private static final int BACK_SOUND_FIELD = 1;
    private static final int REAR_SOUND_FIELD = 2;

    /**
     * Static, so it is shared by every instance of this fragment. onCreateView resets it to
     * FRONT_SOUND_FIELD each time a view is built.
     */
    private static int soundFieldIndex = FRONT_SOUND_FIELD;
    /**
     * The intermediate cutoff that onHpfLpfFreqChanged sends first when a cutoff drops from above
     * this value to below it.
     */
    private static float HP_LP_FREQ_MEDIUM = 500;

    /**
     * The list position of an id is the band index. The listener finds a band with
     * indexOf(v.getId()) and uses it directly on eqArray and modifyGains, so this order must match
     * the band order in the profile.
     */
    private static final ArrayList<Integer> frequencySeekViewIdsList = new ArrayList<>();

    static {
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_0);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_1);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_2);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_3);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_4);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_5);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_6);
    }

    private View mContainer;

    /**
     * Filled in onCreateView in front, back, rear order, so a list index equals the matching
     * sound-field constant that changeMeasure receives.
     */
    private List<RadioButton> measureUnitList = new ArrayList<>();

    private EditText lpFreqEdit;
    private EditText hpFreqEdit;

    private LinearLayout mFrequencySeekViewGroupContainer;
    /**
     * Parallel to frequencySeekViewIdsList: element i is the view whose id is at position i, and
     * it shows band i of the pair's first channel.
     */
    private SeekView[] frequencySeekViews;

    private AppCompatButton saveFileButton;
    private AppCompatButton mParamResetButton;
    private AppCompatButton mParamCopyButton;
    private AppCompatButton eqOffButton;

    private EqualizerView mEqualizerView;

    /**
     * Slope labels loaded in bindViews. The chosen index is used directly as the slope value, and
     * index 0 stands for the bypassed filter (see onHpfLpfSlopeChanged).
     */
    private String[] slopeArray = null;
    private TextView hpSlopeButton;
    /**
     * Slope index now shown on the high-pass button, where 0 means bypassed. It is compared with a
     * new choice so that picking the same entry sends nothing, and soundFieldChanged reloads it
     * from the profile.
     */
    private int currHpSlope = 0;
    private TextView lpSlopeButton;
    private int currLpSlope = 0;

    /**
     * Mirrors profile.eqBypass. soundFieldChanged sets it, and the EQ button flips it before
     * changeEqOff applies it.
     */
    private boolean mIsEqOffSelected = false;
    private EqualizerManager equalizerManager = new EqualizerManager();

    /**
     * Shared by all seven band seek views. Each callback looks up its band from the view id and
     * compares the new value with the pair's first channel. Only on a change does it write the
     * value to both channels, redraw the curve and send one EQ command per channel, so repeated
     * events with the same value do nothing.
     */
    private OnSeekViewChangeListener channelFrequencySeekViewChangeListener =
            new OnSeekViewChangeListener() {
                @Override
                public void onTopValueChanged(View v, float value) {
                    // Every view given this listener in initFrequencySeekView has an id from the
                    // list, so the index falls in 0 to 6.
                    int frequencyIndex = frequencySeekViewIdsList.indexOf(v.getId());
                    Eq eqLeft = venomFragmentListener.getCurrentProfile()
                            .channels[getCurrentChannel()[0]]
                            .eqArray[frequencyIndex];
                    Eq eqRight = venomFragmentListener.getCurrentProfile()
                            .channels[getCurrentChannel()[1]]
                            .eqArray[frequencyIndex];
                    LogUtil.e(TAG, "onTopValueChanged value=" + value);
                    // Only the first channel is compared, since each write below sets both
                    // channels to the same value.
                    if (eqLeft.freq != value) {
                        eqLeft.setFreq(value);
                        eqRight.setFreq(value);
                        subscribeEqualizerCurveObserver();
                        // The command for both channels is built from eqLeft. eqRight was just
                        // given the same frequency, so the two commands carry the same band
                        // values.
                        subscribeDspEqUpdateObserver(frequencyIndex, eqLeft);
                    }
                }

                @Override
                public void onSeekBarChanged(View v, float gain) {
                    int frequencyIndex = frequencySeekViewIdsList.indexOf(v.getId());
                    Eq eqLeft = venomFragmentListener.getCurrentProfile()
                            .channels[getCurrentChannel()[0]]
                            .eqArray[frequencyIndex];
                    Eq eqRight = venomFragmentListener.getCurrentProfile()
                            .channels[getCurrentChannel()[1]]
                            .eqArray[frequencyIndex];
                    // Gain changes are also stored in modifyGains, the source changeEqOff uses to
                    // restore gains after the EQ is turned back on (a device read, a file load and
                    // Copy keep it in step too). Frequency and Q changes are not stored there.
                    if (eqLeft.eqGain != gain) {
                        eqLeft.setEqGain(gain);
                        eqRight.setEqGain(gain);
                        venomFragmentListener.getCurrentProfile()
                                .modifyGains[getCurrentChannel()[0]][frequencyIndex] = gain;
                        venomFragmentListener.getCurrentProfile()
                                .modifyGains[getCurrentChannel()[1]][frequencyIndex] = gain;
                        subscribeEqualizerCurveObserver();
                        subscribeDspEqUpdateObserver(frequencyIndex, eqLeft);
                    }
                }

                @Override
                public void onBottomChanged(View v, float factor) {
                    int frequencyIndex = frequencySeekViewIdsList.indexOf(v.getId());
                    Eq eqLeft = venomFragmentListener.getCurrentProfile()
                            .channels[getCurrentChannel()[0]]
                            .eqArray[frequencyIndex];
                    Eq eqRight = venomFragmentListener.getCurrentProfile()
                            .channels[getCurrentChannel()[1]]
                            .eqArray[frequencyIndex];

                    if (eqLeft.eqFactor != factor) {
                        eqLeft.setEqFactor(factor);
                        eqRight.setEqFactor(factor);
                        subscribeEqualizerCurveObserver();
                        // Passing eqLeft here sends its current frequency, gain and Q together,
                        // not just the changed factor.
                        subscribeDspEqUpdateObserver(frequencyIndex, eqLeft);
                    }
                }
            };

    /**
     * Shared error handler for the subscriptions below. With an onError action supplied, RxJava
     * passes stream errors here instead of throwing, and this handler drops them without a trace.
     */
    private Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
        }
    };

    /**
     * A tap on the background applies whatever was typed in both cutoff fields before the keyboard
     * is hidden.
     */
    private OnClickListener onBodyViewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onSoftKeyBoardHide();
            hideSoftKeyBoard();
        }
    };

    /**
     * Maps the radio button's id to a sound field. An unknown id leaves soundFieldIndex as it was,
     * but the controls are still reloaded from the profile.
     */
    private OnClickListener measureUnitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.measureUnit1:
                    soundFieldIndex = FRONT_SOUND_FIELD;
                    break;
                case R.id.measureUnit2:
                    soundFieldIndex = BACK_SOUND_FIELD;
                    break;
                case R.id.measureUnit3:
                    soundFieldIndex = REAR_SOUND_FIELD;
                    break;
            }
            soundFieldChanged();
        }
    };

    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment.
     * editTouchListener uses it to run the delayed selection.
     */
    private Handler mHandler = new Handler();

    /**
     * On a touch down it sets the application's activity type to 1 and posts a SelectAllRunnable
     * for the touched field 200 ms later. It returns false, so the field still handles the touch
     * itself.
     */
    private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                TrillionApplication.get().setCurrActivityType(1);
                mHandler.postDelayed(new SelectAllRunnable((EditText) v), 200);
            }
            return false;
        }
    };

    /**
     * Lists the slope labels and passes the chosen index as the new high-pass slope. Cancel closes
     * the dialog without any change.
     */
    private View.OnClickListener hpSlopeSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK)
                    .setItems(slopeArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onHpfLpfSlopeChanged(true, which);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
        }
    };

    /**
     * Same dialog as the high-pass one, but the chosen index goes to the low-pass filter.
     */
    private View.OnClickListener lpSlopeSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK)
                    .setItems(slopeArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onHpfLpfSlopeChanged(false, which);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
        }
    };

    /**
     * Works on the pair's crossovers. The first channel's value decides whether anything changed,
     * and both channels are set the same. Each DSP send passes the first channel's HpLp, whose
     * values are copied when the call is made.
     */
    private void onHpfLpfFreqChanged(boolean isHighPass, float value) {
        LogUtil.d(TAG, "onHpfLpfFreqChanged hplp isHpSlope=" + isHighPass + ", freq changed :" + value);
        Crossover crossover = venomFragmentListener.getCurrentProfile()
                .channels[getCurrentChannel()[0]].crossover;
        final Crossover crossoverAnotherChannel = venomFragmentListener.getCurrentProfile()
                .channels[getCurrentChannel()[1]].crossover;
        if (isHighPass) {
            if (crossover.getHPFs() != value) {
                // When the frequency drops from above HP_LP_FREQ_MEDIUM to below it, the filter is
                // first set to HP_LP_FREQ_MEDIUM and sent, then set to the target value and sent
                // again. For example, going from 1000 to 100 sends 500 and then 100, in that order.
                if (crossover.getHPFs() > HP_LP_FREQ_MEDIUM && value < HP_LP_FREQ_MEDIUM) {
                    crossover.setHPFs(HP_LP_FREQ_MEDIUM);
                    crossoverAnotherChannel.setHPFs(HP_LP_FREQ_MEDIUM);
                    // The command sent here holds the intermediate frequency, because
                    // subscribeDspHpLpUpdateObserver copies fs now. The setHPFs(value) that
                    // follows cannot change what this send carries, and the single sender thread
                    // keeps it ahead of the second send.
                    subscribeDspHpLpUpdateObserver(true, crossover.getHp());
                }
                crossover.setHPFs(value);
                crossoverAnotherChannel.setHPFs(value);
                subscribeEqualizerCurveObserver();
                subscribeDspHpLpUpdateObserver(true, crossover.getHp());
            }
        } else {
            if (crossover.getLPFs() != value) {
                // Same two-step drop through HP_LP_FREQ_MEDIUM as the high-pass branch, this time
                // for the low-pass cutoff.
                if (crossover.getLPFs() > HP_LP_FREQ_MEDIUM && value < HP_LP_FREQ_MEDIUM) {
                    crossover.setLPFs(HP_LP_FREQ_MEDIUM);
                    crossoverAnotherChannel.setLPFs(HP_LP_FREQ_MEDIUM);
                    subscribeDspHpLpUpdateObserver(false, crossover.getLp());
                }
                crossover.setLPFs(value);
                crossoverAnotherChannel.setLPFs(value);
                subscribeEqualizerCurveObserver();
                subscribeDspHpLpUpdateObserver(false, crossover.getLp());
            }
        }
    }

    /**
     * The label is updated even when the same entry is picked again. Slope 0 turns on bypass and
     * keeps the stored slope, while any other index stores that slope and turns bypass off. For
     * example, with a stored slope of 2, choosing 0 gives bypass 1 and slope 2, and choosing 3
     * later gives bypass 0 and slope 3.
     */
    private void onHpfLpfSlopeChanged(boolean isHighPass, int slope) {
        LogUtil.d(TAG, "onHpfLpfSlopeChanged hplp slope changed :" +
                slope + ",currHpSlope=" + currHpSlope + ",currLpSlope=" + currLpSlope);
        Crossover crossover = venomFragmentListener.getCurrentProfile()
                .channels[getCurrentChannel()[0]].crossover;
        Crossover crossoverAnotherChannel = venomFragmentListener.getCurrentProfile()
                .channels[getCurrentChannel()[1]].crossover;
        if (isHighPass) {
            hpSlopeButton.setText(slopeArray[slope]);
            // The test uses currHpSlope, which soundFieldChanged set from the profile, rather than
            // reading the crossover again.
            if (slope != currHpSlope) {
                currHpSlope = slope;
                // Skipping the slope write for index 0 keeps the last real slope in the profile
                // while the filter is bypassed.
                if (slope != 0) {
                    crossover.setHPSlope(slope);
                    crossoverAnotherChannel.setHPSlope(slope);
                }
                crossover.setHpBypass(slope == 0 ? 1 : 0);
                crossoverAnotherChannel.setHpBypass(slope == 0 ? 1 : 0);
                subscribeEqualizerCurveObserver();
                subscribeDspHpLpUpdateObserver(true, crossover.getHp());
            }
        } else {
            lpSlopeButton.setText(slopeArray[slope]);
            if (slope != currLpSlope) {
                currLpSlope = slope;
                if (slope != 0) {
                    crossover.setLPSlope(slope);
                    crossoverAnotherChannel.setLPSlope(slope);
                }
                crossover.setLpBypass(slope == 0 ? 1 : 0);
                crossoverAnotherChannel.setLpBypass(slope == 0 ? 1 : 0);
                subscribeEqualizerCurveObserver();
                subscribeDspHpLpUpdateObserver(false, crossover.getLp());
            }
        }
    }

    /**
     * Order matters here. All views are found before bindViews, and bindViews loads slopeArray,
     * which soundFieldChanged indexes. soundFieldChanged also needs measureUnitList, the edit
     * fields and the buttons to be set. The profile-update receiver registered at the end is
     * unregistered in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);
        mContainer = view.findViewById(R.id.container);
        mContainer.setOnClickListener(onBodyViewClickListener);

        mFrequencySeekViewGroupContainer = (LinearLayout) view.findViewById(R.id.seek_bar_group);
        // This also starts a curve computation. Its result is delivered on the main thread after
        // this method returns, by which point mEqualizerView has been assigned below.
        initFrequencySeekView(mFrequencySeekViewGroupContainer);

        measureUnitList.clear();
        measureUnitList.add((RadioButton) view.findViewById(R.id.measureUnit1));
        measureUnitList.add((RadioButton) view.findViewById(R.id.measureUnit2));
        measureUnitList.add((RadioButton) view.findViewById(R.id.measureUnit3));

        for (RadioButton radioButton : measureUnitList) {
            radioButton.setOnClickListener(measureUnitClickListener);
        }

        hpSlopeButton = (TextView) view.findViewById(R.id.hpSlopeButton);
        lpSlopeButton = (TextView) view.findViewById(R.id.lpSlopeButton);
        eqOffButton = (AppCompatButton) view.findViewById(R.id.eqOffButton);
        hpFreqEdit = (EditText) view.findViewById(R.id.hpFreqEdit);
        lpFreqEdit = (EditText) view.findViewById(R.id.lpFreqEdit);
        mParamCopyButton = (AppCompatButton) view.findViewById(R.id.fragment_equalize_button_param_copy);
        mParamResetButton = (AppCompatButton) view.findViewById(R.id.fragment_equalize_button_param_reset);

        mEqualizerView = (EqualizerView) view.findViewById(R.id.equalizer_view);
        saveFileButton = (AppCompatButton) view.findViewById(R.id.fragment_home_button_save_file);

        bindViews();

        // Every new view starts on the front pair, whatever field an earlier instance left in the
        // static index.
        soundFieldIndex = FRONT_SOUND_FIELD;
        soundFieldChanged();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ProfileUpdateEvent.ACTION_PROFILE_UPDATE);
        getActivity().registerReceiver(profileUpdateReceiver, intentFilter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initFrequencySeekView(LinearLayout seekViewContainer) {
        // One view per id in the list, seven in all.
        frequencySeekViews = new SeekView[frequencySeekViewIdsList.size()];
        for (int i = 0; i < frequencySeekViews.length; i++) {
            frequencySeekViews[i] = (SeekView) seekViewContainer.findViewById(frequencySeekViewIdsList.get(i));
            frequencySeekViews[i].setOnSeekViewChangeListener(channelFrequencySeekViewChangeListener);
        }

        // Draws an initial curve for the pair chosen by the current soundFieldIndex.
        subscribeEqualizerCurveObserver();
    }

    /**
     * Supplies the toolbar title and the equalizer tab icon for this page.
     */
    @Override
    public ToolbarViewHolder getToolBarViewHolder() {
        ToolbarViewHolder viewHolder = new ToolbarViewHolder();
        viewHolder.titleText = getString(R.string.crossover_title);
        viewHolder.imgViewId = R.drawable.tab_equalizer_pink;
        return viewHolder;
    }

    private void bindViews() {
        // Must be loaded before any slope button is shown, because soundFieldChanged and
        // onHpfLpfSlopeChanged index this array by slope.
        slopeArray = getResources().getStringArray(R.array.hp_lp_order_array);
        hpSlopeButton.setOnClickListener(hpSlopeSelectorClickListener);
        lpSlopeButton.setOnClickListener(lpSlopeSelectorClickListener);

        hpFreqEdit.setOnTouchListener(editTouchListener);
        // While typing, the text is only parsed and logged (apply false). The value is applied
        // only when the keyboard hides or the background is tapped.
        hpFreqEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                handleHpFreqTextChanged(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        lpFreqEdit.setOnTouchListener(editTouchListener);
        // Same deferred handling for the low-pass field.
        lpFreqEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                handleLpFreqTextChanged(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // 按键绑定
        RxView.clicks(mParamCopyButton)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Clicks are observed on the main thread, since the dialog must be built
                        // there.
                        showParameterCopyDialog();
                    }
                }, errorAction);

        RxView.clicks(saveFileButton)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        showSaveFileDialog();
                    }
                }, errorAction);

        RxView.clicks(mParamResetButton)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Each seek view gets gain 0 and the default Q, and its frequency is left
                        // as it was. This loop runs over DSPConstants.EQ_BAND_NUM indices of
                        // frequencySeekViews.
                        for (int i = 0; i < DSPConstants.EQ_BAND_NUM; i++) {
                            SeekView seekView = frequencySeekViews[i];
                            seekView.setEqGain(0f);
                            seekView.setEqQFactor(DSPConstants.EQ_SLIDER_QFACTOR);
                        }
                    }
                });

        // The flag is flipped and the label updated first, because changeEqOff reads
        // mIsEqOffSelected to decide between zeroing and restoring gains.
        eqOffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsEqOffSelected = !mIsEqOffSelected;
                eqOffButton.setText(mIsEqOffSelected ? R.string.eq_off : R.string.eq_on);
                changeEqOff();
            }
        });
    }

    @SuppressLint("RestrictedApi")
    private void showSaveFileDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString
                (R.string.fragment_home_save_file_dialog_title));
        View saveFileView = View.inflate(getActivity(), R.layout.stub_fragment_home_save_file_dialog, null);
        final AppCompatEditText editText = (AppCompatEditText) saveFileView.
                findViewById(R.id.fragment_home_save_file_edit);
        // The toolbar text size dimension is reused as the left and right padding of the dialog's
        // content view.
        int horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.toolbar_text_size);
        //设置我们自己定义的布局文件作为弹出框的Content
        builder.setView(saveFileView, horizontalPadding, 0, horizontalPadding, 0);

        builder.setPositiveButton(R.string.fragment_home_save_file_dialog_confirm_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty text is passed on unchanged, and saveConfigToFile then returns
                        // without saving.
                        String fileName = editText.getText().toString();
                        LogUtil.i(TAG, "file name :" + fileName);
                        dialog.dismiss();
                        saveConfigToFile(TextUtils.isEmpty(fileName) ? fileName : fileName + ".ceoff");
                    }
                });

        builder.setNegativeButton(R.string.fragment_home_save_file_dialog_cancel_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Continue writes over the file at filePath. Cancel has no listener and only closes the
     * dialog.
     */
    private void showFileExistsAlert(final String filePath) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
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
     * The save runs synchronously between show and dismiss of the progress dialog. A return of -1
     * from saveProfileToLocalFile picks the failure toast, and any other value shows success.
     */
    private void saveToDisk(String filePath) {
        // 是否拥有写SD卡的权限
        if (!AppUtils.createFileAndCheckPermission(filePath)) {
            ToastUtil.ToastLong(getActivity(), R.string.no_external_storage_permission_tip);
            return;
        }
        int toastTextId = R.string.fragment_home_save_file_success_toast;
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.fragment_home_save_file_progress));
        progressDialog.setCancelable(false);
        progressDialog.show();
        if (commandManager.saveProfileToLocalFile(filePath, venomFragmentListener.
                getCurrentProfile().buildWriteStruct()) == -1) {
            toastTextId = R.string.fragment_home_save_file_failed_toast;
        }

        progressDialog.dismiss();
        Toast.makeText(getActivity(), toastTextId, Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty name saves nothing; the caller adds the ".ceoff" suffix to a typed name only. An
     * existing file is only overwritten after the user confirms.
     */
    private void saveConfigToFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        // Every file goes directly under AppUtils.APP_PATH, using the name as typed plus its
        // suffix.
        String filePath = AppUtils.APP_PATH + "/" + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            Log.d("", "file.exists:" + filePath);
            showFileExistsAlert(filePath);
        } else {
            saveToDisk(filePath);
        }
    }

    /**
     * Parses the high-pass text and clamps it to 20–20000. An empty field, "-" or text that cannot
     * be parsed yields 20. For example, "5" becomes 20 and "30000" becomes 20000. While typing
     * (apply is false) the value is only logged. It is applied and written back to the field only
     * when the keyboard hides.
     */
    private void handleHpFreqTextChanged(boolean apply) {
        // The parsed value starts at the minimum, so an empty field, "-" or a parse failure all
        // end at EQ_HPLP_FREQ_MIN.
        String freqText = hpFreqEdit.getText().toString();
        float hpFreq = DSPConstants.EQ_HPLP_FREQ_MIN;
        if (!TextUtils.isEmpty(freqText) && !"-".equals(freqText)) {
            try {
                hpFreq = Float.valueOf(freqText);
            } catch (Exception e) {
            }

            if (hpFreq < DSPConstants.EQ_HPLP_FREQ_MIN) {
                hpFreq = DSPConstants.EQ_HPLP_FREQ_MIN;
            }
            if (hpFreq > DSPConstants.EQ_HPLP_FREQ_MAX) {
                hpFreq = DSPConstants.EQ_HPLP_FREQ_MAX;
            }
        }
        LogUtil.d(TAG, "handleHpFreqTextChanged temp=" + freqText + ",hpFreq=" + hpFreq);
        if (apply) {
            // When apply is true, this setText runs afterTextChanged again, but that listener
            // passes apply as false, so the value is not applied twice.
            hpFreqEdit.setText(String.valueOf(hpFreq));
            onHpfLpfFreqChanged(true, hpFreq);
        }
    }

    /**
     * Same parsing, clamping and deferred apply as the high-pass handler, for the low-pass field.
     */
    private void handleLpFreqTextChanged(boolean apply) {
        String freqText = lpFreqEdit.getText().toString();
        float lpFreq = DSPConstants.EQ_HPLP_FREQ_MIN;
        if (!TextUtils.isEmpty(freqText) && !"-".equals(freqText)) {
            try {
                lpFreq = Float.valueOf(freqText);
            } catch (Exception e) {
            }

            if (lpFreq < DSPConstants.EQ_HPLP_FREQ_MIN) {
                lpFreq = DSPConstants.EQ_HPLP_FREQ_MIN;
            }
            if (lpFreq > DSPConstants.EQ_HPLP_FREQ_MAX) {
                lpFreq = DSPConstants.EQ_HPLP_FREQ_MAX;
            }
        }
        LogUtil.d(TAG, "handleLpFreqTextChanged temp=" + freqText + ",lpFreq=" + lpFreq);
        if (apply) {
            // This setText fires the low-pass watcher again with apply false, so the value is only
            // logged and not applied twice.
            lpFreqEdit.setText(String.valueOf(lpFreq));
            onHpfLpfFreqChanged(false, lpFreq);
        }
    }

    /**
     * Applies both fields, high-pass first. Each handler sends commands only if its clamped value
     * differs from the stored cutoff.
     */
    @Override
    public void onSoftKeyBoardHide() {
        handleHpFreqTextChanged(true);
        handleLpFreqTextChanged(true);
    }

    /**
     * Acts on every channel in the profile, not just the shown pair. Turning the EQ off zeroes
     * every band gain but keeps modifyGains, and turning it on copies modifyGains back. One enable
     * command is queued per channel, followed by one command per band. For example, six channels
     * of seven bands give 48 commands, sent in order on the calling thread.
     */
    private void changeEqOff() {
        LogUtil.d(TAG, "changeEqOff = " + mIsEqOffSelected);
        ArrayList<byte[]> useCommands = new ArrayList<>();
        Profile currentProfile = venomFragmentListener.getCurrentProfile();

        for (int channel = 0; channel < currentProfile.channels.length; channel++) {
            Channel channelData = currentProfile.channels[channel];
            // eqBypass belongs to the whole profile, so each pass of the loop sets the same value.
            currentProfile.eqBypass = mIsEqOffSelected ? Bypass.BYPASS_ENABLE : Bypass.BYPASS_DISABLE;
            useCommands.add(commandManager.enableEqCmd(currentProfile.eqBypass == Bypass.BYPASS_ENABLE));
            for (int band = 0; band < channelData.eqArray.length; band++) {
                if (mIsEqOffSelected) {
                    channelData.eqArray[band].eqGain = 0f;
                } else {
                    channelData.eqArray[band].eqGain = currentProfile.modifyGains[channel][band];
                }

                // Bands are numbered from 1 in DSP commands, so list index 0 is band 1.
                useCommands.add(commandManager.getEqCmd(channel,
                        band + 1,
                        channelData.eqArray[band].freq,
                        channelData.eqArray[band].eqFactor,
                        channelData.eqArray[band].eqGain));
            }
        }
        for (byte[] command : useCommands) {
            venomFragmentListener.sendDspCommandNoReply(command);
        }
        // Reloads the views so the seek views show the zeroed or restored gains.
        soundFieldChanged();
    }

    private void showParameterCopyDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        String[] items = new String[]{
                getString(R.string.dialog_equalizer_parameter_copy_item_reverse),
                getString(R.string.dialog_equalizer_parameter_copy_item_confirm),
                getString(R.string.dialog_equalizer_parameter_copy_item_cancel)
        };

        builder.setTitle(R.string.dialog_equalizer_parameter_copy_title);
        builder.setMessage(R.string.dialog_equalizer_parameter_copy_summary);
        // Confirm copies from the front pair to the back pair (direction 1), and the neutral
        // button copies the other way (direction -1).
        builder.setPositiveButton(R.string.dialog_equalizer_parameter_copy_item_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscribeCopyEqualizerParameterObserver(1);
            }
        });
        builder.setNeutralButton(R.string.dialog_equalizer_parameter_copy_item_reverse, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscribeCopyEqualizerParameterObserver(-1);
            }
        });
        builder.setNegativeButton(R.string.dialog_equalizer_parameter_copy_item_cancel, null);
        builder.create().show();
    }

    @Override
    public void onFragmentSelectedChange(boolean isSelect) {
        if (isSelect) {
            soundFieldChanged();
        }
    }

    /**
     * get the current channel
     *
     * @return 0 - left channel
     * 1 - right channel
     */
    private int[] getCurrentChannel() {
        // Gives the first and second channel of the selected pair as indices into
        // profile.channels. soundFieldIndex is only ever set to one of the three constants, so the
        // -1 branch is reached only for any other value. subscribeEqualizerCurveObserver filters
        // -1 out.
        int[] channels = new int[2];
        switch (soundFieldIndex) {
            case FRONT_SOUND_FIELD:
                channels[0] = 0;
                channels[1] = 1;
                break;
            case BACK_SOUND_FIELD:
                channels[0] = 2;
                channels[1] = 3;
                break;
            case REAR_SOUND_FIELD:
                channels[0] = 4;
                channels[1] = 5;
                break;
            default:
                channels[0] = -1;
                channels[1] = -1;
                break;
        }
        return channels;
    }

    /**
     * Copies from the first channel of one pair to both channels of the other: channel 0 to 2 and
     * 3, or channel 2 to 0 and 1. Band frequency, gain and Q are copied, and modifyGains is
     * updated to match. Cutoff and slope are copied too, but each destination keeps its own
     * bypass. With seven bands this queues 14 band commands and 4 filter commands.
     */
    private void subscribeCopyEqualizerParameterObserver(int direction) {
        LogUtil.d(TAG, "subscribeCopyEqualizerParameterObserver direction=" + direction);

        final int fromChannel = direction == 1 ? 0 : 2;
        final int[] toChannels = direction == 1 ? new int[]{2, 3} : new int[]{0, 1};
        // The profile is fetched now. The copying inside flatMap then runs on a computation
        // thread, changing that same profile object.
        Observable.just(venomFragmentListener.getCurrentProfile())
                .flatMap(new Func1<Profile, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Profile profile) {
                        Channel channelFromParameter = profile.channels[fromChannel];
                        ArrayList<byte[]> byteCommands = new ArrayList<>();
                        for (int i = 0; i < profile.channels[toChannels[0]].eqArray.length; i++) {
                            Eq eqLeft = profile.channels[toChannels[0]].eqArray[i];
                            eqLeft.freq = channelFromParameter.eqArray[i].freq;
                            eqLeft.eqGain = channelFromParameter.eqArray[i].eqGain;
                            eqLeft.eqFactor = channelFromParameter.eqArray[i].eqFactor;
                            profile.modifyGains[toChannels[0]][i] = eqLeft.eqGain;
                            byteCommands.add(commandManager.getEqCmd(toChannels[0], i + 1, eqLeft.freq, eqLeft.eqFactor, eqLeft.eqGain));

                            Eq eqRight = profile.channels[toChannels[1]].eqArray[i];
                            eqRight.freq = channelFromParameter.eqArray[i].freq;
                            eqRight.eqGain = channelFromParameter.eqArray[i].eqGain;
                            eqRight.eqFactor = channelFromParameter.eqArray[i].eqFactor;
                            profile.modifyGains[toChannels[1]][i] = eqRight.eqGain;
                            // eqRight was just given the same source values as eqLeft, so building
                            // this command from eqLeft gives the second channel the same band
                            // values.
                            byteCommands.add(commandManager.getEqCmd(toChannels[1], i + 1, eqLeft.freq, eqLeft.eqFactor, eqLeft.eqGain));
                        }

                        Crossover crossoverFromParameter = profile.channels[fromChannel].crossover;
                        Crossover crossoverLeft = profile.channels[toChannels[0]].crossover;
                        Crossover crossoverRight = profile.channels[toChannels[1]].crossover;

                        crossoverLeft.setHPFs(crossoverFromParameter.getHPFs());
                        crossoverLeft.setHPSlope(crossoverFromParameter.getHPSlope());
                        // The bypass is read from the destination crossover, so a bypassed
                        // destination filter stays bypassed after the copy.
                        byteCommands.add(commandManager.getHpfCmd(toChannels[0], (int) crossoverLeft.getHPBypass(), crossoverLeft.getHPFs(),
                                (int) crossoverLeft.getHPSlope(), FilterType.BUTTER_WORTH));

                        crossoverLeft.setLPFs(crossoverFromParameter.getLPFs());
                        crossoverLeft.setLPSlope(crossoverFromParameter.getLPSlope());
                        byteCommands.add(commandManager.getLpfCmd(toChannels[0], (int) crossoverLeft.getLPBypass(), crossoverLeft.getLPFs(),
                                (int) crossoverLeft.getLPSlope(), FilterType.BUTTER_WORTH));

                        crossoverRight.setHPFs(crossoverFromParameter.getHPFs());
                        crossoverRight.setHPSlope(crossoverFromParameter.getHPSlope());
                        byteCommands.add(commandManager.getHpfCmd(toChannels[1], (int) crossoverRight.getHPBypass(), crossoverRight.getHPFs(),
                                (int) crossoverRight.getHPSlope(), FilterType.BUTTER_WORTH));

                        crossoverRight.setLPFs(crossoverFromParameter.getLPFs());
                        crossoverRight.setLPSlope(crossoverFromParameter.getLPSlope());
                        byteCommands.add(commandManager.getLpfCmd(toChannels[1], (int) crossoverRight.getLPBypass(), crossoverRight.getLPFs(),
                                (int) crossoverRight.getLPSlope(), FilterType.BUTTER_WORTH));

                        return Observable.from(byteCommands);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .filter(new Func1<byte[], Boolean>() {
                    @Override
                    public Boolean call(byte[] bytes) {
                        return bytes != null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // the pair on screen may be one that was copied to: show what it holds now
                        soundFieldChanged();
                    }
                })
                .delay(10, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        // Commands are sent on an I/O thread, delayed 10 ms each, after the views
                        // have been refreshed on completion.
                        LogUtil.d(TAG, "update eq commands :" + AppUtils.getHexString(bytes));
                        venomFragmentListener.sendDspCommandNoReply(bytes);
                    }
                }, errorAction);
    }

    /**
     * Reloads every control from the first channel of the current pair: the radio button, the EQ
     * on/off button (from the profile's eqBypass), the cutoffs, the slope labels and the seven
     * bands. It then redraws the curve. The second channel is assumed to match the first and is
     * not read.
     */
    private void soundFieldChanged() {
        // Checks the radio button for the current field before the rest of the controls are
        // reloaded.
        changeMeasure(soundFieldIndex);
        LogUtil.d(TAG, "soundFieldChanged current sound field position :" + soundFieldIndex);
        Profile currentProfile = venomFragmentListener.getCurrentProfile();
        int channel = getCurrentChannel()[0];

        LogUtil.d(TAG, "soundFieldChanged channel to :" + channel);
        Crossover crossover = currentProfile.channels[channel].crossover;

        LogUtil.d(TAG, crossover.toString());
        // A bypassed filter shows label index 0 whatever slope is stored, which matches how
        // onHpfLpfSlopeChanged stores bypass.
        currHpSlope = 0;
        currLpSlope = 0;
        if (crossover.getHPBypass() == 0) {
            currHpSlope = (int) crossover.getHPSlope();
        }
        if (crossover.getLPBypass() == 0) {
            currLpSlope = (int) crossover.getLPSlope();
        }
        mIsEqOffSelected = currentProfile.eqBypass == Bypass.BYPASS_ENABLE;
        eqOffButton.setText(mIsEqOffSelected ? R.string.eq_off : R.string.eq_on);
        // setText fires the field's watcher with apply false, so reloading a cutoff here only logs
        // it and sends nothing to the DSP.
        hpFreqEdit.setText(String.valueOf(crossover.getHPFs()));
        hpSlopeButton.setText(slopeArray[currHpSlope]);
        lpFreqEdit.setText(String.valueOf(crossover.getLPFs()));
        lpSlopeButton.setText(slopeArray[currLpSlope]);

        // Reads eqArray[i] for each of the seven views, so the channel must hold at least seven
        // bands.
        for (int i = 0; i < frequencySeekViews.length; i++) {
            Eq eq = currentProfile.channels[channel].eqArray[i];
            frequencySeekViews[i].setEqFreq(eq.freq);
            frequencySeekViews[i].setEqGain(eq.eqGain);
            frequencySeekViews[i].setEqQFactor(eq.eqFactor);
        }
        subscribeEqualizerCurveObserver();
    }

    /**
     * All buttons are unchecked first, so only the button at index, 0 to 2, ends up checked.
     */
    private void changeMeasure(int index) {
        for (RadioButton radioButton : measureUnitList) {
            radioButton.setChecked(false);
        }
        measureUnitList.get(index).setChecked(true);
    }

    /**
     * Recomputes the curve for the pair's first channel only. The channel is read now, and a -1
     * channel is dropped without drawing. countAxisXY runs on a computation thread, and the x and
     * y arrays it fills in the profile are drawn on the main thread.
     */
    private void subscribeEqualizerCurveObserver() {
        final int channel = getCurrentChannel()[0];
        LogUtil.d(TAG, "subscribeEqualizerCurveObserver :" + channel);
        Observable.just(channel)
                .filter(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer x) {
                        return x != -1;
                    }
                })
                .flatMap(new Func1<Integer, Observable<Profile>>() {
                    @Override
                    public Observable<Profile> call(final Integer channel) {
                        final Profile profile = venomFragmentListener.getCurrentProfile();
                        LogUtil.d(TAG, "subscribeEqualizerCurveObserver call equalizerManager.countAxisXY");
                        // countAxisXY returns the profile it was given, with xAxisCurrent and
                        // yAxisCurrent filled for this channel.
                        return Observable.just(equalizerManager.countAxisXY(channel, false, 512, profile));
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Profile>() {
                    @Override
                    public void call(Profile profile) {
                        LogUtil.d(TAG, "xAxis:" + Arrays.toString(profile.xAxisCurrent));
                        LogUtil.d(TAG, "yAxis:" + Arrays.toString(profile.yAxisCurrent));
                        mEqualizerView.setCurveData(profile.xAxisCurrent, profile.yAxisCurrent);
                    }
                }, errorAction);
    }

    /**
     * Sends the same band command to each distinct channel of the pair, so identical indices yield
     * one send. Both commands are built from the one Eq passed in, using position + 1 as the
     * 1-based band number. Null commands are dropped before the I/O thread sends the rest.
     */
    private void subscribeDspEqUpdateObserver(final int position, final Eq eq) {
        LogUtil.d(TAG, "subscribeDspEqUpdateObserver eq :" + eq);
        int[] channels = getCurrentChannel();
        // The pair is read when this is called, so switching fields afterwards does not redirect
        // commands already queued.
        Observable.just(channels[0], channels[1])
                .distinct()
                .flatMap(new Func1<Integer, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Integer channel) {
                        byte[] data = commandManager.getEqCmd(channel,
                                position + 1,
                                eq.freq,
                                eq.eqFactor,
                                eq.eqGain);
                        LogUtil.d(TAG, "ch :" + channel + ", eq band :" + (position + 1)
                                + ", command :" + AppUtils.getHexString(data));
                        return Observable.just(data);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .filter(new Func1<byte[], Boolean>() {
                    @Override
                    public Boolean call(byte[] bytes) {
                        return bytes != null;
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        LogUtil.d(TAG, "send command :" + AppUtils.getHexString(bytes));
                        venomFragmentListener.sendDspCommandNoReply(bytes);
                    }
                }, errorAction);

    }

    /** One sender thread for the filter commands, so they reach the DSP in the order they are made. */
    private static final ExecutorService hpLpSender = Executors.newSingleThreadExecutor();

    /**
     * Sends one filter command to the first channel of the current pair, then the same command to
     * the second, on the filter sender thread with a 300 ms pause after each send so the two
     * writes reach the DSP spaced apart. Both commands are built from the one HpLp passed in, so
     * the second channel gets the first channel's bypass, frequency and slope. The channel pair
     * and the filter's values are taken when this is called, so a later change of either is sent
     * by its own call.
     */
    private void subscribeDspHpLpUpdateObserver(final boolean isHighPass, final Crossover.HpLp hpLp) {
        LogUtil.d(TAG, "subscribeDspHpLpUpdateObserver is highPass :" + isHighPass + ", hplp :" + hpLp);
        final int[] channels = getCurrentChannel();
        // Values are copied here, before the task is queued. For example, a 1000 to 100 drop sends
        // 500 and then 100, even though the HpLp already holds 100 by the time the first task
        // runs.
        final int bypass = (int) hpLp.bypass, slope = (int) hpLp.slope;
        final float fs = hpLp.fs;
        hpLpSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = isHighPass ? commandManager.getHpfCmd(channels[0], bypass, fs, slope, FilterType.BUTTER_WORTH) :
                            commandManager.getLpfCmd(channels[0], bypass, fs, slope, FilterType.BUTTER_WORTH);
                    venomFragmentListener.sendDspCommandNoReply(data);
                    Thread.sleep(300);
                    data = isHighPass ? commandManager.getHpfCmd(channels[1], bypass, fs, slope, FilterType.BUTTER_WORTH) :
                            commandManager.getLpfCmd(channels[1], bypass, fs, slope, FilterType.BUTTER_WORTH);
                    venomFragmentListener.sendDspCommandNoReply(data);
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Any profile-update broadcast reloads every control from the current profile for the shown
     * pair.
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ProfileUpdateEvent.ACTION_PROFILE_UPDATE)) {
                soundFieldChanged();
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView. It runs before super.onDestroy, while
        // getActivity() is still available.
        getActivity().unregisterReceiver(profileUpdateReceiver);
        super.onDestroy();
    }
}
