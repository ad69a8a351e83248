/*
 * Shows map entries with a check box, name and readable download size, and tracks which entries
 * the user has checked. The checked state is not kept per row but derived: an entry counts as
 * checked only while items are checkable and its presence in the toggled set differs from the
 * precheck default. Row taps and check box changes both update that set, and getCheckedItems reads
 * it back in list order.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.LocationMapEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of map entries that can be checked for an upgrade: a check box, the name and the download
 * size. Tapping a row of the list set with {@link #setListView(ListView)} toggles its check box.
 */
public class MapUpgradeListAdapter extends BaseCollectionViewAdapter<LocationMapEntry, MapUpgradeListAdapter.MapEntryViewHolder> {

    static class MapEntryViewHolder extends BaseCollectionViewAdapter.ViewHolder {
        final CheckBox mCheckBox;
        final TextView mTitle;
        final TextView mSubtitle;

        MapEntryViewHolder(View itemRootView) {
            super(itemRootView);
            mCheckBox = (CheckBox) itemRootView.findViewById(R.id.MapEntryItem_CheckBox);
            mTitle = (TextView) itemRootView.findViewById(R.id.MapEntryItem_Title);
            mSubtitle = (TextView) itemRootView.findViewById(R.id.MapEntryItem_Subtitle);
        }
    }

    /**
     * When false, check boxes are hidden and no entry counts as checked, whatever the toggled set
     * holds.
     */
    private boolean mItemsCheckable;
    private boolean mAllItemsPrechecked;
    /**
     * Entries whose checked state differs from the precheck default.
     */
    private final Set<LocationMapEntry> mToggledItems = new HashSet<>();
    /**
     * Called after the toggled set is updated, so a caller can use getCheckedItems inside it and
     * see the new state.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

    public MapUpgradeListAdapter(Activity activity) {
        super(activity);
    }

    public void setItemsCheckable(boolean itemsCheckable) {
        mItemsCheckable = itemsCheckable;
    }

    /**
     * Entries start checked when true.
     */
    public void setAllItemsPrechecked(boolean allItemsPrechecked) {
        mAllItemsPrechecked = allItemsPrechecked;
        // Clearing the toggles puts every entry back on the new default; for example, switching to
        // prechecked true makes all entries checked again.
        mToggledItems.clear();
    }

    public void setListView(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The holder is read from the tapped row's tag; a row without one is ignored.
                // Toggling the box fires the listener set in onBindViewHolder, which updates the
                // toggled set.
                final MapEntryViewHolder holder = (MapEntryViewHolder) view.getTag();
                if (mItemsCheckable && holder != null) {
                    holder.mCheckBox.toggle();
                }
            }
        });
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * @return a new list of the checked entries, in list order
     */
    public List<LocationMapEntry> getCheckedItems() {
        final List<LocationMapEntry> checkedItems = new ArrayList<>();
        // Returns an empty list whenever items are not checkable, since isChecked is then false
        // for all entries.
        for (LocationMapEntry entry : getDataSet()) {
            if (isChecked(entry)) {
                checkedItems.add(entry);
            }
        }
        return checkedItems;
    }

    private boolean isChecked(LocationMapEntry entry) {
        // For example, prechecked true with the entry in the set gives true != true, so the entry
        // is unchecked; prechecked false with the entry in the set gives checked. Set membership
        // relies on the entry's equals and hashCode.
        return mItemsCheckable && (mAllItemsPrechecked != mToggledItems.contains(entry));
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
    public void onBindViewHolder(int position, final LocationMapEntry object, MapEntryViewHolder viewHolder) {
        viewHolder.mTitle.setText(object.getName());
        viewHolder.mSubtitle.setText(StringUtils.getReadableFileSize(object.getFileSize(), "#"));
        final CheckBox checkBox = viewHolder.mCheckBox;
        // GONE rather than INVISIBLE, so the row takes no space for the box when entries are not
        // checkable.
        checkBox.setVisibility(mItemsCheckable ? View.VISIBLE : View.GONE);
        // The listener is replaced before the state is set, so binding a recycled row reports no change.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isChecked(object));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change back to the default removes the entry, any other change adds it, so the
                // set holds only entries that differ from the default.
                if (isChecked == mAllItemsPrechecked) {
                    mToggledItems.remove(object);
                } else {
                    mToggledItems.add(object);
                }
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
    }
}
