package zalronia.venom.utils;

import java.io.File;
import java.io.IOException;

/**
 * Debug aid, used only when AppUtils.IS_DEBUG is set and storage may be written.
 */
public class DebugHelper {

    private static final String TAG = DebugHelper.class.getSimpleName();

    /**
     * Keeps this app's log in AppUtils.APP_PATH/debug.log (logcat writes the file), so a run can be
     * read back from the phone's storage.
     */
    public static void init() {
        File dir = new File(AppUtils.APP_PATH);
        // The result is ignored. If the folder cannot be made, logcat fails to open the file and
        // reports it on its own.
        dir.mkdirs();
        String logFile = new File(dir, "debug.log").getAbsolutePath();
        try {
            // Starts a separate logcat process that keeps writing after this returns. Each call
            // starts another one.
            Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", logFile});
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }
}
