/*
 * Checks the adaptive-columns setting from start to finish: it launches the launcher activity,
 * opens the settings screen from the menu, and toggles the first preference row. Because the grid
 * only picks up the setting on a fresh launch, the test launches again after each toggle. A second
 * test calls calculateSpanCount directly on a bare RecyclerView whose width is set by hand.
 */
package com.Meldetra.djlealealemilo.viral;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen turns adaptive columns off and on for the track grid.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit creates a new test instance for each test, so the ServiceHost constructor clears the
     * leftover static state before every test.
     */
    private final ServiceHost host = new ServiceHost();

    /**
     * Starts the launcher activity and waits for the tracks in its grid.
     */
    private Audioplayer_1603750197_28e53eadd0 launch() {
        // This must run before setup so that the activity's bindService call receives the cache
        // service's binder.
        host.bindAudioCache();
        ActivityController<Audioplayer_1603750197_28e53eadd0> controller =
                Robolectric.buildActivity(Audioplayer_1603750197_28e53eadd0.class).setup();
        LauncherActivityTest.launch(host, controller);
        return controller.get();
    }

    private static int columns(Audioplayer_1603750197_28e53eadd0 launcher) {
        RecyclerView trackGrid = (RecyclerView) launcher.findViewById(R.id.track_grid);
        return ((GridLayoutManager) trackGrid.getLayoutManager()).getSpanCount();
    }

    private boolean adaptiveColumns() {
        return PreferenceManager.getDefaultSharedPreferences(host.application).getBoolean("adaptive_columns", false);
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void theSettingGivesAWideTrackGridMoreColumnsOrTheStartingCount() {
        Audioplayer_1603750197_28e53eadd0 launcher = launch();
        assertTrue(columns(launcher) > 2);

        shadowOf(launcher).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        View row = list.getChildAt(0);
        TextView title = (TextView) row.findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.adaptive_columns_title), title.getText().toString());
        // The long title wraps
        assertTrue(title.getMaxLines() > 1);
        // The stored value is already true before any click; the false fallback would only show if
        // nothing had been stored.
        assertTrue(adaptiveColumns());

        // The grid takes the setting when it is laid out again, as in a new launch
        row.performClick();
        assertFalse(adaptiveColumns());
        // The new launch calls bindAudioCache again, and service() returns the same
        // AudioCacheService instance that is kept in the host's map.
        assertEquals(2, columns(launch()));
        row.performClick();
        assertTrue(adaptiveColumns());
        assertTrue(columns(launch()) > 2);
    }

    @Test
    public void calculateSpanCountKeepsColumnsNearTheWidthOfTheStartingColumns() {
        // The default display is 320 pixels wide, so two columns aim at 160 pixels each
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(host.application, 2);
        RecyclerView recycler = new RecyclerView(host.application);
        // The manager is never attached with setLayoutManager; it reaches the RecyclerView only
        // through recyclerRef, and layout fixes that view's width before each calculation.
        manager.recyclerRef = new WeakReference<>(recycler);
        recycler.layout(0, 0, 800, 100);
        // 800 pixels divided by the 160-pixel target gives 5 columns.
        assertEquals(5, manager.calculateSpanCount(2));
        recycler.layout(0, 0, 320, 100);
        assertEquals(2, manager.calculateSpanCount(2));
        // At most nine counts are tried
        recycler.layout(0, 0, 100000, 100);
        // 100000 / 160 would be 625 columns, but the result stops at 10.
        assertEquals(10, manager.calculateSpanCount(2));
    }
}
