/*
 * Row holder for a player-choice item. It caches the text view showing an earlier choice and the
 * button for changing it, so binding code can reuse them.
 */
package com.galbenia.android.year2053;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class ChoicesHolder extends RecyclerView.ViewHolder
{
    ImageButton changeChoiceButton;
    TextView previousChoice;
    
    public ChoicesHolder(View itemView)
    {
        super(itemView);
        
        previousChoice = (TextView) itemView.findViewById(R.id.previous_choice);
        
        changeChoiceButton = (ImageButton) itemView.findViewById(R.id.change_choice_button);
    }
}
