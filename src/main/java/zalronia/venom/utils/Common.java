package zalronia.venom.utils;

public class Common {

    /**
     * How long a device search may take before it times out, in milliseconds (Handler delays);
     * covers the one second before discovery starts and a full discovery of about 12 s.
     */
    public static final int SEARCH_DEVICE_TIME_OUT = 15 * 1000;
}
