/*
 * Exercises the bookmarks screen through the real launcher activity, with StoryHost's database and
 * Robolectric clock standing in for the device. Each test seeds user_account and bookmarks, opens
 * the list with the main menu's bookmarks button, and then acts on a row. The first test takes one
 * row through its text and colours, the options bar, snippet playback, sharing, deleting and
 * jumping to its line. The second checks that jumping to the saved line plays the story on to its
 * pending choice.
 */
package com.galbenia.android.year2053;

import static com.galbenia.android.year2053.StoryHost.db;
import static com.galbenia.android.year2053.StoryHost.idle;
import static com.galbenia.android.year2053.StoryHost.launch;
import static com.galbenia.android.year2053.StoryHost.lineAt;
import static com.galbenia.android.year2053.StoryHost.list;
import static com.galbenia.android.year2053.StoryHost.number;
import static com.galbenia.android.year2053.StoryHost.playUntil;
import static com.galbenia.android.year2053.StoryHost.playUntilShown;
import static com.galbenia.android.year2053.StoryHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarksFragmentTest {
    /**
     * Text of dialogue 2. That is the row at position 1 once bookmarks 1 and 2 are listed, as the
     * delete check below shows.
     */
    private static final String NANA = "This is Officer Nana. Who am I speaking with?";

    @Rule
    public final StoryHost host = new StoryHost();

    /** Job 10. */
    @Test
    public void eachBookmarkPlaysDeletesSharesAndGoesToItsLine() throws Exception {
        db().execSQL("UPDATE user_account SET dialogue_id=?", new Object[] {3});
        db().execSQL("INSERT INTO bookmarks(dialogue_id) VALUES (?), (?)", new Object[] {1, 2});
        DialogueActivity activity = launch();
        activity.findViewById(R.id.main_bookmarks_button).performClick();
        idle();
        RecyclerView bookmarks = activity.findViewById(R.id.bookmarks_recycler_view);
        assertEquals(2, bookmarks.getAdapter().getItemCount());
        // Position 0 holds dialogue 1 and position 1 holds dialogue 2. After position 0 is
        // deleted, group_concat gives 2.
        View nana = bookmarks.findViewHolderForAdapterPosition(1).itemView;
        TextView line = nana.findViewById(R.id.bookmark_dialogue_detail);
        assertEquals("\"" + NANA + "\"", line.getText().toString());
        assertEquals("- Officer Nana", ((TextView) nana.findViewById(R.id.bookmark_character_detail)).getText().toString());
        assertEquals(Color.argb(0x66, 0x9F, 0xA8, 0xDA), ((ColorDrawable) line.getBackground()).getColor());

        View options = nana.findViewById(R.id.bookmark_options_bar);
        // The options bar stays hidden until the row's detail holder is tapped.
        assertEquals(View.GONE, options.getVisibility());
        nana.findViewById(R.id.bookmark_detail_holder).performClick();
        assertEquals(View.VISIBLE, options.getVisibility());

        // The snippet plays for the line's length while the screen goes on. Should the click wait
        // for the snippet instead, only this thread moves the clock on, after two seconds.
        Thread device = new Thread(() -> {
            try {
                Thread.sleep(2000);
                ShadowSystemClock.advanceBy(Duration.ofMillis(10000));
            } catch (InterruptedException done) {
            }
        });
        device.start();
        View play = nana.findViewById(R.id.bookmark_play_icon);
        play.performClick();
        // Ends the helper thread if the click has already returned, so the clock moves only when
        // the click blocks. The helper swallows the resulting InterruptedException.
        device.interrupt();
        List<MediaPlayer> players = StoryHost.players();
        // The snippet's player is the newest one, because StoryHost's create listener appends
        // players in creation order, after the menu theme.
        MediaPlayer snippet = players.get(players.size() - 1);
        assertEquals(StoryHost.raw("ch1_1"), shadowOf(snippet).getSourceResId());
        assertTrue(snippet.isPlaying() && !play.isEnabled());
        // StoryHost gives ch1_1 9500 ms, yet 3000 ms of clock is enough to reach END, so the
        // snippet stops at the line's end and not the file's. The play icon is disabled while the
        // snippet plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(snippet).getState());
        assertTrue(play.isEnabled());

        nana.findViewById(R.id.bookmark_share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share text is the quoted line, a blank line, " - " with the speaker, and the store
        // line.
        assertEquals("\"" + NANA + "\"\n\n - Officer Nana\n\nGoogle Play: Year 2053",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        bookmarks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bookmark_delete_button).performClick();
        idle();
        // One id is left, so group_concat returns it alone, and number reads it as 2.
        assertEquals(2, number("SELECT group_concat(dialogue_id) FROM bookmarks"));
        assertEquals(1, bookmarks.getAdapter().getItemCount());

        bookmarks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bookmark_goto_button).performClick();
        idle();
        assertEquals("Chapter 1: 2018", activity.getSupportActionBar().getTitle());
        // The story opens at its first line and plays until position 1 shows Nana's whole line,
        // with three rows listed.
        playUntil(() -> NANA.equals(StoryHost.lineAt(activity, 1)) && list(activity).getAdapter().getItemCount() == 3);
    }

    /** A bookmark on the saved line, where the story waits, plays on from it as Continue does. */
    @Test
    public void goingToTheSavedLinePlaysOnToItsChoice() throws Exception {
        db().execSQL("UPDATE user_account SET dialogue_id=?", new Object[] {5});
        db().execSQL("INSERT INTO bookmarks(dialogue_id) VALUES (?)", new Object[] {5});
        DialogueActivity activity = launch();
        activity.findViewById(R.id.main_bookmarks_button).performClick();
        idle();
        RecyclerView bookmarks = activity.findViewById(R.id.bookmarks_recycler_view);
        bookmarks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bookmark_goto_button).performClick();
        idle();
        playUntilShown(activity, "Hold the line");
        assertEquals("Back off, or one of them goes. Your call, officer.", lineAt(activity, 4));
        // The row lookup asserts that the other answer, "Back off", is shown as well.
        row(activity, "Back off");
    }
}
