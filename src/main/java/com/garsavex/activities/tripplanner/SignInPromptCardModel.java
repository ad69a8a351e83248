/*
 * Immutable model for a sign-in prompt card. It holds the rationale followed by a coloured,
 * upper-cased sign-in call to action, parsed as HTML. Identity is a hash of its inputs.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

import com.garsavex.R;
import com.garsavex.models.Language;

public final class SignInPromptCardModel implements PlaceListGridCardModel, PlaceListItemGridCardModel {
    private final int id;
    private final Spanned mText;

    public SignInPromptCardModel(String rationale, int callToActionColorResId, Context context, Language language) {
        // The id mixes the colour resource id, the rationale hash and the language hash. Prompts
        // built from the same inputs get the same id and compare equal.
        this.id = (31 * callToActionColorResId + rationale.hashCode()) * 31 + language.hashCode();

        // Formats R.string.html_color with the resolved colour int and the sign-in label,
        // upper-cased in the language's locale. It is then appended to the rationale and parsed as
        // HTML.
        String appended = context.getString(R.string.html_color, ContextCompat.getColor(context, callToActionColorResId), " " + context.getString(R.string.common_account_sign_in_now).toUpperCase(language.getLocale()));
        mText = Html.fromHtml(rationale + appended);
    }

    public Spanned getText() {
        return mText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SignInPromptCardModel that = (SignInPromptCardModel) o;

        // Equality uses only the precomputed id, not the Spanned text.
        return id == that.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

}
