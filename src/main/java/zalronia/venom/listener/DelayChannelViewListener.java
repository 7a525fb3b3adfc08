/*
 * Callbacks a delay-channel view raises, each naming its channel, for mute toggles, UI refreshes
 * and angle or dB text edits.
 */
package zalronia.venom.listener;

import zalronia.venom.entity.DSPConstants;

public interface DelayChannelViewListener {
    void onChannelMuteStatusChanged(DSPConstants.CHANNEL_NAME channelName, boolean checked);

    void updateUI(DSPConstants.CHANNEL_NAME channelName);

    void onAngleTextChanged(DSPConstants.CHANNEL_NAME channelName);

    void onDbTextChanged(DSPConstants.CHANNEL_NAME channelName);
}
