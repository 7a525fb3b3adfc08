/*
 * Wraps one message code, such as MSG_HOME_PROFILE_UPDATE, in what.
 */
package zalronia.venom.events;

public class HomeFragmentEvent {
    public static final int MSG_HOME_PROFILE_UPDATE = 1;
    public int what;

    public HomeFragmentEvent(int what) {
        this.what = what;
    }

}
