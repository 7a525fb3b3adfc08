package zalronia.venom.view.listener;

import zalronia.venom.entity.DspSource;

/**
 *  源的切换的监听回调接口
 *  
 *
 */
public interface DspSourceSwitchListener {
	/**
	 * 源切换的回调
	 * @param dspSource
	 */
	public void onDspSourceSwitch(DspSource dspSource);
}
