/*
 * Exercises saving the current Profile to a .ceoff file under AppUtils.APP_PATH, listing and
 * loading such files, deleting and sharing them, and opening one through a VIEW intent. The tests
 * drive the real pages through the footer tabs and dialogs, then check the files on disk, the
 * frames a simulated DspDevice receives, the toasts and the texts each page shows. fill() gives
 * the channels distinct values, and the expected frame list and showsProfile() are derived from
 * the same formulas, so the three must change together.
 */
package zalronia.venom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.net.*;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

import zalronia.venom.device.DspDevice;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.*;
import zalronia.venom.fragments.*;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.view.BaseDelayChannelView;

/** Jobs 4-6: save a profile to a .ceoff file; list, load and send, delete, share it; open one with the app. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFilesTest {

    private final File dir = new File(AppUtils.APP_PATH);   // outlives the test: cleared before and after

    @Before
    @After
    public void freshInstall() {
        // Annotated with both Before and After, so each test starts and ends without the app
        // directory.
        deleteTree(dir);
    }

    @Test
    public void savedFileLoadsFromTheListSendsEverySettingAndThePagesShowIt() {
        // The device starts with source 2 and volumes 25 and 14, which come back as the first
        // frames of the load.
        DspDevice device = DspDevice.pair().setSource(2).setMainVolume(25).setSubVolume(14);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(DspDevice.awaitIdle(() -> TrillionApplication.get().getAppInfo().hasGotPassword, 60000));
        // Skips the password gate so the pages act without dialogs.
        TrillionApplication.get().setIsAuthorised(true);
        // Visiting tabs 1 to 3 builds each page's fragment so page() can find it, and ending on 0
        // brings Home back to the front.
        for (int tab : new int[]{1, 2, 3, 0}) select(a, tab);   // every page built
        fill(a.getCurrentProfile());

        // Nothing exists yet, so the save must create the directory.
        assertFalse(dir.exists());
        click(page(a, HomeFragment.class), R.id.fragment_home_button_save_file);
        saveAs("Road");
        toast(a, R.string.fragment_home_save_file_success_toast);
        // The exact byte length pins the file format; any change to the saved struct changes it.
        assertEquals(811, new File(dir, "Road.ceoff").length());

        a.getCurrentProfile().buildFromDspCeoff(new Profile().buildWriteStruct());   // back to defaults
        device.clearFrames();
        click(page(a, HomeFragment.class), R.id.fragment_home_button_open_file);
        // Position 0 is the only row; the click opens a dialog whose confirm button loads the file
        // and sends it.
        fileList(a, 1).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
        // The result is not checked because the list comparison below fails if frames are absent;
        // 70 is 4 global frames plus 6 channels of 11 each.
        DspDevice.awaitIdle(() -> device.frames().size() >= 70, 30000);
        DspDevice.idleFor(300);
        toast(a, R.string.dialog_synced_setting_success);

        // main 25, sub 14, EQ off, source 4CH; per channel HPF, LPF, gain, delay, 7 bands (Hz, dB*10, ms*100, Q*100)
        List<String> expected = new ArrayList<>(Arrays.asList("050319", "05040E", "022301", "050202"));
        // k pairs channels 0-1, 2-3 and 4-5 as fill() does; for i 3, k is 1, so HPF 60 is 003C and
        // LPF 9000 is 2328 with bypass byte 01.
        for (int i = 0; i < 6; i++) {
            int k = i / 2;
            expected.add(String.format("0220%02X000201%04X", i, 50 + 10 * k));
            expected.add(String.format("0221%02X%02X0301%04X", i, k == 1 ? 1 : 0, 8000 + 1000 * k));
            // The gain frame uses i + 1 where the others use i. For i 3: 04, gain -40 masked to 16
            // bits as FFD8, 00 because channel 3 is the muted one in fill(), and FF because 3 is
            // odd.
            expected.add(String.format("0225%02X%04X%02X%02X", i + 1, -10 * (i + 1) & 0xFFFF, i == 3 ? 0 : 1, i % 2 == 0 ? 1 : 255));
            // Delay in ms times 100: for i 3, 0.25 × 4 = 1.0 ms gives 100, written 0064.
            expected.add(String.format("0224%02X%04X", i, 25 * (i + 1)));
            for (int j = 0; j < 7; j++) {
                // For i 3 and band 1: frequency 101 (0065), Q 1.0 as 100 (0064) and gain -2 dB as
                // -20, masked to FFEC.
                expected.add(String.format("0222%02X%02X%04X%04X%04X", i, j + 1, 100 * (j + 1) + k, 100 + 50 * j, 10 * (j - 3 + k) & 0xFFFF));
            }
        }
        List<String> got = new ArrayList<>();
        // Payloads are compared as hex without spaces, in send order.
        for (DspDevice.Frame f : device.frames()) got.add(DspDevice.hex(f.payload).replace(" ", ""));
        assertEquals(expected, got);
        // The load restored the saved EQ setting and recorded the file name without its extension.
        assertEquals(Bypass.BYPASS_ENABLE, a.getCurrentProfile().eqBypass);
        assertEquals("Road", a.getCurrentProfile().openFileName);
        showsProfile(a);   // the hidden pages took it
    }

    @Test
    public void everyPageSavesAndAsksBeforeOverwriting() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Indexed by tab - 1, so tab 1 is the equalizer page, 2 Delay and 3 Channel.
        Class<?>[] pages = {EqualizerFragment.class, DelayFragment.class, ChannelFragment.class};
        for (int tab = 1; tab <= 3; tab++) {
            select(a, tab);
            click(page(a, pages[tab - 1]), R.id.fragment_home_button_save_file);
            saveAs("Page" + tab);
            toast(a, R.string.fragment_home_save_file_success_toast);
        }
        click(page(a, HomeFragment.class), R.id.fragment_home_button_save_file);
        saveAs("");                                        // an empty name saves nothing
        // The empty name wrote nothing, so only the three page files are present.
        assertEquals(3, dir.list().length);

        a.getCurrentProfile().channels[0].gain = -7;
        // The Channel page saves the whole profile, including the changed gain.
        click(page(a, ChannelFragment.class), R.id.fragment_home_button_save_file);
        saveAs("Page1");
        Dialog ask = ShadowDialog.getLatestDialog();
        // texts() appends a space after each text, hence the trailing space after the message.
        assertEquals("File exit, Do you want to overwrite this file? ", texts(ask.getWindow().getDecorView(), android.R.id.message));
        // button1 is the positive button; it confirms the overwrite.
        ask.findViewById(android.R.id.button1).performClick();
        DspDevice.idleFor(100);
        // The gain array read back from the overwritten file holds -7 at index 2.
        assertEquals(-7f, new DspCommandManager().readFromLocalFile(dir + "/Page1.ceoff").gain[2], 0f);
    }

    @Test
    public void fileListDeletesSharesWithANetworkAndRefusesAFileThatIsGone() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir.mkdirs();
        // Of these four entries the list is expected to show two: notes.txt and the bare ".ceoff"
        // are left out.
        for (String name : new String[]{"B.ceoff", "A.ceoff", "notes.txt", ".ceoff"}) new File(dir, name).createNewFile();
        click(page(a, HomeFragment.class), R.id.fragment_home_button_open_file);
        ListView list = fileList(a, 2);
        File b = new File(dir, "B.ceoff");
        // Rows are expected in name order, A first, though B was created first.
        assertEquals(Arrays.asList(new File(dir, "A.ceoff"), b), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        View files = page(a, FileListFragment.class);
        // Opening the share bar for B before deleting A lets the test check that the list refresh
        // closes it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.share_button).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.trash_button).performClick();
        // Deletion finishes asynchronously; the wait ends when only B is left.
        assertTrue(DspDevice.awaitIdle(() -> list.getAdapter().getCount() == 1, 5000));
        assertFalse(new File(dir, "A.ceoff").exists());
        assertEquals("the refresh closes the share bar", View.GONE, files.findViewById(R.id.shareLayout).getVisibility());

        // After the refresh B is row 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.share_button).performClick();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With no active network the email share must stop at a toast instead of starting an
        // activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        files.findViewById(R.id.shareEmailImage).performClick();
        toast(a, R.string.network_disconnect);
        shadowOf(cm).setActiveNetworkInfo(network);
        // Drops earlier started intents so the next one read is the email chooser.
        app.clearNextStartedActivities();
        files.findViewById(R.id.shareEmailImage).performClick();
        // The chooser wraps the real intent in EXTRA_INTENT.
        Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);   // chooser
        assertEquals(Uri.fromFile(b), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        files.findViewById(R.id.shareWechatImage).performClick();
        // The second share option starts its intent directly, aimed at a fixed package and
        // carrying the same file.
        Intent wechat = app.getNextStartedActivity();
        assertEquals("com.tencent.mm", wechat.getPackage());
        assertEquals(Uri.fromFile(b), wechat.getParcelableExtra(Intent.EXTRA_STREAM));

        // A distinct gain that a load would overwrite.
        a.getCurrentProfile().channels[0].gain = -4;
        assertTrue(b.delete());   // a listed file removed meanwhile: nothing loads
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
        DspDevice.idleFor(300);
        toast(a, R.string.dialog_synced_setting_failed);
        // The failed load left the profile and its file name untouched.
        assertEquals(-4f, a.getCurrentProfile().channels[0].gain, 0f);
        assertNull(a.getCurrentProfile().openFileName);
    }

    @Test
    public void aCeoffFileOpenedWithTheAppIsLoadedOnStartAndOnNewIntent() {
        Profile saved = new Profile();
        fill(saved);
        dir.mkdirs();
        DspCommandManager manager = new DspCommandManager();
        // Writes the file directly through DspCommandManager, bypassing the pages.
        manager.saveProfileToLocalFile(dir + "/Shared.ceoff", saved.buildWriteStruct());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "Shared.ceoff")));
        // The VIEW intent is the launch intent, so the load happens during start-up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        MainActivity a = controller.get();
        // the file loads in a later main-thread step; eqBypass is the last field it sets
        assertTrue(DspDevice.awaitIdle(() -> a.getCurrentProfile().eqBypass == Bypass.BYPASS_ENABLE, 5000));
        // The pages are built after the load, so they must show the loaded values.
        for (int tab : new int[]{1, 2, 3, 0}) select(a, tab);
        showsProfile(a);

        saved.channels[3].gain = -9;
        saved.eqBypass = Bypass.BYPASS_DISABLE;
        manager.saveProfileToLocalFile(dir + "/Other.ceoff", saved.buildWriteStruct());
        // newIntent hands a second file to the running activity; the changed bypass value shows
        // when it has loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "Other.ceoff"))));
        assertTrue(DspDevice.awaitIdle(() -> a.getCurrentProfile().eqBypass == Bypass.BYPASS_DISABLE, 5000));
        assertEquals(-9f, a.getCurrentProfile().channels[3].gain, 0f);
    }

    /** Distinct values per channel (pairs share their EQ bands and crossover). */
    private static void fill(Profile p) {
        for (int i = 0; i < 6; i++) {
            Channel c = p.channels[i];
            int k = i / 2;
            // Channels 2 and 3 share k 1, so both get HPF 60 and LPF 9000 with the LP bypass set.
            c.crossover.setHPFs(50 + 10 * k); c.crossover.setHPSlope(2); c.crossover.setHpBypass(0);
            c.crossover.setLPFs(8000 + 1000 * k); c.crossover.setLPSlope(3); c.crossover.setLpBypass(k == 1 ? 1 : 0);
            c.gain = -(i + 1); c.delay = 0.25f * (i + 1);
            c.mute = i == 3 ? MuteStatus.MUTE : MuteStatus.UN_MUTE;
            c.phase = i % 2 == 0 ? Phase.POSITIVE_PHASE : Phase.NEGATIVE_PHASE;
            // Band j gets frequency 100(j+1)+k, gain j-3+k dB and Q 1+0.5j; band 7 of the first
            // pair is 700 Hz, 3 dB, Q 4.0.
            for (int j = 0; j < 7; j++) c.eqArray[j] = new Eq(100 * (j + 1) + k, j - 3 + k, 1 + 0.5f * j);
        }
        p.eqBypass = Bypass.BYPASS_ENABLE;
    }

    /** fill()'s values on the Crossover (first pair, band 7), Delay and Channel (channel 3) pages. */
    private static void showsProfile(MainActivity a) {
        // The equalizer page shows the first pair's crossover, and its seventh seek view band 7.
        View eq = page(a, EqualizerFragment.class), band7 = eq.findViewById(R.id.equalizer_frequency_seek_6);
        BaseDelayChannelView delay = page(a, DelayFragment.class).findViewById(R.id.rr_customise_right);
        BaseDelayChannelView gain = page(a, ChannelFragment.class).findViewById(R.id.rr_customise_right);
        // Traced for channel index 3: delay 0.25 × 4 = 1.0, gain -4.0 and, being odd, negative
        // phase shown as 180.0; slopes 2 and 3 display as 12 and 18 dB/oct.
        assertEquals("50.0 12 dB/oct 8000.0 18 dB/oct 700 3 4.0 1.0 -4.0 180.0", texts(eq, R.id.hpFreqEdit, R.id.hpSlopeButton,
                R.id.lpFreqEdit, R.id.lpSlopeButton) + texts(band7, R.id.top_text, R.id.center_text, R.id.bottom_text)
                + delay.getDbText() + " " + gain.getDbText() + " " + gain.getAngleText());
    }

    private static void select(MainActivity a, int tab) {
        ((TabLayout) a.findViewById(R.id.foot_tab)).getTabAt(tab).select();
        // 100 ms lets the tab's fragment transaction settle.
        DspDevice.idleFor(100);
    }

    private static View page(MainActivity a, Class<?> type) {
        // Returns the view of the first fragment of that class the manager lists, hidden ones
        // included.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ListView fileList(MainActivity a, int rows) {
        ListView list = (ListView) page(a, FileListFragment.class).findViewById(R.id.file_list);
        // The adapter is set asynchronously, so the wait checks both that it exists and its row
        // count.
        assertTrue(DspDevice.awaitIdle(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows, 5000));
        return list;
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        DspDevice.idleFor(300);   // the buttons' 200 ms debounce
    }

    private static void saveAs(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragment_home_save_file_edit)).setText(name);
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        DspDevice.idleFor(100);
    }

    private static void toast(MainActivity a, int id) {
        // Compares only with the latest toast, so earlier toasts do not count.
        assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private static String texts(View v, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(((TextView) v.findViewById(id)).getText()).append(' ');
        return sb.toString();
    }

    private static void deleteTree(File f) {
        // listFiles gives null for a plain file or an absent path, which ends the recursion;
        // delete's result is ignored, so an absent directory passes.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
