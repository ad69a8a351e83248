package com.garsavex.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of ready-made slide views. Changes to the slides are shown after
 * {@link #notifyDataSetChanged()}.
 */
public class SlidePagerAdapter extends PagerAdapter {

    private final List<View> mSlides = new ArrayList<>();

    public void setSlideViews(List<View> slides) {
        mSlides.clear();
        if (slides != null) {
            mSlides.addAll(slides);
        }
    }

    public void addSlide(View slide) {
        mSlides.add(slide);
    }

    public View getSlide(int position) {
        return mSlides.get(position);
    }

    public void removeAllSlides() {
        mSlides.clear();
    }

    /**
     * Drops the slides, e.g. when the pager's view is destroyed.
     */
    public void cleanUp() {
        mSlides.clear();
    }

    @Override
    public int getCount() {
        return mSlides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View slide = mSlides.get(position);
        if (slide.getParent() != null) {
            ((ViewGroup) slide.getParent()).removeView(slide);
        }
        container.addView(slide);
        return slide;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Slides that were removed get rebuilt; the others keep their page.
        final int index = mSlides.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }
}
