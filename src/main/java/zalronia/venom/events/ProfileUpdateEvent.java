/*
 * Carries a message code in what, either MSG_PROFILE_UPDATE (0) or MSG_HOME_PROFILE_UPDATE (1),
 * beside a separate action string constant.
 */
package zalronia.venom.events;

public class ProfileUpdateEvent {

    public static final int MSG_PROFILE_UPDATE = 0;

    public static final int MSG_HOME_PROFILE_UPDATE = 1;

    public static final String ACTION_PROFILE_UPDATE = "zalronia.venom.action.PROFILE_UPDATE";

    public int what;

    public ProfileUpdateEvent(int what) {
        this.what = what;
    }

}
