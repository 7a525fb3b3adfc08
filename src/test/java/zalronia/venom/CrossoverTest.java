/*
 * Exercises the Crossover/EQ tab of MainActivity against a simulated DSP device: each edit must
 * send the right command frames and change both the current profile and the drawn response curve.
 * openCrossover pairs a device with a password, syncs, selects the second tab and enters the
 * password, so the page is authorised before any edit. Frames are compared as hex payloads: 02 22
 * carries one EQ band, 02 21 one high or low pass filter, 02 23 the EQ bypass flag; sent waits for
 * frames by prefix and sorts them, last takes the newest. curveOfAKnownProfile calls
 * EqualizerManager directly to check the curve math without a device.
 */
package zalronia.venom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zalronia.venom.device.DspDevice;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.Bypass;
import zalronia.venom.entity.Crossover;
import zalronia.venom.entity.Eq;
import zalronia.venom.entity.Profile;
import zalronia.venom.manager.EqualizerManager;
import zalronia.venom.view.widget.SeekView;

/** Job 9: the Crossover/EQ tab: band and filter edits, EQ on/off, copy, reset, the curve. */
@RunWith(RobolectricTestRunner.class)
public class CrossoverTest {
    private DspDevice device;
    private MainActivity activity;

    @Test
    public void bandAndFilterEditsReachTheDeviceTheProfileAndTheCurve() {
        View page = openCrossover(null);
        Profile profile = activity.getCurrentProfile();

        // The fourth band slider, index 3 of the band array, at 750 Hz.
        SeekView band = (SeekView) page.findViewById(R.id.equalizer_frequency_seek_3);
        ((SeekBar) band.findViewById(R.id.SeekBar)).setProgress(18 + 9); // gain bar to +9 dB
        // channel, band 4, 750 Hz, Q 5.80 (x100), +9.0 dB (x10), for both channels of the front pair
        assertEquals("02 22 00 04 02 EE 02 44 00 5A, 02 22 01 04 02 EE 02 44 00 5A", sent(device, 2, 2, 0x22));
        // The bar's zero is at progress 18, so 27 reads 9; in each frame 02 EE is 750, 02 44 is
        // 580 (Q 5.80) and 00 5A is 90 (+9.0 dB).
        assertEquals("9", band.getCenterText());
        // Both channels of the front pair get the edit; channel 1 proves the pair is written, not
        // just channel 0.
        assertEquals(9f, profile.channels[1].eqArray[3].eqGain, 0f);

        EditText lp = (EditText) page.findViewById(R.id.lpFreqEdit);
        lp.setText("5000");
        page.findViewById(R.id.container).performClick(); // tapping the page applies the typed cutoff
        // channel, bypass 1, slope 2, Butterworth, 5000 Hz
        assertEquals("02 21 00 01 02 01 13 88, 02 21 01 01 02 01 13 88", sent(device, 2, 2, 0x21));
        // After applying, the field shows the value as a float, and 13 88 in the frame is 5000.
        assertEquals("5000.0", lp.getText().toString());

        // Item 4 of the slope list is 24 dB/oct; sent returns all four 02 21 frames so far, the
        // two earlier ones plus one per channel with 00 04 after the channel byte.
        page.findViewById(R.id.lpSlopeButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 4, 4);
        assertEquals("02 21 00 00 04 01 13 88, 02 21 00 01 02 01 13 88, 02 21 01 00 04 01 13 88, "
                + "02 21 01 01 02 01 13 88", sent(device, 4, 2, 0x21));
        assertEquals("24 dB/oct", ((TextView) page.findViewById(R.id.lpSlopeButton)).getText().toString());
        Crossover.HpLp lowPass = profile.channels[1].crossover.getLp();
        assertEquals("5000.0 4.0 0.0", lowPass.fs + " " + lowPass.slope + " " + lowPass.bypass);

        // the curve drawn for the pair: +9 dB at 750 Hz, 24 dB/oct falling above 5 kHz
        assertTrue(DspDevice.awaitIdle(() -> dbAt(profile, 10000) < -20, 3000));
        assertEquals(9, dbAt(profile, 750), 0.1);
        // -3 dB at the 5000 Hz cutoff is the Butterworth corner; 750 Hz carries the full +9 dB of
        // the band.
        assertEquals(-3, dbAt(profile, 5000), 0.2);

        // a number above 20 kHz pasted into an emptied field: the field goes back to empty
        EditText top = (EditText) band.findViewById(R.id.top_text);
        // Emptying first makes the next setText a paste into an empty field; 25000 is above 20 kHz
        // and the field goes back to empty.
        top.setText("");
        top.setText("25000");
        assertEquals("", top.getText().toString());
        // A horizontal SeekView with a bar, built from attributes, checks the same rule on its
        // bottom field.
        SeekView slider = new SeekView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.seek_orientation, "horizontal").addAttribute(R.attr.seek_show_bar, "true").build());
        EditText bottom = (EditText) slider.findViewById(R.id.bottom_text);
        bottom.setText("");
        bottom.setText("25000");
        assertEquals("", bottom.getText().toString());
    }

    @Test
    public void curveOfAKnownProfile() {
        Profile profile = new Profile(); // gains 0, high and low pass bypassed
        EqualizerManager manager = new EqualizerManager();
        // Channel 0, 512 points: the last x point is 20000 Hz, and with every gain 0 and both
        // filters bypassed each y is 0 dB.
        manager.countAxisXY(0, false, 512, profile);
        assertEquals(20000, profile.xAxisCurrent[511], 1e-6);
        for (double db : profile.yAxisCurrent) assertEquals(0, db, 1e-9);

        Eq eq = profile.channels[0].eqArray[2];
        eq.eqGain = 6;
        manager.countAxisXY(0, false, 512, profile);
        int peak = 0;
        // Index of the highest point; with only band index 2 raised by 6 dB, the peak lies within
        // 1% of that band's frequency and reaches 6 dB.
        for (int i = 0; i < 512; i++) if (profile.yAxisCurrent[i] > profile.yAxisCurrent[peak]) peak = i;
        assertEquals(eq.freq, profile.xAxisCurrent[peak], eq.freq * 0.01);
        assertEquals(6, profile.yAxisCurrent[peak], 0.1);
        // Far from the band, at 10 kHz, the level is back to 0 dB within 0.05.
        assertEquals(0, dbAt(profile, 10000), 0.05);

        eq.eqGain = 0;
        profile.channels[0].crossover = new Crossover(100, 0, 2, 0, 1000, 0, 4, 0); // HP 12, LP 24 dB/oct
        manager.countAxisXY(0, false, 512, profile);
        // 316 Hz is about the geometric middle of 100 and 1000 Hz (sqrt(100000) ≈ 316.2), where
        // both filters are flat.
        assertEquals(0, dbAt(profile, 316), 0.1);
        assertEquals(-3, dbAt(profile, 1000), 0.2);     // Butterworth: -3 dB at the cutoff
        // 2000 Hz is an octave above the 1000 Hz low pass, so a 4th order filter gives about -24
        // dB.
        assertEquals(-24.1, dbAt(profile, 2000), 0.3);  // 4th order: 24 dB an octave above
        // 50 Hz is an octave below the 100 Hz high pass, so a 2nd order filter gives about -12 dB.
        assertEquals(-12.3, dbAt(profile, 50), 0.3);    // 2nd order high pass: 12 dB an octave below
    }

    @Test
    public void eqOffZeroesTheGainsAndOnRestoresThem() {
        Profile synced = new Profile();                    // the device's settings: EQ off, Rear 125 Hz at -4 dB
        // In frames this band shows as 00 7D (125 Hz) and FF D8 (-40, i.e. -4.0 dB).
        synced.channels[2].eqArray[1].eqGain = synced.channels[3].eqArray[1].eqGain = -4;
        synced.eqBypass = Bypass.BYPASS_ENABLE;
        // The device holds this profile in slot 0, so the tab opens with EQ bypassed and the
        // button reads "EQ OFF".
        View page = openCrossover(synced);
        TextView eqButton = (TextView) page.findViewById(R.id.eqOffButton);
        assertEquals("EQ OFF", eqButton.getText().toString());
        eqButton.performClick();
        // Turning EQ on sends 48 frames with prefix 02: six bypass flags and seven bands for each
        // of six channels (6 + 42).
        sent(device, 48, 2);
        assertEquals(String.join(", ", Collections.nCopies(6, "02 23 00")), sent(device, 6, 2, 0x23));
        // The rear pair's band index 1 comes back with its stored -4 dB.
        assertEquals("02 22 02 02 00 7D 02 44 FF D8", last(device, 2, 0x22, 2, 2));
        assertEquals("EQ ON", eqButton.getText().toString());
        device.clearFrames();

        SeekView band = (SeekView) page.findViewById(R.id.equalizer_frequency_seek_3);
        ((SeekBar) band.findViewById(R.id.SeekBar)).setProgress(18 + 9);
        sent(device, 2, 2, 0x22);
        device.clearFrames();

        // Turning EQ off sets the bypass flag to 01 on all six channels and sends every band with
        // gain 00 00.
        eqButton.performClick();
        sent(device, 48, 2); // EQ bypassed (1) and every band of the six channels sent with gain 0
        assertEquals(String.join(", ", Collections.nCopies(6, "02 23 01")), sent(device, 6, 2, 0x23));
        assertEquals("02 22 00 04 02 EE 02 44 00 00", last(device, 2, 0x22, 0, 4));
        // Channel 5's seventh band, 3E 80 = 16000 Hz, is sent with gain 0 too.
        assertEquals("02 22 05 07 3E 80 02 44 00 00", last(device, 2, 0x22, 5, 7));
        assertEquals("EQ OFF", eqButton.getText().toString());
        // The slider shows 0 while EQ is off, although the +9 dB edit is kept and comes back
        // below.
        assertEquals("0", band.getCenterText());
        assertEquals(Bypass.BYPASS_ENABLE, activity.getCurrentProfile().eqBypass);

        device.clearFrames();
        eqButton.performClick();
        sent(device, 48, 2);
        assertEquals(String.join(", ", Collections.nCopies(6, "02 23 00")), sent(device, 6, 2, 0x23));
        // Turning EQ on again sends the kept gains: front band 4 back to 00 5A (+9 dB).
        assertEquals("02 22 00 04 02 EE 02 44 00 5A", last(device, 2, 0x22, 0, 4));
        // The rear pair's -4 dB returns as well, on channel 3 here.
        assertEquals("02 22 03 02 00 7D 02 44 FF D8", last(device, 2, 0x22, 3, 2));
        assertEquals("9", band.getCenterText());
        assertEquals(Bypass.BYPASS_DISABLE, activity.getCurrentProfile().eqBypass);
    }

    @Test
    public void copyBetweenFrontAndRearAndReset() {
        View page = openCrossover(null);
        Profile profile = activity.getCurrentProfile();
        SeekView band = (SeekView) page.findViewById(R.id.equalizer_frequency_seek_3);
        ((EditText) band.findViewById(R.id.bottom_text)).setText("2.5");
        ((SeekBar) band.findViewById(R.id.SeekBar)).setProgress(18 + 9);
        ((EditText) page.findViewById(R.id.lpFreqEdit)).setText("5000");
        // Tapping the page applies the typed 5000 Hz cutoff; the bottom field set Q to 2.5, 00 FA
        // (250) in the copied frames.
        page.findViewById(R.id.container).performClick();
        sent(device, 2, 2, 0x21);
        device.clearFrames();

        // The copy dialog's positive button copies Front to Rear, the neutral one Rear to Front.
        AlertDialog dialog = copyDialog(page);
        assertEquals("Front → Rear", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // front's band 4 (750 Hz, Q 2.50, +9 dB) and crossover go to channels 2 and 3
        sent(device, 18, 2); // 7 bands and 2 filters for each of the two channels
        assertEquals("02 22 02 04 02 EE 00 FA 00 5A", last(device, 2, 0x22, 2, 4));
        assertEquals("02 22 03 04 02 EE 00 FA 00 5A", last(device, 2, 0x22, 3, 4));
        assertEquals("02 21 02 01 02 01 13 88", last(device, 2, 0x21, 2));
        // The copy also reaches the profile, channel 3's gain and channel 2's low pass.
        assertEquals(9f, profile.channels[3].eqArray[3].eqGain, 0f);
        assertEquals(5000f, profile.channels[2].crossover.getLPFs(), 0f);

        // measureUnit2 switches the page to the Rear pair.
        page.findViewById(R.id.measureUnit2).performClick(); // Rear shows what was copied
        DspDevice.idleFor(300);
        assertEquals("9", band.getCenterText());
        assertEquals("2.5", band.getBottomText());
        assertEquals("5000.0", ((EditText) page.findViewById(R.id.lpFreqEdit)).getText().toString());

        device.clearFrames();
        // Reset acts on the pair on screen: Rear's band 4 gets Q 5.8 (02 44) and gain 0, while
        // Front keeps +9 dB.
        page.findViewById(R.id.fragment_equalize_button_param_reset).performClick();
        // Reset runs after the click returns, so the check waits for the profile to reach 0.
        assertTrue(DspDevice.awaitIdle(() -> profile.channels[2].eqArray[3].eqGain == 0f, 3000));
        sent(device, 4, 2, 0x22); // Q 5.8, then gain 0, for both channels
        assertEquals("02 22 02 04 02 EE 02 44 00 00", last(device, 2, 0x22, 2, 4));
        assertEquals("0", band.getCenterText());
        assertEquals("5.8", band.getBottomText());
        assertEquals(9f, profile.channels[0].eqArray[3].eqGain, 0f);

        page.findViewById(R.id.measureUnit1).performClick(); // Front on screen, then copied to
        DspDevice.idleFor(300);
        assertEquals("9", band.getCenterText());
        device.clearFrames();
        dialog = copyDialog(page);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Rear → Front
        sent(device, 18, 2);
        // Front now holds the reset Rear values: gain 0 and Q 5.8 on both channels.
        assertEquals("02 22 00 04 02 EE 02 44 00 00", last(device, 2, 0x22, 0, 4));
        assertEquals("02 22 01 04 02 EE 02 44 00 00", last(device, 2, 0x22, 1, 4));
        assertEquals(5.8f, profile.channels[1].eqArray[3].eqFactor, 0f);
        assertEquals("0", band.getCenterText());           // the page shows what Front holds now
        assertEquals("5.8", band.getBottomText());
    }

    /** Connects to a device with a password (and these settings, if any), selects the Crossover tab, passes its gate. */
    private View openCrossover(Profile settings) {
        // Each test keeps its own device and activity in these fields for sent and the assertions.
        device = DspDevice.pair().setPassword("123456", "555");
        if (settings != null) {
            device.setSlot(0, "Tuned", new DspCommandManager().convertDspCeoffStructToByteArray(settings.buildWriteStruct()));
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("synced", DspDevice.awaitIdle(() -> TrillionApplication.get().getAppInfo().hasGotPassword, 60000));
        DspDevice.idleFor(300);
        ((TabLayout) activity.findViewById(R.id.foot_tab)).getTabAt(1).select();
        DspDevice.idleFor(300);
        // Selecting the tab opens a password dialog; typing the device's password authorises the
        // session.
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password_edit)).setText("123456");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DspDevice.idleFor(300);
        assertTrue(TrillionApplication.get().getIsAuthorised());
        // The Crossover page is found by its fragment tag.
        return activity.getSupportFragmentManager().findFragmentByTag("fragment[EQUALIZER]_1").getView();
    }

    private static AlertDialog copyDialog(View page) {
        page.findViewById(R.id.fragment_equalize_button_param_copy).performClick();
        DspDevice.idleFor(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for count frames starting with prefix; their payloads, sorted (sender threads may swap two). */
    private static String sent(DspDevice device, int count, int... prefix) {
        // Waits up to 5 s for count matching frames, then idles 100 ms so a stray extra frame
        // would also show in the result.
        DspDevice.awaitIdle(() -> device.frames(prefix).size() >= count, 5000);
        DspDevice.idleFor(100);
        List<String> out = new ArrayList<>();
        for (DspDevice.Frame f : device.frames(prefix)) out.add(DspDevice.hex(f.payload));
        Collections.sort(out);
        return String.join(", ", out);
    }

    private static String last(DspDevice device, int... prefix) {
        // The prefix bytes after 02 22 pick channel and band, e.g. (2, 0x22, 2, 4) is channel 2
        // band 4.
        return DspDevice.hex(device.lastFrame(prefix).payload);
    }

    /** The curve's level (dB) at its point nearest to hz. */
    private static double dbAt(Profile profile, double hz) {
        int best = 0;
        double[] x = profile.xAxisCurrent;
        // Distance is compared as |ln(x / hz)|, nearest on a log axis: for 1000 Hz a point at 1100
        // (0.095) beats one at 900 (0.105).
        for (int i = 0; i < 512; i++) if (Math.abs(Math.log(x[i] / hz)) < Math.abs(Math.log(x[best] / hz))) best = i;
        return profile.yAxisCurrent[best];
    }
}
