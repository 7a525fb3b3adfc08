/*
 * Drives the app end to end under Robolectric: the DspDevice is paired before MainActivity is
 * built, and the main looper then runs until the password sync flag is set or 60 s pass. Home's
 * texts are then read from the activity's views, every recorded frame is printed as hex, and the
 * decor view is drawn into a PNG.
 */
package zalronia.venom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import zalronia.venom.device.DspDevice;
import zalronia.venom.view.widget.VolumeButtonView;

/**
 * The README's start command (not a test: run by name): launches MainActivity with the DSP device stand-in
 * paired, waits until the app has connected and synced, prints what Home shows and saves the screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Pairing comes first so that Bluetooth is on, permissions are granted and the device is
        // bonded before the activity is set up.
        DspDevice device = DspDevice.pair();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // synced is false if hasGotPassword is still unset after 60000 ms; the run still prints
        // whatever the screen shows.
        boolean synced = DspDevice.awaitIdle(() -> TrillionApplication.get().getAppInfo().hasGotPassword, 60000);
        DspDevice.idleFor(500);

        System.out.println("Connected and synced: " + synced);
        System.out.println("Device: " + text(activity, R.id.deviceNameText));
        System.out.println("Main volume: " + ((VolumeButtonView) activity.findViewById(R.id.main_volume)).getText());
        System.out.println("Sub volume: " + ((VolumeButtonView) activity.findViewById(R.id.sub_volume)).getText());
        for (int id : new int[]{R.id.text_view0, R.id.text_view1, R.id.text_view2, R.id.text_view3}) {
            // Only a source view with a background set gets a Source line.
            if (activity.findViewById(id).getBackground() != null) {
                System.out.println("Source: " + text(activity, id));
            }
        }
        System.out.println("Memory slots: " + text(activity, R.id.profileName1) + " | " + text(activity, R.id.profileName2));
        StringBuilder sent = new StringBuilder();
        // Payloads exclude the 0x55 header, length and checksum, e.g. [05 00] for the handshake.
        for (DspDevice.Frame frame : device.frames()) {
            sent.append(" [").append(DspDevice.hex(frame.payload)).append(']');
        }
        System.out.println("Commands the device got:" + sent);

        View root = activity.getWindow().getDecorView();
        // A zero width or height from an unlaid-out view makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; without a target folder
        // FileOutputStream throws.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
