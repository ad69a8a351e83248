package com.garsavex.view;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves chosen views of a page at their own speed while the page is swiped, which gives a parallax
 * effect. Each view is given by its id with one factor for a page that enters (position > 0) and
 * one for a page that leaves: the view moves by pageWidth / factor in the opposite direction of
 * the swipe, so a factor of 2 makes it move at half the page speed.
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    private final List<ParallaxTransformInformation> mViewsToParallax = new ArrayList<>();

    public ParallaxPageTransformer addViewToParallax(ParallaxTransformInformation viewInfo) {
        mViewsToParallax.add(viewInfo);
        return this;
    }

    @Override
    public void transformPage(View page, float position) {
        final int pageWidth = page.getWidth();
        final boolean isEnter = position > 0;
        for (ParallaxTransformInformation info : mViewsToParallax) {
            final View view = page.findViewById(info.resource);
            if (view == null) {
                continue;
            }
            if (position < -1 || position > 1) {
                // The page is off screen: reset so it shows unmoved when it comes back.
                view.setTranslationX(0);
                continue;
            }
            final float effect = isEnter ? info.parallaxEnterEffect : info.parallaxExitEffect;
            if (effect == ParallaxTransformInformation.PARALLAX_EFFECT_DEFAULT || effect == 0) {
                view.setTranslationX(0);
            } else {
                view.setTranslationX(-position * (pageWidth / effect));
            }
        }
    }

    /**
     * A view of the page (by id) and its parallax factors for entering and leaving.
     * {@link #PARALLAX_EFFECT_DEFAULT} means the view moves with the page.
     */
    public static class ParallaxTransformInformation {

        public static final float PARALLAX_EFFECT_DEFAULT = -101.1986f;

        final int resource;
        final float parallaxEnterEffect;
        final float parallaxExitEffect;

        public ParallaxTransformInformation(int resource, float parallaxEnterEffect, float parallaxExitEffect) {
            this.resource = resource;
            this.parallaxEnterEffect = parallaxEnterEffect;
            this.parallaxExitEffect = parallaxExitEffect;
        }
    }
}
