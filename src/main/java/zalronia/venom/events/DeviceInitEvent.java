/*
 * Holds a message code; with no constructor, what stays 0 until assigned.
 */
package zalronia.venom.events;

public class DeviceInitEvent {
    public static final int EVENT_DEVICE_INIT = 1;
    public int what;
}
