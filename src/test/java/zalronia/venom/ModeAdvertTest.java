/*
 * Checks the mode page's advert against a local AdServer that serves an XML descriptor and a
 * picture. An open descriptor must replace the launcher icon with the served picture and show a
 * countdown and a Skip button, and after Skip the layout is gone. Serving a closed descriptor and
 * reopening the mode page must give a new, hidden advert layout with the icon left in place. The
 * adUrl system property links the app to the server and is put back after each test.
 */
package zalronia.venom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import zalronia.venom.ad.AdServer;
import zalronia.venom.device.DspDevice;

/** Job 14 (issue 25): the mode page loads the advert from adUrl: picture, countdown, Skip; a closed one shows nothing. */
@RunWith(RobolectricTestRunner.class)
public class ModeAdvertTest {

    /**
     * Read when the test instance is built, before any test changes it.
     */
    private final String defaultUrl = System.getProperty("adUrl");

    @After
    public void restoreAdUrl() {
        System.setProperty("adUrl", defaultUrl);
    }

    @Test
    public void anOpenAdvertShowsUntilSkippedAClosedOneNever() throws Exception {
        // A real PNG from the resource tree, so the app gets a decodable image; the path is
        // relative to the working directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/icon_mode_car.png"));
        // try-with-resources closes the server even when an assertion fails.
        try (AdServer ad = AdServer.start()) {
            ad.serve(descriptor(true, ad), png);
            // Must be set before the activity is built so the mode page reads this URL.
            System.setProperty("adUrl", ad.url("/advertise.xml"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            activity.onBackPressed();                      // Back on Home: the mode page
            DspDevice.idleFor(300);
            View advert = activity.findViewById(R.id.adLayout);
            ImageView picture = (ImageView) activity.findViewById(R.id.welcomeImage);
            // The picture loads off the main thread; the wait ends once the drawable no longer
            // comes from the launcher icon resource.
            assertTrue(DspDevice.awaitIdle(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.mipmap.ic_launcher, 5000));
            assertEquals(View.VISIBLE, advert.getVisibility());
            // "3" is the timeout written by descriptor().
            assertEquals("3", ((TextView) activity.findViewById(R.id.adTimeOutText)).getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.adSkipBtn).getVisibility());
            activity.findViewById(R.id.adSkipBtn).performClick();
            assertEquals(View.GONE, advert.getVisibility());

            // Swapping the descriptor first means the next load of the mode page sees isOpen
            // false.
            ad.serve(descriptor(false, ad), png);
            activity.findViewById(R.id.selectCarBtn).performClick();
            DspDevice.idleFor(300);
            activity.onBackPressed();
            DspDevice.idleFor(300);
            View closed = activity.findViewById(R.id.adLayout);
            // Two descriptor requests show the reopened mode page fetched again instead of reusing
            // the first answer.
            assertTrue(DspDevice.awaitIdle(() -> ad.descriptorRequests() == 2, 5000));
            DspDevice.idleFor(300);
            // A different view object shows the mode page was rebuilt.
            assertNotEquals(advert, closed);
            assertEquals(View.GONE, closed.getVisibility());
            assertEquals(R.mipmap.ic_launcher, shadowOf(((ImageView) activity.findViewById(R.id.welcomeImage)).getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Builds the descriptor XML; for example open true gives an isOpen of true, a three-second
     * timeout and a URL back to this server's picture.png.
     */
    private static String descriptor(boolean open, AdServer ad) {
        return "<advertise><name>Show</name><version>1</version><isOpen>" + open + "</isOpen>"
                + "<timeout>3</timeout><url>" + ad.url("/picture.png") + "</url></advertise>";
    }
}
