/*
 * Drives MainActivity under Robolectric against a simulated DSP device and checks the
 * connect-and-sync sequence: the frames the app sends and their order, and what the screen and
 * AppInfo show afterwards. Each test pairs a device first, builds the activity, which starts the
 * scan and connect by itself, then waits for AppInfo.hasGotPassword, set by the last sync step,
 * and idles briefly so late screen updates land.
 */
package zalronia.venom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import zalronia.venom.device.DspDevice;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.AppInfo;
import zalronia.venom.entity.Profile;
import zalronia.venom.view.widget.VolumeButtonView;

/** Job 2: scan, match the name, connect SPP, handshake, read status, switch slot, read profile, names, password. */
@RunWith(RobolectricTestRunner.class)
public class ConnectSyncTest {

    @Test
    public void connectsAndShowsTheDeviceState() {
        Profile written = new Profile();
        // Writing a delay of 1.5 into slot 0's bytes lets the loaded profile prove it was parsed
        // from what the device sent.
        written.channels[0].delay = 1.5f;
        // The profile as device bytes, the same form the app reads back from a slot.
        byte[] rock = new DspCommandManager().convertDspCeoffStructToByteArray(written.buildWriteStruct());
        // The device starts on scene 1; the app switches it to scene 0 during sync, seen in the
        // frames and in scene().
        DspDevice device = DspDevice.pair()
                .setSource(2).setMainVolume(25).setSubVolume(14).setScene(1)
                .setSlot(0, "Rock", rock).setSlot(1, "Jazz", null)
                .setPassword("123456", "5551234");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppInfo appInfo = TrillionApplication.get().getAppInfo();
        assertTrue("synced", DspDevice.awaitIdle(() -> appInfo.hasGotPassword, 60000));
        DspDevice.idleFor(300);

        // what the app asked, in order: handshake, status, scene 0, slot 0, names, password
        List<String> asked = new ArrayList<>();
        for (DspDevice.Frame f : device.frames()) asked.add(DspDevice.hex(f.payload));
        // Payloads as hex, in the order handshake, status, scene 0, slot 0, names, password; a
        // missing, extra or reordered request changes the list.
        assertEquals("[05 00, 05 01, 05 05 00, 05 08 00, 05 08 09, 03 51]", asked.toString());
        assertEquals(0, device.scene());

        assertEquals("Diamond Audio DSP", text(activity, R.id.deviceNameText));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bluetooth_connect_state_progress).getVisibility());
        assertEquals("25", ((VolumeButtonView) activity.findViewById(R.id.main_volume)).getText());
        // The device's sub volume 14 is shown as "2", not as the raw value.
        assertEquals("2", ((VolumeButtonView) activity.findViewById(R.id.sub_volume)).getText());
        // Source 2 picks the third source tile, text_view2, and only the selected tile has a
        // background.
        assertNotNull("4CH selected", activity.findViewById(R.id.text_view2).getBackground());
        assertNull(activity.findViewById(R.id.text_view0).getBackground());
        assertEquals("Rock", text(activity, R.id.profileName1));
        assertEquals("Jazz", text(activity, R.id.profileName2));
        assertEquals(1.5f, activity.getCurrentProfile().channels[0].delay, 0.001f);

        assertEquals("123456", appInfo.hardwarePassword);
        assertEquals("5551234", appInfo.hardwarePhone);
        // The device has a password, so this flag stays false.
        assertFalse(appInfo.noPasswordAfterConnect);
    }

    @Test
    public void aNewScreenAfterTheClosedOneSyncsOnceAndTheClosedOneStaysQuiet() {
        DspDevice device = DspDevice.pair().setMainVolume(25).setPassword("123456", "5551234");
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue("synced", DspDevice.awaitIdle(() -> TrillionApplication.get().getAppInfo().hasGotPassword, 60000));
        DspDevice.idleFor(300);
        // Destroying the first screen must stop its connection work: with the frames cleared, 3 s
        // idle must bring none.
        closed.pause().stop().destroy();
        device.clearFrames();
        DspDevice.idleFor(3000);
        assertTrue("the closed screen reconnected: " + device.frames(), device.frames().isEmpty());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // awaitFrame waits for the 03 51 password request that closes the new screen's sync.
        assertNotNull("synced again", device.awaitFrame(60000, 0x03, 0x51));
        DspDevice.idleFor(3000);
        List<String> asked = new ArrayList<>();
        for (DspDevice.Frame f : device.frames()) asked.add(DspDevice.hex(f.payload));
        // The same six frames with no duplicates show that only the new screen synced.
        assertEquals("[05 00, 05 01, 05 05 00, 05 08 00, 05 08 09, 03 51]", asked.toString());
        assertEquals("Diamond Audio DSP", text(activity, R.id.deviceNameText));
        assertEquals("25", ((VolumeButtonView) activity.findViewById(R.id.main_volume)).getText());
        assertEquals("123456", TrillionApplication.get().getAppInfo().hardwarePassword);
    }

    @Test
    public void neverConnectsToAnotherDevice() {
        // A paired device whose name is not the one the app looks for.
        DspDevice speaker = DspDevice.pair("JBL Flip 5");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DspDevice.idleFor(3000);

        // The app must neither connect nor send to it; the name stays empty and the progress stays
        // visible.
        assertFalse(speaker.connected());
        assertTrue(speaker.frames().isEmpty());
        assertFalse(TrillionApplication.get().getAppInfo().isDeviceConnected());
        assertEquals("", text(activity, R.id.deviceNameText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bluetooth_connect_state_progress).getVisibility());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
