package com.garsavex.activities.gallery;

import android.view.View;
import android.widget.ImageView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garsavex.R;
import com.garsavex.adapters.ViewRecyclerPagerAdapter;

/**
 * View holder for a single gallery page displaying an image.
 */
final class GalleryImageViewHolder extends ViewRecyclerPagerAdapter.ViewHolder {
    /**
     * Zoomable view that receives the decoded bitmap and fades in once it is loaded.
     */
    final SubsamplingScaleImageView image;
    final ImageView imageError;
    final View loadingIndicator;
    final View copyrightContainer;

    GalleryImageViewHolder(View view) {
        super(view);
        image = (SubsamplingScaleImageView) view.findViewById(R.id.gallery_image);
        imageError = (ImageView) view.findViewById(R.id.gallery_image_error);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        copyrightContainer = view.findViewById(R.id.copyright_info_container);
    }
}
