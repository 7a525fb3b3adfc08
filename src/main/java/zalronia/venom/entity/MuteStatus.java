/*
 * MUTE carries 0 and UN_MUTE carries 1; a new Channel starts out UN_MUTE.
 */
package zalronia.venom.entity;

/**
 * @desc:静音/不静音
 */
public enum MuteStatus {
    //静音
    MUTE(0),
    //不静音
    UN_MUTE(1);

    private int value;

    MuteStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
