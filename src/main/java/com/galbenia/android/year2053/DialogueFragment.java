/*
 * Shows one chapter of a voiced dialogue story as a RecyclerView list that fills in line by line
 * in step with an audio track, reading chapters, dialogue blocks, answers and the saved position
 * from a SQLite database. processInitial loads the chapter's earlier lines as static rows, and
 * insertDialogue starts a block's audio, after which an insert thread polls the player position
 * and posts each line to the main thread shortly before its start time. When a block's audio
 * completes, the next block is picked from next_candidates and the recorded answers, or a row of
 * answer buttons is shown. Pause and resume pass through a playback thread that waits on
 * lock-guarded flags before forwarding each step to a main-thread handler. A recorded answer can
 * be changed later, which rewinds the list to that choice.
 */
package com.galbenia.android.year2053;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galbenia.android.year2053.database.DialogueBaseHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the list state (dialogues, choices, latestDialogueArray and the static position) that the
 * main thread, the insert thread and the playback thread all read or change.
 */
public class DialogueFragment extends Fragment {

    private static final String TAG = "DialogueFragment";
    /**
     * Unit codes for getPixels, passed to TypedValue.applyDimension, where 1 is the platform's dip
     * unit and 2 its sp unit; DP is the one used, for the 100dp drag threshold.
     */
    private static final int SP = 2;

    /**
     * Message codes understood by both PlaybackHandler and UIHandler. A play or pause is first
     * handled on the playback thread, which may block on a flag, and is then forwarded with the
     * same code to the main thread. PLAYBACK_PAUSE2 is the second half of a pause, sent after the
     * players are released.
     */
    private static final int PLAYBACK_PLAY = 1;
    private static final int PLAYBACK_PAUSE = 2;
    private static final int PLAYBACK_PAUSE2 = 3;
    private static final int DP = 1;
    /**
     * Player for the current block's audio, created anew by each insertDialogue call;
     * InsertItemsRunnable polls its position. mAmbMediaPlayer loops the ambience track and is
     * created only while ambPlaying is false.
     */
    public MediaPlayer mMediaPlayer;
    public MediaPlayer mAmbMediaPlayer;
    private RecyclerView mDialogueRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private DialogueAdapter mAdapter;
    private TextView locationStatus;
    private TextView moodStatus;
    private TextView deathStatus;
    private ImageButton resumePlaybackButton;
    private ImageView redLight;
    private TextView statusLight;
    private LayoutInflater mLayoutInflater;
    private SQLiteDatabase mDb;
    /**
     * Chapter shown, read from the arguments; it filters every per-chapter query.
     */
    private int currentChapterId;
    /**
     * Id of a bookmarked line to replay from; 0 means no bookmark, and a value equal to
     * mDialogueId is treated the same way.
     */
    private int goToId;
    /**
     * Saved line from user_account when it lies in this chapter, else 0; nonzero means the chapter
     * resumes live from that line.
     */
    private int mDialogueId;
    private String chapterName;
    /**
     * Rows bound to the adapter, so each index is an adapter position: played lines, plus the
     * choice rows that addChoiceSections inserts and a pending button row while an answer is
     * awaited.
     */
    private List<Dialogue> dialogues;
    private List<Person> characters;
    /**
     * One entry per answer group met so far, each with the dialogues index where its row goes;
     * that index counts positions as if no other choice rows were present.
     */
    private List<PreviousChoice> choices;
    private PlaybackThread mPlaybackThread;
    private InsertItemsThread mInsertItemsThread;
    private Handler mPlaybackHandler;
    private final UIHandler mUIHandler;
    private Handler mInsertHandler;
    /**
     * Each lock guards the wait and notify for the flag of the same name; the flags are volatile
     * so loops reading them outside the lock still see updates.
     */
    private final Object positionStoppedLock = new Object();
    private final Object completionEndedLock = new Object();
    private final Object fullyPausedLock = new Object();
    private final Object fullyPlayedLock = new Object();
    private int scrollPosition;
    /**
     * positionStop asks InsertItemsRunnable to stop posting lines and is cleared when a run
     * begins; positionStopped is set by the runnable once it stops or posts its last line, and
     * cleared by insertDialogue.
     */
    private volatile boolean positionStopped;
    private volatile boolean positionStop;
    /**
     * fullyPlayed is set after a start path has queued its lines, and a pause waits for it;
     * fullyPaused is set once the main-thread part of a pause is done, and a resume waits for it.
     */
    private volatile boolean fullyPlayed;
    private volatile boolean fullyPaused;
    /**
     * Set at the start and end of the completion listener of mMediaPlayer, so the second pause
     * step can wait for a listener that is already running.
     */
    private volatile boolean completionStarted;
    private volatile boolean completionEnded;
    /**
     * When true at the end of a pause, the last appended line is removed so resume plays it again;
     * set by NewDialogueRunnable and prepareForPlayback.
     */
    private boolean isNewDialogue;
    /**
     * Vertical pixels scrolled since the current drag began, counted only while
     * calculateDragDistance is true.
     */
    private int dragDistance;
    private boolean calculateDragDistance;
    /**
     * Speaker of the last line built by getArrayOfDialoguesFromDBID, kept across blocks so a
     * change of speaker marks the next line as first.
     */
    private String lastCharacter;
    /**
     * Lines of the block most recently started live, kept so resume and replay can append the part
     * of it not yet in dialogues.
     */
    private List<Dialogue> latestDialogueArray;
    private boolean ambPlaying;
    /**
     * Last line built by getArrayOfDialoguesFromDBID; its label is turned off when the next built
     * line has the same speaker.
     */
    private Dialogue previousDialogue;
    /**
     * True while playing: scrollToAttach follows the newest line and a long drag pauses; set false
     * by a pause and by the chapter-ending branches.
     */
    private boolean scrollControl;
    /**
     * Index of goToObject in dialogues, the row a replay starts from when opening at a bookmark.
     */
    private int goToDialoguesPosition;
    private Dialogue goToObject;
    /**
     * Per-line tasks built by the running InsertItemsRunnable and posted one at a time to
     * mUIHandler; cleared when a new runnable is constructed.
     */
    private List<Runnable> dialogueRunnables;
    /**
     * Set when leaving through the home menu item; it changes how onStop and onDestroyView end the
     * threads.
     */
    private boolean homeQuit;
    /**
     * Index just past the last revealed line, where the next line goes; static with synchronized
     * accessors, so it is shared by every instance and thread.
     */
    private static int currentDialoguePosition;

    /**
     * The UI handler runs on the main looper and holds the fragment weakly, so messages from the
     * worker threads touch views on the main thread.
     */
    public DialogueFragment() {
        super();
        mUIHandler = new UIHandler(Looper.getMainLooper(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialogue, container, false);

        Bundle args = getArguments();

        // The fragment needs arguments before its view is made; a missing key reads as 0, which
        // for goToId means no bookmark.
        currentChapterId = args.getInt("currentChapterId", 0);
        goToId = args.getInt("goToId", 0);
        mLayoutInflater = inflater;
        // The database must be open here because every query below, including the title lookup,
        // goes through mDb.
        mDb = DialogueBaseHelper.getInstance(getContext()).getWritableDatabase();
        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
        chapterName = fetchChapterName();
        // Needs currentChapterId set above, since the saved line counts only when its block lies
        // in this chapter.
        mDialogueId = getDialogueIdOrFalse();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Chapter " + currentChapterId + ": " + chapterName);
        setHasOptionsMenu(true);

        locationStatus = (TextView) view.findViewById(R.id.location_text);
        moodStatus = (TextView) view.findViewById(R.id.mood_text);
        deathStatus = (TextView) view.findViewById(R.id.death_text);

        resumePlaybackButton = (ImageButton) view.findViewById(R.id.play_pause_button);
        redLight = (ImageView) view.findViewById(R.id.red_light);
        redLight.setImageResource(R.drawable.greenlight30);
        statusLight = (TextView) view.findViewById(R.id.status_light);
        statusLight.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(),R.drawable.greenlight30), null);
        mDialogueRecyclerView = (RecyclerView) view.findViewById(R.id.dialogue_recycler_view);
        // stackFromEnd keeps a short list pinned to the bottom, where new lines appear.
        mLinearLayoutManager = new CustomLayoutManager(getActivity());
        mLinearLayoutManager.setStackFromEnd(true);
        mDialogueRecyclerView.setLayoutManager(mLinearLayoutManager);
        scrollControl = true;
        isNewDialogue = true;
        homeQuit = false;
        ambPlaying = false;
        // Starting value for lastCharacter; the first line built is marked first unless its
        // speaker name equals this text.
        lastCharacter = "dklfja";
        latestDialogueArray = new ArrayList<>();
        dialogueRunnables = new ArrayList<>();
        previousDialogue = null;
        // The handlers for these threads are assigned in onLooperPrepared, after start returns.
        // processInitial may post to mInsertHandler at once, so it is assigned here as well;
        // mPlaybackHandler stays null until its looper is ready.
        mInsertItemsThread = new InsertItemsThread("Insert Items Thread", this);
        mInsertItemsThread.start();
        mInsertItemsThread.prepareHandler();
        mPlaybackThread = new PlaybackThread("Playback Thread", this);
        mPlaybackThread.start();
        // Comes after the insert handler is assigned, since it may start a block and post to
        // mInsertHandler; runScroll then installs the scroll and touch listeners.
        processInitial(view);
        runScroll();

        resumePlaybackButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With one row or none the button does nothing; later flows replace this listener
                // with pause or resume handlers.
                if (dialogues.size() > 1) {
                    pausePlayback();
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        menuInflater.inflate(R.menu.menu_style, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean returnVal;

        switch (item.getItemId()){
            case R.id.home:
                // Set before leaving so that onStop, which follows, keeps the threads alive.
                homeQuit = true;
                ((DialogueActivity) getActivity()).bringMeHome();
                returnVal = true;
                break;

            default:
                returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }

    /**
     * Reads the name of chapter currentChapterId for the toolbar title; it reads the first row, so
     * the chapter must exist.
     */
    public String fetchChapterName() {
        Cursor cursor = mDb.rawQuery("SELECT name FROM chapters WHERE chapters.id = ?", new String[] {String.valueOf(currentChapterId)});
        String output;

        try {
            cursor.moveToFirst();
            output = cursor.getString(cursor.getColumnIndex("name"));
        } finally {
            cursor.close();
        }
        return output;
    }

    /**
     * Builds the status line from the answers recorded in truth_associations: a flag is set for
     * each of answer ids 1, 2, 5, 7, 8, 9, 14 and 15 present, the flags decide which of five
     * people apply, and their names are joined after a count.
     */
    public String fetchDeaths() {
        boolean aid1 = false;
        boolean aid2 = false;
        boolean aid5 = false;
        boolean aid7 = false;
        boolean aid8 = false;
        boolean aid9 = false;
        boolean aid14 = false;
        boolean aid15 = false;
        Cursor cursor = mDb.rawQuery("SELECT answers_id FROM truth_associations", null);
        String deathString;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            switch (cursor.getInt(cursor.getColumnIndex("answers_id"))) {
                case 1: aid1 = true; break;
                case 2: aid2 = true; break;
                case 5: aid5 = true; break;
                case 7: aid7 = true; break;
                case 8: aid8 = true; break;
                case 9: aid9 = true; break;
                case 14: aid14 = true; break;
                case 15: aid15 = true;
            }
            cursor.moveToNext();
        }
        cursor.close();

        boolean steven = false;
        boolean wang = false;
        boolean carol = false;
        boolean sarah = false;
        boolean alexa = false;
        // Nothing applies unless answer 1 or 2 is recorded. Within that, answer 2 sets steven; if
        // one of 5, 7, 8 or 9 is recorded and 5 is not, exactly one of wang, carol or sarah is
        // set, by priority 7, then 8, then 9. alexa needs 1, 5 and 15 together.
        if (aid1 || aid2) {
            if (aid2) steven = true;
            if (aid5 || aid7 || aid8 || aid9) {
                if (!aid5) {
                    if (aid7) wang = true;
                    else if (aid8) carol = true;
                    else sarah = true;
                }
                if ((aid14 || aid15) && aid1 && aid5 && aid15) {
                    alexa = true;
                }
            }
        }
        int deathCount = 0;

        if (steven) deathCount++;
        if (wang) deathCount++;
        // carol adds two to the count, matching the two names written for it below.
        if (carol) {deathCount++; deathCount++;}
        if (sarah) deathCount++;
        if (alexa) deathCount++;

        // Example: answers 2 and 7 set steven and wang, count 2; the text is the header with 2,
        // the steven text, then ", and ", then the wang text.
        if (deathCount == 0) {
            deathString = "No hostages have been murdered";
        } else {
            deathString = "Murdered Hostages(" + deathCount + "): ";
            if (steven) {
                deathString = deathString + "Guy who is not Mnuchin";
                if (wang || carol || sarah || alexa) deathString = deathString + ", ";
                if (deathCount==2) deathString = deathString + "and ";
            }
            if (wang) {
                deathString = deathString + "Wang Li";
                if (deathCount > 2) deathString = deathString + ",";
                if (alexa) {
                    deathString = deathString + " and Alexa";
                }
            } else if (carol) {
                deathString = deathString + "Carol Hart";
                if (deathCount > 2) deathString = deathString + ",";
                // With carol alone the count is 2 and the carol text is followed by " and " and
                // the second name; with steven as well the count is 3 and a comma comes before "
                // and ".
                if ((deathCount == 3) || (deathCount == 2))  deathString = deathString + " and Rosa";
                else deathString = deathString + " Rosa, ";
            } else if (sarah) {
                deathString = deathString + "Dr. Sarah Atkins";
                if (deathCount > 2) deathString = deathString + ",";
                if (alexa) {
                    deathString = deathString + " and Alexa";
                }
            } else if (alexa) {
                deathString = deathString + "Alexa";
            }
        }
        return deathString;
    }

    /**
     * Replaces this fragment with a new one opened on the chapter of the saved line; the current
     * back-stack entry is popped before the replacement is added to the back stack.
     */
    public void reloadFragment() {
        Fragment mainFragment = new DialogueFragment();
        mainFragment.setArguments(getBundleWithCurrentSettings());
        getActivity().getSupportFragmentManager().popBackStack();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mainFragment).addToBackStack(null).commit();
    }

    /**
     * Looks up the chapter of the saved line of account row 1; only currentChapterId is set, so
     * the new fragment gets goToId 0.
     */
    public Bundle getBundleWithCurrentSettings() {
        Bundle mainFragmentArgs;
        Cursor cursor = mDb.rawQuery("SELECT chapters.id AS cid FROM chapters JOIN dialogue_block ON dialogue_block.chapters_id=chapters.id JOIN dialogue ON dialogue.dialogue_block_id=dialogue_block.id JOIN user_account ON user_account.dialogue_id=dialogue.id WHERE user_account.id=1", null);

        cursor.moveToFirst();
        mainFragmentArgs = new Bundle();
        mainFragmentArgs.putInt("currentChapterId", cursor.getInt(cursor.getColumnIndex("cid")));
        cursor.close();
        return mainFragmentArgs;
    }

    /**
     * Returns the saved dialogue id of account row 1 when its block belongs to currentChapterId,
     * else 0; processInitial reads 0 as no live position in this chapter.
     */
    public int getDialogueIdOrFalse() {
        Cursor cursor = mDb.rawQuery("SELECT dialogue_block.chapters_id AS cid, user_account.dialogue_id AS uadid FROM user_account JOIN dialogue ON user_account.dialogue_id = dialogue.id JOIN dialogue_block ON dialogue.dialogue_block_id = dialogue_block.id WHERE user_account.id=1", null);
        int output;

        try {
            cursor.moveToFirst();
            if (cursor.getInt(cursor.getColumnIndex("cid")) != currentChapterId) output = 0;
            else
                output = cursor.getInt(cursor.getColumnIndex("uadid"));
        } finally {
            cursor.close();
        }
        return output;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pair started in onCreateView serves the first start; a later start replaces the
        // pair that onStop quit. Their handlers are assigned only when each looper is ready.
        if (mInsertItemsThread == null) {
            mInsertItemsThread = new InsertItemsThread("Insert Items Thread", this);
            mInsertItemsThread.start();
            mPlaybackThread = new PlaybackThread("Playback Thread", this);
            mPlaybackThread.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses only once the current start has queued its lines; with the
        // flag false, nothing is sent.
        if (fullyPlayed) {
            pausePlayback();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The threads are kept when the screen is left through the home menu item, so that the
        // pause begun in onPause can release the players; onDestroyView quits them after it.
        if (!homeQuit) {
            mInsertItemsThread.quit();
            mPlaybackThread.quit();
            mInsertItemsThread = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // quitSafely lets messages already due, such as the pause sent from onPause, run before
        // the loopers end.
        if (homeQuit) {
            mInsertItemsThread.quitSafely();
            mPlaybackThread.quitSafely();
        }
    }

    /**
     * Builds dialogues and choices for the chapter and decides where playback starts: at the saved
     * line, at a bookmark by replay, or nowhere when this chapter holds no saved line and no
     * bookmark.
     */
    private void processInitial(View view) {
        createCharactersArray();
        int currentDBID = 0;
        int startRange;
        int pivotTime = 0;

        dialogues = new ArrayList<>();
        choices = new ArrayList<>();
        // Blocks are walked from the chapter's lowest block id along next_candidates, so the path
        // follows the recorded answers.
        startRange = fetchChapterFirstDBID();

        // Resume case: every block before the saved block is loaded whole, then only the saved
        // block's lines that start before the saved line.
        if (mDialogueId != 0) {
            Cursor cursor = mDb.rawQuery("SELECT dialogue.dialogue_block_id, start FROM dialogue JOIN dialogue_block ON dialogue.dialogue_block_id=dialogue_block.id JOIN chapters ON dialogue_block.chapters_id=chapters.id WHERE dialogue.id=?", new String[] {String.valueOf(mDialogueId)});
            cursor.moveToFirst();
            currentDBID = cursor.getInt(cursor.getColumnIndex("dialogue_block_id"));
            pivotTime = cursor.getInt(cursor.getColumnIndex("start"));
            cursor.close();
            for (int i = startRange; i != currentDBID; i = getNextDBIDFromCurrentDBID(i)) {
                dialogues.addAll(getArrayOfDialoguesFromDBID(i, true, true, 0));
                // A block that ended in a choice has a choice row as its last item; its index is
                // stored on the newest choice and the row removed, since addChoiceSections inserts
                // choice rows later.
                if (dialogues.get(dialogues.size()-1).getViewType() == 2) {
                    choices.get(choices.size()-1).setInsertionPosition(dialogues.size()-1);
                    dialogues.remove(dialogues.size()-1);
                }
            }
            // isAfter is false, so lines starting before pivotTime load and no choice row is
            // added; the rest of this block is played live below.
            dialogues.addAll(getArrayOfDialoguesFromDBID(currentDBID, true, false, pivotTime));
        }
        else {
            // No saved line here: every block up to the chapter's last block id is loaded as
            // static rows.
            int endRange = fetchChapterLastDBID();
            // At the last block the step is i+1 instead of a lookup, which ends the loop after
            // that block is loaded.
            for (int i = startRange; i <= endRange; i = (i != endRange)?(getNextDBIDFromCurrentDBID(i)):(i+1)) {
                dialogues.addAll(getArrayOfDialoguesFromDBID(i, true, true, 0));
                if (dialogues.get(dialogues.size()-1).getViewType() == 2) {
                    choices.get(choices.size()-1).setInsertionPosition(dialogues.size()-1);
                    dialogues.remove(dialogues.size()-1);
                }
            }
        }
        fullyPaused = false;
        // Places the next-line position after every loaded row.
        changeDialoguePosition(dialogues.size());
        mAdapter = new DialogueAdapter(mLayoutInflater, dialogues, getContext(), view, this, choices, characters);
        mDialogueRecyclerView.setAdapter(mAdapter);
        // A bookmark on the saved line is not in dialogues, so it opens as Continue does.
        if (goToId == 0 || goToId == mDialogueId) {
            // Normal open: follow the bottom, and when resuming, start the saved block's audio at
            // the saved line with its lines appended live.
            setScrollPosition(dialogues.size());
            if (mDialogueId != 0) {
                insertNewDialogue(getArrayOfDialoguesFromDBID(currentDBID, false, true, pivotTime));
                fullyPlayed = true;
            }
        }
        else {
            // Bookmark open: the unplayed rest of the saved block is kept in latestDialogueArray
            // so the replay can run into it; goToObject was captured while rows were built.
            if (mDialogueId != 0) latestDialogueArray.addAll(getArrayOfDialoguesFromDBID(currentDBID, false, true, pivotTime));
            goToDialoguesPosition = dialogues.indexOf(goToObject);
            // Passing false means a pause during this replay does not drop the last row.
            prepareForPlayback(false);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                    insertPastDialogue(goToDialoguesPosition);
                    }
            };
            // Posted so the adapter refresh and the replay run after the current main-thread work,
            // with the adapter already attached.
            mUIHandler.post(r);
            fullyPlayed = true;
            mDialogueRecyclerView.scrollToPosition(goToDialoguesPosition);
        }
    }

    /**
     * Lowest dialogue_block id in the chapter, taken as its first block; the first row is read, so
     * the chapter needs at least one block.
     */
    public int fetchChapterFirstDBID() {
        int output;
        Cursor cursor = mDb.rawQuery("SELECT dialogue_block.id FROM dialogue_block JOIN chapters ON dialogue_block.chapters_id = chapters.id WHERE chapters.id = ? ORDER BY dialogue_block.id ASC LIMIT 1", new String[] {String.valueOf(currentChapterId)});
        try {
            cursor.moveToFirst();
            output = cursor.getInt(cursor.getColumnIndex("id"));
        } finally {
            cursor.close();
        }
        return output;
    }

    /**
     * Highest dialogue_block id in the chapter, taken as its last block and used as the stop point
     * of the whole-chapter load.
     */
    public int fetchChapterLastDBID() {
        int output;
        Cursor cursor = mDb.rawQuery("SELECT dialogue_block.id FROM dialogue_block JOIN chapters ON dialogue_block.chapters_id = chapters.id WHERE chapters.id = ? ORDER BY dialogue_block.id DESC LIMIT 1", new String[] {String.valueOf(currentChapterId)});
        try {
            cursor.moveToFirst();
            output = cursor.getInt(cursor.getColumnIndex("id"));
        } finally {
            cursor.close();
        }
        return output;
    }

    /**
     * Loads every character with the drawable resource named by icon_file, looked up by name in
     * this package; getIdentifier gives 0 when no such drawable exists.
     */
    public void createCharactersArray() {
        characters = new ArrayList<>();
        Cursor cursor = mDb.rawQuery("SELECT id, icon_file FROM characters", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            characters.add(new Person(cursor.getInt(cursor.getColumnIndex("id")), getResources().getIdentifier(cursor.getString(cursor.getColumnIndex("icon_file")), "drawable", getContext().getPackageName())));
            int charId = cursor.getInt(cursor.getColumnIndex("id"));
            // A fixed set of seven character ids is marked setOnLeft(false); all others keep the
            // Person default.
            if (charId == 1 || charId == 21 || charId == 36 || charId == 25 || charId == 32 || charId == 18 || charId == 19) characters.get(characters.size()-1).setOnLeft(false);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Called when a block ends at the live edge, or at resume with nothing left in the block:
     * shows the block's answer buttons when no answer of its group is recorded, else moves
     * straight to the next block.
     */
    public void buttonsOrContinue(final int currentDBID) {
        Cursor buttonsCursor = fetchButtonsCursorFromDBID(currentDBID);

        buttonsCursor.moveToFirst();
        if (buttonsCursor.getCount() > 0) {
            int agid = buttonsCursor.getInt(buttonsCursor.getColumnIndex("agid"));

            // A choice already stored at the current position is reused, so reaching the same
            // point again does not add a second entry.
            if (choices.isEmpty() || choices.get(choices.size() - 1).getInsertionPosition() != getDialoguePosition()) {
                choices.add(new  PreviousChoice(createButtonsFromCursor(buttonsCursor, currentDBID)));
                choices.get(choices.size() - 1).getButtonChoices().setWithWarning(false);
                choices.get(choices.size() - 1).setInsertionPosition(getDialoguePosition());
            }
            Cursor truthCursor = mDb.rawQuery("SELECT answers_id FROM truth_associations WHERE answers_id IN (SELECT id FROM answers WHERE answers_group_id=?)", new String[]{String.valueOf(agid)});
            // No answer from this group is recorded yet: the ambience stops, the screen may sleep,
            // and a button row is inserted at the current position to wait for a click, whose
            // listener starts the next block.
            if (truthCursor.getCount() == 0) {
                mAmbMediaPlayer.release();
                ambPlaying = false;
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                dialogues.add(getDialoguePosition(), new Dialogue(1, choices.size()-1));
                mAdapter.notifyItemInserted(getDialoguePosition());
                setScrollPosition(getDialoguePosition());
                scrollToAttach();
                truthCursor.close();
            } else {
                truthCursor.moveToFirst();
                // An answer is already recorded: it is copied onto the choice so its row shows it,
                // and the next block, picked from that answer, starts at once.
                choices.get(choices.size() - 1).getButtonChoices().setButtonId(truthCursor.getInt(truthCursor.getColumnIndex("answers_id")));
                Cursor answerCursor = mDb.rawQuery("SELECT answer_text FROM answers WHERE id=?", new String[]{truthCursor.getString(truthCursor.getColumnIndex("answers_id"))});
                answerCursor.moveToFirst();
                choices.get(choices.size() - 1).getButtonChoices().setButtonAnswer(answerCursor.getString(answerCursor.getColumnIndex("answer_text")));
                fullyPaused = false;
                insertNewDialogue(getArrayOfDialoguesFromDBID(getNextDBIDFromCurrentDBID(currentDBID), false, true, 0));
                fullyPlayed = true;
                truthCursor.close();
                answerCursor.close();
            }
        } else {
            fullyPaused = false;
            insertNewDialogue(getArrayOfDialoguesFromDBID(getNextDBIDFromCurrentDBID(currentDBID), false, true, 0));
            fullyPlayed = true;
        }
        // Where createButtonsFromCursor took the cursor it is closed already; closing again is
        // harmless.
        buttonsCursor.close();
    }

    /**
     * One row per answer of the block's answer group, with the group id as agid and the
     * already_clicked mark; an empty cursor means the block has no choice.
     */
    public Cursor fetchButtonsCursorFromDBID(final int currentDBID) {
        return mDb.rawQuery("SELECT answers.id, answers_group.id AS agid, answer_text, already_clicked FROM answers_group JOIN answers ON answers.answers_group_id=answers_group.id JOIN dialogue_block ON answers_group.dialogue_block_id=dialogue_block.id WHERE answers_group.dialogue_block_id=?", new String[]{String.valueOf(currentDBID)});
    }

    /**
     * Builds a box of answer buttons from the cursor and closes it. Three or fewer answers go in
     * one row attached to the box; exactly four go in two rows of two. A click records a first
     * answer, or, once the box is marked withWarning, asks before rewinding to this choice.
     */
    public TestLinearLayout createButtonsFromCursor(Cursor cursor, final int currentDBID) {
        View buttonLinearView;
        LinearLayout buttonLayout;
        int count = 0;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final TestLinearLayout xmlButtonsView = (TestLinearLayout) mLayoutInflater.inflate(R.layout.button_box, null, false).findViewById(R.id.button_box);
        int buttonCursorCount = cursor.getCount();

        if (buttonCursorCount <= 3 )  buttonLinearView = mLayoutInflater.inflate(R.layout.button_linear_layout, xmlButtonsView, true); // assigns and attaches view to base
        else buttonLinearView = mLayoutInflater.inflate(R.layout.button_linear_layout, xmlButtonsView,false);
        buttonLayout = (LinearLayout) buttonLinearView.findViewById(R.id.button_layout);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final TestTextView button = (TestTextView) mLayoutInflater.inflate(R.layout.choice_button, xmlButtonsView, false).findViewById(R.id.choice_button);
                final int buttonId = cursor.getInt(cursor.getColumnIndex("id"));
                // Answers picked before are greyed from the start.
                if (cursor.getInt(cursor.getColumnIndex("already_clicked")) == 1) {
                    button.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.button_style_greyed));
                    button.setTextColor(Color.parseColor("#777777"));
                }
                button.setText(cursor.getString(cursor.getColumnIndex("answer_text")));
                button.setAgid(cursor.getInt(cursor.getColumnIndex("agid")));
                button.setAnswerId(buttonId);
                button.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // withWarning is false for the choice at the live edge and true
                                // for older choices shown while paused, where a change of answer
                                // rewinds.
                                if (xmlButtonsView.isWithWarning()) {
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE: {
                                                    String deleteBookmarksString = "DELETE FROM bookmarks WHERE dialogue_id IN (";
                                                    // Replaces any recorded answer of this group with
                                                    // the clicked one, then marks it clicked.
                                                    mDb.execSQL("DELETE FROM truth_associations WHERE answers_id IN (SELECT id FROM answers WHERE answers_group_id=?)", new String[]{String.valueOf(button.getAgid())});
                                                    ContentValues insertValues = new ContentValues();
                                                    insertValues.put("answers_id", buttonId);
                                                    mDb.insert("truth_associations", null, insertValues);
                                                    ContentValues updateValues = new ContentValues();
                                                    updateValues.put("already_clicked", 1);
                                                    mDb.update("answers", updateValues, "id = ?", new String[]{String.valueOf(buttonId)});
                                                    button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_style_greyed));
                                                    button.setTextColor(Color.parseColor("#777777"));
                                                    xmlButtonsView.setButtonAnswer((String) button.getText());
                                                    xmlButtonsView.setButtonId(button.getAnswerId());
                                                    // Choice rows come out first so positions count
                                                    // played lines only; the returned index is the
                                                    // choice point in those terms.
                                                    int newDialoguePosition = removeChoiceSections(getDialoguePosition());

                                                    for (int i = dialogues.size() - 1; i >= newDialoguePosition; i--) {
                                                        deleteBookmarksString = deleteBookmarksString.concat(dialogues.get(i).getDialogueId() + ",");
                                                        dialogues.remove(i);
                                                    }
                                                    deleteBookmarksString = deleteBookmarksString.substring(0, deleteBookmarksString.length() - 1).concat(")");
                                                    mDb.execSQL(deleteBookmarksString);

                                                    // Choices stored after the choice point belong to
                                                    // dropped lines and are forgotten; the one at the
                                                    // point stays.
                                                    for (int i = choices.size() - 1; i >= 0; i--) {
                                                        if (choices.get(i).getInsertionPosition() > newDialoguePosition) {
                                                            choices.remove(i);
                                                        }
                                                    }
                                                    changeDialoguePosition(newDialoguePosition);
                                                    mAdapter.notifyDataSetChanged();
                                                    prepareForPlayback(true);
                                                    lastCharacter = "dklfja";
                                                    fullyPaused = false;
                                                    // Playback continues with the block after this
                                                    // choice, which getNextDBIDFromCurrentDBID now picks
                                                    // from the new answer.
                                                    insertNewDialogue(getArrayOfDialoguesFromDBID(getNextDBIDFromCurrentDBID(currentDBID), false, true, 0));
                                                    fullyPlayed = true;
                                                    resumePlaybackButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            pausePlayback();
                                                        }
                                                    });
                                                }
                                                break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    //No button clicked
                                                    break;
                                            }
                                        }
                                    };

                                    builder.setMessage("Change answer and REWIND to this point? This will not affect your other choices").setPositiveButton("Rewind", dialogClickListener)
                                            .setNegativeButton("Cancel", dialogClickListener).show();
                                } else {
                                    // First answer at the live edge: record it, mark the box so
                                    // later clicks ask before rewinding, and remove the pending
                                    // button row.
                                    mDb.execSQL("DELETE FROM truth_associations WHERE answers_id IN (SELECT id FROM answers WHERE answers_group_id=?)", new String[]{String.valueOf(button.getAgid())});
                                    ContentValues insertValues = new ContentValues();
                                    insertValues.put("answers_id", buttonId);
                                    mDb.insert("truth_associations", null, insertValues);
                                    xmlButtonsView.setWithWarning(true);
                                    // The button row is the last item, so it is removed from the
                                    // list and reported to the adapter by its old index, the new
                                    // size.
                                    dialogues.remove(dialogues.size() - 1);
                                    mAdapter.notifyItemRemoved(dialogues.size());
                                    ContentValues updateValues = new ContentValues();
                                    updateValues.put("already_clicked", 1);
                                    mDb.update("answers", updateValues, "id = ?", new String[]{String.valueOf(buttonId)});
                                    button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_style_greyed));
                                    button.setTextColor(Color.parseColor("#777777"));
                                    xmlButtonsView.setButtonAnswer((String) button.getText());
                                    xmlButtonsView.setButtonId(button.getAnswerId());
                                    // Passing true lets a pause drop the newest line so resume
                                    // replays it; lastCharacter is reset so the next line is
                                    // marked first.
                                    prepareForPlayback(true);
                                    lastCharacter = "dklfja";
                                    fullyPaused = false;
                                    insertNewDialogue(getArrayOfDialoguesFromDBID(getNextDBIDFromCurrentDBID(currentDBID), false, true, 0));
                                    fullyPlayed = true;
                                    resumePlaybackButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            pausePlayback();
                                        }
                                    });
                                }
                            }
                        });
                // For four answers, a second row is inflated at the third button and each row is
                // attached after its second button.
                if (buttonCursorCount <= 3 )  buttonLayout.addView(button);
                else if (buttonCursorCount == 4 ) {
                    if (count == 2) buttonLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.button_linear_layout, xmlButtonsView,false).findViewById(R.id.button_layout);
                    buttonLayout.addView(button);
                    count++;
                    if (count == 2 || count == 4) {
                        xmlButtonsView.addView(buttonLayout);
                    }
                }
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return xmlButtonsView;
    }

    /**
     * Picks the block after currentDBID from next_candidates. A candidate whose answers_id is
     * recorded in truth_associations wins and ends the scan; otherwise the candidate with
     * answers_id 0 is the default. No candidates returns 0; candidates with neither throw.
     * Example: candidates (12, answer 0) and (13, answer 7) give 13 when answer 7 is recorded,
     * else 12.
     */
    public int getNextDBIDFromCurrentDBID(final int currentDBID) {
        int defaultNextDialogueBlock = 0;
        Cursor nextCursor = mDb.rawQuery("SELECT dialogue_block.id AS id, answers_id FROM next_candidates JOIN dialogue_block ON next_candidates.cand_dialogue_block_id = dialogue_block.id WHERE call_dialogue_block_id=?", new String[]{String.valueOf(currentDBID)});
        boolean found;
        boolean has;
        if (nextCursor.getCount() > 0) {
            try {
                found = false;
                has = false;
                defaultNextDialogueBlock = 1;
                nextCursor.moveToFirst();
                while (!nextCursor.isAfterLast() && !found) {
                    if (nextCursor.getInt(nextCursor.getColumnIndex("answers_id")) == 0) {
                        defaultNextDialogueBlock = nextCursor.getInt(nextCursor.getColumnIndex("id"));
                        has = true;
                    }
                    // Every candidate's answer is looked up, the default's answer 0 included.
                    Cursor truthCursor = mDb.rawQuery("SELECT id FROM truth_associations WHERE answers_id = ?", new String[]{nextCursor.getString(nextCursor.getColumnIndex("answers_id"))});
                    if (truthCursor.getCount() > 0) {
                        truthCursor.moveToFirst();
                        defaultNextDialogueBlock = nextCursor.getInt(nextCursor.getColumnIndex("id"));
                        found = true;
                        has = true;
                    }
                    truthCursor.close();
                    nextCursor.moveToNext();
                }
                if (!has) throw new UnsupportedOperationException("cand_dialogue_block_id answer_ids had no 0 and had no truth_association matches. Content creation mistake.");
            } finally {
                nextCursor.close();
            }
        }
        return defaultNextDialogueBlock;
    }

    /**
     * Builds lines of one block sorted by start: those at or after pivotTime when isAfter, else
     * those before it. staticWords marks rows loaded without audio. With both staticWords and
     * isAfter, a block with an answer group also adds an entry to choices holding the recorded
     * answer and ends the list with a choice row.
     */
    public List<Dialogue> getArrayOfDialoguesFromDBID(final int currentDBID, boolean staticWords, final boolean isAfter, int pivotTime) {
        List<Dialogue> arrayOfDialogues = new ArrayList<>();
        Cursor dialogueCursor;
        if (isAfter) dialogueCursor = mDb.rawQuery("SELECT dialogue.id, characters.id AS cid, dialogue_text, color, name, start, end, location, mood FROM dialogue JOIN characters ON dialogue.characters_id = characters.id WHERE dialogue_block_id = ? AND start >= ? ORDER BY start ASC", new String[] {String.valueOf(currentDBID), String.valueOf(pivotTime)});
        else dialogueCursor = mDb.rawQuery("SELECT dialogue.id, characters.id AS cid, dialogue_text, color, name, start, end, location, mood FROM dialogue JOIN characters ON dialogue.characters_id = characters.id WHERE dialogue_block_id = ? AND start < ? ORDER BY start ASC", new String[] {String.valueOf(currentDBID), String.valueOf(pivotTime)});

        try {
            dialogueCursor.moveToFirst();
            while (!dialogueCursor.isAfterLast()) {
                Dialogue dialogueToAdd = new Dialogue(dialogueCursor.getInt(dialogueCursor.getColumnIndex("id")),
                        currentDBID,
                        dialogueCursor.getString(dialogueCursor.getColumnIndex("dialogue_text")),
                        dialogueCursor.getInt(dialogueCursor.getColumnIndex("color")),
                        dialogueCursor.getInt(dialogueCursor.getColumnIndex("cid")),
                        dialogueCursor.getString(dialogueCursor.getColumnIndex("name")),
                        dialogueCursor.getInt(dialogueCursor.getColumnIndex("start")),
                        dialogueCursor.getInt(dialogueCursor.getColumnIndex("end")),
                        dialogueCursor.getString(dialogueCursor.getColumnIndex("location")),
                        dialogueCursor.getString(dialogueCursor.getColumnIndex("mood")));
                // Static rows are flagged noScroll until a replay reveals them.
                if (staticWords) dialogueToAdd.setNoScroll(true);
                // Remembers the bookmarked line, if built here, for processInitial.
                if (dialogueToAdd.getDialogueId() == goToId) goToObject = dialogueToAdd;
                // Only the last line in a run by one speaker keeps its label, across calls too,
                // since previousDialogue is a field.
                if (previousDialogue != null && dialogueToAdd.getCharacterName().contentEquals(previousDialogue.getCharacterName())) previousDialogue.setCharacterLabel(false);
                if (!dialogueToAdd.getCharacterName().contentEquals(lastCharacter)) {
                    dialogueToAdd.setFirst(true);
                    lastCharacter = dialogueToAdd.getCharacterName();
                }
                // Speaker names "Death" and "End" give view types 4 and 5, which the completion
                // listener checks to end the chapter.
                if (dialogueToAdd.getCharacterName().contentEquals("Death")) dialogueToAdd.setViewType(4);
                else if (dialogueToAdd.getCharacterName().contentEquals("End")) dialogueToAdd.setViewType(5);
                previousDialogue = dialogueToAdd;
                arrayOfDialogues.add(dialogueToAdd);
                dialogueCursor.moveToNext();
            }
            Cursor buttonsCursor = fetchButtonsCursorFromDBID(currentDBID);
            // The choice row is made only for whole static blocks, where an answer of the group is
            // expected to be recorded already.
            if (buttonsCursor.getCount() > 0 && staticWords && isAfter) {
                buttonsCursor.moveToFirst();
                int agid = buttonsCursor.getInt(buttonsCursor.getColumnIndex("agid"));
                choices.add(new PreviousChoice(createButtonsFromCursor(buttonsCursor, currentDBID)));
                Cursor truthCursor = mDb.rawQuery("SELECT answers_id FROM truth_associations WHERE answers_id IN (SELECT id FROM answers WHERE answers_group_id=?)", new String[] {String.valueOf(agid)});
                truthCursor.moveToFirst();
                choices.get(choices.size() - 1).getButtonChoices().setButtonId(truthCursor.getInt(truthCursor.getColumnIndex("answers_id")));
                Cursor answerCursor = mDb.rawQuery("SELECT answer_text FROM answers WHERE id=?", new String[] {truthCursor.getString(truthCursor.getColumnIndex("answers_id"))});
                answerCursor.moveToFirst();
                choices.get(choices.size()-1).getButtonChoices().setButtonAnswer(answerCursor.getString(answerCursor.getColumnIndex("answer_text")));
                // Choice row: view type 2 pointing at the new choice's index in choices.
                arrayOfDialogues.add(new Dialogue(2, choices.size()-1));
                truthCursor.close();
                answerCursor.close();
            } else {
                // No button builder takes the cursor here to close it.
                buttonsCursor.close();
            }
        } finally {
            dialogueCursor.close();
        }

        return arrayOfDialogues;
    }

    /**
     * Counts a block's lines on one side of pivotTime, as in getArrayOfDialoguesFromDBID without
     * building rows; with isAfter true and pivotTime 0 it counts every line with a non-negative
     * start.
     */
    public int getCountOfDialoguesFromDBID(int dialogueBlockId, boolean isAfter, int pivotTime) {
        Cursor cursor;
        int output;

        if (isAfter) cursor = mDb.rawQuery("SELECT id FROM dialogue WHERE dialogue_block_id = ? AND start >= ?", new String[] {String.valueOf(dialogueBlockId), String.valueOf(pivotTime)});
        else cursor = mDb.rawQuery("SELECT id FROM dialogue WHERE dialogue_block_id = ? AND start < ?", new String[] {String.valueOf(dialogueBlockId), String.valueOf(pivotTime)});

        try {
            output = cursor.getCount();
        } finally {
            cursor.close();
        }
        return output;
    }

    /**
     * Starts a block live at the current position and keeps its lines in latestDialogueArray for a
     * later resume or replay.
     */
    public void insertNewDialogue(List<Dialogue> newDialogueArray) {
        latestDialogueArray.clear();
        latestDialogueArray.addAll(newDialogueArray);
        insertDialogue(newDialogueArray, getDialoguePosition());
    }

    /**
     * Starts audio for the block of the first line in newDialogueArray and queues the lines on the
     * insert thread. When adapterPosition lies inside dialogues the lines are existing rows being
     * replayed and the audio seeks to the row there; otherwise it seeks to the first new line. The
     * completion listener decides what follows.
     */
    public void insertDialogue(List<Dialogue> newDialogueArray, int adapterPosition) {
        int currentDBID = newDialogueArray.get(0).getDialogueBlockId();
        int audioFileLocation = getAudioFileLocation(currentDBID);
        int audioSeekTime;
        // Reset so the pause handshake waits for this run and not a finished one.
        positionStopped = false;
        completionStarted = false;
        completionEnded = false;
        mMediaPlayer = MediaPlayer.create(getActivity(), audioFileLocation);
        // Ambience starts only when not already playing, so consecutive blocks share one looping
        // player; it also shows the location and mood lines and keeps the screen on.
        if (!ambPlaying) {
            mAmbMediaPlayer = MediaPlayer.create(getActivity(), getActivity().getResources().getIdentifier("ambience", "raw", getActivity().getPackageName()));
            mAmbMediaPlayer.setVolume(0.88f,0.88f);
            mAmbMediaPlayer.setScreenOnWhilePlaying(true);
            mAmbMediaPlayer.setLooping(true);
            mAmbMediaPlayer.start();
            ambPlaying = true;
            locationStatus.setVisibility(View.VISIBLE);
            moodStatus.setVisibility(View.VISIBLE);
            deathStatus.setVisibility(View.GONE);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Starts under 2000 ms seek to 0 instead. Example: start 1500 seeks to 0, start 5000 seeks
        // to 5000.
        if (adapterPosition == dialogues.size()) {
            if (newDialogueArray.get(0).getStart() - 2000 < 0) audioSeekTime = 0;
            else audioSeekTime = newDialogueArray.get(0).getStart();
        }
        else {
            if (dialogues.get(adapterPosition).getStart() - 2000 < 0) audioSeekTime = 0;
            else audioSeekTime = dialogues.get(adapterPosition).getStart();
        }
            mMediaPlayer.seekTo(audioSeekTime);
            mMediaPlayer.start();
            // The runnable's constructor moves the shared position to adapterPosition at once, on
            // this thread.
            mInsertHandler.post(new InsertItemsRunnable(newDialogueArray, adapterPosition));
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    completionStarted = true;
                    // Branches in order: a Death or End row last at the live edge ends the
                    // chapter; a pending button row waits for a click; at the live edge the
                    // block's buttons or the next block follow; inside the list the replay goes on
                    // with the next block.
                    if (dialogues.get(dialogues.size() - 1).getViewType() == 4 && getDialoguePosition() == dialogues.size()) {
                        resumePlaybackButton.setImageResource(R.drawable.skull48);
                        resumePlaybackButton.setColorFilter(Color.parseColor("#FFFFFF"));
                        redLight.setImageResource(R.drawable.redlight30);
                        scrollControl = false;
                        mAdapter.setPlayVisible(true);
                        mMediaPlayer.release();
                        mAmbMediaPlayer.release();
                        locationStatus.setVisibility(View.GONE);
                        moodStatus.setVisibility(View.GONE);
                        deathStatus.setVisibility(View.VISIBLE);
                        deathStatus.setText(fetchDeaths());
                        ambPlaying = false;
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        isNewDialogue = false;
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                addChoiceSections();
                                mAdapter.notifyDataSetChanged();
                            }
                        };
                        mUIHandler.post(r);
                        resumePlaybackButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialogueRecyclerView.scrollToPosition(choiceSectionCompensation(getDialoguePosition(), 1) - 1);
                                mDialogueRecyclerView.requestLayout();
                            }
                        });
                        // After the choice rows are posted, the list scrolls to the last row
                        // counting them, and the button does the same from now on.
                        mDialogueRecyclerView.scrollToPosition(choiceSectionCompensation(getDialoguePosition(), 1) - 1);
                    } else if (dialogues.get(dialogues.size() - 1).getViewType() == 5 && getDialoguePosition() == dialogues.size()) {
                        // Unlike Death, End sets fullyPaused, so waits on it such as in
                        // playMiddleTrack can proceed, and shows the repeat icon.
                        fullyPaused = true;
                        resumePlaybackButton.setImageResource(R.drawable.ic_repeat_white_24dp);
                        redLight.setImageResource(R.drawable.redlight30);
                        scrollControl = false;
                        mAdapter.setPlayVisible(true);
                        mMediaPlayer.release();
                        mAmbMediaPlayer.release();
                        ambPlaying = false;
                        locationStatus.setVisibility(View.GONE);
                        moodStatus.setVisibility(View.GONE);
                        deathStatus.setVisibility(View.VISIBLE);
                        deathStatus.setText(fetchDeaths());
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        isNewDialogue = false;
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                addChoiceSections();
                                mAdapter.notifyDataSetChanged();
                            }
                        };
                        mUIHandler.post(r);
                        resumePlaybackButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialogueRecyclerView.scrollToPosition(choiceSectionCompensation(getDialoguePosition(), 1) - 1);
                                mDialogueRecyclerView.requestLayout();
                            }
                        });
                        mDialogueRecyclerView.scrollToPosition(choiceSectionCompensation(getDialoguePosition(), 1) - 1);
                    } else if (dialogues.get(dialogues.size() - 1).getViewType() == 1 && getDialoguePosition() == dialogues.size()) {
                        //clicking the button overrules auto new dialogue append
                    } else if (getDialoguePosition() == dialogues.size()) {
                        // At the live edge the block's player is released and the block of the
                        // last played line decides what comes next.
                        mp.release();
                        buttonsOrContinue(dialogues.get(getDialoguePosition()-1).getDialogueBlockId());
                    } else if (getDialoguePosition() < dialogues.size()) {
                        // Replay inside the list: both players stop and the deaths line shows,
                        // then insertPastDialogue goes on from the current position with new
                        // players.
                        mp.release();
                        mAmbMediaPlayer.release();
                        ambPlaying = false;
                        locationStatus.setVisibility(View.GONE);
                        moodStatus.setVisibility(View.GONE);
                        deathStatus.setVisibility(View.VISIBLE);
                        deathStatus.setText(fetchDeaths());
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        fullyPaused = false;
                        insertPastDialogue(getDialoguePosition());
                        fullyPlayed = true;
                    }
                // Releases a PLAYBACK_PAUSE2 step that found this listener running.
                synchronized (completionEndedLock) {
                    completionEnded = true;
                    completionEndedLock.notify();
                }
                }
            });
    }

    /**
     * Goes on with a replay from adapterPosition, with new audio for that row's block. When the
     * block is the one last started live, the existing rows from there are followed by the lines
     * of latestDialogueArray not yet shown; otherwise only the block's rows from that line on are
     * replayed.
     */
    public void insertPastDialogue(int adapterPosition) {
        List<Dialogue> tempList = new ArrayList<>();
        int currentDBID = dialogues.get(adapterPosition).getDialogueBlockId();

        // With the saved line in another chapter, no newest block is kept.
        if (!latestDialogueArray.isEmpty() && currentDBID == latestDialogueArray.get(0).getDialogueBlockId()) {
            if (adapterPosition < dialogues.size()) tempList.addAll(dialogues.subList(adapterPosition, dialogues.size()));
            tempList.addAll(latestDialogueArray.subList(getCountOfDialoguesFromDBID(currentDBID, false, dialogues.get(dialogues.size() - 1).getStart() + 1) + latestDialogueArray.size() - getCountOfDialoguesFromDBID(currentDBID, true, 0), latestDialogueArray.size()));
            insertDialogue(tempList, adapterPosition);
        }
        else {
            // The count of block lines starting at or after this row's start says how many rows to
            // take. Example: the 4th row of a 10-line block takes seven rows, from adapterPosition
            // up to adapterPosition + 7.
            tempList.addAll(dialogues.subList(adapterPosition, getCountOfDialoguesFromDBID(currentDBID, true, dialogues.get(adapterPosition).getStart()) + adapterPosition));
            insertDialogue(tempList, adapterPosition);
        }
    }
    /**
     * Resumes at the end with the last resumeCount lines of latestDialogueArray, the ones not yet
     * shown.
     */
    public void insertReadyDialogue(int resumeCount) {
        insertDialogue(latestDialogueArray.subList(latestDialogueArray.size() - resumeCount, latestDialogueArray.size()), dialogues.size());
    }

    /**
     * Shifts a position by one for each choice stored before it: up when upOrDown is 1, down when
     * 0. Example: choices at 4 and 9 turn position 10 into 12 going up.
     */
    public int choiceSectionCompensation(int adapterPosition, int upOrDown) {
        int newAdapterPosition = adapterPosition;
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).getInsertionPosition() < adapterPosition) {
                if (upOrDown == 0) newAdapterPosition--;
                else newAdapterPosition++;
            }
        }
        return newAdapterPosition;
    }

    /**
     * Inserts a row for each answered choice at its stored position, going from the last choice
     * back, so that with choices in reading order no insert shifts a position still to be used.
     */
    public void addChoiceSections() {
        if (!choices.isEmpty()) {
            for (int i = choices.size() - 1; i >= 0; i--) {
                // The choice at the current end gets no rewind warning; earlier ones warn.
                if (dialogues.size() == choices.get(i).getInsertionPosition()) {
                    choices.get(i).getButtonChoices().setWithWarning(false);
                }
                else {
                    choices.get(i).getButtonChoices().setWithWarning(true);
                }
                // A choice with button id 0 has no answer and gets no row.
                if (choices.get(i).getButtonChoices().getButtonId() != 0)
                    dialogues.add(choices.get(i).getInsertionPosition(), new Dialogue(2, i));
            }
        }
    }

    /**
     * Removes the rows addChoiceSections inserted and returns adapterPosition lowered by one for
     * each row removed before it. Going first to last works because removing one row moves each
     * later row back onto its stored position. A choice whose position equals the current list
     * size has no row to remove.
     */
    public int removeChoiceSections(int adapterPosition) {
        int newAdapterPosition = adapterPosition;
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).getInsertionPosition()!=dialogues.size()) {
                dialogues.remove(choices.get(i).getInsertionPosition());
                if (choices.get(i).getInsertionPosition() < newAdapterPosition) {
                    newAdapterPosition--;
                }
            }
        }
        return newAdapterPosition;
    }

    /**
     * Static and synchronized on the class, so every thread reads the latest value.
     */
    synchronized public static void changeDialoguePosition(int i) {
        currentDialoguePosition = i;
    }

    synchronized public static int getDialoguePosition() {
        return currentDialoguePosition;
    }

    /**
     * Saves a line id as the resume point; the update has no where clause, so it applies to every
     * user_account row.
     */
    public void updateSavedPosition(int dialogueId) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("dialogue_id", dialogueId);
        mDb.update("user_account", insertValues, null, null);
    }

    /**
     * Maps the block's audio file name to a raw resource id of this package; getIdentifier returns
     * 0 for a name it does not find.
     */
    public int getAudioFileLocation(int currentDBID) {
        int audioFileLocation;
        Cursor cursor = mDb.rawQuery("SELECT file_name FROM audio JOIN dialogue_block ON dialogue_block.audio_id = audio.id WHERE dialogue_block.id =?", new String[] {String.valueOf(currentDBID)});
        String fileName;

        try {
            cursor.moveToFirst();
            fileName = cursor.getString(cursor.getColumnIndex("file_name"));
        }
        finally {
            cursor.close();
        }
        audioFileLocation = getActivity().getResources().getIdentifier(fileName, "raw", getActivity().getPackageName());
        return audioFileLocation;
    }


    /**
     * Starts a replay from adapterPosition after a pause. It first blocks the calling thread until
     * fullyPaused is set, then removes choice rows to convert the position, and posts the replay
     * to the main thread.
     */
    public void playMiddleTrack(int adapterPosition) {
        synchronized (fullyPausedLock) {
            if (!fullyPaused) {
                try {
                    while (!fullyPaused) {
                        fullyPausedLock.wait();
                    }
                } catch (InterruptedException consumed) {
                }
            }
        }
        fullyPaused = false;
        final int newAdapterPosition = removeChoiceSections(adapterPosition);
        prepareForPlayback(false);
        if (getContext() != null)
            Toast.makeText(getContext(), "Story Playback RESUMED", Toast.LENGTH_LONG).show();
        resumePlaybackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();
            }
        });
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                insertPastDialogue(newAdapterPosition);
            }
        };
        mUIHandler.post(r);
        fullyPlayed = true;
    }

    /**
     * Restores the playing look and state; isNewDialogue decides whether the next pause drops the
     * newest line.
     */
    public void prepareForPlayback(boolean isNewDialogue) {
        scrollControl = true;
        mAdapter.setPlayVisible(false);
        this.isNewDialogue = isNewDialogue;
        resumePlaybackButton.setImageResource(R.drawable.ic_pause_white_36dp);
        redLight.setImageResource(R.drawable.greenlight30);
    }

    /**
     * Wires scrolling: a drag of over 100dp while playing pauses playback, and idle, settling and
     * layout changes re-attach the list to the row at scrollPosition.
     */
    public void runScroll() {
            mDialogueRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        // Lifting the finger ends the drag measurement.
                        case MotionEvent.ACTION_UP:
                            calculateDragDistance = false;
                            dragDistance = 0;
                            break;
                    }
                    return false;
                }
            });

            mDialogueRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            scrollToAttach();
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            // Measurement starts only while playing, so drags on a paused list are
                            // not counted.
                            if (scrollControl) {
                                dragDistance = 0;
                                calculateDragDistance = true;
                            }
                            break;
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            scrollToAttach();
                            break;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (calculateDragDistance) dragDistance+=dy;

                    // scrollControl is checked again since a pause may have cleared it mid-drag.
                    // Example: on a screen of density 3, 100dp is 300 pixels, so 300 pixels of
                    // drag either way pauses.
                    if (Math.abs(dragDistance) > getPixels(100,DP) && scrollControl) {
                        dragDistance = 0;
                        calculateDragDistance = false;
                        pausePlayback();
                    }
                }

            });

            mDialogueRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    scrollToAttach();
                }
            });
    }

    public void scrollToAttach() {
        scrollToAttach(0);
    }

    /**
     * When following, or forced with override 1, lines up the row at scrollPosition with the
     * bottom of the list. If that row is laid out with a gap beneath it, the list scrolls back by
     * the gap; otherwise it jumps to the row. Example: extent 1200 and row bottom 1000 give
     * scrollBy(0, -200).
     */
    public void scrollToAttach(int override) {
        if (scrollControl || override==1) {
            if (mLinearLayoutManager.findViewByPosition(scrollPosition) != null
                    && mDialogueRecyclerView.computeVerticalScrollExtent() - mLinearLayoutManager.findViewByPosition(scrollPosition).getBottom() > 0) {
                mDialogueRecyclerView.scrollBy(0,-(mDialogueRecyclerView.computeVerticalScrollExtent()
                        - mLinearLayoutManager.findViewByPosition(scrollPosition).getBottom()));
            }
            else mDialogueRecyclerView.scrollToPosition(scrollPosition);
        }
    }

    public void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    /**
     * Converts num in the given unit to pixels; returns 0 once detached from a context, which
     * drops the drag threshold to 0.
     */
    public int getPixels(int num, int fromType) {
        if (getContext() != null)
            return (int) TypedValue.applyDimension(fromType, num, getContext().getResources().getDisplayMetrics());
        return 0;
    }

    /**
     * Only enqueues; the playback thread does the waiting so the main thread is not blocked.
     */
    public void pausePlayback() {
        mPlaybackHandler.sendEmptyMessage(PLAYBACK_PAUSE);
    }

    public void resumePlayback() {
        mPlaybackHandler.sendEmptyMessage(PLAYBACK_PLAY);
    }

    /**
     * Layout manager whose smoothScrollToPosition moves at a fixed 150 ms per inch.
     */
    public class CustomLayoutManager extends LinearLayoutManager {
        private Context mContext;
        private static final float MILLISECONDS_PER_INCH = 150f;

        CustomLayoutManager(Context context) {
            super(context);
            mContext = context;
        }

        /**
         * Layout requests made through this manager are ignored; the RecyclerView's own
         * requestLayout still runs.
         */
        @Override
        public void requestLayout(){}

        @Override
        public boolean canScrollVertically() {
            return true;
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {

            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(mContext) {

                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return CustomLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                protected float calculateSpeedPerPixel
                        (DisplayMetrics displayMetrics) {
                    // Time per pixel is 150 ms per inch divided by dots per inch. Example: at 480
                    // dpi each pixel takes about 0.31 ms.
                    return MILLISECONDS_PER_INCH/displayMetrics.densityDpi;
                }
            };

            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Background looper for the pause and resume steps that may block; its handler field is
     * assigned when the looper is ready and replaced each time a new thread starts.
     */
    public class PlaybackThread extends HandlerThread {

        private final WeakReference<DialogueFragment> mDialogueFragmentWeakReference;

        public PlaybackThread(String name, DialogueFragment fragment) {
            super(name);
            mDialogueFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onLooperPrepared() {
            prepareHandler();
        }

        /**
         * Called from onLooperPrepared, on the new thread.
         */
        public void prepareHandler() {
            mPlaybackHandler = new PlaybackHandler(getLooper(), mDialogueFragmentWeakReference);
        }
    }

    /**
     * Runs the blocking half of each pause and resume off the main thread, then forwards the same
     * message code to mUIHandler; it holds the fragment weakly.
     */
    private static class PlaybackHandler extends Handler {

        private final WeakReference<DialogueFragment> mDialogueFragmentWeakReference;

        public PlaybackHandler(Looper looper, WeakReference<DialogueFragment> fragment) {
            super(looper);
            mDialogueFragmentWeakReference = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            DialogueFragment fragment = mDialogueFragmentWeakReference.get();
            if (msg.what == PLAYBACK_PLAY) {
                // Blocks this thread until the UI side has completed a pause. fullyPaused is set
                // and notified under fullyPausedLock.
                synchronized (fragment.fullyPausedLock) {
                    if (!fragment.fullyPaused) {
                        try {
                            while (!fragment.fullyPaused) {
                                fragment.fullyPausedLock.wait();
                            }
                        } catch (InterruptedException consumed) {
                        }
                    }
                }
                // Clears the pause flag and restores the playing state before the main thread
                // appends the remaining lines.
                fragment.fullyPaused = false;
                fragment.scrollControl = true;
                fragment.mAdapter.setPlayVisible(false);
                fragment.isNewDialogue = true;
                fragment.mUIHandler.sendEmptyMessage(PLAYBACK_PLAY);
            } else if (msg.what == PLAYBACK_PAUSE) {
                // Waits until the current playback has fully started. Every start path sets
                // fullyPlayed after queuing its lines, and the UI resume step notifies
                // fullyPlayedLock.
                synchronized (fragment.fullyPlayedLock) {
                    if (!fragment.fullyPlayed) {
                        try {
                            while (!fragment.fullyPlayed) {
                                fragment.fullyPlayedLock.wait();
                            }
                        } catch (InterruptedException consumed) {
                        }
                    }
                }
                // Cleared so the next pause waits for the next start.
                fragment.fullyPlayed = false;
                synchronized (fragment.positionStoppedLock) {
                    // Asks InsertItemsRunnable to stop, then waits until it reports it has
                    // stopped, so it posts no further lines.
                    fragment.positionStop = true;
                    if (!fragment.positionStopped) {
                        try {
                            while (!fragment.positionStopped) {
                                fragment.positionStoppedLock.wait();
                            }
                        } catch (InterruptedException consumed) {
                        }
                    }
                }
                // Stops auto-follow before the main thread releases the players.
                fragment.scrollControl = false;
                fragment.mUIHandler.sendEmptyMessage(PLAYBACK_PAUSE);
            }else if (msg.what == PLAYBACK_PAUSE2) {
                    // Waits only when the completion listener has begun and not ended, so the
                    // main-thread half of the pause does not run in the middle of it.
                    if (fragment.completionStarted && !fragment.completionEnded) {
                        synchronized (fragment.completionEndedLock) {
                                while (!fragment.completionEnded) {
                                    try {
                                        fragment.completionEndedLock.wait();
                                    } catch (InterruptedException consumed) {
                                    }
                                }
                        }
                    }
                fragment.mUIHandler.sendEmptyMessage(PLAYBACK_PAUSE2);
            } else fragment.mPlaybackHandler.handleMessage(msg);
        }
    }

    /**
     * Background looper on which InsertItemsRunnable runs; its handler replaces mInsertHandler for
     * each new thread.
     */
    public class InsertItemsThread extends HandlerThread {

        private final WeakReference<DialogueFragment> mDialogueFragmentWeakReference;

        public InsertItemsThread(String name, DialogueFragment fragment) {
            super(name);
            mDialogueFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onLooperPrepared() {
            prepareHandler();
        }

        /**
         * Also called directly in onCreateView, where getLooper waits until the looper exists.
         */
        public void prepareHandler() {
            mInsertHandler = new WorkerHandler(getLooper(),mDialogueFragmentWeakReference);
        }
    }

    /**
     * Plain Handler on the insert thread's looper, used for posting Runnables.
     */
    private static class WorkerHandler extends Handler {

        private final WeakReference<DialogueFragment> mDialogueFragmentWeakReference;
        public WorkerHandler(Looper looper, WeakReference<DialogueFragment> fragment) {
            super(looper);
            mDialogueFragmentWeakReference = fragment;
        }
    }

    /**
     * Runs the view side of each play and pause step on the main looper and skips messages once
     * the fragment has been collected.
     */
    private static class UIHandler extends Handler {

        private final WeakReference<DialogueFragment> mDialogueFragmentWeakReference;

        public UIHandler(Looper looper, DialogueFragment fragment) {
            super(looper);
            mDialogueFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final DialogueFragment fragment = mDialogueFragmentWeakReference.get();
            if (fragment != null) {
                if (msg.what == PLAYBACK_PLAY) {
                    // Removes the choice rows inserted at pause; the returned position is not
                    // needed here.
                    fragment.removeChoiceSections(1);
                    changeDialoguePosition(fragment.dialogues.size());

                    fragment.resumePlaybackButton.setImageResource(R.drawable.ic_pause_white_36dp);

                    fragment.resumePlaybackButton.setOnClickListener (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.pausePlayback();
                        }
                    });
                    fragment.redLight.setImageResource(R.drawable.greenlight30);
                    if (fragment.getContext() != null)
                        Toast.makeText(fragment.getContext(), "Story Playback RESUMED", Toast.LENGTH_LONG).show();
                    // Counts the lines of the last row's block that start after that row. Example:
                    // a last row at 8000 in a block with lines at 9000 and 11000 gives 2, and
                    // those two are appended from latestDialogueArray.
                    int resumeCount = fragment.getCountOfDialoguesFromDBID(fragment.dialogues.get(fragment.dialogues.size() - 1).getDialogueBlockId(), true, fragment.dialogues.get(fragment.dialogues.size() - 1).getStart() + 1);
                    fragment.mAdapter.notifyDataSetChanged();
                    // With none left in the block, its choice or the next block follows.
                    if (resumeCount > 0) {
                        fragment.insertReadyDialogue(resumeCount);
                    }
                    else fragment.buttonsOrContinue(fragment.dialogues.get(fragment.dialogues.size() - 1).getDialogueBlockId());
                    // Releases a PLAYBACK_PAUSE waiting for this resume to finish.
                    synchronized (fragment.fullyPlayedLock) {
                        fragment.fullyPlayed = true;
                        fragment.fullyPlayedLock.notify();
                    }
                } else if (msg.what == PLAYBACK_PAUSE) {
                    // First half of the pause on the main thread: stop both players, show the
                    // deaths line, switch the button to resume, then hand the second half back to
                    // the playback thread to wait for any running completion listener.
                    fragment.mMediaPlayer.release();
                    fragment.mAmbMediaPlayer.release();
                    fragment.ambPlaying = false;
                    fragment.locationStatus.setVisibility(View.GONE);
                    fragment.moodStatus.setVisibility(View.GONE);
                    fragment.deathStatus.setVisibility(View.VISIBLE);
                    fragment.deathStatus.setText(fragment.fetchDeaths());
                    if (fragment.getActivity()!= null) fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    fragment.resumePlaybackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.resumePlayback();
                        }
                    });
                    fragment.mPlaybackHandler.sendEmptyMessage(PLAYBACK_PAUSE2);
                } else if (msg.what == PLAYBACK_PAUSE2) {
                    fragment.resumePlaybackButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    fragment.redLight.setImageResource(R.drawable.redlight30);
                    if (fragment.getContext() != null)
                        Toast.makeText(fragment.getContext(), "Story Playback PAUSED", Toast.LENGTH_LONG).show();

                    fragment.mAdapter.setPlayVisible(true);
                    // A pending button row at the end is removed; otherwise, if the last line was
                    // appended live, it is removed so resume plays it again.
                    if (fragment.dialogues.get(fragment.dialogues.size() - 1).getViewType() == 1) fragment.dialogues.remove(fragment.dialogues.size() - 1);
                    else if (getDialoguePosition() == fragment.dialogues.size() && fragment.isNewDialogue) fragment.dialogues.remove(getDialoguePosition()-1);
                    fragment.isNewDialogue = false;
                    // Choice rows are inserted at the end of each pause, with rewind warnings on
                    // the older ones.
                    fragment.addChoiceSections();
                    fragment.mAdapter.notifyDataSetChanged();
                    // Scrolls to the last row, moved down by the number of choice rows before it.
                    fragment.mLinearLayoutManager.smoothScrollToPosition(fragment.mDialogueRecyclerView, null, fragment.choiceSectionCompensation(getDialoguePosition(), 1) - 1);
                    // Releases a resume or replay waiting for the pause to end.
                    synchronized (fragment.fullyPausedLock) {
                        fragment.fullyPaused = true;
                        fragment.fullyPausedLock.notify();
                    }
                } else super.handleMessage(msg);
            }
        }
    }

    /**
     * Runs on the insert thread: reveals a list of lines in time with mMediaPlayer by posting one
     * main-thread task per line.
     */
    private class InsertItemsRunnable implements Runnable {

        List<Dialogue> mDialogueArray;
        int adapterPosition;

        public InsertItemsRunnable(List<Dialogue> mDialogueArray, int adapterPosition) {
            this.mDialogueArray = mDialogueArray;
            this.adapterPosition = adapterPosition;
            // Runs on the constructing thread before the runnable is queued, so the position is
            // already at adapterPosition when the lines start coming.
            changeDialoguePosition(adapterPosition);
            dialogueRunnables.clear();
        }

        @Override
        public void run() {
            positionStop = false;
            // Positions still inside dialogues are replays of existing rows; beyond the end, new
            // lines are appended. Example: adapterPosition 5, three lines and six rows give a
            // replay of row 5, then appends of the second and third lines.
            for (int i =  adapterPosition, j=0; j < mDialogueArray.size(); i++, j++) {
                if (i < dialogues.size()) dialogueRunnables.add(new OldDialogueRunnable(i));
                else dialogueRunnables.add(new NewDialogueRunnable(mDialogueArray.get(j)));
            }
            int index = 0;
            // Each line is posted 150 ms before its start, never before 0. Example: starts 0 and
            // 3000 post at once and at position 2850.
            int start = Math.max(mDialogueArray.get(index).getStart()-150,0);
            // busy-waits on the audio position and posts each line shortly before its start time
            while (!positionStop) {
                // Spins without sleeping until the audio reaches the threshold or positionStop is
                // set.
                if (mMediaPlayer.getCurrentPosition() < start) {
                    continue;
                }
                mUIHandler.post(dialogueRunnables.get(index));
                index++;
                if (index >= mDialogueArray.size()) {
                    break;
                }
                start = Math.max(mDialogueArray.get(index).getStart()-150,0);
            }
            // Reached both after the last line is posted and after a stop request. This releases
            // the pause step waiting on positionStoppedLock.
            synchronized (positionStoppedLock) {
                positionStopped = true;
                positionStoppedLock.notify();
            }
        }
    }

    /**
     * Appends a live line at the end, updates the location and mood lines, follows it, and saves
     * it as the resume point.
     */
    public class NewDialogueRunnable implements Runnable {

        private final Dialogue dialogue;

        public NewDialogueRunnable(Dialogue dialogue) {
            this.dialogue = dialogue;
        }

        @Override
        public void run() {
            locationStatus.setText(dialogue.getLocation());
            moodStatus.setText(dialogue.getMood());
            // A revealed line is no longer noScroll.
            dialogue.setNoScroll(false);
            dialogues.add(dialogue);
            mAdapter.notifyItemInserted(dialogues.size() - 1);
            changeDialoguePosition(dialogues.size());
            setScrollPosition(dialogues.size() - 1);
            scrollToAttach();
            isNewDialogue = true;
            updateSavedPosition(dialogue.getDialogueId());
        }
    }

    /**
     * Reveals an existing row again during replay and moves the position past it.
     */
    public class OldDialogueRunnable implements Runnable {

        private final int position;

        public OldDialogueRunnable(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            locationStatus.setText(dialogues.get(position).getLocation());
            moodStatus.setText(dialogues.get(position).getMood());
            dialogues.get(position).setNoScroll(false);
            mAdapter.notifyItemChanged(position);
            changeDialoguePosition(position+1);
            setScrollPosition(position);
            scrollToAttach();
        }
    }
}
