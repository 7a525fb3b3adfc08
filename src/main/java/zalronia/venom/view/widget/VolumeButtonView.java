/*
 * Shows a title, a volume number and a dB label from an inflated layout over a background, with
 * all three texts sharing one colour. XML attributes give the initial title, number, background
 * and colour. setFocus swaps both the background and the text colour between a focused look and a
 * normal look.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zalronia.venom.R;

public class VolumeButtonView extends RelativeLayout {

	private Context mContext;
	private TextView mVolumeDb, mVolTitle, mVolume;
	private Integer mVolumeValue = 0;
	private String mTitleValue;
	/**
	 * Both resource ids use -1 for "not set". Only the context-only constructor leaves them so,
	 * because the attribute constructors fall back to default ids; initView then skips the
	 * background and the colour.
	 */
	private int mBackgroundRes = -1;
	private int mTextColor = -1;


	public VolumeButtonView(Context context) {
		super(context);
		initView(context);
	}

	public VolumeButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.volume_view);
		mBackgroundRes = array.getResourceId(R.styleable.volume_view_vol_background, R.mipmap.background_fragment_home_main_sub_normal);
		// Reads the text colour as a colour resource id, not a colour, because setTextColor resolves
		// the id through resources.
		mTextColor = array.getResourceId(R.styleable.volume_view_vol_text_color, R.color.font_color_91);
		mTitleValue = array.getString(R.styleable.volume_view_vol_title);
		mVolumeValue = array.getInteger(R.styleable.volume_view_vol_value, 0);
		array.recycle();
		initView(context);
	}

	public VolumeButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.volume_view, defStyle, 0);
		mBackgroundRes = array.getResourceId(R.styleable.volume_view_vol_background, R.mipmap.background_fragment_home_main_sub_normal);
		mTextColor = array.getResourceId(R.styleable.volume_view_vol_text_color, R.color.font_color_91);
		mTitleValue = array.getString(R.styleable.volume_view_vol_title);
		mVolumeValue = array.getInteger(R.styleable.volume_view_vol_value, 0);
		array.recycle();
		initView(context);
	}

	private void initView(Context context) {
		mContext = context;
		LayoutInflater.from(context).inflate(
				R.layout.customise_main_sub_button, this, true);
		
		if (-1 != mBackgroundRes) {
			// Calls this class's int overload, which applies a resource id rather than a Drawable.
			setBackground(mBackgroundRes);
		}
		setGravity(Gravity.CENTER);

		mVolTitle = (TextView) this.findViewById(R.id.vol_title);
		mVolTitle.setText(mTitleValue);

		mVolume = (TextView) this.findViewById(R.id.volume);
		// With the context-only constructor mVolumeValue keeps its default of 0.
		setText(String.valueOf(mVolumeValue));

		mVolumeDb = (TextView) this.findViewById(R.id.volume_db);

		// Must run after all three text views are found, since setTextColor writes to each of
		// them.
		if (-1 != mTextColor) {
			setTextColor(mTextColor);
		}
	}

	/**
	 * Changes only the volume number, not the title or the dB label.
	 */
	public void setText(String text) {
		mVolume.setText(text);
	}
	
	public String getText() {
		return mVolume.getText().toString();
	}

	public void setBackground(int res) {
		setBackgroundResource(res);
	}

	/**
	 * Takes a colour resource id, not a colour value, and resolves it separately for each of the
	 * three views.
	 */
	public void setTextColor(int res) {
		mVolTitle.setTextColor(mContext.getResources().getColor(res));
		mVolume.setTextColor(mContext.getResources().getColor(res));
		mVolumeDb.setTextColor(mContext.getResources().getColor(res));
	}

	public void setFocus(boolean focus) {
		if (focus) {
			setBackground(R.mipmap.background_fragment_home_main_sub);
			setTextColor(R.color.white);
		} else {
			setBackground(R.mipmap.background_fragment_home_main_sub_normal);
			setTextColor(R.color.font_color_91);
		}
	}


}
