/*
 * Row holder for an expanded dialogue detail, caching the line and speaker texts, a play control,
 * and the bookmark and share buttons by id. Unlike in BookmarkHolder, the play control here is a
 * TextView, so the layout must declare play_icon as one or the cast in the constructor fails.
 */
package com.galbenia.android.year2053;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DetailHolder extends RecyclerView.ViewHolder
{
    TextView dialogueDetail;
    TextView characterDetail;
    TextView playIcon;
    LinearLayout detailHolder;
    TextView bookmarkButton;
    TextView shareButton;
    
    public DetailHolder(View itemView)
    {
        super(itemView);
        
        dialogueDetail = (TextView) itemView.findViewById(R.id.dialogue_detail);
        characterDetail = (TextView) itemView.findViewById(R.id.character_detail);
        playIcon = (TextView) itemView.findViewById(R.id.play_icon);
        detailHolder = (LinearLayout) itemView.findViewById(R.id.detail_holder);
        bookmarkButton = (TextView) itemView.findViewById(R.id.bookmark_button);
        shareButton = (TextView) itemView.findViewById(R.id.share_button);
    }
}
