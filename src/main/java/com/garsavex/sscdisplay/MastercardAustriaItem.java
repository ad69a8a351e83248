/*
 * Shows a server-side chapter as a category card whose colours and icon come from a visual
 * identity looked up once, in the constructor, from the chapter's location, icon and guide ids.
 * Binding first hooks the card's tap area into the adapter's primary-action click handling. It
 * then paints the two containers, sets the hero image from a resource id and writes the chapter
 * title.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.models.ServerSideChapter;

public class MastercardAustriaItem extends SscDisplayItem<MastercardAustriaItem.MastercardAustriaItemViewHolder>
{
	private final SscVisualIdentity mIdentity;

	public MastercardAustriaItem(final ServerSideChapter chapter)
	{
		super(chapter, null, 0);

		// Resolved once here and reused by every bind and by both colour getters, so an item's
		// identity cannot change after construction.
		mIdentity = SscVisualIdentityManager.getInstance().getIdentity(chapter.getLocationId(), chapter.getIconId(), chapter.getGuideId());
	}

	@Override
	public int getItemLayoutId()
	{
		return R.layout.ssc_category_item;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final View itemView)
	{
		return new MastercardAustriaItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final MastercardAustriaItemViewHolder holder)
	{
		getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

		holder.contentContainer.setBackgroundColor(mIdentity.getFrontColor());
		holder.imageContainer.setBackgroundColor(mIdentity.getBackColor());
		holder.heroImage.setImageResource(mIdentity.getIconResId());
		holder.title.setText(getChapter().getTitle());
	}

	@Override
	public boolean isHeader()
	{
		return false;
	}

	@Override
	public int getPrimaryColor()
	{
		// Primary reports the back colour, which is painted behind the image; secondary reports
		// the front colour of the content area.
		return mIdentity.getBackColor();
	}

	@Override
	public int getSecondaryColor()
	{
		return mIdentity.getFrontColor();
	}

	protected static class MastercardAustriaItemViewHolder extends RecyclerView.ViewHolder
	{
		final View contentContainer;
		final TextView title;
		final View primaryTapDetector;
		final ImageView heroImage;
		final View imageContainer;

		public MastercardAustriaItemViewHolder(final View view)
		{
			super(view);

			contentContainer = view.findViewById(R.id.SscCategoryItem_ContentContainer);
			title = (TextView) view.findViewById(R.id.SscCategoryItem_Title);
			primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
			heroImage = (ImageView) view.findViewById(R.id.SscCategoryItem_HeroImage);
			imageContainer = view.findViewById(R.id.SscCategoryItem_ImageContainer);

			// The hero image is set straight from a resource id, so the layout's loading indicator
			// is hidden once when the holder is built, not on each bind.
			view.findViewById(R.id.SscCategoryItem_ImageLoadingIndicator).setVisibility(View.GONE);
		}
	}
}
