/*
 * A TextView that also carries two ints, agid and answerId, set and read through plain accessors;
 * both start at 0 until set.
 */
package com.galbenia.android.year2053;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

public class TestTextView extends TextView {
    private int agid;
    private int answerId = 0;

    public TestTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public int getAgid() {
        return agid;
    }

    public void setAgid(int agid) {
        this.agid = agid;
    }

    public int getAnswerId() {
        return answerId;
    }

    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }
}
