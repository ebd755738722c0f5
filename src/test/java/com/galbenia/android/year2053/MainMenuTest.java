/*
 * Covers the launcher's main menu and the step from Begin through the chapter intro to the
 * dialogue screen, with StoryHost setting up a fresh database for each test. The first test checks
 * the title font, the looping theme, and how the Begin or Continue label depends on the saved line
 * in user_account. The second checks that pressing back or leaving the app during the timed intro
 * does not skip or break it, and that the dialogue only appears once the intro has had its time.
 */
package com.galbenia.android.year2053;

import static com.galbenia.android.year2053.StoryHost.db;
import static com.galbenia.android.year2053.StoryHost.idle;
import static com.galbenia.android.year2053.StoryHost.launch;
import static com.galbenia.android.year2053.StoryHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Rule
    public final StoryHost host = new StoryHost();

    /** Job 1. It prints the menu, so that the README's start command shows it. */
    @Test
    public void startShowsTheMenuWithItsThemeAndTheSavedChapter() {
        DialogueActivity activity = launch();
        // Prints the title, the play label in brackets, and the chapter info.
        System.out.println(text(activity, R.id.game_title) + "\n[" + text(activity, R.id.play_status) + "]\n"
                + text(activity, R.id.play_info));

        Typeface eunomia = Typeface.createFromAsset(activity.getAssets(), "fonts/Eunomia-Regular.otf");
        assertEquals(eunomia, ((TextView) activity.findViewById(R.id.game_title)).getTypeface());
        // The theme is the first player created and plays looping.
        MediaPlayer theme = StoryHost.players().get(0);
        assertEquals(StoryHost.raw("main_menu_theme"), shadowOf(theme).getSourceResId());
        assertTrue(theme.isPlaying() && theme.isLooping());
        assertEquals("Begin", text(activity, R.id.play_status));
        assertTrue(text(activity, R.id.play_info).startsWith("Chapter 1: 2018\nFresh out of training, Officer Nana"));

        db().execSQL("UPDATE user_account SET dialogue_id=?", new Object[] {4});
        assertEquals("Continue", text(launch(), R.id.play_status));
    }

    /** Job 2, with back and leaving the app during the intro. */
    @Test
    public void beginShowsTheChapterIntroThenTheDialogue() {
        DialogueActivity activity = launch();
        activity.findViewById(R.id.main_begin_button).performClick();
        idle();
        // Back during the intro returns to the menu. Letting the intro's 4000 ms pass still shows
        // no toolbar, so no dialogue screen has opened behind it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(activity.findViewById(R.id.my_toolbar));
        assertEquals("Begin", text(activity, R.id.play_status));

        activity.findViewById(R.id.main_begin_button).performClick();
        idle();
        assertEquals("Chapter 1\n2018", text(activity, R.id.chapter_intro_text));
        // Leaving the app during the intro and waiting out its time does not open the dialogue
        // while the app is away.
        StoryHost.app().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        StoryHost.app().restart().start().resume();

        // On return the intro is still shown, and the dialogue appears only after another 4000 ms.
        assertNull(activity.findViewById(R.id.my_toolbar));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals("Chapter 1: 2018", activity.getSupportActionBar().getTitle());
        assertNull(activity.findViewById(R.id.chapter_intro_text));
    }
}
