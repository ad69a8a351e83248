/*
 * Base model for one cell of the guide's RecyclerView grid: each subclass names its layout, builds
 * its view holder and binds its data into that holder. The adapter is handed in through
 * setSscAdapter, and subclasses use it while binding to register taps, so it must be set before
 * binding. The item holds an optional chapter, a parent chapter, a title and subtitle, colours and
 * a guide restriction flag. Equality and hashing identify an item by its concrete class plus its
 * chapter, or by its title when there is no chapter.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.models.FactType;
import com.garsavex.models.ServerSideChapter;

import java.util.Arrays;
import java.util.List;

/**
 * Abstract class which defines the data binding model for the recycler view.
 */
public abstract class SscDisplayItem<T extends RecyclerView.ViewHolder> {

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing ids throws
     * UnsupportedOperationException.
     */
    public static final List<Integer> SSC_DISPLAY_ITEM_FACT_TYPE_IDS = Arrays.asList(FactType.EXT_IMAGE_URL.id,
            FactType.LOCATION_IMAGE_OVERLAY_ICON.id,
            FactType.POI_IMAGE_OVERLAY.id,
            FactType.CLASSIFICATION.id,
            FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.id,
            FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS.id);

    private ServerSideChapter mChapter;
    private final ServerSideChapter mParentChapter;

    private String mTitle;
    private String mSubtitle;
    private int mPrimaryColor;

    private int mSecondaryColor;

    private boolean mIsGuideRestricted;
    private SscGridAdapter mSscAdapter;

    public SscDisplayItem(ServerSideChapter chapter, ServerSideChapter parentChapter, int primaryColor) {
        mChapter = chapter;
        mParentChapter = parentChapter;
        mPrimaryColor = primaryColor;

        // Falls back to "" when there is no chapter or it has no title, so getTitle() returns null
        // only after setTitle(null).
        mTitle = mChapter != null && mChapter.getTitle() != null ? mChapter.getTitle() : "";
    }

    public ServerSideChapter getChapter() {
        return mChapter;
    }

    public ServerSideChapter getParentChapter() {
        return mParentChapter;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    /**
     * A value of 0 means "not set". An unset secondary colour is derived as the primary colour at
     * 0.75 alpha and cached, so a later setPrimaryColor does not change it. If the primary colour
     * is also 0 the result stays 0 and is recomputed on the next call.
     */
    public int getSecondaryColor() {
        mSecondaryColor = mSecondaryColor != 0
                ? mSecondaryColor
                : mPrimaryColor != 0
                ? ColorManager.getWithAlpha(mPrimaryColor, 0.75f)
                : 0;
        return mSecondaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        mPrimaryColor = primaryColor;
    }

    public void setSecondaryColor(int secondaryColor) {
        mSecondaryColor = secondaryColor;
    }

    /**
     * True only when there is a chapter, the guide flag is set and the chapter itself allows
     * preview restriction.
     */
    public boolean isRestricted() {
        return mChapter != null && mIsGuideRestricted && mChapter.isPreviewRestrictable();
    }

    public void setGuideRestricted(boolean isGuideRestricted) {
        mIsGuideRestricted = isGuideRestricted;
    }

    protected boolean isGuideRestricted() {
        return mIsGuideRestricted;
    }

    public abstract int getItemLayoutId();

    public abstract RecyclerView.ViewHolder onCreateViewHolder(View itemView);

    public abstract void onBindViewHolder(T viewHolder);

    public boolean isFilterable() {
        return false;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    protected void setTitle(String title) {
        mTitle = title;
    }

    protected void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public abstract boolean isHeader();

    public void setSscAdapter(SscGridAdapter sscAdapter) {
        mSscAdapter = sscAdapter;
    }

    protected SscGridAdapter getSscAdapter() {
        return mSscAdapter;
    }

    /**
     * By default an item fills one span whatever the grid's span count. Full-width items return
     * the span count they are given.
     */
    public int getSpanCount(int spanCount) {
        return 1;
    }

    /**
     * Empty hook; subclasses that hold registrations release them here.
     */
    public void onDestroy() {

    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        // Items of different concrete classes are never equal. When this item has a chapter,
        // chapter equality alone decides. Two chapterless items compare by title, so two
        // chapterless items of the same class that both kept the default title "" are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SscDisplayItem<?> that = (SscDisplayItem<?>) o;

        if (mChapter != null) return mChapter.equals(that.mChapter);
        if (that.mChapter != null) return false;
        return mTitle != null ? mTitle.equals(that.mTitle) : that.mTitle == null;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: the title hash counts only when there is no chapter, so equal items get
        // equal hashes.
        int result = getClass().getSimpleName().hashCode();
        result = 31 * result + (mChapter != null ? mChapter.hashCode() : 0);
        result = 31 * result + (mChapter == null && mTitle != null ? mTitle.hashCode() : 0);
        return result;
    }

}
