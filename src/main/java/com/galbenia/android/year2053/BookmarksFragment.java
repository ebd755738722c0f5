/*
 * Lists the player's bookmarked dialogue lines from the local SQLite database. Each row can play
 * its audio snippet, be shared as text, be deleted, or open the dialogue screen at that line.
 * onCreateView opens the database and loads every bookmark into the bookmarks list, and only then
 * attaches the adapter, whose getItemCount and bind code index that same list. Click handlers look
 * up their bookmark by the holder's current adapter position, and deletion removes the row from
 * both the table and the list so the two stay in step. Audio plays through a raw resource named in
 * the audio table.
 */
package com.galbenia.android.year2053;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galbenia.android.year2053.database.DialogueBaseHelper;

import java.util.ArrayList;
import java.util.List;

public class BookmarksFragment extends Fragment
{
    /**
     * Backing list for the adapter; createBookmarkListArray rebuilds it and the delete handler
     * shrinks it in place.
     */
    private List<Bookmark> bookmarks;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mBookmarksRecyclerView;
    private BookmarksAdapter mAdapter;
    private SQLiteDatabase mDb;
    
    /**
     * Most recent snippet player; each play click replaces it, and the delayed release works on a
     * captured copy instead of this field.
     */
    private MediaPlayer mMediaPlayer;
    
    private static final int DP = 1;
    private static final int SP = 2;
    
    private static final String TAG = "BookmarksFragment";
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.bookmarks_fragment, container, false);
        
        mBookmarksRecyclerView = (RecyclerView) view.findViewById(R.id.bookmarks_recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mBookmarksRecyclerView.setLayoutManager(mLinearLayoutManager);
        
        
        mAdapter = new BookmarksAdapter();
        // The database handle must exist before createBookmarkListArray runs its query.
        mDb = DialogueBaseHelper.getInstance(getContext()).getWritableDatabase();
        
        // Fills bookmarks before setAdapter, because getItemCount reads bookmarks.size() and would
        // fail on a null list.
        createBookmarkListArray();
        
        mBookmarksRecyclerView.setAdapter(mAdapter);
        
        // set the title to Eunomia font
        Typeface titleType = Typeface.createFromAsset(getContext().getAssets(),"fonts/Eunomia-Regular.otf");
        TextView gameTitle = (TextView) view.findViewById(R.id.bookmarks_app_title);
        gameTitle.setTypeface(titleType);
        
        return view;
    }
    
    
    /**
     * Maps a dialogue block id to the id of the raw audio resource named by its audio row. The
     * query joins the block to its audio row, and getIdentifier turns the stored file name into a
     * resource id, returning 0 when no raw resource has that name.
     */
    public int getAudioFileLocation(int currentDBID)
    {
        Cursor cursor = mDb.rawQuery("SELECT file_name FROM audio JOIN dialogue_block" +
                                     " ON dialogue_block.audio_id = audio.id " +
                                     "WHERE dialogue_block.id =?", new String[]{String.valueOf(currentDBID)});
        
        String fileName;
        
        try
        {
            // Only the first row is read. With no matching block, moveToFirst returns false and
            // reading the column fails, so the finally block closes the cursor in both cases.
            cursor.moveToFirst();
            
            fileName = cursor.getString(cursor.getColumnIndex("file_name"));
        }
        finally
        {
            cursor.close();
        }
        
        return getActivity().getResources().getIdentifier(fileName, "raw", getActivity().getPackageName());
    }
    
    
    public void createBookmarkListArray()
    {
        bookmarks = new ArrayList<>();
        
        // Loads every dialogue line whose id appears in the bookmarks table, with its speaker name
        // from characters and its chapter and block ids from dialogue_block. Those two ids are
        // aliased to cid and did so that getColumnIndex("id") finds only dialogue.id. The query
        // has no ORDER BY, so list order is whatever SQLite returns.
        Cursor cursor = mDb.rawQuery("SELECT dialogue.id, dialogue_text, name, color, start, end," +
                                     " dialogue_block.chapters_id AS cid," +
                                     " dialogue_block.id AS did" +
                                     " FROM dialogue" +
                                     " JOIN characters ON dialogue.characters_id = characters.id" +
                                     " JOIN dialogue_block ON dialogue.dialogue_block_id = dialogue_block.id" +
                                     " WHERE dialogue.id IN (SELECT dialogue_id FROM bookmarks)", null);
        cursor.moveToFirst();
        
        // For an empty result, moveToFirst leaves the cursor after the last row, so the loop adds
        // nothing and the list stays empty.
        while(!cursor.isAfterLast())
        {
            bookmarks.add(new Bookmark(cursor.getInt(cursor.getColumnIndex("id")),
                                       cursor.getString(cursor.getColumnIndex("dialogue_text")),
                                       cursor.getString(cursor.getColumnIndex("name")),
                                       cursor.getInt(cursor.getColumnIndex("start")),
                                       cursor.getInt(cursor.getColumnIndex("end")),
                                       cursor.getInt(cursor.getColumnIndex("cid")),
                                       cursor.getInt(cursor.getColumnIndex("did")),
                                       cursor.getInt(cursor.getColumnIndex("color"))));
            cursor.moveToNext();
        }
        
        cursor.close();
    }
    
    

    
    /**
     * Binds bookmarks to BookmarkHolder rows; each adapter position is the same index in
     * bookmarks.
     */
    private class BookmarksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        BookmarksAdapter()
        {
        }
        
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.bookmark_item, parent, false);
            
            BookmarkHolder holder = new BookmarkHolder(view);
            
            return holder;
        }
        
        
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
        {
            final BookmarkHolder bookmarkHolder = (BookmarkHolder) holder;
            
            bookmarkHolder.dialogueDetail.setText("\"" + bookmarks.get(position).getDialogueText() + "\"");
            bookmarkHolder.characterDetail.setText("- " + bookmarks.get(position).getCharacterName());
            
            // Uses only the alpha of the parsed constant with the bookmark's red, green and blue,
            // so every row gets the same fixed transparency whatever alpha the stored color has.
            // The same value is applied to the line, speaker and expand icon backgrounds.
            bookmarkHolder.dialogueDetail.setBackgroundColor(Color.argb(Color.alpha(Color.parseColor("#66666666")),
                                                                        Color.red(bookmarks.get(position).getColor()),
                                                                        Color.green(bookmarks.get(position).getColor()),
                                                                        Color.blue(bookmarks.get(position).getColor())));
            bookmarkHolder.characterDetail.setBackgroundColor(Color.argb(Color.alpha(Color.parseColor("#66666666")),
                                                                         Color.red(bookmarks.get(position).getColor()),
                                                                         Color.green(bookmarks.get(position).getColor()),
                                                                         Color.blue(bookmarks.get(position).getColor())));
            bookmarkHolder.expandIcon.setBackgroundColor(Color.argb(Color.alpha(Color.parseColor("#66666666")),
                                                                    Color.red(bookmarks.get(position).getColor()),
                                                                    Color.green(bookmarks.get(position).getColor()),
                                                                    Color.blue(bookmarks.get(position).getColor())));
            
            
            bookmarkHolder.playIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The button stays disabled until the delayed release below re-enables it, so
                    // one row cannot start a second snippet over its first.
                    bookmarkHolder.playIcon.setEnabled(false);
                    bookmarkHolder.playIcon.setClickable(false);
        
                    int audioFile = getAudioFileLocation(bookmarks.get(bookmarkHolder.getAdapterPosition()).getDialogueBlockId());
                    mMediaPlayer = MediaPlayer.create(getActivity(), audioFile);
                    // Take a bookmark with start 12000 and end 15500: playback seeks to 12 s, and
                    // the release below runs 3500 ms later, cutting playback off after that span.
                    mMediaPlayer.seekTo(bookmarks.get(bookmarkHolder.getAdapterPosition()).getStart());
        
                    mMediaPlayer.start();
        
                    // Once the snippet's length has played, releases the player that plays it.
                    // The main thread is not held up meanwhile.
                    final MediaPlayer snippetPlayer = mMediaPlayer;
                    // A Handler built with no arguments binds to the calling thread's looper,
                    // which is the main thread for a click, so the release and button updates run
                    // on the UI thread.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            snippetPlayer.release();
        
                            bookmarkHolder.playIcon.setEnabled(true);
                            bookmarkHolder.playIcon.setClickable(true);
                        }
                    }, bookmarks.get(bookmarkHolder.getAdapterPosition()).getEnd() - bookmarks.get(bookmarkHolder.getAdapterPosition()).getStart());
                }
            });
            
            
            bookmarkHolder.deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Deletes by dialogue id, and the list entry at the same position is removed
                    // next, so the rows shown keep matching the table.
                    mDb.execSQL("DELETE FROM bookmarks WHERE dialogue_id=?",
                                new String[]{String.valueOf(bookmarks.get(bookmarkHolder.getAdapterPosition()).getDialogueId())});
    
                    bookmarks.remove(bookmarkHolder.getAdapterPosition());
    
                    // notifyItemRemoved animates only this row away and shifts the later rows up.
                    notifyItemRemoved(bookmarkHolder.getAdapterPosition());
                }
            });
            
            
            bookmarkHolder.shareButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Builds a plain-text send intent holding the quoted line, the speaker and a
                    // title credit, and shows it through a chooser so the user picks the target
                    // app.
                    Intent sendIntent = new Intent();
    
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "\"" + bookmarks.get(bookmarkHolder.getAdapterPosition()).getDialogueText()
                                                           + "\"\n\n - " + bookmarks.get(bookmarkHolder.getAdapterPosition()).getCharacterName()
                                                           + "\n\nGoogle Play: Year 2053");
                    sendIntent.setType("text/plain");
                    getContext().startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.dialogue_share)));
                }
            });
            
            
            bookmarkHolder.detailHolder.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping the detail area toggles the options bar, which starts in whatever
                    // visibility the layout declares.
                    if (bookmarkHolder.bookmarkOptionsBar.getVisibility() == View.VISIBLE)
                    {
                        bookmarkHolder.bookmarkOptionsBar.setVisibility(View.GONE);
                    }
                    else
                    {
                        bookmarkHolder.bookmarkOptionsBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            
            
            bookmarkHolder.goToButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The chapter id and the dialogue id of this bookmark are passed to the new
                    // dialogue fragment under the keys currentChapterId and goToId.
                    Fragment mainFragment = new DialogueFragment();
                    Bundle mainFragmentArgs = new Bundle();
    
                    mainFragmentArgs.putInt("currentChapterId", bookmarks.get(bookmarkHolder.getAdapterPosition()).getChapterId());
                    mainFragmentArgs.putInt("goToId", bookmarks.get(bookmarkHolder.getAdapterPosition()).getDialogueId());
    
                    mainFragment.setArguments(mainFragmentArgs);
    
                    // Pops the top back stack entry before the replace, so the dialogue fragment
                    // is added after that entry is removed instead of stacking on top of it.
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().beginTransaction().
                            replace(R.id.fragment_container, mainFragment).
                            addToBackStack(null).commit();
                }
            });
        }
        

        
        @Override
        public int getItemCount()
        {
            return bookmarks.size();
        }
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }
}
