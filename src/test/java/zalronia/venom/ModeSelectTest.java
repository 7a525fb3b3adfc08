/*
 * Checks the mode selection page that Back opens from a root tab, and what choosing a mode
 * changes. start() pairs a simulated DspDevice with three named slots, a fourth slot name and a
 * password, then waits until the app has read the password, which marks the end of the first sync.
 * Tabs, dialogs and Back go through small helpers that each idle the device for 300 ms so queued
 * frames and UI steps finish. The checks read carMode from the application, slot and frame state
 * from the device, and titles and images from the pages.
 */
package zalronia.venom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zalronia.venom.device.DspDevice;

/** Job 12 (issue 13): Back on a root page opens the mode select; the mode picks slots, image and title. */
@RunWith(RobolectricTestRunner.class)
public class ModeSelectTest {

    private DspDevice device;
    private MainActivity activity;

    private void start() {
        // Slots 0 to 2 get a name with a null second argument; slot 3 gets only a name.
        device = DspDevice.pair().setSlot(0, "Rock", null).setSlot(1, "Jazz", null)
                .setSlot(2, "Dune", null).setSlotName(3, "Trail").setPassword("123456", "555");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sixty seconds covers the whole connect-and-read sequence; hasGotPassword is the flag the
        // tests treat as its end.
        assertTrue("synced", DspDevice.awaitIdle(() -> TrillionApplication.get().getAppInfo().hasGotPassword, 60000));
        DspDevice.idleFor(300);
    }

    @Test
    public void choosingAModeSyncsItsSlotsAndNamesThem() {
        start();
        tab(3);                                            // Channel and Delay exist before the switch
        tab(2);
        tab(0);
        activity.findViewById(R.id.profileName2).performClick();   // car slot 1 is current
        DspDevice.idleFor(300);
        // Confirms the switch to the second slot, so the mode change starts from a slot other than
        // the first.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DspDevice.idleFor(300);
        // Clearing the frame log leaves only frames sent by the mode switch for lastFrame to find.
        device.clearFrames();

        back();
        assertEquals("v1.0", text(R.id.versionText));
        activity.findViewById(R.id.selectUtvBtn).performClick();
        // Waits for the device to receive the frame the mode switch sends.
        assertTrue(DspDevice.awaitIdle(() -> device.lastFrame(5, 8) != null, 5000));
        DspDevice.idleFor(300);
        assertEquals(1, TrillionApplication.get().carMode);
        // The mode page closes after a choice, so its button is no longer in the view tree.
        assertNull(activity.findViewById(R.id.selectUtvBtn));
        assertEquals(2, device.scene());                             // re-synced on UTV's first slot
        assertEquals("05 08 02", DspDevice.hex(device.lastFrame(5, 8).payload));
        // After the switch Home lists the UTV slots: the first named, the second shown as Empty
        // although the device holds a name for slot 3, with the first one checked.
        assertEquals("Dune", text(R.id.profileName1));
        assertEquals("Empty", text(R.id.profileName2));
        assertTrue(((RadioButton) activity.findViewById(R.id.profileName1)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.profileName2)).isChecked());

        tab(2);
        assertEquals("Delay UTV", text(R.id.page_name));
        assertEquals(R.mipmap.icon_mode_utv, carImage("DELAY"));
        tab(3);
        assertEquals(R.mipmap.icon_mode_utv, carImage("CHANNEL"));
        tab(0);
        // The write button asks for the password first; the right one opens the slot writer, whose
        // rows carry the slot names.
        activity.findViewById(R.id.fragment_home_button_write_device).performClick();
        DspDevice.idleFor(500);
        ((EditText) dialog().findViewById(R.id.password_edit)).setText("123456");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DspDevice.idleFor(300);
        ListView rows = (ListView) activity.findViewById(R.id.profile_burn_list);
        assertEquals("Dune", rows.getAdapter().getItem(1));         // row 0 is the header
        // The writer shows the name set with setSlotName, unlike Home's radio button.
        assertEquals("Trail", rows.getAdapter().getItem(2));
    }

    @Test
    public void modeChosenOnTheDelayPageTitlesItAndBackOnTheModePageFinishes() {
        start();
        tab(2);
        back();
        // Back from the Delay tab opened the mode page; Marine sets carMode 3 and returns to
        // Delay, which now puts the mode in its title.
        activity.findViewById(R.id.selectMarineBtn).performClick();
        DspDevice.idleFor(300);
        assertEquals(3, TrillionApplication.get().carMode);
        assertEquals("Delay Marine", text(R.id.page_name));

        // This Back from Delay reopens the mode page instead of leaving; only Back on the mode
        // page finishes the activity.
        back();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void back() {
        activity.onBackPressed();
        DspDevice.idleFor(300);
    }

    private void tab(int position) {
        ((TabLayout) activity.findViewById(R.id.foot_tab)).getTabAt(position).select();
        DspDevice.idleFor(300);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int carImage(String page) {
        // Page fragments are tagged "fragment[" + page + "]_1"; an unknown tag gives a null
        // fragment and a NullPointerException here.
        View view = activity.getSupportFragmentManager().findFragmentByTag("fragment[" + page + "]_1").getView();
        // Robolectric's shadow reports the resource id the drawable was created from, so images
        // are compared by id, not pixels.
        return shadowOf(((ImageView) view.findViewById(R.id.carModeImage)).getDrawable()).getCreatedFromResId();
    }
}
