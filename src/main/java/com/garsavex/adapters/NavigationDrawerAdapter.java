/*
 * Binds each navigation item's icon and title into a drawer row. Above some rows it also shows a
 * section divider, chosen by position from a list the caller sets.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.navigation.NavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the navigation drawer: icon and title of each {@link NavigationItem}, with a section
 * divider above the rows whose positions are given as section divider indices.
 */
public class NavigationDrawerAdapter extends BaseCollectionViewAdapter<NavigationItem, NavigationDrawerAdapter.NavigationItemViewHolder> {

    static class NavigationItemViewHolder extends BaseCollectionViewAdapter.ViewHolder {
        final View mSectionDivider;
        final ImageView mIcon;
        final TextView mTitle;

        NavigationItemViewHolder(View itemRootView) {
            super(itemRootView);
            mSectionDivider = itemRootView.findViewById(R.id.NavigationDrawerItem_SectionDivider);
            mIcon = (ImageView) itemRootView.findViewById(R.id.NavigationDrawerItem_Icon);
            mTitle = (TextView) itemRootView.findViewById(R.id.NavigationDrawerItem_Title);
        }
    }

    /**
     * Starts empty so that binding works before any indices are set; contains then finds nothing
     * and no divider shows.
     */
    private List<Integer> mSectionDividerIndices = new ArrayList<>();

    public NavigationDrawerAdapter(Activity activity) {
        super(activity);
    }

    /**
     * @param sectionDividerIndices positions of the rows that start a new section
     */
    public void setSectionDividerIndices(List<Integer> sectionDividerIndices) {
        // Null resets to no dividers. A non-null list is kept as given, not copied.
        mSectionDividerIndices = sectionDividerIndices != null ? sectionDividerIndices : new ArrayList<Integer>();
    }

    @Override
    public int getLayoutResId(NavigationItem object) {
        return R.layout.item_new_navigation_drawer_item;
    }

    @Override
    public NavigationItemViewHolder onCreateViewHolder(NavigationItem object, View layoutView) {
        return new NavigationItemViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(int position, NavigationItem object, NavigationItemViewHolder viewHolder) {
        // Visibility is set on every bind, so a recycled row never keeps a divider from its last
        // position. Row 0 never gets a divider: with indices [0, 3], only row 3 shows one.
        viewHolder.mSectionDivider.setVisibility(position > 0 && mSectionDividerIndices.contains(position) ? View.VISIBLE : View.GONE);
        viewHolder.mIcon.setImageResource(object.getIconResId());
        viewHolder.mTitle.setText(object.getTitleResId());
    }
}
