/*
 * Header card that shows whether a guide has a major update pending and whether its map and photos
 * are downloaded. The constructor registers the item with EventBus and calls refresh(). refresh()
 * reads the update and photo state at once, then starts a background task that checks the database
 * for maps and posts a MapDownloadStatusEvent. The main-thread handler stores the result, clears
 * the refreshing flag and tells the adapter to rebind this item's position. onDestroy() must be
 * called to unregister from EventBus.
 */
package com.garsavex.sscdisplay;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.Guide;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

public class SscGuideDownloadStatusItem extends SscDisplayItem<SscGuideDownloadStatusItem.SscGuideDownloadStatusViewHolder> {
    private final Guide guide;
    private boolean mapDownloaded;
    private boolean photosDownloaded;
    private boolean guideMajorUpdatePending;
    /**
     * True from refresh() until a map event for this guide arrives. It blocks overlapping
     * refreshes and makes the handler ignore events that nobody asked for.
     */
    private boolean refreshing;

    public SscGuideDownloadStatusItem(Guide guide, int primaryColor) {
        super(null, null, primaryColor);
        this.guide = guide;

        // The base chapter is null, so equality uses this title. Including the guide title keeps
        // status items for different guides unequal.
        setTitle("Guide Download Status " + guide.getTitle());

        // Registration comes before refresh(), so the event posted by the background task cannot
        // arrive before this item is listening.
        EventBus.getDefault().register(this);

        refresh();
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_guide_download_status_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscGuideDownloadStatusViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscGuideDownloadStatusViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        holder.contentContainer.setBackgroundColor(getPrimaryColor());
        holder.action.setTextColor(getPrimaryColor());

        // A warning icon shows when a major update is pending, otherwise a check. Map and photos
        // show a check or an empty tintable circle.
        holder.guideIndicator.setImageResource(guideMajorUpdatePending ? R.drawable.ic_warning_accent_secondary_48dp
                : R.drawable.ic_check_circle_white_48dp);
        holder.mapIndicator.setImageResource(mapDownloaded ? R.drawable.ic_check_circle_white_48dp
                : R.drawable.bg_circle_tintable);
        holder.photosIndicator.setImageResource(photosDownloaded ? R.drawable.ic_check_circle_white_48dp
                : R.drawable.bg_circle_tintable);
        // The action reads "manage" only when both map and photos are downloaded.
        holder.action.setText(mapDownloaded && photosDownloaded ? R.string.common_manage
                : R.string.guide_download_status_action);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends EventBus's reference to this item; without it the item would keep receiving map
        // events.
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(MapDownloadStatusEvent event) {
        // Every registered status item receives every event, so each one keeps only events for its
        // own guide and only while its own check is pending.
        if (!refreshing || event.guideId != guide.getGuideId())
            return;

        mapDownloaded = event.mapDownloaded;
        // Cleared before the adapter check, so a later refresh() can run even if no adapter is
        // attached yet.
        refreshing = false;

        SscGridAdapter sscAdapter = getSscAdapter();

        if (sscAdapter == null)
            return;

        // Looks up this exact instance, not an equal one, because equality by title could match a
        // different item. Returns -1 if the item has left the adapter's data, and then nothing is
        // notified.
        final int index = CollectionUtils.indexOfFirst(sscAdapter.getDataSource(),
                new Predicate<SscDisplayItem>() {
                    @Override
                    public boolean apply(SscDisplayItem targetedItem) {
                        return targetedItem == SscGuideDownloadStatusItem.this;
                    }
                });

        if (index != -1) {
            sscAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getSpanCount(int spanCount) {
        return spanCount;
    }

    /**
     * final because the constructor calls it. A call made while a map check is pending returns
     * without rereading the update or photo state either.
     */
    public final void refresh() {
        if (refreshing)
            return;

        refreshing = true;

        GuideDataModel guideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guide.getGuideId());

        // A guide with no data model counts as having no pending update and no downloaded photos.
        this.guideMajorUpdatePending = guideDataModel != null && guideDataModel.isMajorUpdatePending();

        this.photosDownloaded = guideDataModel != null && guideDataModel.getLastDownloadedPhotos() != null;

        // The map check hits the database, so it runs off the main thread and reports back via EventBus.
        new CheckMapDownloaded(guide.getGuideId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static class SscGuideDownloadStatusViewHolder extends RecyclerView.ViewHolder {
        final View contentContainer;
        final TextView action;
        final View primaryTapDetector;
        final ImageView guideIndicator;
        final ImageView mapIndicator;
        final ImageView photosIndicator;

        SscGuideDownloadStatusViewHolder(View itemView) {
            super(itemView);
            this.contentContainer = itemView.findViewById(R.id.content);
            this.action = (TextView) itemView.findViewById(R.id.action);
            this.primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
            this.guideIndicator = (ImageView) itemView.findViewById(R.id.guide_indicator);
            this.mapIndicator = (ImageView) itemView.findViewById(R.id.map_indicator);
            this.photosIndicator = (ImageView) itemView.findViewById(R.id.photos_indicator);
        }
    }

    private static class MapDownloadStatusEvent {
        final int guideId;
        final boolean mapDownloaded;

        private MapDownloadStatusEvent(int guideId, boolean mapDownloaded) {
            this.guideId = guideId;
            this.mapDownloaded = mapDownloaded;
        }
    }

    /**
     * Static, so the task holds only the guide id and never the item. The result reaches the item
     * only through EventBus.
     */
    private static class CheckMapDownloaded extends AsyncTask<Void, Void, Void> {
        final int guideId;

        private CheckMapDownloaded(int guideId) {
            this.guideId = guideId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If the query fails, the map counts as not downloaded and the event is still posted,
            // so the waiting item still clears its refreshing flag.
            boolean mapDownloaded = false;
            try {
                mapDownloaded = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().hasAnyDownloaded(guideId);
            } catch (SQLException e) {
                TwLog.e(getClass(), "Could not check if we have maps downloaded for guide: " + guideId);
            }
            EventBus.getDefault().post(new MapDownloadStatusEvent(guideId, mapDownloaded));
            return null;
        }
    }
}
