package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FactDao;
import com.garsavex.database.dao.LocationMediaDao;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;

@SuppressWarnings("unchecked")
public class SscDefaultItem extends SscDisplayItem<SscDefaultItem.SscDefaultItemViewHolder> {

    /**
     * Formatted image URL; null or empty makes bind show the identity icon or an empty drawable.
     */
    private String mImageUrl;
    private String mCopyrightInfo;
    private MenuItem mCopyrightMenuItem;
    /**
     * -1 marks the pixel padding as not yet resolved; the first bind reads the dimension and
     * caches it here.
     */
    private int mIconPadding = -1;


    /**
     * Runs its database queries on the calling thread. facts is the chapter's own fact list and is
     * only scanned when no trip image was found.
     */
    public SscDefaultItem(ServerSideChapter chapter, ServerSideChapter parentChapter, int overrideColor, List<Fact> facts) {
        super(chapter, parentChapter, overrideColor);

        final Context context = AppState.getInstance().getApplicationContext();

        // Trips prefer their media: the first image media supplies both the URL and the author.
        if (chapter.isTrip()) {
            // First try to locate an image for the current chapter...
            try {
                LocationMediaDao locationMediaDao = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES).getLocationMediaDao();
                final LocationMedia firstImageMedia = locationMediaDao.getFirstImageMedia(chapter);
                String imageUrlFact = firstImageMedia != null ? firstImageMedia.getMediaUrl() : null;

                // An empty media URL leaves mImageUrl null, so the fact-based search below still
                // runs.
                if (!TextUtils.isEmpty(imageUrlFact)) {
                    mImageUrl = PhotoManager.getFormattedExternalImageUrl(context, imageUrlFact, PhotoManager.getInstance().getStandardCardImageFormat());
                    final String copyrightInfo = firstImageMedia.getMediaAuthor();
                    if (!TextUtils.isEmpty(copyrightInfo)) {
                        mCopyrightInfo = copyrightInfo;
                    }
                }
            } catch (SQLException e) {
                // A database failure is only logged, and construction goes on to the fact-based
                // search.
                TwLog.w(getClass(), "Could not access location media to check for external image: " + chapter, e);
            }
        }
        // Reached by non-trips and by trips whose media gave no URL.
        if (mImageUrl == null) {
            final Language language = chapter.getLanguage();
            Fact imageUrlFact = null;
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
            // Same first-child walk as in the category card: each pass goes one level below the
            // last chapter found, until a URL is non-empty, a chapter has no children or a query
            // fails. Example: no image on the chapter or its first child but one on the grandchild
            // gives depth 2.
            if (TextUtils.isEmpty(mImageUrl) && context.getResources().getBoolean(R.bool.use_first_child_image_if_card_has_no_image)) {
                int stepsTraveled = 0;
                ServerSideChapter ssc = chapter;
                FactDao factDao = null;
                do {
                    stepsTraveled++;
                    TwLog.i(getClass(), "Attempting to retrieve image from first child at SSC depth: " + stepsTraveled);
                    try {
                        ssc = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao().getFirstChild(ssc);
                    } catch (SQLException e) {
                        TwLog.w(getClass(), "Could not access child chapters to check for first child!", e);
                        // Returning ends the constructor and leaves the item without an image.
                        return;
                    }
                    if (ssc == null) {
                        TwLog.i(getClass(), "No more descendants at depth " + stepsTraveled + ". Aborting image retrieval!");
                        return;
                    }
                    try {
                        // Fetched on the first pass and reused for the deeper levels.
                        if (factDao == null) {
                            factDao = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES).getFactDao();
                        }
                        imageUrlFact = factDao.findFact(ssc, language, FactType.EXT_IMAGE_URL);

                        mImageUrl = imageUrlFact == null ? null :
                                PhotoManager.getFormattedExternalImageUrl(context, imageUrlFact.getValue(),
                                        PhotoManager.getInstance().getStandardCardImageFormat());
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
        return R.layout.ssc_default_grid_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscDefaultItemViewHolder(itemView);
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    /**
     * Identity and colors are worked out again on every bind, so changes in ColorManager settings
     * show up when the row is rebound.
     */
    @Override
    public void onBindViewHolder(final SscDefaultItemViewHolder h) {
        final Context context = h.itemView.getContext().getApplicationContext();
        if (mIconPadding == -1) {
            mIconPadding = context.getResources().getDimensionPixelSize(R.dimen.padding_category_item_icon);
        }
        getSscAdapter().listenForItemPrimaryActionClick(h.primaryTapDetector, h);
        // Cancel any pending load from a previous bind before the icon or image is chosen.
        Glide.with(context).clear(h.heroImage);

        // Adjust color and icon depending on style settings
        ServerSideChapter chapter = getChapter();
        ServerSideChapter parentChapter = getParentChapter();

        SscVisualIdentityManager sscVisualIdentityManager = SscVisualIdentityManager.getInstance();
        SscVisualIdentity identity = sscVisualIdentityManager.getIdentity(chapter.getLocationId(), chapter.getIconId(), chapter.getGuideId());
        final boolean isDefaultIdentity = sscVisualIdentityManager.isDefaultIdentity(identity);

        final ColorManager colorManager = ColorManager.getInstance();
        // With parent-chapter colors turned off, only the primary color is reset to the default
        // foreground; the secondary color and the hero icon are left untouched.
        if (!colorManager.useSscParentChapterColor()) {
            setPrimaryColor(colorManager.getSscForegroundDefaultColor());
        } else if (!isDefaultIdentity || getPrimaryColor() == 0) {

            // Both colors: front becomes primary and back becomes secondary. Icon only: colors
            // come from the identity for the current view and the parent's icon (0 without a
            // parent), swapped.
            if (identity.hasFrontColor() && identity.hasBackColor()) {
                setPrimaryColor(identity.getFrontColor());
                setSecondaryColor(identity.getBackColor());
            } else if (identity.hasIcon()) {
                SscVisualIdentity selectedIdentity = sscVisualIdentityManager.getIdentity(chapter.getCurrentViewId(), parentChapter != null ? parentChapter.getIconId() : 0, chapter.getGuideId());
                if (!sscVisualIdentityManager.isDefaultIdentity(selectedIdentity)
                        && selectedIdentity.hasBackColor() && selectedIdentity.hasFrontColor()) {
                    setPrimaryColor(selectedIdentity.getBackColor());
                    setSecondaryColor(selectedIdentity.getFrontColor());
                }
            }
            h.heroImage.setImageResource(identity.getIconResId());
        }
        h.imageContainer.setBackgroundColor(getSecondaryColor());
        h.contentContainer.setBackgroundColor(getPrimaryColor());
        // Icons are inset by the cached padding and tinted with MULTIPLY, which multiplies their
        // colors by the primary color; photos fill the view untinted.
        if (identity.hasIcon()) {
            h.heroImage.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
            h.heroImage.setColorFilter(getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            h.heroImage.setPadding(0, 0, 0, 0);
            h.heroImage.clearColorFilter();
        }

        // A photo is loaded only if the identity shows no icon of its own, meaning it is default
        // or lacks an icon, and a URL exists.
        if ((isDefaultIdentity || !identity.hasIcon()) && !TextUtils.isEmpty(mImageUrl)) {
            h.imageLoadingIndicator.setVisibility(View.VISIBLE);
            Glide.with(context).clear(h.heroImage);
            Glide.with(context)
                 .asBitmap()
                 .load(mImageUrl)
                 .listener(new RequestListener<Bitmap>() {
                     @Override
                     public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                         h.imageLoadingIndicator.setVisibility(View.GONE);
                         return false;
                     }

                     @Override
                     public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                         h.imageLoadingIndicator.setVisibility(View.GONE);
                         // Removes the container's secondary background once a photo covers it.
                         h.imageContainer.setBackground(null);
                         // If we are using the default identity, take the primary color from the image now
                         if (isDefaultIdentity) {
                             if (colorManager.areDynamicColorsEnabled(getChapter())) {
                                 final int focusColor = FocusColorExtractor.getFocusColor(resource);
                                 if (focusColor != 0) {
                                     setPrimaryColor(focusColor);
                                     h.contentContainer.setBackgroundColor(focusColor);
                                 }
                             }
                         }
                         // Returning false lets Glide deliver the bitmap to the target as usual.
                         return false;
                     }
                 })
                 .transition(BitmapTransitionOptions.withCrossFade(300))
                 .into(h.heroImage);

        } else {
            h.imageLoadingIndicator.setVisibility(View.GONE);
            h.heroImage.setBackgroundColor(getSecondaryColor());
            // An identity icon set above stays in place; without an icon the view is cleared to an
            // empty drawable.
            if (!identity.hasIcon()) {
                h.heroImage.setImageResource(R.drawable.empty);
            }
        }

        h.title.setText(chapter.getTitle());

        if (mCopyrightInfo != null) {
            if (mCopyrightMenuItem == null) {
                Context popupMenuContext = h.itemView.getContext();
                PopupMenu popupMenu = new PopupMenu(popupMenuContext, null);
                Menu menu = popupMenu.getMenu();
                MenuInflater menuInflater = new MenuInflater(popupMenuContext);
                menuInflater.inflate(R.menu.menu_action_copyright, menu);
                mCopyrightMenuItem = menu.findItem(R.id.action_copyright);
            }

            h.copyrightInfo.setVisibility(View.VISIBLE);
            h.copyrightInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns a negative value when the holder has no current
                    // adapter position, so the range check drops stale clicks.
                    final int position = h.getAdapterPosition();
                    final SscGridAdapter adapter = getSscAdapter();
                    if (adapter.isEmpty() || position < 0 || position >= adapter.getItemCount()) {
                        return;
                    }
                    adapter.notifyItemPopupMenuClicked(position, mCopyrightMenuItem);
                }
            });
        } else {
            h.copyrightInfo.setVisibility(View.GONE);
        }


    }

    /**
     * Null unless a trip image with a non-empty author was chosen in the constructor.
     */
    public String getCopyrightInfo() {
        return mCopyrightInfo;
    }

    /**
     * Holds the grid row's views, looked up once when the layout is inflated.
     */
    public static class SscDefaultItemViewHolder extends RecyclerView.ViewHolder {

        final View imageContainer;
        final ImageView heroImage;
        final View imageLoadingIndicator;
        final View contentContainer;
        final TextView title;
        final View copyrightInfo;
        final View primaryTapDetector;

        public SscDefaultItemViewHolder(View itemView) {
            super(itemView);

            imageContainer          = itemView.findViewById(R.id.SscDefaultItem_ImageContainer);
            heroImage               = (ImageView)(itemView.findViewById(R.id.SscDefaultItem_HeroImage));
            imageLoadingIndicator   = itemView.findViewById(R.id.SscDefaultItem_ImageLoadingIndicator);
            contentContainer        = itemView.findViewById(R.id.SscDefaultItem_ContentContainer);
            title                   = (TextView)(itemView.findViewById(R.id.SscDefaultItem_Title));
            copyrightInfo           = itemView.findViewById(R.id.copyright_info);
            primaryTapDetector      = itemView.findViewById(R.id.primary_tap_detector);
        }
    }
}
