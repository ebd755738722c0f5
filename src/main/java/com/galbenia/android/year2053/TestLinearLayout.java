/*
 * Extends LinearLayout with three values a caller can store on the view and read back: a warning
 * flag that starts true, an answer string that starts as "nothing" and an id that starts at 0. Its
 * only constructor takes an AttributeSet, the form used when a layout file inflates it.
 */
package com.galbenia.android.year2053;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TestLinearLayout extends LinearLayout {
    private static final String TAG = "TestLinearLayout";
    private boolean withWarning = true;
    private String buttonAnswer = "nothing";
    private int buttonId = 0;

    public TestLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isWithWarning() {
        return withWarning;
    }

    public void setWithWarning(boolean withWarning) {
        this.withWarning = withWarning;
    }

    public String getButtonAnswer() {
        return buttonAnswer;
    }

    public void setButtonAnswer(String buttonAnswer) {
        this.buttonAnswer = buttonAnswer;
    }

    public int getButtonId() {
        return buttonId;
    }

    public void setButtonId(int buttonId) {
        this.buttonId = buttonId;
    }
}
