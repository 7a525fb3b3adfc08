/*
 * Drives MainActivity's Delay and Channel tab pages under Robolectric against a paired simulated
 * DspDevice, and checks both what the tiles show and the register-write frames (prefix 02) the
 * device records. Each test begins after connect() has waited for the app's password sync. tab()
 * then selects a page, answers the first-time password dialog and clears the frame record, so each
 * sent() call sees only frames caused by the clicks that follow. Delay frames carry a channel
 * counted from 00 and the delay in ms x 100. Gain frames carry a channel counted from 01, the gain
 * in dB x 10 as a signed 16-bit value, a mute byte and a phase byte.
 */
package zalronia.venom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalronia.venom.device.DspDevice;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.Phase;
import zalronia.venom.entity.Profile;
import zalronia.venom.view.DelayChannelLeft;

/** Jobs 10 and 11: the Delay and Channel tabs. */
@RunWith(RobolectricTestRunner.class)
public class DelayChannelTest {

    /**
     * Simulated DSP, paired again for every test; it records the frames the app writes so the
     * tests can read and clear them.
     */
    private DspDevice device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void connect() {
        // a selected tile's wave animation never ends: unpaused, its frames would keep the looper busy
        ShadowChoreographer.setPaused(true);
        device = DspDevice.pair();
        // setup() runs create, start and resume, so the activity is on screen and begins syncing
        // with the device.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Syncing with the device can take a while, so the wait allows 20 s, and no test starts
        // until the password flag is set.
        assertTrue(DspDevice.awaitIdle(() -> TrillionApplication.get().getAppInfo().hasGotPassword, 20000));
        DspDevice.idleFor(300);
    }

    @Test
    public void delayStepTypedDistanceAndSubMute() {
        View page = tab(2, "DELAY");
        View fl = page.findViewById(R.id.fl_customise_left);
        fl.findViewById(R.id.button_plus).performClick();
        // One step up from 0 is 0.02 ms: ms x 100 = 2, sent as 00 02 for delay channel 00 (FL).
        assertEquals(Arrays.asList("02 24 00 00 02"), sent(1));
        assertEquals("0.020MS", text(fl, R.id.text_db));
        // The assertions imply about 13.386 inches per ms: 0.02 x 13.386 = 0.268.
        assertEquals("0.268IN", text(fl, R.id.text_angle));

        View rr = page.findViewById(R.id.rr_customise_right);
        // A typed distance converts back to a delay: 26.772 / 13.386 = 2.000 ms, so 200 = 0xC8
        // goes out for delay channel 03 (RR).
        type(page, rr, R.id.text_angle, "26.772");
        assertEquals(Arrays.asList("02 24 03 00 C8"), sent(1));
        assertEquals("2.000MS", text(rr, R.id.text_db));
        assertEquals("26.772IN", text(rr, R.id.text_angle));
        DspDevice.idleFor(1500);                           // FL, selected and left within 1.2 s, shows no wave
        assertNull(fl.findViewById(R.id.wave).getAnimation());

        // SUB drives both sub channels; its mute travels in their gain commands
        View sub = page.findViewById(R.id.sub_customise_bottom);
        sub.findViewById(R.id.button_plus).performClick();
        // The single SUB tile writes the same delay to both delay channels 04 and 05.
        assertEquals(Arrays.asList("02 24 04 00 02", "02 24 05 00 02"), sent(2));
        sub.findViewById(R.id.speaker_icon).performClick();
        // Gain frames count channels from 01, so the two sub channels are 05 and 06 here; the
        // bytes after the channel are gain 00 00, mute 00 (muted) and phase 01 (positive).
        assertEquals(Arrays.asList("02 25 05 00 00 00 01", "02 25 06 00 00 00 01"), sent(2));
    }

    @Test
    public void recreatedPagesDriveTheirNewTiles() {
        tab(3, "CHANNEL");
        tab(2, "DELAY");
        FragmentManager manager = activity.getSupportFragmentManager();
        for (String name : new String[]{"DELAY", "CHANNEL"}) {
            // This is the same tag tab() uses to find a page.
            Fragment fragment = manager.findFragmentByTag("fragment[" + name + "]_1");
            // Detaching and reattaching with commitNow rebuilds the fragment's view at once, so
            // the tiles checked next are new instances.
            manager.beginTransaction().detach(fragment).commitNow();
            manager.beginTransaction().attach(fragment).commitNow();
        }
        View fl = tab(2, "DELAY").findViewById(R.id.fl_customise_left);
        fl.findViewById(R.id.button_plus).performClick();
        // The rebuilt FL tile still sends its delay and updates its own text.
        assertEquals(Arrays.asList("02 24 00 00 02"), sent(1));
        assertEquals("0.020MS", text(fl, R.id.text_db));

        View channel = tab(3, "CHANNEL");
        channel.findViewById(R.id.fragment_channel_button_reset).performClick();
        // Reset writes all six gain channels, one frame each.
        assertEquals(6, sent(6).size());
        assertEquals("-5.0dB", text(channel.findViewById(R.id.sub_customise_bottom), R.id.text_db));
    }

    @Test
    public void aTileDeclaredWithoutIconsOrDefaultsMutesAndReadsABlankField() {
        // mute on, no speaker icons, no default texts, and more attributes than the tile declares
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "100dp").addAttribute(android.R.attr.layout_height, "80dp")
                .addAttribute(android.R.attr.paddingLeft, "1dp").addAttribute(android.R.attr.paddingTop, "1dp")
                .addAttribute(android.R.attr.paddingRight, "1dp").addAttribute(android.R.attr.paddingBottom, "1dp")
                .addAttribute(android.R.attr.minWidth, "10dp").addAttribute(android.R.attr.minHeight, "10dp")
                .addAttribute(R.attr.name, "FL").addAttribute(R.attr.enableMute, "true")
                .addAttribute(R.attr.text_db_unit, "MS").addAttribute(R.attr.text_angle_unit, "IN").build();
        // The tile is built from attributes alone, outside any layout, so it has no speaker icons
        // or default texts.
        DelayChannelLeft tile = new DelayChannelLeft(activity, attrs);
        tile.findViewById(R.id.speaker_icon).performClick();
        ImageView speaker = (ImageView) tile.findViewById(R.id.speaker_icon);
        // With mute enabled and no icon declared, a click shows the left-hand speaker-off image.
        assertEquals(R.mipmap.speaker_off_left, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        ((EditText) tile.findViewById(R.id.text_db)).setText("");
        ((EditText) tile.findViewById(R.id.text_angle)).setText("");
        // An emptied field reads as 0 instead of failing.
        assertEquals(0f, tile.getDbText(), 0f);
        assertEquals(0f, tile.getAngleText(), 0f);
    }

    @Test
    public void delayAndGainStayWithinTheirLimits() {
        View delay = tab(2, "DELAY");
        View fl = delay.findViewById(R.id.fl_customise_left);
        // 0 ms is the floor, so minus leaves FL at 0.000MS.
        fl.findViewById(R.id.button_minus).performClick();
        assertEquals("0.000MS", text(fl, R.id.text_db));
        type(delay, fl, R.id.text_db, "20");
        // 20 ms is clamped to the 15 ms ceiling: 15 x 100 = 1500 = 0x05DC.
        assertEquals(Arrays.asList("02 24 00 05 DC"), sent(1));
        assertEquals("15.000MS", text(fl, R.id.text_db));
        // 15 x 13.386 gives about 200.787 inches.
        assertEquals("200.787IN", text(fl, R.id.text_angle));
        fl.findViewById(R.id.button_plus).performClick();
        assertEquals("15.000MS", text(fl, R.id.text_db));
        View fr = delay.findViewById(R.id.fr_customise_right);
        // 300 inches is past the 200.787 inches that 15 ms allows, so FR (delay channel 01) is
        // also clamped to 1500.
        type(delay, fr, R.id.text_angle, "300");
        assertEquals(Arrays.asList("02 24 01 05 DC"), sent(1));
        assertEquals("200.787IN", text(fr, R.id.text_angle));

        View channel = tab(3, "CHANNEL");
        View gain = channel.findViewById(R.id.fl_customise_left);
        gain.findViewById(R.id.button_plus).performClick();
        // Gain tops out at 0.0 dB, so plus leaves it unchanged.
        assertEquals("0.0dB", text(gain, R.id.text_db));
        type(channel, gain, R.id.text_db, "-45");
        // -45 dB is clamped to -30 dB: x 10 = -300 = 0xFED4 as signed 16-bit, on gain channel 01
        // with unmuted and positive-phase bytes.
        assertEquals(Arrays.asList("02 25 01 FE D4 01 01"), sent(1));
        assertEquals("-30.0dB", text(gain, R.id.text_db));
        gain.findViewById(R.id.button_minus).performClick();
        assertEquals("-30.0dB", text(gain, R.id.text_db));
        DspDevice.idleFor(500);
        // The clicks at either limit added no frames; the 500 ms wait gives any late send time to
        // arrive.
        assertEquals("nothing sent at the limits", 0, device.frames(2).size());
    }

    @Test
    public void autoCalculateSetsDelaysFromDistances() {
        View page = tab(2, "DELAY");
        page.findViewById(R.id.rr_customise_right).findViewById(R.id.button_plus).performClick();
        // This drains RR's frame so that only the calculation's writes remain.
        sent(1);                                           // RR at 0.02 ms: the calculation moves it back to 0
        page.findViewById(R.id.fragment_delay_button_delay_calc).performClick();
        // Robolectric only records the request to start AutoCalculateActivity, so the test builds
        // that activity itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AutoCalculateActivity.class.getName(), started.intent.getComponent().getClassName());
        // Pausing and stopping the main activity matches it going behind the calculator.
        controller.pause().stop();

        AutoCalculateActivity calc = Robolectric.buildActivity(AutoCalculateActivity.class, started.intent).setup().get();
        int[] fields = {R.id.distance_fl, R.id.distance_fr, R.id.distance_rl, R.id.distance_rr};
        String[] inches = {"40", "50", "80", "84"};          // SUB left empty: 0 inches
        for (int i = 0; i < fields.length; i++) {
            ((EditText) calc.findViewById(fields[i])).setText(inches[i]);
        }
        calc.findViewById(R.id.auto_calculate_confirm).performClick();
        // Confirm stores the result and finishes the calculator.
        assertTrue(calc.isFinishing());

        controller.restart();                              // back on top: the result, then onResume
        // The recorded result is handed back the way the system would deliver it, before resume.
        shadowOf(activity).receiveResult(started.intent, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
        controller.resume();
        DspDevice.idleFor(300);

        // the farthest speaker (RR, 84 in) gets 0 ms, the others their distance gap in ms
        View fl = page.findViewById(R.id.fl_customise_left);
        // FL is 84 - 40 = 44 inches nearer than RR: 44 / 13.386 = 3.287 ms, which shows back as
        // 43.999 inches.
        assertEquals("3.287MS", text(fl, R.id.text_db));
        assertEquals("43.999IN", text(fl, R.id.text_angle));
        assertEquals("0.000MS", text(page.findViewById(R.id.rr_customise_right), R.id.text_db));
        // SUB's empty field counts as 0 inches, which leaves an 84-inch gap: 84 / 13.386 = 6.275
        // ms, sent as 628 = 0x0274 after rounding ms x 100.
        assertEquals("6.275MS", text(page.findViewById(R.id.sub_customise_bottom), R.id.text_db));
        // The new delay is stored in the current profile as well as shown on the tile.
        assertEquals(3.287f, activity.getCurrentProfile().channels[0].delay, 0.0001f);
        // and the device got every channel's delay (ms x 100), SUB's on both 4 and 5
        assertEquals(Arrays.asList("02 24 00 01 49", "02 24 01 00 FE", "02 24 02 00 1E", "02 24 03 00 00",
                "02 24 04 02 74", "02 24 05 02 74"), sent(6));
    }

    @Test
    public void channelGainMutePhaseAndReset() {
        View page = tab(3, "CHANNEL");
        View fl = page.findViewById(R.id.fl_customise_left);
        fl.findViewById(R.id.button_minus).performClick();
        // Minus from 0.0 dB gives -0.5 dB: x 10 = -5 = 0xFFFB. The trailing 01 01 means unmuted
        // and positive phase.
        assertEquals(Arrays.asList("02 25 01 FF FB 01 01"), sent(1));
        assertEquals("-0.5dB", text(fl, R.id.text_db));
        fl.findViewById(R.id.speaker_icon).performClick();
        // Muting changes only the mute byte, to 00; the gain bytes stay the same.
        assertEquals(Arrays.asList("02 25 01 FF FB 00 01"), sent(1));

        View rr = page.findViewById(R.id.rr_customise_right);
        // Tapping RR's phase text (gain channel 04) flips it to negative phase, which is FF in the
        // last byte.
        rr.findViewById(R.id.text_angle_text).performClick();
        assertEquals(Arrays.asList("02 25 04 00 00 01 FF"), sent(1));
        assertEquals("180°", text(rr, R.id.text_angle_text));

        View sub = page.findViewById(R.id.sub_customise_bottom);
        sub.findViewById(R.id.speaker_icon).performClick();
        assertEquals(Arrays.asList("02 25 05 00 00 00 01", "02 25 06 00 00 00 01"), sent(2));

        page.findViewById(R.id.fragment_channel_button_reset).performClick();
        List<String> reset = sent(6);                      // -5 dB, unmuted, positive phase; SUB's 4 and 5 too
        for (int ch = 1; ch <= 6; ch++) {
            // -50 = 0xFFCE is -5.0 dB. The order of the six frames isn't checked, only that each
            // channel got one.
            assertTrue(reset.toString(), reset.contains("02 25 0" + ch + " FF CE 01 01"));
        }
        assertEquals("-5.0dB", text(fl, R.id.text_db));
        assertEquals("0°", text(rr, R.id.text_angle_text));
    }

    @Test
    public void bothPagesShowTheModeAndRefreshOnProfileUpdate() throws Exception {
        activity.onBackPressed();                          // Back on Home: the mode-select page
        DspDevice.idleFor(300);
        // Choosing motorcycle mode goes back to the tabs with that mode set.
        activity.findViewById(R.id.selectMotorcycleBtn).performClick();
        DspDevice.idleFor(1500);

        View channel = tab(3, "CHANNEL");
        View delay = tab(2, "DELAY");
        assertEquals("Delay Motorcycle", ((TextView) activity.findViewById(R.id.page_name)).getText().toString());
        for (View page : new View[]{delay, channel}) {
            ImageView car = (ImageView) page.findViewById(R.id.carModeImage);
            assertEquals(R.mipmap.icon_mode_motorcycle, shadowOf(car.getDrawable()).getCreatedFromResId());
        }

        // opening a settings file loads it in a later main-thread step, then broadcasts PROFILE_UPDATE
        Profile tuned = new Profile();
        // Three different channels each get one changed value, one for each kind of value the
        // pages show.
        tuned.channels[1].delay = 3.5f;
        tuned.channels[2].gain = -12.5f;
        tuned.channels[3].phase = Phase.NEGATIVE_PHASE;
        File file = new File(activity.getCacheDir(), "tuned.ceoff");
        // This writes the profile to the cache dir in the app's own settings-file format.
        new DspCommandManager().saveProfileToLocalFile(file.getPath(), tuned.buildWriteStruct());
        // A VIEW intent carrying the file's URI is how the app is asked to open a settings file.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        View fr = delay.findViewById(R.id.fr_customise_right);
        // The load happens in a later main-thread step, so the test waits until FR shows 3.5 ms
        // before checking the Channel page.
        assertTrue(DspDevice.awaitIdle(() -> "3.500MS".equals(text(fr, R.id.text_db)), 5000));
        assertEquals("-12.5dB", text(channel.findViewById(R.id.rl_customise_left), R.id.text_db));
        assertEquals("180°", text(channel.findViewById(R.id.rr_customise_right), R.id.text_angle_text));
    }

    /** Selects a tab; the device has no password yet, so the first time the app asks to set one. */
    private View tab(int position, String name) {
        ((TabLayout) activity.findViewById(R.id.foot_tab)).getTabAt(position).select();
        DspDevice.idleFor(300);
        // Once authorised, later calls in the same test skip the dialog.
        if (!TrillionApplication.get().getIsAuthorised()) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.password_edit)).setText("123456");
            ((EditText) dialog.findViewById(R.id.phone_edit)).setText("5551234");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Authorisation goes through the device, so the test waits for it.
            assertTrue(DspDevice.awaitIdle(() -> TrillionApplication.get().getIsAuthorised(), 5000));
        }
        // Clearing here drops frames sent while the page loads, so sent() counts only what the
        // test's own clicks cause.
        device.clearFrames();
        return activity.getSupportFragmentManager().findFragmentByTag("fragment[" + name + "]_1").getView();
    }

    /** Touches a tile's field, types, taps the page outside the fields (which commits the edit). */
    private static void type(View page, View tile, int field, String value) {
        EditText edit = (EditText) tile.findViewById(field);
        long now = SystemClock.uptimeMillis();
        // A down event at (1, 1) inside the field, as a finger would make, comes before the text
        // is set.
        edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        edit.setText(value);
        page.findViewById(R.id.contentView).performClick();
    }

    /** The register writes (02 ..) the device got, once n came; clears the record. */
    private List<String> sent(int n) {
        // The test waits up to 3 s for n writes, then 200 ms more, so that any extra frame also
        // lands in the list and breaks the caller's equality check.
        DspDevice.awaitIdle(() -> device.frames(2).size() >= n, 3000);
        DspDevice.idleFor(200);
        List<String> frames = new ArrayList<>();
        for (DspDevice.Frame f : device.frames(2)) frames.add(DspDevice.hex(f.payload));
        // Clearing here means the next sent() starts from an empty record.
        device.clearFrames();
        return frames;
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }
}
