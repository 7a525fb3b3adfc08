package zalronia.venom.view.listener;

import zalronia.venom.entity.DspSource;

/**
 * DSP界面左侧菜单栏点击回调
 *
 */
public interface OnSwitchItemClickListener {
    /**
     * 点击的回调
     * @param dspSource
     */
    void itemClick(DspSource dspSource);
}
