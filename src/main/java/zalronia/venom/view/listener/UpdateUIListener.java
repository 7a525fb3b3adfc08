package zalronia.venom.view.listener;

import zalronia.venom.entity.DSPConstants;

/**
 *  根据通道更新对应UI的回调接口
 *  
 *
 */
public interface UpdateUIListener {
	
	/**
	 * 根据通道更新对应UI
	 */
	public void updateUI(DSPConstants.CHANNEL_NAME channelName);
}
