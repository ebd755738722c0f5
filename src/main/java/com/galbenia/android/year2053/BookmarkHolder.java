/*
 * Holds one bookmark row of the list. The constructor looks up each child view of the inflated
 * bookmark_item layout once, so BookmarksFragment's adapter can set text, colors and click
 * listeners on these fields every time the row is rebound, without repeating findViewById calls.
 */
package com.galbenia.android.year2053;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BookmarkHolder extends RecyclerView.ViewHolder
{
    TextView dialogueDetail;
    TextView characterDetail;
    ImageButton playIcon;
    LinearLayout detailHolder;
    TextView deleteButton;
    TextView shareButton;
    /**
     * Bar with the delete, share and go-to actions; the adapter switches it between VISIBLE and
     * GONE when detailHolder is tapped.
     */
    LinearLayout bookmarkOptionsBar;
    TextView goToButton;
    ImageView expandIcon;
    
    
    public BookmarkHolder(View itemView)
    {
        super(itemView);
        
        dialogueDetail = (TextView) itemView.findViewById(R.id.bookmark_dialogue_detail);
        characterDetail = (TextView) itemView.findViewById(R.id.bookmark_character_detail);
        playIcon = (ImageButton) itemView.findViewById(R.id.bookmark_play_icon);
        detailHolder = (LinearLayout) itemView.findViewById(R.id.bookmark_detail_holder);
        deleteButton = (TextView) itemView.findViewById(R.id.bookmark_delete_button);
        shareButton = (TextView) itemView.findViewById(R.id.bookmark_share_button);
        bookmarkOptionsBar = (LinearLayout) itemView.findViewById(R.id.bookmark_options_bar);
        goToButton = (TextView) itemView.findViewById(R.id.bookmark_goto_button);
        expandIcon = (ImageView) itemView.findViewById(R.id.bookmark_expand_icon);
    }
}
