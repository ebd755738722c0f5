/*
 * Shows a chapter's number and name, taken from the fragment arguments. For example, id 3 with
 * name "X" displays "Chapter 3" above "X".
 */
package com.galbenia.android.year2053;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChapterIntroFragment extends Fragment
{
    private TextView mChapterIntroTextView;
    
    int mChapterId;
    String mChapterName;
    
    Bundle args;
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.chapter_intro, container, false);
    
        // Arguments must be set before the fragment is shown. With none, getArguments returns null
        // and the next line throws; a missing chapterName prints as "null" and a missing id as 0.
        args = getArguments();
    
        mChapterId = args.getInt("currentChapterId");
        mChapterName = args.getString("chapterName");
        
        mChapterIntroTextView = (TextView) view.findViewById(R.id.chapter_intro_text);
    
        mChapterIntroTextView.setText("Chapter " + mChapterId + "\n" + mChapterName);
        
        return view;
    }
}
