package com.garsavex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Pager adapter that reuses the views of pages that were destroyed for new pages, the way a
 * RecyclerView reuses its view holders.
 *
 * @param <T>  the data type
 * @param <VH> the view holder type
 */
public abstract class ViewRecyclerPagerAdapter<T, VH extends ViewRecyclerPagerAdapter.ViewHolder> extends PagerAdapter {

    /**
     * Holds the views of one page.
     */
    public static abstract class ViewHolder {
        public final View itemView;
        int mAdapterPosition = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * @return the position of the page this holder is bound to, or -1 while unbound
         */
        public int getAdapterPosition() {
            return mAdapterPosition;
        }
    }

    private final Context mApplicationContext;
    private final LayoutInflater mLayoutInflater;
    private final List<T> mItems = new ArrayList<>();
    private final LinkedList<VH> mRecycledHolders = new LinkedList<>();

    public ViewRecyclerPagerAdapter(Activity activity) {
        mApplicationContext = activity.getApplicationContext();
        mLayoutInflater = activity.getLayoutInflater();
    }

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH holder, int position);

    /**
     * Called when the holder's page was destroyed, before the holder is reused.
     */
    public void onViewRecycled(VH holder) {
    }

    protected Context getApplicationContext() {
        return mApplicationContext;
    }

    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * Replaces the items; the list is copied and the pager is notified.
     */
    public void setItems(List<? extends T> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final VH holder = mRecycledHolders.isEmpty() ? onCreateViewHolder(container) : mRecycledHolders.removeFirst();
        holder.mAdapterPosition = position;
        onBindViewHolder(holder, position);
        container.addView(holder.itemView);
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final VH holder = (VH) object;
        container.removeView(holder.itemView);
        onViewRecycled(holder);
        holder.mAdapterPosition = -1;
        mRecycledHolders.add(holder);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((ViewHolder) object).itemView == view;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
