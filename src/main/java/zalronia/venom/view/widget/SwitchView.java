/*
 * A four-way source switch. Four labels sit in an inflated layout. No index of the selection is
 * stored: the label whose background is non-null is the selected one. Clicking an unselected label
 * reports the matching DspSource to the listener, then slides a translucent handle image from the
 * selected label to the clicked one. setItemSelected does the same slide without reporting, or
 * sets the state at once. Both paths share isNotRun, which is cleared before a slide and set again
 * when its animation ends, so only one slide runs at a time.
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

import java.util.ArrayList;

import zalronia.venom.R;
import zalronia.venom.entity.DspSource;
import zalronia.venom.view.listener.DspSourceSwitchListener;

public class SwitchView extends FrameLayout implements View.OnClickListener {
    private TextView mTextOne;
    private TextView mTextTwo;
    private TextView mTextThree;
    private TextView mTextFour;
    private String mStringOne;
    private String mStringTwo;
    private String mStringThree;
    private String mStringFour;
    /**
     * True while no slide is running. onClick and the animated setItemSelected ignore requests
     * while it is false, and only onAnimationEnd sets it back to true.
     */
    private boolean isNotRun = true;
    private Context mContext;
    /**
     * May stay null; clicks then still move the handle but report nothing.
     */
    private DspSourceSwitchListener mDspSourceSwitchListener = null;
    /**
     * Holds the labels in the order 0 to 3 that setItemSelected positions and both selection scans
     * use.
     */
    private ArrayList<TextView> mViews = new ArrayList<>();
    
    /**
     * Reads the labels before initView, which puts them on the inflated views; a label attribute
     * missing from the XML gives a null string.
     */
    public SwitchView(Context context,AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        // The four views show the BT, AUX, 4CH and 2CH labels, in that order.
        TypedArray array = context.obtainStyledAttributes(attrs,R.styleable.switch_view,defStyle, 0);
        mStringOne = array.getString(R.styleable.switch_view_source_bt_label);
        mStringTwo = array.getString(R.styleable.switch_view_source_aux_label);
        mStringThree = array.getString(R.styleable.switch_view_source_ch4_label);
        mStringFour = array.getString(R.styleable.switch_view_source_ch2_label);
        array.recycle();
        initView(context);
    }
    
    public void setDspSourceSwitchListener(DspSourceSwitchListener dspSourceSwitchListener) {
        mDspSourceSwitchListener = dspSourceSwitchListener;
    }

    public SwitchView(Context context) {
        this(context,null);
    }

    public SwitchView(Context context,AttributeSet attr) {
        this(context,attr,0);
    }
    
    private void initView(Context context) {
        mContext = context;
        // attachToRoot true makes the inflated labels children of this view, which the
        // findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.switch_view_layout,this,true);
        mTextOne = (TextView)this.findViewById(R.id.text_view0);
        mTextOne.setText(mStringOne);
        mTextOne.setOnClickListener(this);
        mViews.add(mTextOne);
        mTextTwo = (TextView)this.findViewById(R.id.text_view1);
        mTextTwo.setText(mStringTwo);
        mTextTwo.setOnClickListener(this);
        mViews.add(mTextTwo);
        mTextThree = (TextView)this.findViewById(R.id.text_view2);
        mTextThree.setText(mStringThree);
        mTextThree.setOnClickListener(this);
        mViews.add(mTextThree);
        mTextFour = (TextView)this.findViewById(R.id.text_view3);
        mTextFour.setText(mStringFour);
        mTextFour.setOnClickListener(this);
        mViews.add(mTextFour);
    }

    @Override
    public void onClick(View v) {
        // The first label with a background is the current selection. If none has one, selected
        // stays null and the click is ignored; setItemSelected(position, false) can give a label
        // its background first.
        TextView selected = null;
        for(int i=0;i<mViews.size();i++){
            TextView item = mViews.get(i);
            if(null != item.getBackground()){
                selected = item;
                break;
            }
        }
        switch(v.getId()){
            case R.id.text_view0:
                // Acts only when a selection exists, the clicked label is not already selected and
                // no slide is running, so clicking the selected label again does nothing.
                if(null != selected && mTextOne.getBackground() == null && isNotRun){
                    // Cleared before the listener call and the slide, so a second click during the
                    // animation is ignored; the listener hears of the switch before the handle
                    // moves.
                    isNotRun = false;
                    if(null != mDspSourceSwitchListener) {
                    	mDspSourceSwitchListener.onDspSourceSwitch(DspSource.BT);
                    }
                    flyButton(selected,mTextOne);
                }
                break;
            case R.id.text_view1:
                if(null != selected && mTextTwo.getBackground() == null && isNotRun){
                    isNotRun = false;
                    if(null != mDspSourceSwitchListener) {
                    	mDspSourceSwitchListener.onDspSourceSwitch(DspSource.AUX);
                    }
                    flyButton(selected,mTextTwo);
                }
                break;
            case R.id.text_view2:
                if(null != selected && mTextThree.getBackground() == null && isNotRun){
                    isNotRun = false;
                    if(null != mDspSourceSwitchListener) {
                    	mDspSourceSwitchListener.onDspSourceSwitch(DspSource.CH_4);
                    }
                    flyButton(selected,mTextThree);
                }
                break;
            case R.id.text_view3:
                if(null != selected && mTextFour.getBackground() == null && isNotRun){
                    isNotRun = false;
                    if(null != mDspSourceSwitchListener) {
                    	mDspSourceSwitchListener.onDspSourceSwitch(DspSource.CH_2);
                    }
                    flyButton(selected,mTextFour);
                }
                break;
        }
    }
    
    /**
     * Slides a handle image from start to end. The image is added to this layout at start's size
     * and at start's left and top, and it is translated by the gap between the two views' screen
     * positions, so it finishes over end. At the end the image is removed and end takes the
     * handle, which makes end the selection the next scan finds.
     */
    @SuppressLint("NewApi")
    private void flyButton( final View start, final View end) {
        if( start == null || end == null ) {
            return;
        }
        int startLocation[] = new int[2];
        start.getLocationOnScreen(startLocation);
        int endLocation[] = new int[2];
        end.getLocationOnScreen(endLocation);
        // Example: start at screen x 100 and end at x 340 gives offsetX 240. The image moves 240
        // px right from its starting margin.
        int offsetX = endLocation[0] - startLocation[0];
        int offsetY = endLocation[1] - startLocation[1];
        final ImageView flyImageView = new ImageView(mContext);
        // setBackground(Drawable) needs API level 16, which is why the method carries SuppressLint
        // NewApi.
        flyImageView.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
        LayoutParams layoutParams = new LayoutParams(start.getWidth(), start.getHeight());
        layoutParams.leftMargin = start.getLeft();
        layoutParams.topMargin = start.getTop();
        // Alpha 200 of 255 leaves the moving handle partly see-through.
        flyImageView.getBackground().setAlpha(200);
        // Added as a child of this FrameLayout so the left and top margins place it.
        addView(flyImageView, layoutParams);
        TranslateAnimation translateAnimation = new TranslateAnimation(0,offsetX,0,offsetY);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Clearing both backgrounds leaves the moving image as the only handle on screen,
                // and both labels take the unselected text colour.
                start.setBackground(null);
                ((TextView)start).setTextColor(getResources().getColor(R.color.font_color_91));
                end.setBackground(null);
                ((TextView)end).setTextColor(getResources().getColor(R.color.font_color_91));
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                removeView(flyImageView);
                end.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
                ((TextView)end).setTextColor(getResources().getColor(R.color.white));
                // Reset last, so a new slide can start only once end holds the handle.
                isNotRun = true;
            }
        });
        translateAnimation.setDuration(300);
        flyImageView.startAnimation(translateAnimation);
    }
    
    /**
     * Selects the label at position 0 to 3 without calling the listener. With animate false every
     * label is set at once, even while a slide runs, and a position outside 0 to 3 leaves all four
     * without a background. With animate true the onClick rules apply: a selection must exist, the
     * target must differ and no slide may be running; other positions do nothing.
     */
    @SuppressLint("NewApi")
    public void setItemSelected(int position,boolean animate){
        TextView selected = null;
        if(!animate){
            for(int i=0;i<mViews.size();i++){
                TextView item = mViews.get(i);
                if(i == position){
                    item.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
                    item.setTextColor(getResources().getColor(R.color.white));
                }else{
                    item.setBackground(null);
                    item.setTextColor(getResources().getColor(R.color.font_color_91));
                }
            }
            return;
        }
        for(int i=0;i<mViews.size();i++){
            TextView item = mViews.get(i);
            if(null != item.getBackground()){
                selected = item;
                break;
            }
        }
        switch(position){
            case 0:
                if(null != selected && mTextOne.getBackground() == null && isNotRun){
                    isNotRun = false;
                    flyButton(selected,mTextOne);
                }
                break;
            case 1:
                if(null != selected && mTextTwo.getBackground() == null && isNotRun){
                    isNotRun = false;
                    flyButton(selected,mTextTwo);
                }
                break;
            case 2:
                if(null != selected && mTextThree.getBackground() == null && isNotRun){
                    isNotRun = false;
                    flyButton(selected,mTextThree);
                }
                break;
            case 3:
                if(null != selected && mTextFour.getBackground() == null && isNotRun){
                    isNotRun = false;
                    flyButton(selected,mTextFour);
                }
                break;
        } 
    }


}
