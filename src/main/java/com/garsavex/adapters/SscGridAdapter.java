/*
 * Feeds a RecyclerView grid in which each display item acts as its own factory: it supplies its
 * layout, view holder, binding and column span. View types are integers assigned per item class in
 * order of first appearance. They are refreshed on setDataSource and on each onChanged
 * notification through a registered observer. Items get a reference to the adapter while bound, so
 * they can read the primary colour and the restriction flag. The consumer must call onDestroy,
 * which unregisters the observer and destroys every item.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.sscdisplay.SscDisplayItem;

import java.util.HashMap;
import java.util.List;

/**
 * The adapter must be destroyed by the consumer!
 */
public class SscGridAdapter extends BaseRecyclerViewAdapter<SscDisplayItem, RecyclerView.ViewHolder> {

    /**
     * The map is never cleared, so a class keeps its type number across data changes, and each new
     * class gets the next number.
     */
    private HashMap<Class<? extends SscDisplayItem>, Integer> mClassTypeMap;
    private RecyclerView.AdapterDataObserver mAdapterDataObserver;
    private int mPrimaryColor;
    private boolean mIsGuideRestricted;

    public SscGridAdapter(Activity context) {
        super(context);
        setHasStableIds(true);
        // Keeps the class-to-type map current when notifyDataSetChanged is called without
        // setDataSource.
        mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateViewTypes();
            }
        };
        registerAdapterDataObserver(mAdapterDataObserver);
        mClassTypeMap = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        // Removes the observer registered in the constructor before the items are destroyed.
        unregisterAdapterDataObserver(mAdapterDataObserver);
        // destroy child items
        List<SscDisplayItem> dataSource = getDataSource();
        int count = dataSource.size();
        for (int i = 0; i < count; i++) {
            SscDisplayItem item = dataSource.get(i);
            item.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The first item whose class maps to viewType serves as the factory for the layout and the
        // holder. If no item matches, null is returned.
        SscDisplayItem item = getItemOfType(viewType);
        RecyclerView.ViewHolder viewHolder = null;
        if (item != null) {
            View v = getLayoutInflater().inflate(item.getItemLayoutId(), parent, false);
            viewHolder = item.onCreateViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SscDisplayItem item = getItem(position);
        // The adapter reference is set on every bind, so the item can read the primary colour and
        // the restriction flag while binding.
        item.setSscAdapter(this);
        item.onBindViewHolder(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list yields type 0 without touching the map.
        if (getItemCount() == 0) {
            return 0;
        }
        Class<? extends SscDisplayItem> itemClass = getItem(position).getClass();
        return mClassTypeMap.get(itemClass);
    }

    public void setGuideRestricted(boolean guideRestricted) {
        mIsGuideRestricted = guideRestricted;
    }

    public void setPrimaryColor(int primaryColor) {
        mPrimaryColor = primaryColor;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public boolean isGuideRestricted() {
        return mIsGuideRestricted;
    }

    @Override
    public void setDataSource(List<? extends SscDisplayItem> dataSource) {
        super.setDataSource(dataSource);
        updateViewTypes();
    }

    public void updateViewTypes() {
        List<SscDisplayItem> dataSource = getDataSource();
        int typeCount = mClassTypeMap.size();
        // An empty map starts at -1, so the first class gets 0 and the next gets 1. With classes
        // already mapped to 0 and 1, the counter starts at 2 and the next new class gets 3.
        int typeCounter = typeCount > 0 ? typeCount : -1;
        for (SscDisplayItem item : dataSource) {
            Class<? extends SscDisplayItem> itemClass = item.getClass();
            Integer type = mClassTypeMap.get(itemClass);
            // Repeated classes keep their existing number, so only the first instance of a class
            // adds an entry.
            if (type == null) {
                typeCounter++;
                mClassTypeMap.put(itemClass, typeCounter);
            }
        }
    }

    private SscDisplayItem getItemOfType(int type) {
        List<SscDisplayItem> dataSource = getDataSource();
        SscDisplayItem result = null;
        for (SscDisplayItem item : dataSource) {
            // The type number is compared per item class, so any instance of a matching class can
            // serve.
            int itemType = mClassTypeMap.get(item.getClass());
            if (itemType == type) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * The DisplayItem can know how many columns it wants to occupy.
     * If <code>position</code> is out of range, a span size of 1 will be returned.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions outside the list take one column.
                if (position < 0 || position >= getItemCount()) {
                    return 1;
                }
                SscDisplayItem item = getItem(position);
                // Each item picks its width from the total column count.
                return item.getSpanCount(spanCount);
            }
        };
        // Lets GridLayoutManager cache span indexes instead of recomputing them from position 0.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        return spanSizeLookup;
    }

}
