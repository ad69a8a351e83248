package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CurrencyConverter;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.PoiOverlayColorExtractor;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Fact;
import com.garsavex.models.LocationImageOverlayIcon;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class SscPoiItem extends SscDisplayItem<SscPoiItem.SscPoiItemViewHolder> {

    /**
     * Lazily matches everything up to and including the first semicolon, needing at least one
     * character before it. With replaceFirst this strips one leading sequence prefix: "2;pool"
     * becomes "pool", "a;b;c" becomes "b;c", and a value with no such prefix is left unchanged.
     */
    private static final Pattern LOCATION_IMAGE_OVERLAY_ICON_FACT_SEQ_ORDER_PATTERN = Pattern.compile(".+?;");

    /**
     * Overlay icon drawables in the order their facts appear. After the constructor this is never
     * null: it is either the filled list or an immutable empty list.
     */
    private List<Integer> mOverlayIconResIds;
    /**
     * Selection state is written by the setters below and read only in onBindViewHolder.
     * selectionChanged is a one-shot flag that the next bind clears after starting its animation.
     */
    private boolean selectionEnabled,
            selected,
            selectionLocked,
            selectionChanged;
    /**
     * Formatted classification text, or null when no CLASSIFICATION fact exists; a null value
     * hides the bottom-right label.
     */
    private String mStarRating;
    /**
     * Localized "from" price built from the euro-cent fact, or null, which hides the top-right
     * label.
     */
    private String mTopRightText;
    private final boolean mShowCopyrightInfo;
    private MenuItem mCopyrightMenuItem;


    /**
     * The POI check runs after the super call, so a non-POI chapter still reaches the base
     * constructor before the exception is thrown. When several facts share a type, CLASSIFICATION
     * and price keep the last one, while overlay icons accumulate. A price fact whose value is not
     * a whole number makes Long.parseLong throw, so construction fails.
     */
    public SscPoiItem(@NonNull ServerSideChapter chapter, @ColorInt int parentColor, boolean showCopyrightInfo, @NonNull List<Fact> projectFacts) {
        super(chapter, null, parentColor);

        mShowCopyrightInfo = showCopyrightInfo;

        if (!chapter.isPoi()) {
            throw new IllegalArgumentException("You must pass a POI chapter in the constructor");
        }

        // The application context is used here because no view exists yet to supply one for price
        // formatting.
        Context context = AppState.getInstance().getApplicationContext();

        // The parent color is varied in HSV before any fact is read, so each POI card gets its own
        // shade of the parent chapter color.
        setPrimaryColor(ColorManager.variateHsvColorValue(getPrimaryColor()));

        for (Fact fact : projectFacts) {
            switch (fact.getTypeEnum()) {
                case CLASSIFICATION:
                    mStarRating = DecorationHelper.getStarRating(fact.getValue(), false);
                    break;
                case ACCOMMODATION_FROM_PRICE_EUROCENTS: {
                    // The raw value is in cents. BigDecimal.valueOf(long, scale) moves the decimal
                    // point by the currency's fraction digits; with 2 digits, 12950 becomes 129.50
                    // euros before it is converted to the local display format.
                    long longRawPrice = Long.parseLong(fact.getValue());
                    int fractionDigits = CurrencyConverter.CURRENCY_EUR.getDefaultFractionDigits();
                    double euroPrice = BigDecimal.valueOf(longRawPrice, fractionDigits).doubleValue();
                    mTopRightText = PriceDecorationHelper.formatEuroPriceAsLocal(euroPrice, context, false);
                }
                break;
                case LOCATION_IMAGE_OVERLAY_ICON:
                    if (mOverlayIconResIds == null) {
                        mOverlayIconResIds = new ArrayList<>();
                    }
                    // Drops the sequence prefix before the icon name lookup. Names that map to
                    // NONE are skipped, so unknown icons add nothing, while duplicates are kept
                    // and each one renders.
                    String iconName = LOCATION_IMAGE_OVERLAY_ICON_FACT_SEQ_ORDER_PATTERN.matcher(fact.getValue()).replaceFirst("");
                    LocationImageOverlayIcon overlayIcon = LocationImageOverlayIcon.fromIconName(iconName);
                    if (overlayIcon != LocationImageOverlayIcon.NONE) {
                        mOverlayIconResIds.add(overlayIcon.getIconResId());
                    }
                    break;
            }
        }

        // Swaps in an empty list when no overlay fact was found, so onBindViewHolder can call
        // isEmpty() without a null check.
        mOverlayIconResIds = mOverlayIconResIds == null ? Collections.<Integer>emptyList() : mOverlayIconResIds;
    }

    public SscPoiItem(@NonNull ServerSideChapter chapter, @ColorInt int parentColor, @NonNull List<Fact> projectFacts) {
        this(chapter, parentColor, false, projectFacts);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_poi_grid_item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull View view) {
        return new SscPoiItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SscPoiItemViewHolder holder) {
        // The application context is passed to Glide so the request is not tied to an activity
        // lifecycle.
        final Context context = holder.itemView.getContext().getApplicationContext();
        // The tap listener is attached on every bind because the holder may have been recycled
        // from another item.
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        ServerSideChapter chapter = getChapter();
        SscVisualIdentityManager visualIdentityManager = SscVisualIdentityManager.getInstance();
        SscVisualIdentity visualIdentity =
                visualIdentityManager.getIdentity(chapter.getLocationId(), -1, chapter.getGuideId());

        final ColorManager colorManager = ColorManager.getInstance();
        // The scale type is reset first because a recycled holder may still carry CENTER_INSIDE
        // from an identity icon shown on an earlier item.
        holder.heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Three cases are handled. If the parent chapter color is disabled, the default foreground
        // color is used. If the identity is not the default one, or no primary color is set yet
        // (0), the identity's colors and icon are used. Otherwise the varied parent color from the
        // constructor is kept.
        if (!colorManager.useSscParentChapterColor()) {
            setPrimaryColor(colorManager.getSscForegroundDefaultColor());
        } else if (!visualIdentityManager.isDefaultIdentity(visualIdentity) || getPrimaryColor() == 0) {
            setPrimaryColor(visualIdentity.getFrontColor());
            setSecondaryColor(visualIdentity.getBackColor());

            holder.heroImage.setImageResource(visualIdentity.getIconResId());
            holder.heroImage.setScaleType(visualIdentity.hasIcon() ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
        }

        // The lock overlay is shown only when this item is restricted and the preview mode is
        // LOCKED.
        holder.previewRestrictionOverlay.setVisibility(
                isRestricted() && PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED ? View.VISIBLE : View.GONE);

        // These views are reset on every bind so that state left by a previous item, such as a
        // cleared background or a hidden indicator, does not carry over.
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.heroImage.setBackgroundResource(0);
        holder.imageLoadingIndicator.setVisibility(View.VISIBLE);
        holder.imageContainer.setBackgroundColor(getSecondaryColor());

        String imagePath = PhotoManager.getLocationImagePath(context, chapter.getLocationId(), PhotoManager.getInstance().getStandardCardImageFormat());

        // clear any previous request on the recycled hero image
        Glide.with(context).clear(holder.heroImage);

        // Both listeners return false, so Glide still sets the drawable into heroImage itself. On
        // failure only the indicator is hidden, leaving the secondary-color container background
        // visible. On success that background is removed so it cannot show around the image. The
        // disk cache strategy is chosen per path, and the image cross-fades in over 300 ms.
        Glide.with(context)
                .load(imagePath)
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
                        holder.imageContainer.setBackground(null);
                        return false;
                    }
                })
                .apply(new RequestOptions()
                        .diskCacheStrategy(PhotoManager.getDiskCacheStrategy(imagePath)))
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(holder.heroImage);
        holder.contentContainer.setBackgroundColor(getPrimaryColor());
        holder.title.setText(chapter.getTitle());
        holder.subtitle.setText(chapter.getCategorySubName());
        if (mStarRating != null) {
            holder.bottomRightText.setVisibility(View.VISIBLE);
            holder.bottomRightText.setText(mStarRating);
        } else {
            holder.bottomRightText.setVisibility(View.GONE);
        }
        if (mTopRightText != null) {
            holder.topRightText.setText(mTopRightText);
            holder.topRightText.setVisibility(View.VISIBLE);
        } else {
            holder.topRightText.setVisibility(View.GONE);
        }
        // Old icon views are removed and new ones inflated only when there are icons to show. When
        // the list is empty the container is just hidden, so any stale children stay in it while
        // invisible.
        if (!mOverlayIconResIds.isEmpty()) {
            holder.imageOverlayIconsContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
            for (Integer overlayIconResId : mOverlayIconResIds) {
                // The icon is inflated with the container as parent but without attaching it, so
                // the container's layout params apply. It is then added explicitly.
                ImageView overlayIconView = (ImageView) inflater.inflate(R.layout.poi_grid_item_image_overlay_icon, holder.imageOverlayIconsContainer, false);
                overlayIconView.setImageResource(overlayIconResId);
                holder.imageOverlayIconsContainer.addView(overlayIconView);
            }
            holder.imageOverlayIconsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.imageOverlayIconsContainer.setVisibility(View.GONE);
        }
        List<Integer> overlayColors = PoiOverlayColorExtractor.extract(chapter);
        DecorationHelper.decoratePoiListColorOverlayLayout(holder.colorOverlayContainer, overlayColors);
        if (mShowCopyrightInfo) {
            if (mCopyrightMenuItem == null) {
                Context menuContext = holder.itemView.getContext();
                Menu menu = new PopupMenu(menuContext, null).getMenu();
                new MenuInflater(menuContext).inflate(R.menu.menu_action_copyright, menu);
                mCopyrightMenuItem = menu.findItem(R.id.action_copyright);
            }

            holder.copyrightInfo.setVisibility(View.VISIBLE);
            holder.copyrightInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time and range-checked because
                    // getAdapterPosition() returns -1 once the holder is no longer bound to an
                    // adapter item. The adapter may also have changed size since this bind.
                    int currentAdapterPosition = holder.getAdapterPosition();
                    SscGridAdapter sscAdapter = getSscAdapter();
                    if (!sscAdapter.isEmpty() && currentAdapterPosition >= 0 && currentAdapterPosition < sscAdapter.getItemCount()) {
                        sscAdapter.notifyItemPopupMenuClicked(currentAdapterPosition, mCopyrightMenuItem);
                    }
                }
            });
        } else {
            holder.copyrightInfo.setVisibility(View.GONE);
        }

        // handle checkable selection marker
        holder.selectionMarkerContainer.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
        // A locked selection stays visible but is dimmed to 65% alpha and disabled so it cannot be
        // toggled.
        holder.selectionMarker.setAlpha(selectionLocked ? 0.65f : 1f);
        holder.selectionMarker.setEnabled(!selectionLocked);
        // An animated change is split into two steps. The reveal helper first runs with false,
        // centred on the marker with a radius of its width. Then, 200 ms later, the drawables are
        // swapped to match the selected state and the helper runs again with true. Clearing the
        // flag first makes the animation play only once per setSelected call.
        if (selectionChanged) {
            selectionChanged = false;
            ViewHelper.createCircularRevealWithFadeFallback(
                    holder.selectionMarker,
                    false,
                    holder.selectionMarker.getWidth() / 2,
                    holder.selectionMarker.getHeight() / 2,
                    holder.selectionMarker.getWidth(),
                    150).start();
            final int startAdapterPosition = holder.getAdapterPosition();
            holder.selectionMarker.postDelayed(new Runnable() {

                @Override
                public void run() {
                    int currentAdapterPosition = holder.getAdapterPosition();
                    // If the holder was recycled to another position during the 200 ms delay, the
                    // swap is skipped so that the marker of an unrelated item is not changed.
                    if (currentAdapterPosition == startAdapterPosition) {
                        holder.selectionMarker.setBackgroundResource(selected ?
                                R.drawable.selector_fab_dark_accent_secondary :
                                R.drawable.selector_fab_dark_accent);
                        holder.selectionMarker.setImageResource(selected ?
                                R.drawable.ic_check_white_48dp :
                                R.drawable.ic_add_white_48dp);
                        ViewHelper.createCircularRevealWithFadeFallback(
                                holder.selectionMarker,
                                true,
                                holder.selectionMarker.getWidth() / 2,
                                holder.selectionMarker.getHeight() / 2,
                                holder.selectionMarker.getWidth(),
                                150).start();
                    }
                }
            }, 200);
        } else if (selectionEnabled) {
            // Without a pending change, the marker is set directly to its current state. When
            // selection is disabled it is left alone because its container is hidden.
            holder.selectionMarker.setBackgroundResource(selected ?
                    R.drawable.selector_fab_dark_accent_secondary :
                    R.drawable.selector_fab_dark_accent);
            holder.selectionMarker.setImageResource(selected ?
                    R.drawable.ic_check_white_48dp :
                    R.drawable.ic_add_white_48dp);
        }
        getSscAdapter().listenForItemSecondaryActionClick(holder.selectionMarker, holder);
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * A change is marked for animation only when selection is enabled, the call comes from user
     * interaction and the value actually flips. Programmatic or repeated calls update the state
     * without animating.
     */
    public void setSelected(boolean selected, boolean fromUserInteraction) {
        this.selectionChanged = selectionEnabled && fromUserInteraction && this.selected != selected;
        this.selected = selected;
    }

    public void setSelectionLocked(boolean selectionLocked) {
        this.selectionLocked = selectionLocked;
    }

    /**
     * Looks up every child view once at creation, so that each bind only updates these cached
     * references.
     */
    public static class SscPoiItemViewHolder extends RecyclerView.ViewHolder {

        private View imageContainer;
        private ImageView heroImage;
        private View imageLoadingIndicator;
        private View contentContainer;
        private TextView title;
        private TextView subtitle;
        private TextView bottomRightText;
        private TextView topRightText;
        private View previewRestrictionOverlay;
        private ViewGroup colorOverlayContainer;
        private LinearLayout imageOverlayIconsContainer;
        final View copyrightInfo;
        final View primaryTapDetector;
        final ImageView selectionMarker;
        final View selectionMarkerContainer;

        public SscPoiItemViewHolder(View container) {
            super(container);
            this.imageContainer = container.findViewById(R.id.GuideGridItem_ImageContainer);
            this.heroImage = (ImageView) container.findViewById(R.id.GuideGridItem_HeroImage);
            this.imageLoadingIndicator = container.findViewById(R.id.GuideGridItem_ImageLoadingIndicator);
            this.contentContainer = container.findViewById(R.id.GuideGridItem_ContentContainer);
            this.title = (TextView) container.findViewById(R.id.GuideGridItem_Title);
            this.subtitle = (TextView) container.findViewById(R.id.GuideGridItem_Subtitle);
            this.bottomRightText = (TextView) container.findViewById(R.id.GuideGridItem_BottomRightText);
            this.topRightText = (TextView) container.findViewById(R.id.poi_grid_item_top_right_text);
            this.previewRestrictionOverlay = container.findViewById(R.id.PreviewRestriction_SscOverlay);
            this.colorOverlayContainer = (ViewGroup) container.findViewById(R.id.GuideGridItem_ColorOverlayContainer);
            this.imageOverlayIconsContainer = (LinearLayout) container.findViewById(R.id.poi_grid_item_image_overlay_icons_container);
            this.copyrightInfo = container.findViewById(R.id.copyright_info);
            this.primaryTapDetector = container.findViewById(R.id.primary_tap_detector);
            this.selectionMarker = (ImageView) container.findViewById(R.id.selection_marker);
            this.selectionMarkerContainer = container.findViewById(R.id.selection_marker_container);
        }
    }
}
