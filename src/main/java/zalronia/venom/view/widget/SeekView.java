/*
 * A compound control inflated from customise_seek_view that shows a top edit, a center label or
 * slope button, a bottom edit, and either a horizontal or a vertical seek bar, chosen by the
 * orientation attribute. In horizontal mode the bottom edit and the horizontal bar hold a
 * frequency of 20 to 20000. setCurrProgress keeps them in step, with bar progress equal to the
 * value minus 20. Frequency and slope changes go to HpfLpfChangedListener. In vertical mode the
 * vertical bar drives a gain shown in the center text, the top edit carries a frequency and the
 * bottom edit a Q factor. These go to OnSeekViewChangeListener, and only one of the two listeners
 * is held at a time.
 */
package zalronia.venom.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;
import com.jakewharton.rxbinding.widget.RxSeekBar;

import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import zalronia.venom.R;
import zalronia.venom.utils.Assertions;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ScreenUtil;
import zalronia.venom.view.listener.OnSeekViewChangeListener;

public class SeekView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = SeekView.class.getSimpleName();

    /**
     * Only the one-argument constructor keeps this true; the attribute constructor defaults it to
     * false.
     */
    private boolean mShowSeekBar = true;
    /**
     * 0 selects HORIZONTAL and any other value selects VERTICAL in initView.
     */
    private int mOrientation = 0;
    private boolean mEditEnabled = true;
    private Context mContext;
    /**
     * Stored by the overridden setOnClickListener instead of being handed to View, and called only
     * from onClick(View).
     */
    View.OnClickListener mOnClickListener = null;
    OnSeekViewChangeListener mOnSeekViewChangeListener = null;
    private HpfLpfChangedListener mHpfLpfChangedListener = null;

    /**
     * Filled lazily by getOrderArray and reloaded each time the slope dialog opens.
     */
    String[] orderArray = null;

    private String mTopValue;
    private String mCenterValue;
    private String mBottomValue;
    private String mButtonValue;

    ClearEditText mTopEdit;
    TextView mCenterText;
    ClearEditText mBottomEdit;
    TextView mOffBtn;

    VerticalSeekBarWrapper mVerticalSeekBarWrapper;
    VerticalSeekBar        mVerticalSeekBar;
    SeekBar         mSeekBar;

    /**
     * Both are applied only to the vertical bar; the horizontal bar always gets a fixed max.
     */
    int mSetProgress;
    int mSetMax;

    public SeekView(Context context) {
        super(context);
        initView(context);
    }

    public SeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.seekBar_view, defStyleAttr, 0);

        mShowSeekBar = typedArray.getBoolean(R.styleable.seekBar_view_seek_show_bar, false);
        mTopValue = typedArray.getString(R.styleable.seekBar_view_seek_top_text);
        mCenterValue = typedArray.getString(R.styleable.seekBar_view_seek_center_text);
        mBottomValue = typedArray.getString(R.styleable.seekBar_view_seek_bottom_text);

        mOrientation = typedArray.getInt(R.styleable.seekBar_view_seek_orientation, 0);
        mButtonValue = typedArray.getString(R.styleable.seekBar_view_seek_button_text);
        // Defaults to max 100 and progress 0 when the attributes are absent.
        mSetMax = typedArray.getInteger(R.styleable.seekBar_view_seek_max, 100);
        mSetProgress = typedArray.getInteger(R.styleable.seekBar_view_seek_progress, 0);
        mEditEnabled = typedArray.getBoolean(R.styleable.seekBar_view_seek_edit_enabled, true);
        typedArray.recycle();

        // initView must run after the attributes are read, because it branches on orientation and
        // show-bar and uses the texts.
        initView(context);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    private void initView(Context context) {
        this.mContext = context;
        // attachToRoot is true, so the inflated children sit under this LinearLayout and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.customise_seek_view, this, true);

        setOrientation(mOrientation == 0 ? HORIZONTAL : VERTICAL);

        mTopEdit = (ClearEditText) findViewById(R.id.top_text);
        // Text, default value and enabled state are set only when the attribute was given;
        // otherwise the edit keeps its layout state.
        if (mTopValue != null) {
            mTopEdit.setText(mTopValue);
            mTopEdit.setDefaultValue(mTopValue);
            mTopEdit.setEnabled(mEditEnabled);
        }

        mCenterText = (TextView) findViewById(R.id.center_text);
        if (mCenterValue != null) {
            mCenterText.setText(mCenterValue);
        }

        mBottomEdit = (ClearEditText) findViewById(R.id.bottom_text);
        if (mBottomValue != null) {
            mBottomEdit.setText(mBottomValue);
            mBottomEdit.setDefaultValue(mBottomValue);
            mBottomEdit.setEnabled(mEditEnabled);
        }

        mOffBtn = (TextView) findViewById(R.id.off_button);
        // A button label swaps the center text for a clickable slope selector.
        if (mButtonValue != null) {
            mOffBtn.setText(mButtonValue);
            mOffBtn.setVisibility(VISIBLE);
            mCenterText.setVisibility(GONE);
            mOffBtn.setOnClickListener(mSlopeOrderSelectorClickListener);
        }

        mVerticalSeekBarWrapper = (VerticalSeekBarWrapper) findViewById(R.id.vertical_seek_bar);
        mVerticalSeekBar = (VerticalSeekBar) findViewById(R.id.SeekBar);
        mSeekBar = (SeekBar) findViewById(R.id.horizontal_seek_bar);

        if (getOrientation() == HORIZONTAL) {
            mVerticalSeekBarWrapper.setVisibility(GONE);
            mBottomEdit.setWidth(ScreenUtil.dip2px(mContext,35));
            mBottomEdit.setHeight(ScreenUtil.dip2px(mContext,25));
            mBottomEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    setCurrProgress(Integer.valueOf(getBottomText()));
                }
            });

            // In horizontal mode the top edit is disabled whatever mEditEnabled says.
            mTopEdit.setEnabled(false);
            mSeekBar.setVisibility(View.VISIBLE);

            setGravity(Gravity.CENTER_VERTICAL);
            if (!mShowSeekBar) {
                // INVISIBLE keeps the bar's space in the layout so the edits do not shift.
                mSeekBar.setVisibility(View.INVISIBLE);
            } else {
                // The max is 19980, so progress 0..19980 maps to 20..20000 Hz by adding 20.
                mSeekBar.setMax(20000 - 20);
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Progress 980 gives 1000 Hz.
                        int progress = seekBar.getProgress() + 20;
                        int textValue = 0;
                        try {
                            // Unparseable text leaves textValue at 0, so the comparison below never
                            // matches and the bar value always wins.
                            textValue = Float.valueOf(mBottomEdit.getText().toString()).intValue();
                        } catch (Exception e) {
                            // no op
                        }
                        // Skipping an unchanged value avoids a setText and a second notice of the
                        // same frequency.
                        if (progress == textValue) {
                            return;
                        }

                        // the listener is told once, below, not also by the bottom TextWatcher
                        mBottomEdit.removeTextChangedListener(mBottomEditTextWatcher);
                        mBottomEdit.setText(String.valueOf(progress));
                        mBottomEdit.addTextChangedListener(mBottomEditTextWatcher);

                        LogUtil.d(TAG, "hplp freq change to :" + progress);

                        // Only frequencies in 20..20000 are reported, although the edit text is
                        // updated either way.
                        if (mHpfLpfChangedListener != null
                                && progress <= 20000
                                && progress >= 20) {
                            mHpfLpfChangedListener.onHpfLpfFreqChanged(SeekView.this, progress);
                        }

                    }
                });
            }

        } else {
            mSeekBar.setVisibility(View.GONE);
            mTopEdit.setWidth(ScreenUtil.dip2px(mContext,35));
            mBottomEdit.setWidth(ScreenUtil.dip2px(mContext,35));
            mCenterText.setWidth(ScreenUtil.dip2px(mContext,35));
            mVerticalSeekBarWrapper.setVisibility(VISIBLE);

            setGravity(Gravity.CENTER_HORIZONTAL);

            if (!mShowSeekBar) {
                // When hidden, the edit and label backgrounds become transparent so only plain
                // values show.
                mVerticalSeekBarWrapper.setVisibility(View.INVISIBLE);
                mTopEdit.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                mCenterText.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                mBottomEdit.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            } else {
                mVerticalSeekBar.setMax(mSetMax);
                mVerticalSeekBar.setProgress(mSetProgress);
                // throttleWithTimeout emits only after 50 ms without a change, so a drag reports
                // its resting value rather than every step. observeOn brings that emission back to
                // the main thread, because the timeout fires off it.
                RxSeekBar.changes(mVerticalSeekBar)
                            .throttleWithTimeout(50 , TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Integer>() {
                                @Override
                                public void call(Integer progress) {
                                    // The bar is offset by 18: progress 24 gives gain 6 and
                                    // progress 0 gives -18.
                                    final float gain = progress - 18;

                                    mCenterText.setText(String.valueOf((int) gain));

                                    LogUtil.i(TAG, "eq gain update to: " + gain);

                                    if (mOnSeekViewChangeListener != null) {
                                        mOnSeekViewChangeListener.onSeekBarChanged(SeekView.this, gain);
                                    }
                                }
                            });
            }
        }

        mTopEdit.addTextChangedListener(mTopEditTextWatcher);
        mTopEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                LogUtil.e(TAG, "mTopEdit hasFocus=" + hasFocus);
                // On focus loss unparseable text falls back to 20 and the value is clamped to
                // 20..20000, so "50000" is rewritten to "20000" and reported as 20000.
                if (!hasFocus) {
                    final String value = mTopEdit.getText().toString();

                    float freq = 20;
                    try {
                        freq = Float.valueOf(value);
                    } catch (Exception e) {
                        // no op
                    }

                    if (freq < 20) {
                        mTopEdit.setText(String.valueOf(20));
                        freq = 20;
                    }

                    if (freq > 20000) {
                        mTopEdit.setText(String.valueOf(20000));
                        freq = 20000;
                    }

                    if (Assertions.checkNotNull(mOnSeekViewChangeListener)) {
                        mOnSeekViewChangeListener.onTopValueChanged(SeekView.this, freq);
                    }
                }
            }
        });

        mBottomEdit.addTextChangedListener(mBottomEditTextWatcher);

        mBottomEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogUtil.d(TAG, "mBottomEdit onFocusChange hasFocus=" + hasFocus);

                if (!hasFocus) {
                    // Horizontal mode treats the bottom edit as a frequency in 20..20000; vertical
                    // mode treats it as a Q factor in 0.5..9.
                    if (getOrientation() == SeekView.HORIZONTAL) {
                        String value = mBottomEdit.getText().toString();

                        float freq = 20f;
                        try {
                            freq = Float.valueOf(value);
                        } catch (Exception e) {
                            // no op
                        }
                        if (freq < 20) {
                            mBottomEdit.setText(String.valueOf(20));
                            freq = 20;
                        }
                        if (freq > 20000) {
                            mBottomEdit.setText(String.valueOf(20000));
                            freq = 20000;
                        }

                        if (Assertions.checkNotNull(mHpfLpfChangedListener)
                                && freq <= 20000
                                && freq >= 20) {
                            mHpfLpfChangedListener.onHpfLpfFreqChanged(SeekView.this, freq);
                        }
                    } else {
                        String value = mBottomEdit.getText().toString();

                        float qFactor = 0.5f;
                        try {
                            qFactor = Float.valueOf(value);
                        } catch (Exception e) {
                            // no op
                        }

                        // A typed "0.2" is rewritten to "0.5" and reported as 0.5.
                        if (qFactor < 0.5f) {
                            mBottomEdit.setText(String.valueOf(0.5f));
                            qFactor = 0.5f;
                        }

                        if (qFactor > 9.0f) {
                            mBottomEdit.setText(String.valueOf(9f));
                            qFactor = 9f;
                        }

                        if (Assertions.checkNotNull(mOnSeekViewChangeListener)) {
                            mOnSeekViewChangeListener.onBottomChanged(SeekView.this, qFactor);
                        }

                    }
                }
            }
        });
    }

    /**
     * Reports the top value on every edit and restores the previous text when the new value
     * exceeds 20000; it has no lower bound, which only focus loss applies.
     */
    private TextWatcher mTopEditTextWatcher = new TextWatcher() {
        String beforeValue;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeValue = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty or unparseable text reports 0. Typing "25000" over "2500" restores "2500" and
            // reports 2500.
            float freq = 0;
            try {
                freq = Float.valueOf(mTopEdit.getText().toString());
            } catch (Exception e) {

            }
            if (freq > 20000) {
                // The previous text is put back; an empty one reports 0, like empty text above.
                freq = beforeValue.isEmpty() ? 0 : Float.valueOf(beforeValue);
                mTopEdit.setText(beforeValue);
                Editable etext = mTopEdit.getText();
                // setText puts the caret at the start, so it is moved to the end to let typing
                // continue.
                Selection.setSelection(etext, etext.length());
            }

            if (Assertions.checkNotNull(mOnSeekViewChangeListener)) {
                mOnSeekViewChangeListener.onTopValueChanged(SeekView.this, freq);
            }
        }
    };

    /**
     * Enforces only the upper limit while typing, 20000 Hz horizontally and Q 9 vertically. Values
     * within it move the bar (horizontal) and are reported; lower limits are applied only on focus
     * loss.
     */
    private TextWatcher mBottomEditTextWatcher = new TextWatcher() {
        String beforeValue;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeValue = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            float value = 0;
            try {
                value = Float.valueOf(s.toString());
            } catch (Exception e) {

            }

            if (getOrientation() == HORIZONTAL) {
                if (value > 20000f) {
                    // setBottomEditText also moves the bar back to the restored value in
                    // horizontal mode.
                    setBottomEditText(beforeValue);
                    Editable etext = mBottomEdit.getEditableText();
                    Selection.setSelection(etext, etext.length());
                } else {
                    // The value is truncated before it moves the bar: "1000.7" gives 1000 and bar
                    // progress 980.
                    setCurrProgress((int) value);
                    LogUtil.d(TAG, "hplp freq change to :" + value + ", notify callback");
                    if (Assertions.checkNotNull(mHpfLpfChangedListener)
                            && value <= 20000
                            && value >= 20) {
                        mHpfLpfChangedListener.onHpfLpfFreqChanged(SeekView.this, value);
                    }
                }

            } else {
                if (value > 9f) {
                    setBottomEditText(beforeValue);
                    Editable etext = mBottomEdit.getEditableText();
                    Selection.setSelection(etext, etext.length());
                } else {
                    LogUtil.d(TAG, "eq qFactor change to :" + value + ", notify callback");
                    if (Assertions.checkNotNull(mOnSeekViewChangeListener)) {
                        mOnSeekViewChangeListener.onBottomChanged(SeekView.this, value);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

    private String[] getOrderArray() {
        // Loads the slope names once; setHPfLPfSlope indexes into this array.
        if (!Assertions.checkNotNull(orderArray)) {
            orderArray = mContext.getResources().getStringArray(R.array.hp_lp_order_array);
        }
        return orderArray;
    }

    private OnClickListener mSlopeOrderSelectorClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reloaded on every open, so the dialog and getOrderArray hold the same array.
            orderArray = getResources().getStringArray(R.array.hp_lp_order_array);

            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK)
                    .setItems(orderArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the chosen row, passed on as the slope index and matching
                            // the index setHPfLPfSlope expects.
                            setButtonText(orderArray[which]);
                            if (mHpfLpfChangedListener != null) {
                                mHpfLpfChangedListener.onHpfLpfSlopeChanged(SeekView.this, which);
                            }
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
     * The two listener setters clear each other, so a view reports through one interface only.
     */
    public void setOnSeekViewChangeListener(OnSeekViewChangeListener listener) {
        mHpfLpfChangedListener = null;
        mOnSeekViewChangeListener = listener;
    }

    public void setHpLpChangedListener(HpfLpfChangedListener listener) {
        mOnSeekViewChangeListener = null;
        mHpfLpfChangedListener = listener;
    }

    public void setTopEditText(String text) {
        mTopEdit.setText(text);
    }

    public void setButtonText(String text) {
        mOffBtn.setText(text);
    }

    /**
     * Empty text moves the bar to progress -20, which the SeekBar clamps to its minimum;
     * non-numeric text throws NumberFormatException from Float.valueOf.
     */
    public void setBottomEditText(String text) {
        mBottomEdit.setText(text);
        if (getOrientation() == HORIZONTAL) {
            setCurrProgress(text.isEmpty() ? 0 : Float.valueOf(text).intValue());
        }
    }

    public void setCurrProgress(int progress) {
        if (getOrientation() == HORIZONTAL) {
            // Inverse of the +20 in onStopTrackingTouch: 1000 Hz gives progress 980.
            mSeekBar.setProgress(progress - 20);

        } else {
            mSeekBar.setProgress(progress - 12);
        }
    }

    /**
     * Replaces the clamping focus listener set in initView, since a view holds a single focus
     * listener.
     */
    public void setBottomOnFocusChangeListener(OnFocusChangeListener listener) {
        mBottomEdit.setOnFocusChangeListener(listener);
    }

    public String getBottomText() {
        return mBottomEdit.getText().toString();
    }

    public String getCenterText() {
        return mCenterText.getText().toString();
    }

    public void setEqFreq(float freq) {
        // The value is truncated: 1000.6 shows as "1000" and also becomes the edit's default
        // value.
        mTopEdit.setText(String.valueOf((int) freq));
        mTopEdit.setDefaultValue(String.valueOf((int) freq));
    }

    public void setEqGain(float gain) {
        mCenterText.setText(String.valueOf((int) gain));
        // Inverse of the gain mapping: gain -6 gives progress 12. RxSeekBar.changes also emits
        // programmatic changes, so the listener hears this gain after the 50 ms quiet period.
        mVerticalSeekBar.setProgress((int)gain + 18);
    }

    public void setEqQFactor(float qFactor) {
        // setText runs the bottom TextWatcher, so a value up to 9 is also reported through
        // onBottomChanged.
        mBottomEdit.setText(String.valueOf(qFactor));
        mBottomEdit.setDefaultValue(String.valueOf(qFactor));
    }

    public void setHPfLPfFreq(float freq) {

        LogUtil.d(TAG, "hplp freq update to :" + freq);
        // setText runs the bottom TextWatcher, which moves the bar and notifies the HPF/LPF
        // listener for values in 20..20000.
        mBottomEdit.setText(String.valueOf((int) freq));
        if (getOrientation() == HORIZONTAL) {
            setCurrProgress(Float.valueOf(freq).intValue());
        }
    }

    public void setHPfLPfSlope(int slope) {
        // slope must be a valid index into the slope name array or the lookup throws.
        mOffBtn.setText(getOrderArray()[slope]);
    }

    public interface HpfLpfChangedListener {
        void onHpfLpfFreqChanged(SeekView view, float freq);
        void onHpfLpfSlopeChanged(SeekView view, int slope);
    }

}
