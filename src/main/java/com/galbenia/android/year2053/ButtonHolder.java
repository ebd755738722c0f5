/*
 * Row holder for a list item whose only referenced view is the button_holder layout, looked up
 * once when the row is created.
 */
package com.galbenia.android.year2053;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

public class ButtonHolder extends RecyclerView.ViewHolder
{
    LinearLayout buttonHolder;
    
    
    public ButtonHolder(View itemView)
    {
        super(itemView);
        
        buttonHolder = (LinearLayout) itemView.findViewById(R.id.button_holder);
    }
}
