/*
 * Drives MainActivity's Home page controls against a simulated DspDevice preset for each test, and
 * checks the command frames (prefix 05) the device records and what the controls show. start()
 * pairs the given device, waits up to 60 s for password sync and clears the record. Byte two of a
 * 05 frame picks the setting (02 source, 03 main volume, 04 sub volume, 05 slot, 08 slot read) and
 * byte three carries its value. sent() returns the latest frame with a given prefix, so a test
 * clears the record wherever an older frame of the same kind would mask the one it expects.
 */
package zalronia.venom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zalronia.venom.device.DspDevice;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.Profile;
import zalronia.venom.view.widget.VolumeButtonView;

/** Job 3 (issue 7): each Home control reaches the device and shows its result. */
@RunWith(RobolectricTestRunner.class)
public class HomeControlsTest {

    private DspDevice device;
    private MainActivity activity;

    private void start(DspDevice dsp) {
        device = dsp;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sync can run long, so the wait allows 60 s.
        assertTrue("synced", DspDevice.awaitIdle(() -> TrillionApplication.get().getAppInfo().hasGotPassword, 60000));
        DspDevice.idleFor(300);
        // This drops the sync traffic, so the record starts empty for the test's clicks.
        device.clearFrames();
    }

    @Test
    public void volumesStepWithinTheirLimits() {
        start(DspDevice.pair().setMainVolume(39).setSubVolume(23));
        click(R.id.volumePlusImage, 2);                  // main 39 -> 40, then held at the top
        // 40 = 0x28.
        assertEquals("05 03 28", sent(5, 3));
        click(R.id.volumeMinusImage, 41);                // 40 -> 0, then held at the bottom
        click(R.id.right_view, 1);                       // SUB: the buttons step the sub volume
        click(R.id.volumePlusImage, 2);                  // sub 23 -> 24, then held
        assertEquals("05 04 18", sent(5, 4));
        click(R.id.volumeMinusImage, 25);                // 24 -> 0, then held
        // The wait is for the device itself to reach sub volume 0, not just the display.
        assertTrue(DspDevice.awaitIdle(() -> device.subVolume() == 0, 5000));
        DspDevice.idleFor(300);
        // 39 to 40 is one frame and 40 to 0 is forty more; clicks at a limit send nothing, so the
        // total is 41.
        assertEquals(41, device.frames(5, 3).size());
        // 23 to 24 is one frame and 24 to 0 is twenty-four more: 25 in all.
        assertEquals(25, device.frames(5, 4).size());
        assertEquals(0, device.mainVolume());
        assertEquals("0", volume(R.id.main_volume));
        // Sub volume 0 is displayed as -12.
        assertEquals("-12", volume(R.id.sub_volume));
    }

    @Test
    public void muteSendsTheMuteValueThenTheLevel() {
        start(DspDevice.pair().setMainVolume(20).setSubVolume(14));
        click(R.id.mute_btn, 1);
        // Muting the main volume sends level 0.
        assertEquals("05 03 00", sent(5, 3));
        assertEquals(R.mipmap.volume_off, muteIcon());
        device.clearFrames();
        click(R.id.mute_btn, 1);
        // Unmuting resends the level kept from before, 20 = 0x14.
        assertEquals("05 03 14", sent(5, 3));
        assertEquals(R.mipmap.volume_on, muteIcon());

        click(R.id.right_view, 1);
        click(R.id.mute_btn, 1);
        assertEquals("05 04 19", sent(5, 4));             // 25: sub muted
        assertTrue(device.subMuted());
        assertEquals(R.mipmap.volume_off, muteIcon());
        device.clearFrames();
        click(R.id.mute_btn, 1);
        // Unmuting the sub restores 14 = 0x0E.
        assertEquals("05 04 0E", sent(5, 4));
        assertEquals(14, device.subVolume());
    }

    @Test
    public void sourceSwitchSendsTheSourceAndMarksHighLevel() {
        start(DspDevice.pair().setSource(0));
        TextView hiLevel = (TextView) activity.findViewById(R.id.hilevelTextView);
        click(R.id.text_view2, 1);                       // 4CH: high level
        // 4CH is source 02.
        assertEquals("05 02 02", sent(5, 2));
        assertNotNull(activity.findViewById(R.id.text_view2).getBackground());
        // White text marks high level, and grey 0xFF616161 marks low.
        assertEquals(0xFFFFFFFF, hiLevel.getCurrentTextColor());
        device.clearFrames();
        click(R.id.text_view1, 1);                       // AUX (source 3 on the device): low level
        assertEquals("05 02 03", sent(5, 2));
        assertEquals(0xFF616161, hiLevel.getCurrentTextColor());
    }

    @Test
    public void slotSwitchAsksFirstAndTheNextTabReadsThatSlot() {
        Profile jazz = new Profile();
        jazz.channels[0].delay = 2.5f;
        // Only the Jazz slot holds a profile (FL delay 2.5 ms) in the device's byte format; Rock
        // has none.
        byte[] jazzFile = new DspCommandManager().convertDspCeoffStructToByteArray(jazz.buildWriteStruct());
        start(DspDevice.pair().setSlot(0, "Rock", null).setSlot(1, "Jazz", jazzFile));
        click(R.id.profileName2, 1);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);       // Cancel: nothing switches
        assertTrue(checked(R.id.profileName1));
        // Cancel sends no frame at all.
        assertTrue(device.frames().isEmpty());
        click(R.id.profileName2, 1);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("05 05 01", sent(5, 5));
        assertEquals(1, device.scene());
        assertTrue(checked(R.id.profileName2));
        assertFalse(checked(R.id.profileName1));
        // Switching slots alone does not load Jazz's profile, so FL delay is still 0.
        assertEquals(0f, activity.getCurrentProfile().channels[0].delay, 0.001f);

        ((TabLayout) activity.findViewById(R.id.foot_tab)).getTabAt(2).select();
        // Opening the Delay tab asks the device for slot 01's data.
        assertEquals("05 08 01", sent(5, 8));
        // Jazz's 2.5 ms arrives later, so the test waits for it.
        assertTrue(DspDevice.awaitIdle(() -> activity.getCurrentProfile().channels[0].delay == 2.5f, 5000));
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
            // Mute and the SUB toggle get 400 ms after each click; all other clicks get 20 ms.
            DspDevice.idleFor(id == R.id.mute_btn || id == R.id.right_view ? 400 : 20);
        }
    }

    private String sent(int... prefix) {
        // The test waits up to 3 s for a matching frame; if none comes, lastFrame stays null and
        // reading its payload fails the test.
        DspDevice.awaitIdle(() -> device.lastFrame(prefix) != null, 3000);
        return DspDevice.hex(device.lastFrame(prefix).payload);
    }

    private void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        DspDevice.idleFor(300);
    }

    private String volume(int id) {
        return ((VolumeButtonView) activity.findViewById(id)).getText();
    }

    private boolean checked(int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    private int muteIcon() {
        // The mute state is read from which drawable resource the button's background was created
        // from.
        return shadowOf(activity.findViewById(R.id.mute_btn).getBackground()).getCreatedFromResId();
    }
}
