/*
 * Reports whether the phone has a usable network by asking the system ConnectivityManager for its
 * active network.
 */
package zalronia.venom.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * True when the phone has an active, connected network.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network gives null and counts as offline, and a network that exists but is not
        // yet connected also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
