/*
 * Item model for the dialogue list, which takes one of two shapes depending on the constructor.
 * One is a spoken line built from database values with view type 0; the other is a player-choice
 * item that carries only a view type and a choices index. Setters let list code change the
 * scrolling, character label, first and bookmark flags after creation.
 */
package com.galbenia.android.year2053;

public class Dialogue
{
    private int mViewType;
    private int mDialogueId;
    private int mDialogueBlockId;
    private String mDialogueText;
    private int mColor;
    private String mCharacterName;
    /**
     * Milliseconds per character of text, derived once from the audio span of the line.
     */
    private int writerDelay;
    private int mStart;
    
    private String mLocation;
    private String mMood;
    
    private boolean noScroll;
    private boolean mCharacterLabel;
    
    private int choicesIndex;
    
    private boolean first;
    private boolean bookmarked;
    
    private int charactersArrayIndex;
    
    // constructor for dialogue items
    public Dialogue(int dialogueId, int dialogueBlockId, String dialogueText, int color, int characterId,
                    String characterName, int start, int end, String location, String mood)
    {
        mDialogueId = dialogueId;
        mDialogueBlockId = dialogueBlockId;
        mDialogueText =  dialogueText;
        mColor = color;
        mCharacterName = characterName;
        mStart = start;
        mLocation = location;
        mMood = mood;
        noScroll = false;
        mCharacterLabel = true;
        // Integer division of the audio span by the text length. For example, start 1000, end 3000
        // and a 40-character text give 50 ms per character, with any remainder dropped. An empty
        // text throws ArithmeticException and a null one a NullPointerException.
        writerDelay = (end - start)/mDialogueText.length();
        mViewType = 0;
        first = false;
        bookmarked = false;
        // Character ids start at 1 while this index is zero-based, so id 1 maps to index 0.
        charactersArrayIndex = characterId - 1;
    }
    
    
    // constructor for making player choices
    public Dialogue(int viewType, int choicesIndex)
    {
        // Every other field keeps its Java default here: null text, location and mood, zero ids
        // and delay, and false for all flags including the character label.
        mViewType = viewType;
        this.choicesIndex = choicesIndex;
    }
    
    
    public String getDialogueText()
    {
        return mDialogueText;
    }
    
    public int getColor()
    {
        return mColor;
    }
    
    public String getCharacterName()
    {
        return mCharacterName;
    }
    
    public int getWriterDelay()
    {
        return writerDelay;
    }
    
    public int getStart()
    {
        return mStart;
    }
    
    public String getLocation()
    {
        return mLocation;
    }
    
    public String getMood()
    {
        return mMood;
    }
    
    public boolean isNoScroll()
    {
        return noScroll;
    }
    
    public void setNoScroll(boolean noScroll)
    {
        this.noScroll = noScroll;
    }
    
    public int getDialogueId()
    {
        return mDialogueId;
    }
    
    public int getDialogueBlockId()
    {
        return mDialogueBlockId;
    }
    
    public boolean isCharacterLabel()
    {
        return mCharacterLabel;
    }
    
    public void setCharacterLabel(boolean characterLabel)
    {
        mCharacterLabel = characterLabel;
    }
    
    public int getViewType()
    {
        return mViewType;
    }
    
    public void setViewType(int viewType)
    {
        mViewType = viewType;
    }
    
    public int getChoicesIndex()
    {
        return choicesIndex;
    }
    
    public boolean isFirst()
    {
        return first;
    }
    
    public void setFirst(boolean first)
    {
        this.first = first;
    }
    
    public boolean isBookmarked()
    {
        return bookmarked;
    }
    
    public void setBookmarked(boolean bookmarked)
    {
        this.bookmarked = bookmarked;
    }
    
    public int getCharactersArrayIndex()
    {
        return charactersArrayIndex;
    }
}
