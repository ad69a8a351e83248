package com.garsavex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for {@link BaseAdapter} implementations.
 *
 * <p>Adapter implementations will provide their own data collection, and will override the
 * following:
 * <ul>
 * <li>{@link #getLayoutResId(Object)}</li>
 * <li>{@link #onCreateViewHolder(Object, View)}</li>
 * <li>{@link #onBindViewHolder(int, Object, ViewHolder)}</li>
 * </ul>
 *
 * <p>ViewHolder are cached, per row view.
 *
 * <p>Supported callbacks in this class are:
 * <ul>
 * <li>{@link BaseRecyclerViewAdapter.OnItemSecondaryActionListener}</li>
 * <li>{@link BaseRecyclerViewAdapter.OnItemPopupMenuListener}</li>
 * <li>{@link BaseRecyclerViewAdapter.OnItemLongClickListener}</li>
 * </ul>
 *
 * <p>This class is similar to {@link BaseRecyclerViewAdapter}, but extends {@link BaseAdapter}
 * instead, so that it may be used in {@link android.widget.ListView} and
 * {@link android.widget.GridView}.
 *
 * @param <S> The data type
 * @param <T> The corresponding view holder
 */
public abstract class BaseCollectionViewAdapter<S, T
        extends BaseCollectionViewAdapter.ViewHolder> extends BaseAdapter {

    /**
     * The adapter-specific ViewHolder class
     */
    public static abstract class ViewHolder {
        private View mItemRootView;
        /**
         * Defaults to 0 until getView sets it. getView overwrites it on every call, including for
         * recycled rows.
         */
        private int mAdapterPosition;

        /**
         * The default constructor
         *
         * @param itemRootView This ViewHolder's root view
         */
        public ViewHolder(View itemRootView) {
            mItemRootView = itemRootView;
        }

        public View getItemRootView() {
            return mItemRootView;
        }

        /**
         * Get the adapter position for this view holder
         */
        public int getAdapterPosition() {
            return mAdapterPosition;
        }

        /**
         * Set this ViewHolder's adapter position
         *
         * @param adapterPosition The adapter position
         */
        public void setAdapterPosition(int adapterPosition) {
            mAdapterPosition = adapterPosition;
        }
    }

    private PopupMenu mCurrentMenu;
    private Context mApplicationContext;
    private LayoutInflater mInflater;
    private MenuInflater mMenuInflater;
    private BaseRecyclerViewAdapter.OnItemLongClickListener mOnItemLongClickListener;
    private BaseRecyclerViewAdapter.OnItemSecondaryActionListener mOnItemIconClickListener;
    private BaseRecyclerViewAdapter.OnItemPopupMenuListener mOnItemPopupMenuListener;
    private List<S> mItems;

    /**
     * The default constructor
     *
     * @param activity The parent {@link Activity}
     */
    public BaseCollectionViewAdapter(Activity activity) {
        mApplicationContext = activity.getApplicationContext();
        mInflater = activity.getLayoutInflater();
        mMenuInflater = activity.getMenuInflater();
        mItems = new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        S data = getItem(position);
        T viewHolder = null;
        if (convertView != null) {
            // The unchecked cast assumes any tag on a recycled row is a T created by this adapter.
            // A tag of another type throws ClassCastException here. A null tag falls through to
            // inflating a new row.
            viewHolder = (T) convertView.getTag();
        }
        if (viewHolder == null) {
            // Passing false for attachToRoot lets the parent's layout params apply while leaving
            // it to the ListView or GridView to add the row. A recycled row is reused without
            // asking getLayoutResId again, so it keeps the layout it was first inflated with.
            convertView = getInflater().inflate(getLayoutResId(data), parent, false);
            viewHolder = onCreateViewHolder(data, convertView);
            convertView.setTag(viewHolder);
        }
        // The position is stored before binding, so onBindViewHolder and later click handlers read
        // the position of the row's current item.
        viewHolder.setAdapterPosition(position);
        onBindViewHolder(position, data, viewHolder);
        return convertView;
    }

    /**
     * Subclasses should override this method to indicate which layout to use for each object
     *
     * @param object The associated object
     * @return The layout resource ID, to pass to {@link LayoutInflater#inflate(int, ViewGroup)}
     */
    public abstract int getLayoutResId(S object);

    /**
     * Subclasses should override this to handle the object-to-view binding
     *
     * @param position   The current position
     * @param object     The associated object
     * @param viewHolder The object's view holder
     */
    public abstract void onBindViewHolder(int position, S object, T viewHolder);

    /**
     * Subclasses should override this to handle view setup
     *
     * @param object     The associated object
     * @param layoutView The view that corresponds to this object's respective layout resource
     * @return The view-holder for this {@link BaseCollectionViewAdapter}. This ViewHolder instance
     * is cached for re-use whenever {@link #getView(int, View, ViewGroup)} is called.
     */
    public abstract T onCreateViewHolder(S object, View layoutView);

    protected Context getApplicationContext() {
        return mApplicationContext;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    protected MenuInflater getMenuInflater() {
        return mMenuInflater;
    }

    protected String getString(int resId) {
        return mApplicationContext.getString(resId);
    }

    protected String getString(int resId, Object... args) {
        return mApplicationContext.getString(resId, args);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public S getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Set the data source
     *
     * @param dataSource The data to set, or null, to reset
     */
    public void setDataSource(List<S> dataSource) {
        if (dataSource == null) {
            mItems = new ArrayList<>();
        } else {
            // The caller's list is kept by reference, not copied, so later changes to it show up
            // here. Neither branch calls notifyDataSetChanged, so the caller must do that.
            mItems = dataSource;
        }
    }

    /**
     * Get a list of the items
     *
     * @return The current data list
     */
    public List<S> getDataSet() {
        return mItems;
    }

    @Override
    public long getItemId(int position) {
        // The int hash is widened to a long. Equal items therefore share an ID, and an item whose
        // hash changes gets a new ID.
        return mItems.get(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        // This claim only holds while item hashCodes stay the same for as long as the items are in
        // the list.
        return true;
    }

    /**
     * Force a data set refresh
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Clean up this adapter.
     */
    public void onDestroy() {
        // After this, getString and getView throw NullPointerException, because both use the
        // cleared fields. The menu inflater and the listeners stay set.
        mApplicationContext = null;
        mInflater = null;
    }

    /**
     * Subclasses should call this method to set up any subview's click events. This method will
     * only do anything if {@link #setOnItemLongClickListener(BaseRecyclerViewAdapter.OnItemLongClickListener)}
     * was called.
     *
     * @param itemView The item's view
     * @param holder   The item's view holder
     */
    protected final void listenForItemLongClick(View itemView, final RecyclerView.ViewHolder holder) {
        // The holder is a RecyclerView.ViewHolder, not this class's ViewHolder, so the position
        // comes from RecyclerView's adapter position. That is -1 (NO_POSITION) when the holder has
        // no current position.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                // An out-of-range position returns false, so the long click is left unconsumed.
                // The short-circuit order keeps the listener from seeing an index that is out of
                // range.
                return !isEmpty() && pos >= 0 && pos < getCount() &&
                        notifyItemLongClicked(pos);
            }
        });
    }

    /**
     * Subclasses should call this method to set up any subview's click events. This method will
     * only do anything if {@link #setOnItemIconClickListener(BaseRecyclerViewAdapter.OnItemSecondaryActionListener)}
     * was called.
     *
     * @param iconView The item's view
     * @param holder   The item's view holder
     */
    protected final void listenForItemIconClick(View iconView, final RecyclerView.ViewHolder holder) {
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // The range check drops clicks whose position is -1 or lies beyond a list that
                // shrank after the row was bound.
                if (!isEmpty() && pos >= 0 && pos < getCount()) {
                    notifyItemIconClickListener(pos);
                }
            }
        });
    }

    /**
     * Subclasses should call this method to set up any subview's click events. This method will
     * only do anything if {@link #setOnItemPopupMenuListener(BaseRecyclerViewAdapter.OnItemPopupMenuListener)}
     * was called.
     *
     * @param popupMenuButton The itemView (or maybe the popup menu button)
     * @param menuResId       The menu's resource ID
     * @param holder          The item's view holder
     */
    protected final void listenForItemPopupMenuClick(View popupMenuButton,
                                                     final int menuResId,
                                                     final RecyclerView.ViewHolder holder) {
        popupMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new PopupMenu is built and inflated on every click. Nothing from an earlier
                // click is reused.
                PopupMenu pop = new PopupMenu(v.getContext(), v);
                getMenuInflater().inflate(menuResId, pop.getMenu());
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The position is read when a menu item is picked, not when the popup
                        // opened, so it reflects any change in between.
                        int pos = holder.getAdapterPosition();
                        return !isEmpty() && pos >= 0 && pos < getCount() &&
                                notifyItemPopupMenuClicked(pos, menuItem);
                    }
                });
                // Routed through showPopupMenu so that dismissCurrentPopupMenu can close this
                // popup later.
                showPopupMenu(pop);
            }
        });
    }

    /**
     * Set the item long-click listener
     */
    public void setOnItemLongClickListener(BaseRecyclerViewAdapter.OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Set the secondary action listener for an item icon click
     */
    public void setOnItemIconClickListener(BaseRecyclerViewAdapter.OnItemSecondaryActionListener onItemIconClickListener) {
        mOnItemIconClickListener = onItemIconClickListener;
    }

    /**
     * Set the item context menu click listener
     */
    public void setOnItemPopupMenuListener(BaseRecyclerViewAdapter.OnItemPopupMenuListener onItemPopupMenuListener) {
        mOnItemPopupMenuListener = onItemPopupMenuListener;
    }

    /**
     * Dispatch an item long-click event
     */
    public final boolean notifyItemLongClicked(int position) {
        // With no listener this returns false, and the long click stays unconsumed.
        return mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(position);
    }

    /**
     * Dispatch an item icon click event
     */
    public final void notifyItemIconClickListener(int position) {
        if (mOnItemIconClickListener != null) {
            mOnItemIconClickListener.onSecondaryAction(position);
        }
    }

    /**
     * Dispatch an item popup-menu click event
     */
    public final boolean notifyItemPopupMenuClicked(int pos, MenuItem menuItem) {
        return mOnItemPopupMenuListener != null && mOnItemPopupMenuListener.onItemPopupMenuClicked(pos, menuItem);
    }

    /**
     * Use this method instead of {@link PopupMenu#show()}
     *
     * @param popup The {@link PopupMenu} to show
     */
    protected void showPopupMenu(PopupMenu popup) {
        // Only the latest popup is tracked. An earlier popup that is still showing is no longer
        // reachable by dismissCurrentPopupMenu.
        mCurrentMenu = popup;
        mCurrentMenu.show();
    }

    /**
     * Dismisses the currently set popup menu, if any
     */
    public void dismissCurrentPopupMenu() {
        if (mCurrentMenu != null) {
            mCurrentMenu.dismiss();
            // Cleared after dismissing, so a second call does nothing.
            mCurrentMenu = null;
        }
    }
}
