/*
 * Builds the start screen: it plays a looping theme, reads the saved position of user_account row
 * 1 to find its chapter, chapter name and dialogue, and labels the main button "Begin" or
 * "Continue" by whether that position is the chapter's first dialogue. The main button shows
 * ChapterIntroFragment for about four seconds and then swaps in DialogueFragment, while the other
 * two buttons open bookmarks and settings. Every screen change goes through the activity's support
 * FragmentManager kept in mFragmentManager. The MediaPlayer lives from onCreateView to
 * onDestroyView, and onStart and onStop resume and pause it in between.
 */
package com.galbenia.android.year2053;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbenia.android.year2053.database.DialogueBaseHelper;

public class MainMenuFragment extends Fragment {
    private static final String TAG = "MainMenuFragment";
    private FragmentManager mFragmentManager;
    private MediaPlayer mMediaPlayer;
    /**
     * These three fields are filled once by the query in onCreateView and read later by the begin
     * listener, so a click passes on the values read when the view was built, not values reread at
     * click time.
     */
    private int mInitialChapterId;
    private String mInitialChapterName;
    private int mInitialDialogueId;
    /**
     * Lowest dialogue id in the current chapter; when it equals mInitialDialogueId the player has
     * not moved past the chapter's start.
     */
    private int chapterFirstDialogueId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.menu_fragment, container, false);
        // The theme is looked up by resource name at runtime. Each call to onCreateView builds a
        // new player, onStop pauses it, onStart plays it again and onDestroyView releases it.
        mMediaPlayer = MediaPlayer.create(getActivity(), getActivity().getResources().getIdentifier("main_menu_theme", "raw", getActivity().getPackageName()));
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
        mFragmentManager = getActivity().getSupportFragmentManager();
        Typeface titleType = Typeface.createFromAsset(getContext().getAssets(), "fonts/Eunomia-Regular.otf");
        TextView gameTitle = (TextView) view.findViewById(R.id.game_title);
        gameTitle.setTypeface(titleType);
        SQLiteDatabase mDb = DialogueBaseHelper.getInstance(getActivity()).getWritableDatabase();
        LinearLayout mainBeginButton = (LinearLayout) view.findViewById(R.id.main_begin_button);
        final TextView play_status = (TextView) view.findViewById(R.id.play_status);
        final TextView play_info = (TextView) view.findViewById(R.id.play_info);
        // The joins follow user_account.dialogue_id through dialogue and dialogue_block to its
        // chapter, so one row yields the chapter id, its name and the saved dialogue id; only
        // account id 1 is looked at.
        final String sql = "SELECT chapters.id AS cid, chapters.name, user_account.dialogue_id AS uadid FROM chapters JOIN dialogue_block ON dialogue_block.chapters_id=chapters.id JOIN dialogue ON dialogue.dialogue_block_id=dialogue_block.id JOIN user_account ON user_account.dialogue_id=dialogue.id WHERE user_account.id=1";
        Cursor cursor = mDb.rawQuery(sql, null);
        try {
            // Only the first result row is read.
            cursor.moveToFirst();
            mInitialChapterId = cursor.getInt(cursor.getColumnIndex("cid"));
            mInitialChapterName = cursor.getString(cursor.getColumnIndex("name"));
            mInitialDialogueId = cursor.getInt(cursor.getColumnIndex("uadid"));
        } finally {
            cursor.close();
        }
        // Get first dialogue of current chapter
        final String firstDialogueSql = "SELECT dialogue.id AS did FROM dialogue JOIN dialogue_block ON dialogue.dialogue_block_id = dialogue_block.id JOIN chapters ON dialogue_block.chapters_id = chapters.id WHERE chapters.id = ? ORDER BY dialogue.id ASC LIMIT 1";
        // Ordering by id ascending with LIMIT 1 picks the lowest dialogue id across all blocks of
        // the chapter, e.g. a chapter holding dialogues 12, 13 and 20 gives 12.
        final Cursor firstDialogueCursor = mDb.rawQuery(firstDialogueSql, new String[]{String.valueOf(mInitialChapterId)});
        firstDialogueCursor.moveToFirst();
        chapterFirstDialogueId = firstDialogueCursor.getInt(firstDialogueCursor.getColumnIndex("did"));
        // If initial user_account dialogue_id matches the first dialogue_id of the chapter:
        if (chapterFirstDialogueId == mInitialDialogueId) {
            // Styles 3 and 4 mark a fresh chapter and styles 1 and 2 a chapter in progress, e.g.
            // saved dialogue 15 against a first dialogue of 12 takes the else branch and shows
            // "Continue"; both branches write the same play_info text, so only the label and
            // backgrounds differ.
            play_status.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.menu_button_style3));
            play_info.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.menu_button_style4));
            play_status.setText("Begin");
            play_info.setText("Chapter " + mInitialChapterId + ": " + mInitialChapterName + "\n" + "Fresh out of training, Officer Nana manages his first hostage scene. But how can he control a sociopath when he can't even control his own emotions?\n\nChapter 2: Coming soon");
        } else {
            play_status.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.menu_button_style1));
            play_info.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.menu_button_style2));
            play_status.setText("Continue");
            play_info.setText("Chapter " + mInitialChapterId + ": " + mInitialChapterName + "\n" + "Fresh out of training, Officer Nana manages his first hostage scene. But how can he control a sociopath when he can't even control his own emotions?\n\nChapter 2: Coming soon");
        }
        firstDialogueCursor.close();
        // Both fragments are created before the delay so the delayed Runnable swaps in the same
        // DialogueFragment instance that was prepared here and checks the same intro instance that
        // was committed.
        mainBeginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prepare next fragment
                final Fragment chapterIntroFragment = new ChapterIntroFragment();
                Bundle chapterIntroFragmentArgs = new Bundle();
                // Both fragments get the chapter id under the key "currentChapterId"; only the
                // intro also receives the chapter name.
                chapterIntroFragmentArgs.putInt("currentChapterId", mInitialChapterId);
                chapterIntroFragmentArgs.putString("chapterName", mInitialChapterName);
                chapterIntroFragment.setArguments(chapterIntroFragmentArgs);
                final Fragment mainFragment = new DialogueFragment();
                Bundle mainFragmentArgs = new Bundle();
                mainFragmentArgs.putInt("currentChapterId", mInitialChapterId);
                mainFragment.setArguments(mainFragmentArgs);
                // Fill container
                mFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.fragment_container, chapterIntroFragment)
                        .addToBackStack(null)
                        .commit();
                // The Handler binds to the looper of the thread running the click, the main
                // thread, so the Runnable makes its fragment transactions on the UI thread.
                final Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        // After back took the intro away, the menu stays.
                        if (!chapterIntroFragment.isAdded()) return;
                        // While the app is in the background no screen may be committed, so the
                        // intro waits until it is back.
                        if (mFragmentManager.isStateSaved()) {
                            // The same Runnable reposts itself every 4000 ms until the state is no
                            // longer saved, so the intro can stay 8000 ms, 12000 ms and so on
                            // after a trip to the background.
                            handler.postDelayed(this, 4000);
                            return;
                        }
                        // Popping first undoes the intro's back stack entry and brings the menu
                        // back, so the dialogue replace is not stacked on top of the intro; the
                        // dialogue transaction itself is not added to the back stack.
                        mFragmentManager.popBackStack();
                        mFragmentManager
                                .beginTransaction()
                                .replace(R.id.fragment_container, mainFragment)
                                .commit();
                    }
                };
                // The intro gets 4000 ms on screen before the first check runs.
                handler.postDelayed(r, 4000);
            }
        });
        // Bookmarks and settings each replace the container with a new fragment and push the
        // change on the back stack, so back returns to this menu; unlike the begin button they use
        // no fade animation.
        ImageButton mainBookmarksButton = (ImageButton) view.findViewById(R.id.main_bookmarks_button);
        mainBookmarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prepare next fragment
                final Fragment bookmarksFragment = new BookmarksFragment();
                // Fill container
                mFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, bookmarksFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        ImageButton mainSettingsButton = (ImageButton) view.findViewById(R.id.main_settings_button);
        mainSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prepare next fragment
                Fragment settingsFragment = new SettingsFragment();
                // Fill container
                mFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, settingsFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first show the player is already playing from onCreateView; after onStop's pause
        // this resumes from the paused position.
        mMediaPlayer.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pausing keeps the playback position for the next onStart.
        mMediaPlayer.pause();
    }

    @Override
    public void onDestroyView() {
        // Releasing here rather than in onDestroy matches where the player is made, since
        // onCreateView runs again whenever the view is rebuilt, for example when back returns from
        // bookmarks or settings.
        super.onDestroyView();
        // Only a new onCreateView creates another player.
        mMediaPlayer.release();
    }

    /**
     * onDestroy, onResume and onPause only call through to Fragment; all player handling sits in
     * onStart, onStop and onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
