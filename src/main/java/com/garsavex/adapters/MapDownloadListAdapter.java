package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.DateHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.LocationMapEntry;

import java.util.Date;

/**
 * Rows of the map entries of a guide: the name, then the last update date with a check for a
 * downloaded map, or the download size for a map that is not on the device yet.
 */
public class MapDownloadListAdapter extends BaseCollectionViewAdapter<LocationMapEntry, MapDownloadListAdapter.MapEntryViewHolder> {

    static class MapEntryViewHolder extends BaseCollectionViewAdapter.ViewHolder {
        final TextView mTitle;
        final TextView mSubtitle;
        final View mCheckDownloaded;

        MapEntryViewHolder(View itemRootView) {
            super(itemRootView);
            mTitle = (TextView) itemRootView.findViewById(R.id.MapEntryItem_Title);
            mSubtitle = (TextView) itemRootView.findViewById(R.id.MapEntryItem_Subtitle);
            mCheckDownloaded = itemRootView.findViewById(R.id.MapEntryItem_CheckDownloaded);
        }
    }

    public MapDownloadListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutResId(LocationMapEntry object) {
        return R.layout.item_new_map_entry;
    }

    @Override
    public MapEntryViewHolder onCreateViewHolder(LocationMapEntry object, View layoutView) {
        return new MapEntryViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(int position, LocationMapEntry object, MapEntryViewHolder viewHolder) {
        viewHolder.mTitle.setText(object.getName());
        // A lastUpdated of 0 means the map is not on the device yet.
        if (object.getLastUpdated() > 0) {
            String updated = DateHelper.getFormattedDate(getApplicationContext(), new Date(object.getLastUpdated()));
            viewHolder.mSubtitle.setText(getString(R.string.data_mgmt_download_last_update, updated));
            viewHolder.mCheckDownloaded.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mSubtitle.setText(StringUtils.getReadableFileSize(object.getFileSize(), "#"));
            viewHolder.mCheckDownloaded.setVisibility(View.INVISIBLE);
        }
    }
}
