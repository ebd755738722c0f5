/*
 * Holds one character as an integer id plus color, name and avatar file strings; all four are set
 * only by the constructor and read back through getters, with no setters.
 */
package com.galbenia.android.year2053.database;

public class DbCharacter {
    private int characterId;
    private String color, name, avatarFile;

    public DbCharacter(int characterId, String color, String name, String avatarFile) {
        this.characterId = characterId;
        this.color = color;
        this.name = name;
        this.avatarFile = avatarFile;
    }

    public int getCharacterId() {
        return characterId;
    }

    public String getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public String getAvatarFile() {
        return avatarFile;
    }

}
