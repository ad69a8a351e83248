package com.garsavex.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of data items; subclasses build the page view of each item.
 *
 * @param <T> the data type
 */
public abstract class ViewPagerListAdapter<T> extends PagerAdapter {

    private final List<T> mData = new ArrayList<>();

    /**
     * @param position the page position
     * @param data     the item shown on the page
     * @param pager    the pager the view will be added to
     * @return the unattached page view
     */
    public abstract View getView(int position, T data, ViewPager pager);

    /**
     * Replaces the items; the list is copied.
     *
     * @param notify whether to call {@link #notifyDataSetChanged()}
     */
    public void setData(List<T> data, boolean notify) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View view = getView(position, mData.get(position), (ViewPager) container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt from the current data after a change.
        return POSITION_NONE;
    }
}
