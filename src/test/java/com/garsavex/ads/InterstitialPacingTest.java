package com.garsavex.ads;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.garsavex.AppTestCase;
import com.garsavex.R;
import com.garsavex.activities.DownloadedGuides;
import com.garsavex.activities.Screens;
import com.garsavex.activities.fragments.ContainerDialogFragment;
import com.garsavex.activities.placedetail.PlaceDetailActivity;

import org.junit.Test;


import static org.junit.Assert.assertEquals;

/**
 * Paging through the places of an unpaid guide counts one interstitial action per page, although the
 * ad stand-in fills no ad; the upgrade dialog comes at every third multiple of the trigger (15), not before.
 */
public class InterstitialPacingTest extends AppTestCase {

    @Test
    public void upgradeDialogComesAtTheFifteenthAction() throws Exception {
        PlaceDetailActivity activity = DownloadedGuides.openPlaces(DownloadedGuides.download(DownloadedGuides.VIENNA), 1001, 1002);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.PoiDetailActivity_FragmentPager);
        // the first page shown counts as the first action
        waitFor(() -> {
            Screens.passTime();
            return GuideInternalInterstitialAdPresenter.getActionCount() == 1;
        });

        for (long count = 2; count <= 15; count++) {
            pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0, false);
            for (int i = 0; i < 3; i++) {
                Screens.passTime();
            }
            assertEquals(count, GuideInternalInterstitialAdPresenter.getActionCount());
            assertEquals("dialog at " + count, count == 15, isDialogShown(activity));
        }
    }

    private static boolean isDialogShown(PlaceDetailActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContainerDialogFragment) {
                return true;
            }
        }
        return false;
    }
}
