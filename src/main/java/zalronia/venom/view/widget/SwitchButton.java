/*
 * A two-label toggle in which the selected side carries the switch_handle background with white
 * text and the other side has no background. Tapping the unselected side tells
 * DspMainSubSwitchListener which side was chosen (MAIN for left, SUB for right). It then slides a
 * translucent copy of the handle from the old side to the new one. isNotRun blocks further
 * switches until that animation ends. setItemSelected either sets the state at once or, for remote
 * changes, runs the same animation without telling the listener.
 */
package zalronia.venom.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import zalronia.venom.R;
import zalronia.venom.view.listener.DspMainSubSwitchListener;

public class SwitchButton extends FrameLayout implements View.OnClickListener {

	private String mLeftString;
	private String mRightString;
	/**
	 * True while no handle animation is running; onClick and remote setItemSelected use it to
	 * ignore switches mid-flight.
	 */
	private boolean isNotRun = true;
	private DspMainSubSwitchListener mDspMainSubSwitchListener = null;
	private Context mContext;
	
	
	private TextView mLeftText;
	private TextView mRightText;
	
	/**
	 * Built in code, both labels stay null because no attributes are read.
	 */
	public SwitchButton(Context context) {
		super(context);
		initView(context);
	}
	
	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.switch_button);
		mLeftString = typedArray.getString(R.styleable.switch_button_left_label);
		mRightString = typedArray.getString(R.styleable.switch_button_right_label);
		typedArray.recycle();
		initView(context);
	}
	
	public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.switch_button, defStyleAttr, 0);
		mLeftString = typedArray.getString(R.styleable.switch_button_left_label);
		mRightString = typedArray.getString(R.styleable.switch_button_right_label);
		typedArray.recycle();
		initView(context);
	}
	
	public void setDspMainSubSwitchListener(DspMainSubSwitchListener listener) {
		mDspMainSubSwitchListener = listener;
	}
	
	private void initView(Context context) {
		this.mContext = context;
		LayoutInflater.from(context).inflate(R.layout.switch_layout, this, true);
		mLeftText = (TextView) findViewById(R.id.left_view);
		mLeftText.setText(mLeftString);
		mLeftText.setOnClickListener(this);
		
		mRightText = (TextView) findViewById(R.id.right_view);
		mRightText.setText(mRightString);
		mRightText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_view:
			// A null background means the left side is not selected, so taps on the selected side
			// or during an animation do nothing.
			if (mLeftText.getBackground() == null && isNotRun) {
				isNotRun = false;
				if (mDspMainSubSwitchListener != null) {
					// The listener is told before the animation starts, not when it ends.
					mDspMainSubSwitchListener.onDspMainSubSwitch(DspMainSubSwitchListener.MainSub.MAIN);
				}
				flyButton(mRightText, mLeftText);
			}
			break;
			
		case R.id.right_view:
			if (mRightText.getBackground() == null && isNotRun) {
				isNotRun = false;
				if (mDspMainSubSwitchListener != null) {
					mDspMainSubSwitchListener.onDspMainSubSwitch(DspMainSubSwitchListener.MainSub.SUB);
				}
				flyButton(mLeftText, mRightText);
			}
			break;
		}
	}
	
	@SuppressLint("NewApi")
	private void flyButton(final View startView, final View endView) {
		if (startView == null || endView == null) {
			return ;
		}
		final int startLocation[] = new int[2];
		startView.getLocationOnScreen(startLocation);
		final int endLocation[] = new int[2];
		endView.getLocationOnScreen(endLocation);
		// Screen coordinates give the travel distance: start x 100 and end x 300 give offsetX 200.
		final int offsetX = endLocation[0] - startLocation[0];
		final int offsetY = endLocation[1] - startLocation[1];
		
		final ImageView flyImageView = new ImageView(mContext);
		// mutated, so the alpha below stays on this image and not on the shared drawable state
		flyImageView.setBackground(getResources().getDrawable(R.mipmap.switch_handle).mutate());
		// The moving image matches the start view's size and is placed at that view's position
		// within its parent.
		LayoutParams layoutParams = new LayoutParams(startView.getWidth(), startView.getHeight());
		layoutParams.leftMargin = startView.getLeft();
		layoutParams.topMargin = startView.getTop();
		// Alpha 200 out of 255 makes the moving handle slightly see-through.
		flyImageView.getBackground().setAlpha(200);
		addView(flyImageView, layoutParams);
		
		TranslateAnimation animation = new TranslateAnimation(0, offsetX, 0, offsetY);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onAnimationStart(Animation animation) {
				// Both sides lose their background at the start, so only the moving image shows
				// the handle.
				startView.setBackground(null);
				((TextView)startView).setTextColor(getResources().getColor(R.color.font_color_91));
				endView.setBackground(null);
				((TextView)endView).setTextColor(getResources().getColor(R.color.font_color_91));
			}
			
			@SuppressLint("NewApi")
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@SuppressLint("NewApi")
			@Override
			public void onAnimationEnd(Animation animation) {
				SwitchButton.this.removeView(flyImageView);
				// Once the image is removed, the handle lands on the end view, and resetting
				// isNotRun below allows the next switch.
				endView.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
				((TextView)endView).setTextColor(getResources().getColor(R.color.white));
				isNotRun = true;
			}
		});
		animation.setDuration(300);
		flyImageView.startAnimation(animation);
	}
	
	@SuppressLint("NewApi")
	public void setItemSelected(int position, boolean isFromRemote) {
		// Local selection sets the state at once, with no animation and no listener call; any
		// nonzero position selects the right side.
		if (!isFromRemote) {
			if (position == 0) {
				mLeftText.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
				mLeftText.setTextColor(getResources().getColor(R.color.white));
				mRightText.setBackground(null);
				mRightText.setTextColor(getResources().getColor(R.color.font_color_91));
			} else {
				mRightText.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
				mRightText.setTextColor(getResources().getColor(R.color.white));
				mLeftText.setBackground(null);
				mLeftText.setTextColor(getResources().getColor(R.color.font_color_91));
			}
			return ;
		}
		// Remote selection animates only when the target side is not already selected and no
		// animation is running; positions other than 0 and 1 are ignored.
		switch (position) {
			case 0:
				if (mRightText != null && mLeftText.getBackground() == null && isNotRun) {
					isNotRun = false;
					flyButton(mRightText, mLeftText);
				}
				break;
			case 1:
				if (mLeftText != null && mRightText.getBackground() == null && isNotRun) {
					isNotRun = false;
					flyButton(mLeftText, mRightText);
				}
				break;
			default:
				break;
		}
	}
	
}
