package zalronia.venom;

/**
 * App-wide switches.
 */
public class Configs {

    /**
     * Read by {@link zalronia.venom.utils.Assertions}. Off: the checks pass every value through
     * unchanged, so a value out of range (for example from a file or the device) reaches the
     * command builders instead of throwing in the middle of a send, and an unreadable file ends
     * in the normal "sync failed" path of the parsers.
     */
    public static final boolean ASSERTIONS_ENABLED = false;
}
