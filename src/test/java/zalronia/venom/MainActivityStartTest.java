/*
 * Starts MainActivity under Robolectric and checks what the first screen shows and what it asks
 * for. The first test drives the activity through setup, then reads the toolbar, the footer tabs
 * with their custom title views, the fragment in the content container, the volume bar and the
 * last permission request. The second grants location and storage first, enables the default
 * Bluetooth adapter and advances the main looper to see discovery begin.
 */
package zalronia.venom;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import zalronia.venom.fragments.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startShowsHomeWithFourTabsAndToolbarAndAsksForLocation() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // views are laid out and measured before the checks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertNotNull(activity.getSupportActionBar());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.foot_tab);
        assertEquals(4, tabs.getTabCount());
        String[] titles = new String[4];
        for (int i = 0; i < 4; i++) {
            // Each tab carries a custom view and the title is read from its tab_title child, so a
            // tab without a custom view fails here with a NullPointerException.
            titles[i] = ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_title)).getText().toString();
        }
        assertEquals(Arrays.asList(activity.getString(R.string.home), activity.getString(R.string.crossover),
                activity.getString(R.string.delay), activity.getString(R.string.channel)), Arrays.asList(titles));
        // Position 0, the Home tab, is selected on start.
        assertEquals(0, tabs.getSelectedTabPosition());

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof HomeFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_container).isVisible());
        View bar = activity.findViewById(R.id.volumeStepView);   // volume 0 of 40: the grey front covers it all
        assertTrue(bar.getHeight() > 0);
        // Equal heights mean the front view spans the whole bar when nothing is filled.
        assertEquals(bar.getHeight(), bar.findViewById(R.id.volumeStepFront).getHeight());

        // Only the most recent request is examined, and the location permission may share it with
        // others.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void withLocationGrantedStartStartsTheScan() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // Permissions are granted before the activity is built, so no request stands between start
        // and scanning.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Discovery is not begun synchronously during setup; it waits for a delayed main-looper
        // step.
        assertFalse(adapter.isDiscovering());
        // Advances the virtual clock 1500 ms, running every main-thread task due by then, which
        // must include the scan start.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(adapter.isDiscovering());
    }
}
