/*
 * Builds one category card for a list of server-side chapters and binds it to a RecyclerView row.
 * The constructor does the database work up front. It resolves the chapter's visual identity and
 * counts children for the subtitle. Only when the identity is the default one does it pick an
 * image URL, from the chapter's facts or from the first image found down its chain of first
 * children. onBindViewHolder then shows the identity icon, the remote image loaded with Glide, or
 * an empty placeholder, and applies the primary and secondary colors held by the base class.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FactDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

@SuppressWarnings("unchecked")
public class SscCategoryItem extends SscDisplayItem<SscCategoryItem.SscCategoryItemViewHolder> {

    /**
     * Identity looked up once in the constructor from location, icon and guide id; bind reads it
     * but never replaces it.
     */
    private SscVisualIdentity mSscVisualIdentity;
    /**
     * Formatted card image URL; null or empty makes bind fall back to the placeholder when the
     * identity is default.
     */
    private String mImageUrl;
    /**
     * True when the identity is the manager's default; only then is an image URL searched for and
     * loaded.
     */
    private boolean mIsDefaultVisualIdentity;
    private String mSubtitle;
    /**
     * Number shown in the subtitle; 0 hides the subtitle unless text was set through setSubtitle.
     */
    private long mChildCount;
    /**
     * When true the identity icon is tinted with the primary color; starts from
     * parentHasGroupedChild and can be changed later through setApplyIconColor.
     */
    private boolean mApplyIconColor;

    /**
     * Runs its database queries on the calling thread when the first-child image walk is needed.
     * When the identity is default, facts is iterated directly, so a null list fails there.
     */
    public SscCategoryItem(ServerSideChapter chapter, ServerSideChapter parentChapter, String selectedChapter, int overrideColor, boolean parentHasGroupedChild, List<Fact> facts) {
        super(chapter, parentChapter, overrideColor);
        mApplyIconColor = parentHasGroupedChild;

        // A null chapter is rejected here, before any lookup below dereferences it.
        if (chapter == null) {
            throw new IllegalArgumentException("Cannot create a SscCategoryItem with a null chapter!");
        }
        final Context context = AppState.getInstance().getApplicationContext();
        final Language language = chapter.getLanguage();
        // Looks for a fact of type VIRTUAL_CHAPTER_LOCATION_TYPE_IDS in the chapter's facts; its
        // presence alone is enough to enable the child count below.
        Fact parentTypeFact = CollectionUtils.find(facts,new Predicate<Fact>() {
            @Override
            public boolean apply(Fact obj) {
                return obj.getTypeEnum() == FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS;
            }
        });
        // The count is taken only for category list items with child POIs, or for chapters
        // carrying that fact; any other chapter gets 0 and shows no count.
        mChildCount = (chapter.isCategoryListItem() && chapter.hasChildPois()) || (parentTypeFact != null)
                ? chapter.getPossibleChildCount()
                : 0;
        SscVisualIdentityManager sscVisualIdentityManager = SscVisualIdentityManager.getInstance();
        mSscVisualIdentity = sscVisualIdentityManager.getIdentity(chapter.getLocationId(), chapter.getIconId(),chapter.getGuideId());
        mIsDefaultVisualIdentity = sscVisualIdentityManager.isDefaultIdentity(mSscVisualIdentity);

        // Images are only looked for when the chapter has no specific identity; chapters with one
        // show their icon instead.
        if (mIsDefaultVisualIdentity) {
            // First try to locate an image for the current chapter...
            Fact imageUrlFact = null;
            // The first EXT_IMAGE_URL fact wins, and any later ones are ignored.
            for (Fact fact : facts) {
                if (fact.getTypeEnum() == FactType.EXT_IMAGE_URL) {
                    imageUrlFact = fact;
                    break;
                }
            }


            // No image found? Then try to nick one from the first child chapter! ;)
            // This is only done when the option is enabled in bools.xml
            mImageUrl = imageUrlFact == null ? null :
                    PhotoManager.getFormattedExternalImageUrl(context, imageUrlFact.getValue(), PhotoManager.getInstance().getStandardCardImageFormat());
            // Walks down first children, one level per pass, until a formatted URL is non-empty.
            // Example: the chapter and its first child have no image fact and the grandchild has
            // one, so the loop runs twice and logs depth 2.
            if (TextUtils.isEmpty(mImageUrl) && context.getResources().getBoolean(R.bool.use_first_child_image_if_card_has_no_image)) {
                int stepsTraveled = 0;
                ServerSideChapter ssc = chapter;
                FactDao factDao = null;
                do {
                    stepsTraveled++;
                    TwLog.i(getClass(), "Attempting to retrieve image from first child at SSC depth: " + stepsTraveled);
                    try {
                        // Each step queries from the chapter reached on the previous step, not
                        // from the original chapter, so every pass goes one level deeper.
                        ssc = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao().getFirstChild(ssc);
                    } catch (SQLException e) {
                        TwLog.w(getClass(), "Could not access child chapters to check for first child!", e);
                        // Returning ends the constructor; the item keeps the empty URL it has so
                        // far and renders without an image.
                        return;
                    }
                    // Reaching a chapter with no children ends the walk with mImageUrl still
                    // empty.
                    if (ssc == null) {
                        TwLog.i(getClass(), "No more descendants at depth " + stepsTraveled + ". Aborting image retrieval!");
                        return;
                    }
                    try {
                        // The DAO is fetched on the first pass and reused for each deeper level.
                        if (factDao == null) {
                            factDao = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES).getFactDao();
                        }
                        imageUrlFact = factDao.findFact(ssc, language, FactType.EXT_IMAGE_URL);
                        mImageUrl = imageUrlFact == null ? null :
                                PhotoManager.getFormattedExternalImageUrl(context, imageUrlFact.getValue(), PhotoManager.getInstance().getStandardCardImageFormat());
                    } catch (SQLException e) {
                        TwLog.w(getClass(), "Could not access facts to check for external image: " + ssc, e);
                        return;
                    }
                } while (TextUtils.isEmpty(mImageUrl));
                TwLog.i(getClass(), "Found image from first child at depth " + stepsTraveled + "!");
            }
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_category_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscCategoryItemViewHolder(itemView);
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    /**
     * Rows are recycled, so each branch sets the hero image, tint and loading indicator itself
     * rather than relying on a previous bind.
     */
    @Override
    public void onBindViewHolder(final SscCategoryItemViewHolder h) {
        getSscAdapter().listenForItemPrimaryActionClick(h.primaryTapDetector, h);

        final Context context = h.itemView.getContext().getApplicationContext();
        // Cancels any pending Glide request from the view's previous item so that a late result
        // cannot land in this row.
        Glide.with(context).clear(h.heroImage);
        if (!mIsDefaultVisualIdentity) {
            h.imageLoadingIndicator.setVisibility(View.GONE);
            // An identity with both colors uses them directly. One with only an icon borrows the
            // colors of the identity for the current view and the parent's icon, with back and
            // front swapped; a missing parent passes icon id 0.
            if (mSscVisualIdentity.hasFrontColor() && mSscVisualIdentity.hasBackColor()) {
                setPrimaryColor(mSscVisualIdentity.getFrontColor());
                setSecondaryColor(mSscVisualIdentity.getBackColor());
            } else if (mSscVisualIdentity.hasIcon()) {
                ServerSideChapter mServerSideChapter = getChapter();
                ServerSideChapter parentChapter = getParentChapter();
                SscVisualIdentityManager sscVisualIdentityManager = SscVisualIdentityManager.getInstance();
                SscVisualIdentity selectedIdentity = sscVisualIdentityManager.getIdentity(mServerSideChapter.getCurrentViewId(), parentChapter != null ? parentChapter.getIconId() : 0, mServerSideChapter.getGuideId());
                if (!sscVisualIdentityManager.isDefaultIdentity(selectedIdentity)
                        && selectedIdentity.hasBackColor() && selectedIdentity.hasFrontColor()) {
                    setPrimaryColor(selectedIdentity.getBackColor());
                    setSecondaryColor(selectedIdentity.getFrontColor());
                }
            }
            h.heroImage.setImageResource(mSscVisualIdentity.getIconResId());
            // SRC_ATOP paints the icon's opaque pixels in the primary color.
            if (mApplyIconColor) {
                h.heroImage.setColorFilter(getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
            } else {
                h.heroImage.clearColorFilter();
            }
        } else if (!TextUtils.isEmpty(mImageUrl)) {
            h.imageLoadingIndicator.setVisibility(View.VISIBLE);
            h.heroImage.clearColorFilter();
            Glide.with(context).clear(h.heroImage);
            Glide.with(context)
                 .asBitmap()
                 .load(mImageUrl)
                 .listener(new RequestListener<Bitmap>() {
                     @Override
                     public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                         h.imageLoadingIndicator.setVisibility(View.GONE);
                         // Returning false lets Glide continue its normal handling of the failure
                         // on the target.
                         return false;
                     }

                     @Override
                     public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                         h.imageLoadingIndicator.setVisibility(View.GONE);
                         h.heroImage.setBackground(null);
                         // If we are using the default identity, take the primary color from the image now
                         if (mIsDefaultVisualIdentity && ColorManager.getInstance().areDynamicColorsEnabled(getChapter())) {
                             final int focusColor = FocusColorExtractor.getFocusColor(resource);
                             if (focusColor != 0) {
                                 setPrimaryColor(focusColor);
                                 h.contentContainer.setBackgroundColor(focusColor);
                             }
                         }
                         return false;
                     }
                 })
                 .transition(BitmapTransitionOptions.withCrossFade(300))
                 .into(h.heroImage);
        } else {
            // Neither an identity icon nor a URL: an empty drawable is shown over the secondary
            // color.
            h.imageLoadingIndicator.setVisibility(View.GONE);
            h.heroImage.setBackgroundColor(getSecondaryColor());
            h.heroImage.setImageResource(R.drawable.empty);
        }

        // Applied after the branch above, so colors changed inside it show on every bind.
        h.contentContainer.setBackgroundColor(getPrimaryColor());
        h.heroImage.setBackgroundColor(getSecondaryColor());
        h.title.setText(getChapter().getTitle());

        if (mSubtitle != null) {
            h.subtitle.setVisibility(View.VISIBLE);
            h.subtitle.setText(mSubtitle);
        } else if (mChildCount != 0) {
            h.subtitle.setVisibility(View.VISIBLE);
            final String childCount = mChildCount == 1
                                      ? context.getString(R.string.common_location_count_single)
                                      : context.getString(R.string.common_location_count_multiple, mChildCount);
            h.subtitle.setText(childCount);
        } else {
            h.subtitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSubtitle(String subtitle) {
        // Trimmed once here so each bind shows the same text; null brings back the child-count
        // subtitle.
        mSubtitle = subtitle != null ? subtitle.trim() : null;
    }

    /**
     * Allows to remove the PorterDuff color tint effect on the SSC item's hero images when the item is using
     * a visual identity, instead of an image.
     *
     * @param applyColor pass true to use PorterDuff.Mode.SRC_ATOP, false to deactivate the filter altogether
     */
    public void setApplyIconColor(boolean applyColor) {
        this.mApplyIconColor = applyColor;
    }


    /**
     * Holds the row's views, looked up once per inflated layout; bind attaches the primary click
     * listener to the tap detector each time.
     */
    public static class SscCategoryItemViewHolder extends RecyclerView.ViewHolder {

        View primaryTapDetector;

        private View imageContainer;
        private ImageView heroImage;
        private View imageLoadingIndicator;
        View contentContainer;
        TextView title;
        TextView subtitle;



        public SscCategoryItemViewHolder(View itemView) {
            super(itemView);

            primaryTapDetector  = itemView.findViewById(R.id.primary_tap_detector);
            imageContainer      = itemView.findViewById(R.id.SscCategoryItem_ImageContainer);
            heroImage           = (ImageView)(itemView.findViewById(R.id.SscCategoryItem_HeroImage));
            imageLoadingIndicator = itemView.findViewById(R.id.SscCategoryItem_ImageLoadingIndicator);
            contentContainer    = itemView.findViewById(R.id.SscCategoryItem_ContentContainer);
            title               = (TextView)(itemView.findViewById(R.id.SscCategoryItem_Title));
            subtitle            = (TextView)(itemView.findViewById(R.id.SscCategoryItem_Subtitle));
        }

    }
}
