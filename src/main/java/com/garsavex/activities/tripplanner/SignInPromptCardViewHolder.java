package com.garsavex.activities.tripplanner;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

/**
 * Holder of the sign-in prompt card (layout sign_in_prompt_card); its text is the tap target.
 */
public class SignInPromptCardViewHolder extends RecyclerView.ViewHolder {
    final TextView mText;

    public SignInPromptCardViewHolder(View itemView) {
        super(itemView);
        mText = (TextView) itemView.findViewById(R.id.text);
    }
}
