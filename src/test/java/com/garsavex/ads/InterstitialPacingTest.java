package com.garsavex.ads;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.garsavex.AppState;
import com.garsavex.AppTestCase;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.DownloadedGuides;
import com.garsavex.activities.Screens;
import com.garsavex.activities.fragments.ContainerDialogFragment;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.ads.admob.AdMobAdProvider;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * Ads on the place screen of an unpaid guide: the banner and the interstitial are requested from the
 * ad network the server names and left unfilled by the ad stand-in. Paging through the places counts
 * one interstitial action per page all the same; the upgrade dialog comes at every third multiple of
 * the trigger (15), not before.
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

    /**
     * With the server's configuration, as the app's start fetches it, and the developer option that
     * toasts each ad request: the default ad units are asked for, as the remote config names no A/B
     * variant, and no banner shows.
     */
    @Test
    public void bannerAndInterstitialAreRequestedAndLeftUnfilled() throws Exception {
        RuntimeEnvironment.getApplication();
        ServerConfig.refresh();
        waitFor(() -> AppState.getInstance().getServerConfig().isStatusOK());
        DataController.getInstance().getUserSharedPreferences().setShowAdRequestToast(true);

        PlaceDetailActivity activity = DownloadedGuides.openPlaces(DownloadedGuides.download(DownloadedGuides.VIENNA), 1001);
        String request = "AdMobAdProvider requesting ad:\nca-app-pub-0000000000000000/100000000";
        waitFor(() -> ShadowToast.showedToast(request + "1, test ad = false") && ShadowToast.showedToast(request + "2, test ad = false"));
        Screens.passTime();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.TwBannerAdContainer)).getChildCount());
    }

    /** An interstitial for a guide download, with the screen to open after it: the caller's listener hears the unfilled load. */
    @Test
    public void guideDownloadInterstitialTellsTheCallersListener() throws Exception {
        Guide vienna = DownloadedGuides.download(DownloadedGuides.VIENNA);
        PlaceDetailActivity activity = DownloadedGuides.openPlaces(vienna, 1001);
        final String[] failure = new String[1];
        new AdMobAdProvider().loadInterstitialAd(activity, new Intent(), vienna, Placement.GUIDE_DOWNLOAD, new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdFailedToLoad(String reason) {
                failure[0] = reason;
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }
        });
        waitFor(() -> failure[0] != null);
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
