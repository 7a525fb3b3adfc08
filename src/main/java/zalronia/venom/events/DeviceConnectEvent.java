/*
 * Carries a message code in what and an optional payload in obj; the one-argument constructor
 * leaves obj null.
 */
package zalronia.venom.events;

public class DeviceConnectEvent {
    public static final int MSG_DEVICE_CONNECT_STATE_CHANGED = 1;
    public int what;
    public Object obj;

    public DeviceConnectEvent(int what) {
        this.what = what;
    }

    public DeviceConnectEvent(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }

}
