/*
 * Channel variant that inflates delay_channel_left into itself and then lets the base class bind
 * the controls. Every constructor ends in the three-argument one, which runs initView.
 */
package zalronia.venom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import zalronia.venom.R;

public class DelayChannelLeft extends BaseDelayChannelView {
    

    public DelayChannelLeft(Context context) {
        this(context, null);
    }

    public DelayChannelLeft(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DelayChannelLeft(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initView(context);

    }

    @Override
    public void initView(Context context) {
        // Inflation has to come first, because super.initView looks up every child view by id.
        LayoutInflater.from(context).inflate(R.layout.delay_channel_left, this, true);
        super.initView(context);
    }

}
