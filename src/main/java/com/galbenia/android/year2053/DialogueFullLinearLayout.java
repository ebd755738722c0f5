/*
 * A LinearLayout whose no-argument invalidate() does nothing, so redraw requests made that way are
 * dropped. The other invalidate overloads still reach LinearLayout.
 */
package com.galbenia.android.year2053;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DialogueFullLinearLayout extends LinearLayout {
    private static final String TAG = "DialogueLinearLayout";
    public DialogueFullLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void invalidate() {
        // Prevent invalidations from happening in general
    }
}
