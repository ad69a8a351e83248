/*
 * Full-width header showing a chapter's title and a shortened, plain-text description. The
 * constructor takes the texts from the single child when the chapter can have exactly one child,
 * and otherwise from the chapter, in the chapter's language. It then flattens newlines to " - ",
 * cuts the description at 400 characters and strips simple HTML. Binding registers the tap with
 * the adapter and shows a lock overlay for restricted content.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import java.sql.SQLException;

public class SscEssentialsTextItem extends SscDisplayItem<SscEssentialsTextItem.SscEssentialsTextItemViewHolder> {

    private static final int CHARACTER_DISPLAY_LIMIT = 400;
    private String mText;

    public SscEssentialsTextItem(ServerSideChapter ssc) {
        super(ssc, null, 0);

        Texts texts;
        try {
            // With exactly one possible child, the description is taken from that child. The cast
            // assumes child chapters are ServerSideChapter instances.
            if (ssc.getPossibleChildCount() == 1) {
                ServerSideChapter childSsc = (ServerSideChapter) ssc.getChildChapters().get(0);
                texts = childSsc.getTexts(ssc.getLanguage());
            } else {
                texts = ssc.getTexts(ssc.getLanguage());
            }

            mText = texts.getDescription();
            // The title is the chapter title, or "" from the base constructor. For example
            // "Museum\nOpening" becomes "Museum - Opening".
            setTitle(StringUtils.stripSimpleHtml(getTitle().replace("\n", " - ")));
            // A missing description becomes "", so the later length check and replace never see
            // null.
            mText = mText == null ? "" : mText.replace("\n", " - ");
            // The length check runs before the HTML is stripped, so markup counts toward the 400
            // characters and the shown text can be shorter.
            mText = mText.length() > CHARACTER_DISPLAY_LIMIT ?
                    StringUtils.ellipsizeText(mText, CHARACTER_DISPLAY_LIMIT, true) : mText;
            mText = StringUtils.stripSimpleHtml(mText);
        } catch (SQLException e) {
            e.printStackTrace();
            setTitle(StringUtils.stripSimpleHtml(getTitle().replace("\n", " - ")));
            mText = "";
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_essentials_text_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscEssentialsTextItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscEssentialsTextItemViewHolder holder) {
        // getSscAdapter() must already be set, or this call throws a NullPointerException.
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        // The overlay shows only for restricted items in LOCKED display mode. Otherwise it is GONE
        // and takes no space.
        holder.restrictionOverlay.setVisibility(isRestricted() && PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED ?
                View.VISIBLE : View.GONE);

        holder.title.setText(getTitle());
        holder.text.setText(mText);
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public boolean isRestricted() {
        // Replaces the base rule: a chapter counts as restricted when it is not in the user's
        // guide and the guide flag is set, whether or not the chapter is preview-restrictable.
        return !getChapter().isInMyGuide() && isGuideRestricted();
    }

    @Override
    public int getSpanCount(int spanCount) {
        return spanCount;
    }

    public static class SscEssentialsTextItemViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView text;
        private View restrictionOverlay;
        final View primaryTapDetector;

        public SscEssentialsTextItemViewHolder(View view) {
            super(view);

            this.title = (TextView) view.findViewById(R.id.SscEssentialsTextItem_Title);
            this.text = (TextView) view.findViewById(R.id.SscEssentialsTextItem_Text);
            this.restrictionOverlay = view.findViewById(R.id.PreviewRestriction_SscOverlay);
            this.primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }

    }

}
