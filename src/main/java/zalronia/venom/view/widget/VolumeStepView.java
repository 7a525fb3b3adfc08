/*
 * Shows a volume level through a front view whose height is the share of this view's height that
 * the value does not reach. That height is (1 - value / max) times totalHeight. It is recomputed
 * when setVolumeValue is called and when a measure pass changes the measured height.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import zalronia.venom.R;
import zalronia.venom.utils.LogUtil;

public class VolumeStepView extends FrameLayout {

	private Context mContext;
	private int mVolumeValue;
	/**
	 * Default scale when no attributes are given. The attribute constructors read vol_max,
	 * with 40 as the fallback.
	 */
	private int mMaxVolumeValue = 40;
	private View volumeStepFront;
	/**
	 * One params object, with width MATCH_PARENT, is reused for every update; only its height
	 * changes.
	 */
	private FrameLayout.LayoutParams layoutParams;
	private int mWidth, mHeight;
	/**
	 * Stays 0 until the first onMeasure, so the height set during construction is 0; a measure
	 * that changes it sets the height again.
	 */
	private float totalHeight = 0;
	
	public VolumeStepView(Context context) {
		super(context);
		initView(context);
	}
	
	public VolumeStepView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.volume_view);
		mVolumeValue = array.getInteger(R.styleable.volume_view_vol_value, 0);
		mMaxVolumeValue = array.getInteger(R.styleable.volume_view_vol_max, 40);
		array.recycle();
		initView(context);
	}
	
	public VolumeStepView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.volume_view, defStyle, 0);
		mVolumeValue = array.getInteger(R.styleable.volume_view_vol_value, 0);
		mMaxVolumeValue = array.getInteger(R.styleable.volume_view_vol_max, 40);
		array.recycle();
		initView(context);
	}
	
	private void initView(Context context) {
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.customise_volume_step_view, this, true);
		volumeStepFront = this.findViewById(R.id.volumeStepFront);
		LogUtil.d(VolumeStepView.class.getSimpleName(), "mVolumeValue=" + mVolumeValue + ",mMaxVolumeValue=" + mMaxVolumeValue);
		// Must exist before setVolumeStepValue, which writes its height.
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setVolumeStepValue();
	}
	
	/**
	 * Example: value 10, max 40 and totalHeight 200 give (1 - 0.25) * 200 = 150 px. Value 0 gives
	 * the full 200, and value 40 gives 0. setLayoutParams then requests a new layout.
	 */
	private void setVolumeStepValue() {
		layoutParams.height = (int) ((1.0F - (float) mVolumeValue / mMaxVolumeValue) * totalHeight);
		LogUtil.d(VolumeStepView.class.getSimpleName(), "mVolumeValue=" + mVolumeValue + ",mMaxVolumeValue=" + mMaxVolumeValue 
				+ ",totalHeight=" + totalHeight + ",layoutParams.height=" + layoutParams.height);
		volumeStepFront.setLayoutParams(layoutParams);
	}
	
	/**
	 * The new height is computed from the last measured height, and redone when a later measure
	 * changes totalHeight.
	 */
	public void setVolumeValue(int volumeValue, int maxVolumeValue) {
		mVolumeValue = volumeValue;
		mMaxVolumeValue = maxVolumeValue;
		setVolumeStepValue();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
		int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Uses the spec sizes only when both are EXACTLY. Otherwise it falls back to the suggested
		// minimum size, not to the size the parent offers.
		if (measureWidthMode == MeasureSpec.EXACTLY && measureHeightMode == MeasureSpec.EXACTLY) {
			mWidth = measureWidth;
			mHeight = measureHeight;
		} else {
			mWidth = getSuggestedMinimumWidth();
			mHeight = getSuggestedMinimumHeight();
		}
		// On a height change, resizes the front view and runs super.onMeasure again so the
		// children are measured with the new height.
		if (totalHeight != mHeight) {
			totalHeight = mHeight;
			setVolumeStepValue();
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		// Replaces the size recorded by super.onMeasure with the size chosen above.
		setMeasuredDimension(mWidth, mHeight);
	}
	
}
