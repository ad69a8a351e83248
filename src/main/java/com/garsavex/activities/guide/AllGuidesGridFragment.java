package com.garsavex.activities.guide;

import android.content.res.Resources;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.Asyncer;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The "Guides" page of the start screen: the user's own guides followed by all other listed
 * guides. The first load and swiping down refresh the list from the server; swiping down also
 * syncs the user's guides.
 */
public class AllGuidesGridFragment extends AbstractGuideGridFragment {

    /**
     * Posted each time the guides have been loaded into the grid.
     */
    public static class GuidesLoadedEvent {
    }

    @Override
    protected ScreenView getScreenView() {
        return StaticScreenView.GUIDES;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.tab_title_guides);
    }

    @Override
    protected List<GuideGridCardModel> onLoadGuides(boolean initial) {
        // The first load fetches the server's list, as PackageGridFragment.onStart fetches the
        // packages; until then the list is the one stored with the app.
        if (initial) {
            GuideManager.getInstance().refreshServerListedGuides(UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
        }
        final GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
        final List<GuideDataModel> guides = new ArrayList<>(guideList.getImmutableMyGuidesList());
        guides.addAll(guideList.getImmutableOtherGuidesList());
        final List<GuideGridCardModel> cards = new ArrayList<>(guides.size());
        for (GuideDataModel guide : selectGuides(guides)) {
            cards.add(new GuideCardModel(guide));
        }
        return cards;
    }

    /**
     * The guides to show, in their order; here all of them.
     */
    protected List<GuideDataModel> selectGuides(List<GuideDataModel> guides) {
        return guides;
    }

    @Override
    protected void onGuideLoadingComplete() {
        EventBus.getDefault().post(new GuidesLoadedEvent());
    }

    @Override
    protected String onGetEmptyMessage() {
        return getString(R.string.results_empty_default_message);
    }

    @Override
    protected boolean supportsSwipeRefresh() {
        return true;
    }

    @Override
    public void onRefresh() {
        AnalyticsManager.getInstance().logGuidesPulledToRefresh();
        Asyncer.doAsync(new RefreshAndSyncAllGuidesListTask(UserAccountManager.getInstance().getSignedInUserId(), getLanguage()));
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RefreshAndSyncAllGuidesFinishedEvent event) {
        setRefreshing(false);
        startGuidesLoading();
    }
}
