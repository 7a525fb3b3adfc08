package zalronia.venom.view.listener;

import android.view.View;

/**
 * 音量的seekbar回调接口
 *
 */
public interface OnSeekViewChangeListener {
    /**
     * seekbar位置变化的回调
     * @param view
     * @param currentNum
     */
    void onSeekBarChanged(View view, float currentNum);

    /**
     * 底部数值变化的回调
     * @param view
     * @param num
     */
    void onBottomChanged(View view, float num);

    /**
     * 顶部数值变化的回调
     * @param view
     * @param num
     */
    void onTopValueChanged(View view, float num);
}
