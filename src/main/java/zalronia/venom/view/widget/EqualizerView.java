/*
 * Draws a frequency-response chart: a gray box with a 0 dB midline, labelled vertical grid lines
 * at fixed frequencies, and a smoothed curve from the points given to setCurveData. onMeasure and
 * onLayout fix the view size and the box bounds. onDraw places each frequency on a log scale from
 * 12.5 Hz to 25 kHz and each gain on a piecewise linear scale from -20 to +15 dB. The bottom 20 dp
 * stays under the box for the labels.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import zalronia.venom.R;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ScreenUtil;

/**
 * 均衡器
 *
 */

public class EqualizerView extends View {

    private static final String TAG = "EqualizerView";
    private Paint mLinePaint = new Paint();
    private Paint mTextPaint = new Paint();
    private Paint mCurvePaint = new Paint();
    /**
     * Left and right inset of the plot box in pixels; the attribute's fallback is 30 dp converted
     * to pixels.
     */
    private float mHorizontalMargin = 0;

    private int[] mGridFrequencies = {20,50,100,200,500,1000,2000,5000,10000};
    private int mWidth, mHeight;
    private RectF mBoxValues;
    private float mCurveStartX, mCurveStartY;
    /**
     * Row 0 holds frequencies and row 1 gains; while it is null, onDraw draws only the grid.
     */
    private double[][] mCurveData;
    private Context mContext;

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.equalizer_view, defStyleAttr, 0);
        mHorizontalMargin = a.getFloat(R.styleable.equalizer_view_grid_horizontal_margin, ScreenUtil.dip2px(context, 30f));
        a.recycle();
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initView(context);
    }

    public void initView(Context context) {
        mContext = context;
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setAntiAlias(true);

        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(ScreenUtil.dip2px(mContext,9f));

        mCurvePaint.setColor(mContext.getResources().getColor(R.color.main_color));
        mCurvePaint.setAntiAlias(true);
        mCurvePaint.setStyle(Paint.Style.STROKE);
        mCurvePaint.setStrokeCap(Paint.Cap.ROUND);
        mCurvePaint.setStrokeWidth(5);

        mBoxValues = new RectF();
    }

    public void setCurveData(double[] frequencies, double[] gains){
        LogUtil.d(TAG,"setCurveData " + frequencies.length + ", " + gains.length);
        mCurveData = new double[2][gains.length];
        // The array is sized by gains; when the lengths differ nothing is copied and every entry
        // stays 0, which onDraw skips because 0 Hz is below the 12.5 Hz floor.
        if(frequencies.length == gains.length) {
            for (int i = 0; i < frequencies.length; i++) {
                mCurveData[0][i] = frequencies[i];
                mCurveData[1][i] = gains[i];
            }
        }
        invalidate();
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtil.d(TAG,"onDraw");
        canvas.drawRect(mBoxValues,mLinePaint);
        //绘制水平线
        canvas.drawLine(mHorizontalMargin,(mHeight - ScreenUtil.dip2px(mContext,20))/2,
                mWidth - mHorizontalMargin * 2 + mHorizontalMargin,(mHeight - ScreenUtil.dip2px(mContext,20))/2,mLinePaint);
        for (int i = 0; i < mGridFrequencies.length; i++) {
            float x = getRelativelyX(mGridFrequencies[i]);
            //绘制垂直线
            canvas.drawLine(x,5,x,mHeight - ScreenUtil.dip2px(mContext,20),mLinePaint);
            //绘制文字
            canvas.drawText(getShowName(i),x - ScreenUtil.dip2px(mContext,6),mHeight - ScreenUtil.dip2px(mContext,20) + ScreenUtil.dip2px(mContext,12),mTextPaint);
        }

        if(mCurveData == null){
            return;
        }

        //绘制曲线
        float prevX = 26000;
        // prevX and prevY hold 26000 as a marker that no point has been added to the path yet.
        float prevY = 26000;
        float x = 0;
        float y = 0;
        // The path field is reused across draws, so it is cleared here to avoid piling up old
        // segments.
        path.reset();
        mCurveStartX = mWidth - mHorizontalMargin * 2 + mHorizontalMargin;
        mCurveStartY = (mHeight - ScreenUtil.dip2px(mContext,20))/2;
        // Walks the points from last to first, skipping any outside the drawable ranges.
        for (int i = mCurveData[0].length - 1; i >= 0; i--) {
            //数据校验
            if(Math.max(12.5,mCurveData[0][i]) == Math.min(mCurveData[0][i], 25000)){
                x = (float) mCurveData[0][i];
            }else{
                continue;
            }
            if(Math.max(-20,mCurveData[1][i]) == Math.min(mCurveData[1][i], 15)){
                y = (float) mCurveData[1][i];
            }else{
                continue;
            }

            x = getRelativelyX(x);
            y = getRelativelyY(y);
            if (prevX == 26000 && prevY == 26000) {
                path.moveTo(x, y);
                prevY = y;
                prevX = x;
            } else {
                final float midX = (x + prevX) / 2f;//X轴的中点
                final float midY = (y + prevY) / 2f;//Y轴的中点
                // Ends each segment halfway between the new point and the previous end, using the
                // previous end as control point; prev then moves to that midpoint.
                path.quadTo(prevX, prevY, midX, midY);
                prevY = midY;
                prevX = midX;
            }
        }
        canvas.drawPath(path, mCurvePaint);
    }
    private Path path = new Path();

    /**
     * 根据x的频率计算相对坐标
     * @param x
     * @return
     */
    private float getRelativelyX(float x){
        // Log-scale mapping of 12.5 Hz..25 kHz onto the box width; for example, width 1000 and
        // margin 100 put 12.5 Hz at 100, 25 kHz at 900 and 1 kHz at about 561.
        return (float) (mHorizontalMargin + (Math.log10(x) - Math.log10(12.5))*(mWidth - mHorizontalMargin * 2)/(Math.log10(25000) - Math.log10(12.5)));
    }

    /**
     * 根据Y增益计算相对坐标
     * @param y
     * @return
     */
    private float getRelativelyY(float y){
        float standardY = (mHeight - ScreenUtil.dip2px(mContext,20))/2;
        float relativelyY = standardY;
        float bottomY = mHeight - ScreenUtil.dip2px(mContext,20);
        // Positive gains scale from the midline up to 5 px at +15 dB, negative ones down to the
        // box bottom at -20 dB; with midline 200 and bottom 400, +7.5 dB gives 102.5 and -10 dB
        // gives 300.
        if(y > 0) {
            relativelyY = (standardY - 5) * (15 - y)/15 + 5;
        }else if(y < 0){
            relativelyY = relativelyY + (bottomY - standardY) * (-y)/20;
        }else if(y != 0){
            //数据异常
            relativelyY = 0;
        }
        return relativelyY;
    }
    
    /**
     * 获取显示的文本
     *
     * @param i
     * @return
     */
    private String getShowName(int i) {
        int number = mGridFrequencies[i];
        if (number >= 1000) {
            // Drops the last three digits, so 2000 becomes 2k and 10000 becomes 10k.
            return String.valueOf(number).substring(0, String.valueOf(number).length() - 3) + "k";
        } else {
            return String.valueOf(number);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
            mHeight = heightSize;
        } else {
            // Unless both axes are exact, each side falls back to its suggested minimum, or to the
            // smaller screen dimension when that minimum is 0.
            mWidth = getSuggestedMinimumWidth();
            mWidth = mWidth == 0 ? getDefaultWidth() : mWidth;

            mHeight = getSuggestedMinimumHeight();
            mHeight = mHeight == 0 ? getDefaultWidth() : mHeight;
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The right edge, mWidth minus twice the margin plus the margin, is mWidth minus one
        // margin; the top sits 5 px down and the bottom 20 dp above the view bottom.
        mBoxValues.set(mHorizontalMargin, 5, mWidth - mHorizontalMargin * 2 + mHorizontalMargin, mHeight - ScreenUtil.dip2px(mContext,20));
    }

    /**
     * 获取默认的size
     *
     * @return
     */
    private int getDefaultWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
    }
}
