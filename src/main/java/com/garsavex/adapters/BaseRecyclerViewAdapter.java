package com.garsavex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.bumptech.glide.Glide;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic {@link RecyclerView.Adapter} base implementation.
 *
 * <p>Supported callbacks in this class are:
 * <ul>
 * <li>{@link OnItemLongClickListener}</li>
 * <li>{@link OnItemPopupMenuListener}</li>
 * <li>{@link OnItemSeekBarChangeListener}</li>
 * <li>{@link OnItemSecondaryActionListener}</li>
 * </ul>
 *
 * @param <S> The collection's model type
 * @param <T> The adapter view holder pattern class
 */
public abstract class BaseRecyclerViewAdapter<S, T extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<T> {

    private Context mApplicationContext;
    private LayoutInflater mLayoutInflater;
    private MenuInflater mMenuInflater;
    private List<S> mItems;
    private PopupMenu mCurrentMenu;
    private OnItemPrimaryActionListener mOnItemPrimaryActionListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private OnItemSecondaryActionListener mOnItemSecondaryActionListener;
    private OnItemPopupMenuListener mOnItemPopupMenuListener;
    private OnItemSeekBarChangeListener mOnItemSeekBarChangeListener;

    /**
     * The default constructor
     *
     * @param activity The parent {@link Activity}
     */
    public BaseRecyclerViewAdapter(Activity activity) {
        mApplicationContext = activity.getApplicationContext();
        mLayoutInflater = activity.getLayoutInflater();
        mMenuInflater = activity.getMenuInflater();
        mItems = new ArrayList<>();
    }

    protected Context getApplicationContext() {
        return mApplicationContext;
    }

    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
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
    public int getItemCount() {
        return mItems.size();
    }

    public S getItem(int pos) {
        return mItems.get(pos);
    }

    /**
     * Set the data source
     *
     * @param dataSource The data to set, or null, to reset
     */
    public void setDataSource(List<? extends S> dataSource) {
        if (dataSource == null) {
            mItems = new ArrayList<>();
        } else {
            // The list is copied, so later changes to the caller's list don't reach the adapter. A
            // null argument gives an empty list. The caller still has to notify RecyclerView of
            // the change.
            mItems = new ArrayList<>(dataSource);
        }
    }

    /**
     * @return The current data set.
     */
    public List<S> getDataSource() {
        // This returns the internal list, not a copy. Changes made through it change the adapter's
        // data directly and need a matching notify call.
        return mItems;
    }

    @Override
    public long getItemId(int position) {
        // The int hash is widened to a long, and equal items share an ID. RecyclerView only uses
        // this after setHasStableIds(true).
        return mItems.get(position).hashCode();
    }

    /**
     * @return True, if the {@link #getDataSource()} will return a non-null, empty {@link List}.
     */
    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Clean up this adapter.
     */
    public void onDestroy() {
        // After cleanup, getString and anything that inflates a menu get null fields. The notify
        // methods check for null, so events that still arrive reach no listener.
        mApplicationContext = null;
        mLayoutInflater = null;
        mMenuInflater = null;
        // Dismissing here closes a popup left open by a row. Its listener is cleared next, so a
        // late pick returns false.
        dismissCurrentPopupMenu();
        mOnItemPopupMenuListener = null;
        mOnItemPrimaryActionListener = null;
        mOnItemLongClickListener = null;
        mOnItemSecondaryActionListener = null;
        mOnItemSeekBarChangeListener = null;
    }

    /**
     * Subclasses should call this method to set up the item's primary action selector, such as the
     * item's root {@link View}, or its play button {@link View}. Without a call to this method,
     * {@link #notifyItemPrimaryActionClicked(int)} will not have any effect.
     *
     * @param primaryActionSelector The item's that can trigger the item's primary action.
     * @param holder                The item's view holder
     */
    public final void listenForItemPrimaryActionClick(View primaryActionSelector, final RecyclerView.ViewHolder holder) {
        primaryActionSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 (NO_POSITION) while the holder's position is
                // pending or after its item was removed. The range check drops such clicks, as
                // well as those past the end of a list that shrank.
                int position = holder.getAdapterPosition();
                if (!isEmpty() && position >= 0 && position < getItemCount()) {
                    notifyItemPrimaryActionClicked(position);
                }
            }
        });
    }

    /**
     * Subclasses should call this method to set up any subview's click events. This method will
     * only do anything if {@link #setOnItemLongClickListener(OnItemLongClickListener)} was called.
     *
     * @param itemView   The item's view
     * @param viewHolder The containing view holder.
     */
    public final void listenForItemLongClick(View itemView, final RecyclerView.ViewHolder viewHolder) {
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = viewHolder.getAdapterPosition();
                // Out-of-range positions return false, so the long click isn't consumed. The
                // listener is only asked when the index is valid.
                return !isEmpty() && position >= 0 && position < getItemCount() &&
                        notifyItemLongClicked(position);
            }
        });
    }

    /**
     * Subclasses should call this method to set up any subview's click events for a secondary
     * action. This method will only do anything if
     * {@link #setOnItemSecondaryActionListener(OnItemSecondaryActionListener)} was called.
     *
     * @param secondaryActionSelector The itemView (or maybe the popup menu button)
     * @param viewHolder              The item's view holder
     */
    public final void listenForItemSecondaryActionClick(View secondaryActionSelector, final RecyclerView.ViewHolder viewHolder) {
        secondaryActionSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewHolder.getAdapterPosition();
                // Same range guard as for the primary action, so the secondary listener never gets
                // -1 or a stale index.
                if (!isEmpty() && position >= 0 && position < getItemCount()) {
                    notifyItemSecondaryClickListener(position);
                }
            }
        });
    }

    /**
     * Subclasses should call this method to set up any subview's click events for a contextual
     * popup menu. This method will only do anything if
     * {@link #setOnItemPopupMenuListener(OnItemPopupMenuListener)}
     * was called.
     *
     * @param popupMenuButton The itemView (or maybe the popup menu button)
     * @param menuResId       The menu's resource ID
     * @param viewHolder      ViewHolder The item's view holder
     */
    public final void listenForItemPopupMenuClick(View popupMenuButton, final int menuResId,
                                                  final RecyclerView.ViewHolder viewHolder) {
        popupMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu pop = new PopupMenu(v.getContext(), v);
                getMenuInflater().inflate(menuResId, pop.getMenu());
                pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The position is read when a menu item is picked, not when the popup
                        // opened, so it reflects moves or removals in between.
                        int position = viewHolder.getAdapterPosition();
                        return !isEmpty() && position >= 0 && position < getItemCount() &&
                                notifyItemPopupMenuClicked(position, menuItem);
                    }
                });
                // Routed through showPopupMenu so that onDestroy and dismissCurrentPopupMenu can
                // close this popup.
                showPopupMenu(pop);
            }
        });
    }

    /**
     * Subclasses should call this method to set up a {@link SeekBar}'s progress change events.
     * This method will only do anything if
     * {@link #setOnItemSeekBarChangeListener(OnItemSeekBarChangeListener)} was called.
     *
     * @param seekBar    The SeekBar
     * @param viewHolder The item's view holder
     */
    public final void listenForItemSeekBarChange(SeekBar seekBar, final RecyclerView.ViewHolder viewHolder) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // SeekBar also reports changes made in code, with fromUser false. Those are
                // forwarded too, with the flag passed on as traceTouch.
                int position = viewHolder.getAdapterPosition();
                if (!isEmpty() && position >= 0 && position < getItemCount()) {
                    notifySeekBarChangeListener(position, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Unused
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unused
            }
        });
    }

    public void setOnItemPrimaryActionListener(OnItemPrimaryActionListener onItemPrimaryActionListener) {
        mOnItemPrimaryActionListener = onItemPrimaryActionListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    public void setOnItemSecondaryActionListener(OnItemSecondaryActionListener onItemSecondaryActionListener) {
        mOnItemSecondaryActionListener = onItemSecondaryActionListener;
    }

    public void setOnItemPopupMenuListener(OnItemPopupMenuListener onItemPopupMenuListener) {
        mOnItemPopupMenuListener = onItemPopupMenuListener;
    }

    public void setOnItemSeekBarChangeListener(OnItemSeekBarChangeListener onItemSeekBarChangeListener) {
        mOnItemSeekBarChangeListener = onItemSeekBarChangeListener;
    }

    /**
     * Does nothing when no listener is set, so listenForItemPrimaryActionClick can be wired before
     * a listener exists.
     */
    protected final void notifyItemPrimaryActionClicked(int position) {
        if (mOnItemPrimaryActionListener != null) {
            mOnItemPrimaryActionListener.onItemPrimaryAction(position);
        }
    }

    protected final boolean notifyItemLongClicked(int position) {
        return mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(position);
    }

    protected final void notifyItemSecondaryClickListener(int position) {
        if (mOnItemSecondaryActionListener != null) {
            mOnItemSecondaryActionListener.onSecondaryAction(position);
        }
    }

    /**
     * Returns false with no listener, so PopupMenu treats the pick as unhandled.
     */
    public final boolean notifyItemPopupMenuClicked(int position, MenuItem menuItem) {
        return mOnItemPopupMenuListener != null && mOnItemPopupMenuListener.onItemPopupMenuClicked(position, menuItem);
    }

    public final void notifySeekBarChangeListener(int position, int progress, boolean traceTouch) {
        if (mOnItemSeekBarChangeListener != null) {
            mOnItemSeekBarChangeListener.onSeekBarChanged(position, progress, traceTouch);
        }
    }

    /**
     * Use this method instead of {@link PopupMenu#show()}
     *
     * @param popup The {@link PopupMenu} to show
     */
    protected void showPopupMenu(PopupMenu popup) {
        // Only the most recent popup is tracked. An earlier one that is still showing can no
        // longer be dismissed through this adapter.
        mCurrentMenu = popup;
        mCurrentMenu.show();
    }

    /**
     * Dismisses the currently set popup menu, if any
     */
    public void dismissCurrentPopupMenu() {
        if (mCurrentMenu != null) {
            mCurrentMenu.dismiss();
            // Cleared after dismissing, so repeated calls, such as from onDestroy, do nothing.
            mCurrentMenu = null;
        }
    }

    /**
     * Handles cleaning up any associated {@link android.widget.ImageView}s.
     *
     * @param holder The view holder whose {@link RecyclerView.ViewHolder#itemView} holds views to clear
     */
    @Override
    public void onViewRecycled(T holder) {
        super.onViewRecycled(holder);
        // Clearing on recycle stops an image load started for the old item from landing in the row
        // after it is rebound to another item.
        clearImageRequests(holder.itemView);
    }

    /**
     * Traverses the view tree and clears the Glide requests of every tagged {@link ImageView}.
     *
     * @param rootOrLeaf The {@link View} to start tracing from
     */
    private static void clearImageRequests(View rootOrLeaf) {
        if (rootOrLeaf != null) {
            if (rootOrLeaf instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) rootOrLeaf;
                int childCount = parent.getChildCount();
                // The child count is read once before the loop, and recursion depth follows the
                // depth of the row's view tree.
                for (int i = 0; i < childCount; ++i) {
                    clearImageRequests(parent.getChildAt(i));
                }
            } else if (rootOrLeaf instanceof ImageView
                    && rootOrLeaf.getTag() != null) {
                try {
                    // The application context keeps the Glide lookup away from the hosting
                    // activity's lifecycle. An IllegalArgumentException is logged and skipped, so
                    // the rest of the tree is still cleared.
                    Glide.with(rootOrLeaf.getContext().getApplicationContext()).clear(rootOrLeaf);
                    TwLog.i(BaseRecyclerViewAdapter.class, "Cleared ImageView of Glide requests.");
                } catch (IllegalArgumentException e) {
                    TwLog.w(BaseRecyclerViewAdapter.class, "Tried to Glide image requests on invalid ImageView!");
                }
            }
        }
    }

    /**
     * The callback interface for a primary item action, usually the root view.
     */
    public interface OnItemPrimaryActionListener {
        /**
         * Called when an item's primary action is triggered, i.e. a list item was clicked.
         *
         * @param position The position of the item that was clicked.
         */
        void onItemPrimaryAction(int position);
    }

    /**
     * The callback interface for a long item action, usually the root view.
     */
    public interface OnItemLongClickListener {
        /**
         * Called when an item was long clicked, i.e. a list item was long clicked.
         *
         * @param position The position of the item that was long clicked.
         * @return True, if the long click event should not be passed to other listeners
         */
        boolean onItemLongClick(int position);
    }

    /**
     * The callback interface for a secondary item action, such as an overflow button.
     */
    public interface OnItemSecondaryActionListener {
        /**
         * Called when an {@link RecyclerView.Adapter} subview was clicked.
         *
         * @param position The position of the item that was clicked.
         */
        void onSecondaryAction(int position);
    }

    /**
     * The callback interface for a popup menu actions
     */
    public interface OnItemPopupMenuListener {
        /**
         * Called when an {@link RecyclerView.Adapter} subview was clicked.
         *
         * @param position The position of the item that was clicked.
         * @param item     The {@link MenuItem} that was clicked in the popup menu
         * @return True, if the menu click event was handled
         */
        boolean onItemPopupMenuClicked(int position, MenuItem item);
    }

    /**
     * The callback interface for seek bar actions
     */
    public interface OnItemSeekBarChangeListener {
        /**
         * Called when an {@link RecyclerView.Adapter} SeekBar view was changed.
         *
         * @param position the position of the item that was clicked
         * @param newValue The new value
         * @param traceTouch True, if the progress change was a result of a user touch
         * @see SeekBar.OnSeekBarChangeListener#onProgressChanged(SeekBar, int, boolean)
         */
        void onSeekBarChanged(int position, int newValue, boolean traceTouch);
    }
}
