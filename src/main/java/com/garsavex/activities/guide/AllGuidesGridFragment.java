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
 * guides. Swiping down refreshes the list from the server and syncs the user's guides.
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
        final GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
        final List<GuideDataModel> myGuides = guideList.getImmutableMyGuidesList();
        final List<GuideDataModel> otherGuides = guideList.getImmutableOtherGuidesList();
        final List<GuideGridCardModel> cards = new ArrayList<>(myGuides.size() + otherGuides.size());
        for (GuideDataModel guide : myGuides) {
            cards.add(new GuideCardModel(guide));
        }
        for (GuideDataModel guide : otherGuides) {
            cards.add(new GuideCardModel(guide));
        }
        return cards;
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
