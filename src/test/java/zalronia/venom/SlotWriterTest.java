/*
 * Checks the slot writer that Home's write button opens: clicking a row asks for a name, and
 * confirming writes the current profile and that name into the device slot. writeRow() does the
 * click, the name dialog and the wait for the result toast, and row() reads a row's title and
 * status. Device faults are set up with refuseNext and dropNext before a write, and results are
 * read from the list and from the simulated DspDevice, including after a forced reconnect.
 */
package zalronia.venom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import zalronia.venom.device.DspDevice;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.AppInfo;
import zalronia.venom.entity.Profile;

/** Job 7: Home's write button, a slot row, a name: the ProfileBurnFragment state machine writes the slot. */
@RunWith(RobolectricTestRunner.class)
public class SlotWriterTest {

    @Test
    public void writesTheSlotAndAReSyncReadsItBack() {
        DspDevice device = DspDevice.pair();
        MainActivity activity = start();
        // The activity's live profile; changing it changes what the writer sends.
        Profile profile = activity.getCurrentProfile();
        profile.channels[0].delay = 2.5f;
        // The expected slot bytes come from the same profile after the delay change, so the device
        // must receive exactly the current settings.
        byte[] expected = new DspCommandManager().convertDspCeoffStructToByteArray(profile.buildWriteStruct());
        ListView list = openWriter(activity);

        // Row 1 is device slot 0 because row 0 is the header; the name is non-ASCII to check it
        // survives.
        writeRow(list, 1, "Bühne");

        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("Bühne Saved", row(list, 1));
        // The second slot stays untouched.
        assertEquals("MEM2 Empty", row(list, 2));
        assertTrue(device.slotSaved(0));
        assertArrayEquals(expected, device.slotFile(0));
        assertEquals("Bühne", device.slotName(0));
        // A frame of this kind closing the write shows the slot was committed.
        assertNotNull("committed", device.lastFrame(0x02, 0xFC));

        writeRow(list, 2, "");                             // no name: the slot's default
        assertEquals("MEM2 Saved", row(list, 2));
        // Slot index 1 takes MEM2, matching row 2's default title.
        assertEquals("MEM2", device.slotName(1));

        // forget the app's copy, drop the link: the reconnect reads slot 0 and the names from the device
        profile.channels[0].delay = 0f;
        // Resetting the app's name and occupancy for slot 0 means any later value must come from
        // the device.
        profile.prNameArray[0] = "MEM1";
        profile.presentOccupy[0] = 0;
        device.disconnect();
        // Waits up to a minute for the reconnect to read the slot data.
        assertNotNull("re-synced", device.awaitFrame(60000, 0x05, 0x08, 0x09));
        DspDevice.idleFor(500);
        // The delay zeroed above is back at 2.5, read from slot 0.
        assertEquals(2.5f, activity.getCurrentProfile().channels[0].delay, 0.001f);
        // Back leaves the writer for Home, where the slot names show.
        activity.onBackPressed();
        DspDevice.idleFor(500);
        assertEquals("Bühne", ((TextView) activity.findViewById(R.id.profileName1)).getText().toString());
        assertEquals("MEM2", ((TextView) activity.findViewById(R.id.profileName2)).getText().toString());
    }

    @Test
    public void aRefusedWriteKeepsTheOldName() {
        DspDevice device = DspDevice.pair().setSlot(1, "Jazz", null);
        MainActivity activity = start();
        ListView list = openWriter(activity);
        // Only the next frame of that kind is refused; later ones are handled normally.
        device.refuseNext(0x02, 0xFC);

        writeRow(list, 2, "Blues");

        assertEquals("Saving failed.", ShadowToast.getTextOfLatestToast());
        // The row keeps the old name, and so does the device.
        assertEquals("Jazz Saved", row(list, 2));
        assertEquals("Jazz", device.slotName(1));
        // refused() marks the frame the device turned down.
        assertTrue(device.lastFrame(0x02, 0xFC).refused());

        // the lock is released: the next try runs to the end
        writeRow(list, 2, "Blues");
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("Blues Saved", row(list, 2));
        assertEquals("Blues", device.slotName(1));
        // Only slot index 1 was written, so slot 0 stays unsaved.
        assertFalse(device.slotSaved(0));
    }

    @Test
    public void aNamesPackageWithNoReplyTimesOutAndKeepsTheOldName() {
        DspDevice device = DspDevice.pair().setSlot(1, "Jazz", null);
        MainActivity activity = start();
        ListView list = openWriter(activity);
        // Swallows the next frame of that kind without a reply, so the app must give up on its
        // own.
        device.dropNext(0x04);

        // Written out instead of calling writeRow because this case advances the clock before
        // waiting for the toast.
        list.performItemClick(list.getChildAt(2), 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragment_home_save_file_edit)).setText("Blues");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clears toasts so only those raised after the confirm count.
        ShadowToast.reset();
        assertNotNull("names package sent", device.awaitFrame(10000, 0x04));
        // Moves virtual time 12 seconds forward so the reply timeout fires.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        DspDevice.idleFor(300);

        assertEquals("Saving failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("Jazz Saved", row(list, 2));
        assertEquals("Jazz", device.slotName(1));
    }

    /**
     * hasGotPassword marks the end of the first sync; 300 ms more lets trailing steps finish.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppInfo appInfo = TrillionApplication.get().getAppInfo();
        assertTrue("synced", DspDevice.awaitIdle(() -> appInfo.hasGotPassword, 60000));
        DspDevice.idleFor(300);
        return activity;
    }

    private static ListView openWriter(MainActivity activity) {
        // Authorising first makes the write button open the writer without a password dialog.
        TrillionApplication.get().setIsAuthorised(true);
        activity.findViewById(R.id.fragment_home_button_write_device).performClick();
        // The writer appears through a fragment transaction, so its list is looked up only after
        // the wait.
        assertTrue(DspDevice.awaitIdle(() -> activity.findViewById(R.id.profile_burn_list) != null, 3000));
        DspDevice.idleFor(300);
        return (ListView) activity.findViewById(R.id.profile_burn_list);
    }

    private static void writeRow(ListView list, int row, String name) {
        // getChildAt counts laid-out child views, so row indexes are positions on screen.
        list.performItemClick(list.getChildAt(row), row, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragment_home_save_file_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Resetting after the click drops any toast shown during it, so the wait sees the write's
        // result; with no toast the wait gives up after ten seconds without failing.
        ShadowToast.reset();
        DspDevice.awaitIdle(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        DspDevice.idleFor(300);
    }

    private static String row(ListView list, int i) {
        // Joins title and status with a space, for example "Jazz Saved".
        return ((TextView) list.getChildAt(i).findViewById(R.id.profile_title)).getText() + " "
                + ((TextView) list.getChildAt(i).findViewById(R.id.profile_status)).getText();
    }
}
