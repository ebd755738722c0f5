/*
 * Holds the end-of-chapter row and its next-chapter button, found by id once so the adapter can
 * attach the rating dialog on bind.
 */
package com.galbenia.android.year2053;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

class FinishHolder extends RecyclerView.ViewHolder {
    LinearLayout holder;
    LinearLayout nextChapterButton;

    public FinishHolder(View itemView) {
        super(itemView);
        holder = (LinearLayout) itemView.findViewById(R.id.holder);
        nextChapterButton = (LinearLayout) itemView.findViewById(R.id.next_chapter_button);
    }
}
