package zalronia.venom;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import zalronia.venom.entity.AppInfo;

/**
 * The application: holds the state that the pages share.
 */
public class TrillionApplication extends Application {

    private static TrillionApplication instance;

    /**
     * The mode chosen on the mode-select page: 0 car, 1 UTV, 2 motorcycle, 3 marine. Each mode
     * owns two memory slots (carMode * 2 and carMode * 2 + 1). The app starts in car mode.
     */
    public int carMode = 0;
    /**
     * The icon of the chosen mode; 0 or less means none, and the pages keep their own image.
     */
    public int carModeResId = R.mipmap.icon_mode_car;

    /**
     * 1 for the main pages, 2 for the auto-calculate page; MainActivity reacts to the keyboard
     * only on type 1.
     */
    private int currActivityType = 1;
    private boolean isAuthorised = false;
    private AppInfo appInfo = new AppInfo();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity is created, so get() works from activity code; before this point
        // it returns null.
        instance = this;
    }

    public static TrillionApplication get() {
        return instance;
    }

    public int getCurrActivityType() {
        return currActivityType;
    }

    public void setCurrActivityType(int currActivityType) {
        this.currActivityType = currActivityType;
    }

    public boolean getIsAuthorised() {
        return isAuthorised;
    }

    public void setIsAuthorised(boolean isAuthorised) {
        this.isAuthorised = isAuthorised;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * The device memory slot of Home's i-th slot button in the current mode, the same mapping
     * that ProfileBurnFragment uses for its rows.
     */
    public int getProfilePRIndex(int i) {
        // Example: UTV mode (1) maps slot buttons 0 and 1 to device slots 2 and 3. i must be 0 or
        // 1, or one mode reaches into the next mode's slots.
        return carMode * 2 + i;
    }

    /**
     * Hands the file to the WeChat app with a send intent, where the user picks the chat.
     */
    public void shareToWechat(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Restricts the intent to this one app; if it is not installed, startActivity throws
        // ActivityNotFoundException.
        intent.setPackage("com.tencent.mm");
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // Needed because the application context is not an activity and has no task to start the
        // chooser page in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
