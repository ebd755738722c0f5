/*
 * Pairs a TestLinearLayout, set only in the constructor, with an insertion position that stays 0
 * until setInsertionPosition is called; both are read back through getters.
 */
package com.galbenia.android.year2053;

public class PreviousChoice {
    private TestLinearLayout mButtonChoices;
    private int mInsertionPosition;

    public PreviousChoice(TestLinearLayout buttonSlideUpLayout) {
        mButtonChoices = buttonSlideUpLayout;
    }

    public void setInsertionPosition(int insertionPosition) {
        mInsertionPosition = insertionPosition;
    }

    public int getInsertionPosition() {
        return mInsertionPosition;
    }

    public TestLinearLayout getButtonChoices() {
        return mButtonChoices;
    }
}
