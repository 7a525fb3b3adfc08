/*
 * Callback interface that reports a switch between the main and sub selections.
 */
package zalronia.venom.view.listener;

/**
 *  Main/Sub切换的监听回调接口
 *  
 *
 */
public interface DspMainSubSwitchListener {
	public enum MainSub{
		MAIN, SUB
	}
	/**
	 * Main/Sub切换
	 * @param mainSub
	 */
	public void onDspMainSubSwitch(MainSub mainSub);
}
