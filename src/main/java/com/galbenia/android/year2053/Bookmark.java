/*
 * Immutable record of one bookmarked line of dialogue, filled from a database row by
 * BookmarksFragment and read back through its getters when a list row is bound, played, shared,
 * deleted or opened.
 */
package com.galbenia.android.year2053;

public class Bookmark
{
    private int dialogueId;
    private String dialogueText;
    private String characterName;
    /**
     * Start and end are millisecond offsets into the dialogue block's audio: the fragment seeks to
     * start and stops playback after end minus start has passed.
     */
    private int start;
    private int end;
    private int chapterId;
    private int dialogueBlockId;
    /**
     * Packed ARGB int; the bookmark list uses only its red, green and blue parts.
     */
    private int color;
    
    public Bookmark(int dialogueId, String dialogueText, String characterName, int start,
                    int end, int chapterId, int dialogueBlockId, int color)
    {
        this.dialogueId = dialogueId;
        this.dialogueText = dialogueText;
        this.characterName = characterName;
        this.start = start;
        this.end = end;
        this.chapterId = chapterId;
        this.dialogueBlockId = dialogueBlockId;
        this.color = color;
    }
    
    
    public int getDialogueId()
    {
        return dialogueId;
    }
    
    public String getDialogueText()
    {
        return dialogueText;
    }
    
    public String getCharacterName()
    {
        return characterName;
    }
    
    public int getStart()
    {
        return start;
    }
    
    public int getEnd()
    {
        return end;
    }
    
    public int getChapterId()
    {
        return chapterId;
    }
    
    public int getDialogueBlockId()
    {
        return dialogueBlockId;
    }
    
    public int getColor()
    {
        return color;
    }
}
