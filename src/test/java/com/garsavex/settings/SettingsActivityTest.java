package com.garsavex.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.activities.Screens;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings screen: tapping the metric units row switches the app's distances from miles to kilometres. */
public class SettingsActivityTest extends AppTestCase {

    @Test
    public void metricUnitsRowSwitchesTheDistanceUnits() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        View metricUnits = row(list, activity.getString(R.string.settings_metric_units_title));
        assertTrue(metricUnits.findViewById(R.id.SettingListItem_Toggle).isShown());
        // a US device starts with miles
        assertEquals("1.0 mi", DecorationHelper.getDefaultDistanceFormatter().format(1609.344, DistanceUnit.METERS));

        metricUnits.performClick();
        idle();
        assertEquals("1.6 km", DecorationHelper.getDefaultDistanceFormatter().format(1609.344, DistanceUnit.METERS));
        assertTrue(((android.widget.CompoundButton) row(list, activity.getString(R.string.settings_metric_units_title)).findViewById(R.id.SettingListItem_Toggle)).isChecked());
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.textsOf(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }
}
