/*
 * Holds a character's id and icon resource plus the side it is drawn on; a new Person starts on
 * the left until setOnLeft changes it.
 */
package com.galbenia.android.year2053;

public class Person {
    private int characterId;
    private int iconRes;
    private boolean onLeft;

    public Person(int id, int icon) {
        characterId = id;
        iconRes = icon;
        onLeft = true;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isOnLeft() {
        return onLeft;
    }

    public void setOnLeft(boolean isLeft) {
        onLeft = isLeft;
    }
}
