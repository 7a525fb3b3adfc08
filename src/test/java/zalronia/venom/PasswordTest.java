/*
 * Drives the password dialogs that guard the Crossover, Delay and Channel tabs and Home's write
 * button against a simulated DspDevice. Each test pairs a device, with or without a stored
 * password and phone, builds the activity and waits for the first sync. answer() fills a dialog
 * and presses a button, and sent() waits for the set-or-clear frame. The assertions compare the
 * three places the password lives (the device, the application's AppInfo and its authorised flag)
 * along with which tab ends up selected and which message dialog shows.
 */
package zalronia.venom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zalronia.venom.device.DspDevice;
import zalronia.venom.entity.AppInfo;
import zalronia.venom.manager.SendManager;

/** Job 8: the device password gates the Crossover/Delay/Channel tabs and Home's write button. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private MainActivity activity;
    private AppInfo appInfo;

    @Test
    public void setsThePasswordTheFirstTime() {
        // A device without a password makes the first guarded tab offer to set one.
        DspDevice device = start(DspDevice.pair());
        selectTab(1);

        AlertDialog set = dialog();
        assertEquals("Set password", title(set));
        // dialog() afterwards returns the confirmation message dialog that replaced this form.
        answer(set, "5550000", "654321", DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent(device));

        assertEquals("654321", device.password());
        assertEquals("5550000", device.phone());
        assertEquals("654321", appInfo.hardwarePassword);
        assertTrue(TrillionApplication.get().getIsAuthorised());
        assertEquals("Password set.", message(dialog()));
        // On success the chosen tab stays selected.
        assertEquals(1, tabs().getSelectedTabPosition());
    }

    @Test
    public void theSetDialogRefusesAShortPasswordOrNoPhone() {
        DspDevice device = start(DspDevice.pair());
        selectTab(2);
        // Five digits are refused and the tab falls back to 0, Home.
        answer(dialog(), "5550000", "12345", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a 6-digit password and a phone number.", message(dialog()));
        assertEquals(0, tabs().getSelectedTabPosition());

        selectTab(3);
        // An empty phone is refused the same way, even with six digits.
        answer(dialog(), "", "123456", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a 6-digit password and a phone number.", message(dialog()));
        assertEquals(0, tabs().getSelectedTabPosition());
        // Extra idle time lets any late frame arrive before the check that none did.
        DspDevice.idleFor(500);
        assertTrue(device.frames(0x03, 0x50).isEmpty());
        assertFalse(TrillionApplication.get().getIsAuthorised());
    }

    @Test
    public void aWrongPasswordGoesHomeTheRightOneOpensTheWriter() {
        start(DspDevice.pair().setPassword("123456", "5551234"));
        selectTab(1);
        AlertDialog enter = dialog();
        // With a password stored, the dialog asks for it and shows the stored phone in its title.
        assertEquals("Enter password (phone 5551234)", title(enter));
        // null leaves the phone field alone, since only the password is asked for.
        answer(enter, null, "111111", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wrong password.", message(dialog()));
        assertEquals(0, tabs().getSelectedTabPosition());
        assertFalse(TrillionApplication.get().getIsAuthorised());

        // Home's write button is guarded too, so the same enter dialog opens again.
        activity.findViewById(R.id.fragment_home_button_write_device).performClick();
        DspDevice.idleFor(400);
        answer(dialog(), null, "123456", DialogInterface.BUTTON_POSITIVE);
        assertTrue(TrillionApplication.get().getIsAuthorised());
        // Authorising opens the slot writer, whose list becomes findable.
        assertNotNull("slot writer open", activity.findViewById(R.id.profile_burn_list));
    }

    @Test
    public void forgetClearsThePassword() {
        DspDevice device = start(DspDevice.pair().setPassword("123456", "5551234"));
        selectTab(1);
        // The neutral button starts forgetting and the typed password plays no part; the follow-up
        // dialog's positive button confirms.
        answer(dialog(), null, "", DialogInterface.BUTTON_NEUTRAL);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(sent(device));

        assertFalse(device.hasPassword());
        assertEquals(AppInfo.DEFAULT_PASSWORD, appInfo.hardwarePassword);
        // Besides the default password, the app records that the device had none after connecting.
        assertTrue(appInfo.noPasswordAfterConnect);
        selectTab(1);
        // With the password cleared, the next guarded tab offers to set one again.
        assertEquals("Set password", title(dialog()));
    }

    @Test
    public void modifyStoresTheNewPasswordThatTheNextConnectReads() {
        DspDevice device = start(DspDevice.pair().setPassword("123456", "5551234"));
        // Marks the app authorised directly so the write button skips the enter dialog.
        TrillionApplication.get().setIsAuthorised(true);
        activity.findViewById(R.id.fragment_home_button_write_device).performClick();
        DspDevice.idleFor(400);
        activity.findViewById(R.id.modifyPasswordBtn).performClick();
        // A longer idle than elsewhere so the change dialog is showing before dialog() reads it.
        DspDevice.idleFor(700);

        AlertDialog modify = dialog();
        assertEquals("Change password", title(modify));
        answer(modify, null, "246810", DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent(device));

        assertEquals("246810", device.password());
        // Changing the password keeps the stored phone.
        assertEquals("5551234", device.phone());
        assertEquals("246810", appInfo.hardwarePassword);
        // needWait false means SendManager is no longer holding its queue for a reply.
        assertFalse("reply taken", SendManager.getInstance().needWait);

        // Dropping the link makes the app reconnect and read the password again; waiting for that
        // read shows the new value came back from the device.
        device.disconnect();
        assertNotNull(device.awaitFrame(60000, 0x03, 0x51));
        assertEquals("246810", appInfo.hardwarePassword);
        assertEquals("5551234", appInfo.hardwarePhone);
    }

    /**
     * The argument is built before the body runs, so the device is already paired when the
     * activity starts and connects.
     */
    private DspDevice start(DspDevice device) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appInfo = TrillionApplication.get().getAppInfo();
        assertTrue("synced", DspDevice.awaitIdle(() -> appInfo.hasGotPassword, 60000));
        DspDevice.idleFor(300);
        return device;
    }

    /** The password set/clear frame has reached the device and the app has had time to take the reply. */
    private static boolean sent(DspDevice device) {
        // Three seconds for the frame, then 300 ms so the reply is processed before callers check
        // state.
        boolean sent = DspDevice.awaitIdle(() -> !device.frames(0x03, 0x50).isEmpty(), 3000);
        DspDevice.idleFor(300);
        return sent;
    }

    private TabLayout tabs() {
        return (TabLayout) activity.findViewById(R.id.foot_tab);
    }

    private void selectTab(int i) {
        tabs().getTabAt(i).select();
        DspDevice.idleFor(200);
    }

    private static AlertDialog dialog() {
        // Robolectric returns whichever dialog opened last, so a message dialog shown after a
        // button press replaces the form as the result.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog d) {
        // Reads the AppCompat title view by its id.
        return ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Types into the dialog's phone (when given) and password fields, then presses the button. */
    private static void answer(AlertDialog d, String phone, String password, int button) {
        if (phone != null) ((EditText) d.findViewById(R.id.phone_edit)).setText(phone);
        ((EditText) d.findViewById(R.id.password_edit)).setText(password);
        d.getButton(button).performClick();
        // 200 ms lets the click's frame and any follow-up dialog settle.
        DspDevice.idleFor(200);
    }
}
