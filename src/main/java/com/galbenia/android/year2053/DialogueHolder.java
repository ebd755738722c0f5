/*
 * Holds the views of one dialogue_item row, looked up by id once when the holder is built, so
 * every bind in the adapter can set them without searching again. Each cast fails if the layout
 * uses a different view class for that id.
 */
package com.galbenia.android.year2053;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.droidsonroids.gif.GifTextView;

class DialogueHolder extends RecyclerView.ViewHolder {
    LinearLayout mainHolder;
    Typewriter mTitleTextView;
    GifTextView mCharacterTextView;
    DialogueFullLinearLayout mDialogueFull;
    TextView playIcon;
    ImageView manIcon, manIconLeft, expandIcon;
    LinearLayout.LayoutParams mDialogueFullParams;

    public DialogueHolder(View itemView) {
        super(itemView);
        mainHolder = (LinearLayout) itemView.findViewById(R.id.holder);
        mDialogueFull = (DialogueFullLinearLayout) itemView.findViewById(R.id.dialogue_full);
        // This is the view's own LayoutParams object, so margins the adapter writes here change
        // that view in place and apply at its next layout.
        mDialogueFullParams = (LinearLayout.LayoutParams) mDialogueFull.getLayoutParams();
        mCharacterTextView = (GifTextView) itemView.findViewById(R.id.character_name);
        mTitleTextView = (Typewriter) itemView.findViewById(R.id.dialogue_item_text_view);
        playIcon = (TextView) itemView.findViewById(R.id.play_icon);
        manIcon = (ImageView) itemView.findViewById(R.id.man_icon);
        manIconLeft = (ImageView) itemView.findViewById(R.id.man_icon_left);
        expandIcon = (ImageView) itemView.findViewById(R.id.dialogue_expand_icon);
    }
}
