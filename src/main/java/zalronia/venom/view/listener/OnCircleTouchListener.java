/*
 * Callback interface that passes the touched knob view and its float value.
 */
package zalronia.venom.view.listener;

import android.view.View;

/** 旋钮的点击回调 */
public interface OnCircleTouchListener {
    void itemClick(View view, float value);
}
