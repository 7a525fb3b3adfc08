/*
 * A channel row widget with two numeric fields, plus and minus buttons, a name label and a speaker
 * icon with a pulsing wave animation. The constructor reads the XML attributes and uses the first
 * field's unit to pick a page type (gain, delay or distance) and the number formats. A subclass
 * inflates its layout and then calls initView, which binds the child views and wires the
 * listeners. Typed text is parsed and clamped on every change, but it is written back with its
 * unit, and reported to the listener, only when onSoftKeyBoardHide commits it. setStatusUI
 * switches between the selected and normal look and starts or stops the wave.
 */
package zalronia.venom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import zalronia.venom.R;
import zalronia.venom.TrillionApplication;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.listener.DelayChannelViewListener;
import zalronia.venom.utils.LogUtil;

public abstract class BaseDelayChannelView extends RelativeLayout {

    /**
     * Message id that starts the same wave animation a second time, 1200 ms after the first start;
     * clearWaveAnimation removes any that is still queued.
     */
    private static final int MSG_WAVE2_ANIMATION = 2;

    private static final int OFFSET = 600;
    private EditText mAngleEditText;
    private EditText mDbEditText;
    private ImageView mMinusBtn;
    private ImageView mPlusBtn;
    private TextView mNameText;
    /**
     * XML defaults for the two fields. They are shown as the initial text only when they are
     * digits only, and the getters fall back to them when a field is blank.
     */
    private String mDbValue;
    private String mAngleValue;
    private LinearLayout mDbLayout;
    private LinearLayout mAngleLayout;
    private String mTitle;
    /**
     * showOnly attribute: hides the buttons and the second field, centres the first field, and
     * makes onSoftKeyBoardHide always commit through the distance handler.
     */
    private boolean mIsOnly = false;

    private ImageView mSpeakerIcon;
    private ImageView mWaveImage;
    private AnimationSet mAnimationSet;

    /**
     * When false, the speaker icon gets no click listener and setMuteEnable does nothing.
     */
    private boolean mEnableMute = false;
    private boolean mIsMute = false;

    /**
     * Stay null until the constructor replaces a missing attribute with "dB" or "°".
     */
    private String dbTextUnit = null;
    private String angleTextUnit = null;

    /**
     * Chosen once in the constructor; decides which handler validates the first field.
     */
    private static final int PAGE_TYPE_DELAY=1;
    private static final int PAGE_TYPE_CHANNEL=2;
    private static final int PAGE_TYPE_AUTO_CALCULATE = 3;

    /**
     * Guards showWaveAnimation so that repeated setStatusUI(true) calls neither restart the wave
     * nor queue extra messages.
     */
    private boolean isRunAnimation = false;

    /**
     * Created with no Looper argument, so it uses the Looper of the thread that builds the view.
     */
    private MyHandler mHandler = new MyHandler();
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WAVE2_ANIMATION:
                    // Second start of the same AnimationSet, queued by showWaveAnimation.
                    mWaveImage.startAnimation(mAnimationSet);
                    break;
            }
        }
    }

    /**
     * Three, one and zero decimals; for example -12f through SCALE_1_FORMAT gives "-12.0".
     */
    private static final DecimalFormat SCALE_3_FORMAT = new DecimalFormat("#0.000");
    private static final DecimalFormat SCALE_1_FORMAT = new DecimalFormat("#0.0");
    private static final DecimalFormat SCALE_0_FORMAT = new DecimalFormat("#0");
    /**
     * Set in the constructor from the units and used by setDbText and setAngleText.
     */
    private DecimalFormat dbFormat;
    private DecimalFormat angleFormat;
    /**
     * Stays at the delay page when the first unit is none of "dB", "in" or "MS".
     */
    private int pageType=PAGE_TYPE_DELAY;

    private DelayChannelViewListener mDelayChannelViewListener = null;
    /**
     * Default left-hand icons, replaced by the speakerOnIcon and speakerOffIcon attributes when
     * they are present.
     */
    private int speakerOnResId = R.mipmap.speaker_on_left;
    private int speakerOffResId = R.mipmap.speaker_off_left;

    /**
     * Simple class name of the concrete subclass, used for log lines.
     */
    protected String TAG;

    /**
     * Handles ACTION_DOWN only. It remembers the field, tells the application which page is active
     * (2 for auto-calculate, 1 otherwise), strips the unit, and queues a select-all. It returns
     * false so that the EditText still handles the touch itself.
     */
    private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction()==MotionEvent.ACTION_DOWN){
                // Read later by onSoftKeyBoardHide to decide which field to commit on the delay
                // page.
                currEditText = (EditText) v;
                if (pageType==PAGE_TYPE_AUTO_CALCULATE){
                    TrillionApplication.get().setCurrActivityType(2);
                }else{
                    TrillionApplication.get().setCurrActivityType(1);
                }
                // strip the unit so the raw number can be edited
                String temp = currEditText.getText().toString();
                if (!TextUtils.isEmpty(temp)){
                    switch (currEditText.getId()){
                        case R.id.text_angle:
                            if (temp.contains(angleTextUnit)){
                                temp = temp.replace(angleTextUnit, "");
                            }
                            break;
                        case R.id.text_db:
                            if (temp.contains(dbTextUnit)){
                                temp = temp.replace(dbTextUnit, "");
                            }
                            break;
                    }
                }
                // Fires the field's TextWatcher, which parses the text without committing it.
                currEditText.setText(temp);
                // Runs after the EditText has handled this same touch, because the listener
                // returns false and the EditText would otherwise place its cursor over the
                // selection.
                mHandler.postDelayed(new SelectAllRunnable(currEditText),200);

                // Throws if no listener was set; setDelayChannelViewListener must be called before the
                // user can touch a field.
                mDelayChannelViewListener.updateUI((DSPConstants.CHANNEL_NAME) getTag());
            }
            return false;
        }
    };

    /**
     * Last field touched; null until the first ACTION_DOWN.
     */
    private EditText currEditText;

    public BaseDelayChannelView(Context context) {
        this(context, null);
    }

    public BaseDelayChannelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseDelayChannelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TAG = this.getClass().getSimpleName();
        if (attrs != null) {
            // defStyle is passed as the default style attribute, so theme values can supply the
            // fields that the XML leaves out.
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.delay_channel_view, defStyle, 0);
            mTitle = typedArray.getString(R.styleable.delay_channel_view_name);
            mDbValue = typedArray.getString(R.styleable.delay_channel_view_text_db);
            mAngleValue = typedArray.getString(R.styleable.delay_channel_view_text_angle);
            mIsOnly = typedArray.getBoolean(R.styleable.delay_channel_view_showOnly, false);
            mEnableMute = typedArray.getBoolean(R.styleable.delay_channel_view_enableMute, false);
            dbTextUnit = typedArray.getString(R.styleable.delay_channel_view_text_db_unit);
            angleTextUnit = typedArray.getString(R.styleable.delay_channel_view_text_angle_unit);

            // Loops over the attributes the TypedArray holds; only the two speaker icon attributes
            // are picked up here, and without them the fields keep the default icons.
            int count = typedArray.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = typedArray.getIndex(i);
                if (attr == R.styleable.delay_channel_view_speakerOnIcon) {
                    speakerOnResId = typedArray.getResourceId(attr, R.mipmap.speaker_on_left);
                } else if (attr == R.styleable.delay_channel_view_speakerOffIcon) {
                    speakerOffResId = typedArray.getResourceId(attr, R.mipmap.speaker_off_left);
                }
            }
            typedArray.recycle();
        }
        // Also covers a view built with no attributes, which therefore becomes a channel gain
        // page.
        if (dbTextUnit==null){
            dbTextUnit="dB";
        }
        if (angleTextUnit==null){
            angleTextUnit="°";
        }
        // the unit of the first field decides which page this view belongs to
        if ("dB".equalsIgnoreCase(dbTextUnit)){
            // "dB" in any case gives the gain page with one decimal, "in" gives the auto-calculate
            // page with no decimals, and "MS" (exact case) gives the delay page with three
            // decimals.
            dbFormat = SCALE_1_FORMAT;
            pageType = PAGE_TYPE_CHANNEL;
        }else if ("in".equals(dbTextUnit)){
            dbFormat = SCALE_0_FORMAT;
            pageType = PAGE_TYPE_AUTO_CALCULATE;
        }else if ("MS".equals(dbTextUnit)){
            dbFormat = SCALE_3_FORMAT;
            pageType = PAGE_TYPE_DELAY;
        }

        // "°" in any case shows whole numbers; exactly "IN" shows three decimals.
        if ("°".equalsIgnoreCase(angleTextUnit)){
            angleFormat = SCALE_0_FORMAT;
        }else if ("IN".equals(angleTextUnit)){
            angleFormat = SCALE_3_FORMAT;
        }
    }

    private TextView text_angle_text;

    /**
     * Must run after the layout is inflated into this view, because every child is looked up by
     * id. The subclasses inflate first and then call this.
     */
    public void initView(final Context context) {
        mPlusBtn = (ImageView) findViewById(R.id.button_plus);
        mMinusBtn = (ImageView) findViewById(R.id.button_minus);
        mNameText = (TextView) findViewById(R.id.name);
        mNameText.setText(mTitle);
        mDbEditText = (EditText) findViewById(R.id.text_db);
        mDbLayout = (LinearLayout) findViewById(R.id.text_db_layout);
        mAngleLayout = (LinearLayout) findViewById(R.id.text_angle_layout);
        text_angle_text = (TextView) findViewById(R.id.text_angle_text);
        // isDigitsOnly rejects '-' and '.', so defaults such as "-10" or "1.5" leave the field
        // empty, while "5" becomes "5.0dB" on a gain page.
        if (!TextUtils.isEmpty(mDbValue) && TextUtils.isDigitsOnly(mDbValue)) {
            setDbText(Float.valueOf(mDbValue));
        }
        mAngleEditText = (EditText) findViewById(R.id.text_angle);
        if (!TextUtils.isEmpty(mAngleValue) && TextUtils.isDigitsOnly(mAngleValue)) {
            setAngleText(Float.valueOf(mAngleValue));
        }
        if (mIsOnly) {
            mPlusBtn.setVisibility(INVISIBLE);
            mAngleLayout.setVisibility(INVISIBLE);
            mMinusBtn.setVisibility(INVISIBLE);
            LayoutParams params = (LayoutParams) mDbLayout.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            mDbLayout.setLayoutParams(params);
        }

        if (mEnableMute) {
            mAngleEditText.setTextColor(context.getResources().getColor(R.color.delay_channel_text));
        }

        mSpeakerIcon = (ImageView) findViewById(R.id.speaker_icon);
        mWaveImage = (ImageView) findViewById(R.id.wave);
        // Built once and reused by every start and restart of the wave.
        mAnimationSet = initAnimationSet();
        initEvent();
    }

    private void initEvent() {
        mDbEditText.setOnTouchListener(editTouchListener);
        mAngleEditText.setOnTouchListener(editTouchListener);

        // Each change runs the page's handler with commit false, which only parses, clamps and
        // logs. Nothing is written back, so setText cannot re-enter this watcher.
        mDbEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (pageType == PAGE_TYPE_CHANNEL){
                    handleChannelGainTextChanged(false);
                }else if (pageType == PAGE_TYPE_DELAY){
                    handleDelayMsTextChanged(false);
                }else{
                    handleAutoCalcDistanceChanged(false);
                }
            }
        });
        mAngleEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Always uses the distance rules, whatever the page type.
            public void afterTextChanged(Editable s) {
                handleDelayDistanceChanged(false);
            }
        });

        // The toggle is wired only for views declared with enableMute.
        if (mEnableMute) {
            mSpeakerIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps the speaker icon and the backgrounds of both the icon and the wave
                    // between the muted and unmuted drawables, the same set that updateMuteUI
                    // uses.
                    if (!mIsMute) {
                        mIsMute = true;
                        mSpeakerIcon.setImageDrawable(getResources().getDrawable(speakerOffResId));
                        mSpeakerIcon.setBackgroundResource(R.mipmap.spk_off_bg);
                        mWaveImage.setBackgroundResource(R.mipmap.spk_off_bg);
                    } else {
                        mIsMute = false;
                        mSpeakerIcon.setImageDrawable(getResources().getDrawable(speakerOnResId));
                        mSpeakerIcon.setBackgroundResource(R.drawable.shape_spk_normal_bg);
                        mWaveImage.setBackgroundResource(R.drawable.shape_spk_on_bg);
                    }

                    if (mDelayChannelViewListener != null) {
                        mDelayChannelViewListener.onChannelMuteStatusChanged((DSPConstants.CHANNEL_NAME) getTag(), mIsMute);
                    }
                    // Asks the listener to refresh the UI one second after the toggle; the
                    // listener is null-checked here, unlike in the touch path.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mDelayChannelViewListener != null) {
                                mDelayChannelViewListener.updateUI((DSPConstants.CHANNEL_NAME) getTag());
                            }
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Strips the unit, then clamps to [-30, 0]. A blank field or a lone "-" (a negative still
     * being typed) gives 0, and so does unparsable text. Example: "-42.5dB" → -42.5 → -30,
     * committed as "-30.0dB"; "5" → 0 → "0.0dB".
     */
    private void handleChannelGainTextChanged(boolean commit) {
        float value = 0;
        String temp = mDbEditText.getText().toString();
        if (!TextUtils.isEmpty(temp) && temp.contains(dbTextUnit)) {
            temp = temp.replace(dbTextUnit, "");
        }
        if (TextUtils.isEmpty(temp) || "-".equals(temp)) {
            //input empty data
        } else {
            try {
                value = Float.valueOf(temp);
            } catch (Exception e) {
            }
            float min = -30.0f;
            if (value < min) {
                value = min;
            }
            float max = 0;
            if (value > max) {
                value = max;
            }
        }
        if (commit) {
            setDbText(value);
            mDelayChannelViewListener.onDbTextChanged((DSPConstants.CHANNEL_NAME) getTag());
        }
    }

    /**
     * Same parsing as the gain handler, clamped to [0, 15]. Example on a delay page: "20" → 15,
     * committed as "15.000MS".
     */
    private void handleDelayMsTextChanged(boolean commit) {
        float value = 0;
        String temp = mDbEditText.getText().toString();
        if (!TextUtils.isEmpty(temp) && temp.contains(dbTextUnit)) {
            temp = temp.replace(dbTextUnit, "");
        }
        if (TextUtils.isEmpty(temp) || "-".equals(temp)) {
            //input empty data
        } else {
            try {
                value = Float.valueOf(temp);
            } catch (Exception e) {
            }
            float min = 0;
            if (value < min) {
                value = min;
            }
            float max = 15;
            if (value > max) {
                value = max;
            }
        }
        if (commit) {
            setDbText(value);
            mDelayChannelViewListener.onDbTextChanged((DSPConstants.CHANNEL_NAME) getTag());
        }
    }

    /**
     * Clamps to [0, 200.787] and writes with no decimals. Example: "250in" → 200.787, committed as
     * "201in".
     */
    private void handleAutoCalcDistanceChanged(boolean commit){
        float value = 0;
        String temp = mDbEditText.getText().toString();
        if (!TextUtils.isEmpty(temp) && temp.contains(dbTextUnit)) {
            temp = temp.replace(dbTextUnit, "");
        }
        if (TextUtils.isEmpty(temp) || "-".equals(temp)) {
            //input empty data
        } else {
            try {
                value = Float.valueOf(temp);
            } catch (Exception e) {
            }
            float min = 0;
                if (value < min) {
                    value = min;
                }
            float max = min+200.787f;
            if (value > max) {
                value = max;
            }
        }

        LogUtil.d(TAG,"handleAutoCalcDistanceChanged temp="+temp+",value="+value);

        if (commit) {
            setDbText(value);
            mDelayChannelViewListener.onDbTextChanged((DSPConstants.CHANNEL_NAME) getTag());
        }
    }

    /**
     * Reads the second field and clamps it to [0, 200.787]. Example with unit "IN": "300IN" →
     * 200.787, committed as "200.787IN".
     */
    private void handleDelayDistanceChanged(boolean commit) {
        float value = 0;
        String temp = mAngleEditText.getText().toString();
        if (!TextUtils.isEmpty(temp) && temp.contains(angleTextUnit)) {
            temp = temp.replace(angleTextUnit, "");
        }
        if (TextUtils.isEmpty(temp) || "-".equals(temp)) {
            //input empty data
        } else {
            try {
                value = Float.valueOf(temp);
            } catch (Exception e) {
            }
            float min = 0;
            if (value < min) {
                value = min;
            }
            float max = 200.787f;
            if (value > max) {
                value = max;
            }
        }

        LogUtil.d(TAG,"handleDelayDistanceChanged temp="+temp+",value="+value);

        if (commit) {
            setAngleText(value);
            mDelayChannelViewListener.onAngleTextChanged((DSPConstants.CHANNEL_NAME) getTag());
        }
    }

    /**
     * This is the only caller that passes commit true. showOnly views always commit the first
     * field as a distance. The gain page commits the first field. The delay page commits whichever
     * field was touched last, and nothing if neither was touched. An auto-calculate page that is
     * not showOnly commits nothing here.
     */
    public void onSoftKeyBoardHide() {
        LogUtil.d(TAG,"onSoftKeyBoardHide()");
        if (mIsOnly){
            handleAutoCalcDistanceChanged(true);
        }else{
            if (pageType == PAGE_TYPE_CHANNEL){
                handleChannelGainTextChanged(true);
            }else if (pageType == PAGE_TYPE_DELAY){
                if (currEditText!=null){
                    switch (currEditText.getId()){
                        case R.id.text_angle:
                            handleDelayDistanceChanged(true);
                            break;
                        case R.id.text_db:
                            handleDelayMsTextChanged(true);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Scales from 1 to 2.5 around the centre while fading from 0.8 to 0.1 over 1.8 s, repeating
     * forever; true makes both parts share one interpolator.
     */
    private AnimationSet initAnimationSet() {
        AnimationSet as = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(1f, 2.5f, 1f, 2.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(1800);
        sa.setRepeatCount(Animation.INFINITE);
        AlphaAnimation aa = new AlphaAnimation(0.8f, 0.1f);
        aa.setDuration(1800);
        aa.setRepeatCount(Animation.INFINITE);
        as.addAnimation(sa);
        as.addAnimation(aa);
        return as;
    }

    /**
     * Swaps between the selected and normal drawables and starts or stops the wave. The speaker
     * background is left alone while muted, so the muted look survives a change of selection.
     */
    public void setStatusUI(boolean show) {
        if (show) {
            showWaveAnimation();

            mPlusBtn.setBackgroundResource(R.drawable.shape_plus_minus_bg_select);
            mMinusBtn.setBackgroundResource(R.drawable.shape_plus_minus_bg_select);
            mDbLayout.setBackgroundResource(R.drawable.shape_delay_text_bg_select);
            mAngleLayout.setBackgroundResource(R.drawable.shape_delay_text_bg_select);

            mDbEditText.setTextColor(getResources().getColor(R.color.delay_channel_text));
            mAngleEditText.setTextColor(getResources().getColor(R.color.delay_channel_text));
            if (!mIsMute) {
                mSpeakerIcon.setBackgroundResource(R.drawable.shape_spk_on_bg);
            }
        } else {
            clearWaveAnimation();

            mPlusBtn.setBackgroundResource(R.drawable.shape_plus_minus_bg_normal);
            mMinusBtn.setBackgroundResource(R.drawable.shape_plus_minus_bg_normal);
            mDbLayout.setBackgroundResource(R.drawable.shape_delay_text_bg_normal);
            mAngleLayout.setBackgroundResource(R.drawable.shape_delay_text_bg_normal);

            mDbEditText.setTextColor(getResources().getColor(R.color.delay_channel_text));
            mAngleEditText.setTextColor(getResources().getColor(R.color.delay_channel_text));
            if (!mIsMute) {
                mSpeakerIcon.setBackgroundResource(R.drawable.shape_spk_normal_bg);
            }
        }
    }

    /**
     * Redraws the speaker and wave from mIsMute alone, without notifying the listener.
     */
    public void updateMuteUI() {
        mSpeakerIcon.setImageDrawable(getResources().getDrawable(mIsMute ? speakerOffResId : speakerOnResId));
        mSpeakerIcon.setBackgroundResource(mIsMute ? R.mipmap.spk_off_bg : R.drawable.shape_spk_normal_bg);
        mWaveImage.setBackgroundResource(mIsMute ? R.mipmap.spk_off_bg : R.drawable.shape_spk_on_bg);
    }

    /**
     * Starts the wave and queues MSG_WAVE2_ANIMATION to start the same set again 1200 ms later.
     */
    private void showWaveAnimation() {
        if (!isRunAnimation) {
            isRunAnimation = true;
            mWaveImage.startAnimation(mAnimationSet);
            mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, 1200);
        }
    }

    private void clearWaveAnimation() {
        // Resetting the flag lets the next showWaveAnimation start the wave again.
        isRunAnimation = false;

        mWaveImage.clearAnimation();

        // Drops the delayed restart still queued from showWaveAnimation, and repeats the clear
        // after 500 ms.
        mHandler.removeMessages(MSG_WAVE2_ANIMATION);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i<3;i++){
                    mWaveImage.clearAnimation();
                }
            }
        },500);
    }

    /**
     * Tags the button with this view so that a listener shared by several channels can tell from
     * v.getTag() which one was clicked. Call this only after initView.
     */
    public void setPlusBtnClick(OnClickListener listener) {
        mPlusBtn.setTag(this);
        mPlusBtn.setOnClickListener(listener);
    }

    public void setMinusBtnClick(OnClickListener listener) {
        mMinusBtn.setTag(this);
        mMinusBtn.setOnClickListener(listener);
    }

    /**
     * Falls back to the XML default, if any, when the field is blank; returns 0 if the text cannot
     * be parsed.
     */
    public float getDbText() {
        String text = mDbEditText.getText().toString();
        if (text.trim().length() == 0 && mDbValue != null) {
            text = mDbValue;
        }
        // Example: "-12.0dB" → "-12.0" → -12.
        if (!TextUtils.isEmpty(dbTextUnit)&&text.contains(dbTextUnit)){
            text = text.replace(dbTextUnit,"");
        }
        float value = 0;
        try {
            value = Float.valueOf(text);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Appends the unit after formatting, e.g. -12 on a gain page gives "-12.0dB"; setting the text
     * fires the field's TextWatcher.
     */
    public void setDbText(float value) {
        mDbEditText.setText(dbFormat.format(value)+dbTextUnit);
    }

    /**
     * Reads the label instead of the field once setAngleToButton has hidden the field; otherwise
     * it parses like getDbText.
     */
    public float getAngleText() {
        String text = mAngleEditText.getText().toString();
        if (mAngleEditText.getVisibility()==View.GONE){
            text = text_angle_text.getText().toString();
        }
        if (text.trim().length() == 0 && mAngleValue != null) {
            text = mAngleValue;
        }
        if (!TextUtils.isEmpty(angleTextUnit)&&text.contains(angleTextUnit)){
            text = text.replace(angleTextUnit,"");
        }
        float value = 0;
        try {
            value = Float.valueOf(text);
        } catch (Exception e) {
        }
        LogUtil.d(TAG, "getAngleText() = " + value);
        return value;
    }

    /**
     * Writes the field and the label, so both stay in step whichever one is showing.
     */
    public void setAngleText(float value) {
        String strValue = angleFormat.format(value)+angleTextUnit;
        mAngleEditText.setText(strValue);
        text_angle_text.setText(strValue);
    }

    /**
     * Replaces the second field with a clickable label that flips the phase between 0° and 180°
     * and then notifies the caller and the listener.
     */
    public void setAngleToButton(final OnClickListener listener){
        text_angle_text.setVisibility(View.VISIBLE);
        mAngleEditText.setEnabled(false);
        mAngleEditText.setOnTouchListener(null);
        mAngleEditText.setVisibility(GONE);
        //收起软键盘
        mAngleEditText.setFocusable(false);
        mAngleEditText.setFocusableInTouchMode(false);

        text_angle_text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle the phase between 0° and 180°
                if (getAngleText() == 180) {
                    // getAngleText reads the label here because the field is GONE, so any value
                    // other than 180 becomes "180°".
                    text_angle_text.setText("0°");
                }else{
                    text_angle_text.setText("180°");
                }
                LogUtil.d(TAG,"setAngleToButton getAngleText()="+getAngleText());
                // The caller's listener receives this channel view, not the label.
                listener.onClick(BaseDelayChannelView.this);
                mDelayChannelViewListener.updateUI((DSPConstants.CHANNEL_NAME) getTag());
            }
        });
    }

    public void setDelayChannelViewListener(DelayChannelViewListener listener) {
        mDelayChannelViewListener = listener;
    }

    /**
     * true means muted; the change is only applied for views declared with enableMute, and the
     * listener is not told.
     */
    public void setMuteEnable(boolean enable) {
        if (mEnableMute) {
            mIsMute = enable;
            updateMuteUI();
        }
    }

}
