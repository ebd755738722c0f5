package com.galbenia.android.year2053;

import static com.galbenia.android.year2053.StoryHost.db;
import static com.galbenia.android.year2053.StoryHost.idle;
import static com.galbenia.android.year2053.StoryHost.launch;
import static com.galbenia.android.year2053.StoryHost.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Rule
    public final StoryHost host = new StoryHost();

    /** Job 11. */
    @Test
    public void resetAsksFirstThenClearsTheProgress() {
        // Seeds progress in all three places the reset touches: the saved line, a bookmark and an
        // answer.
        db().execSQL("UPDATE user_account SET dialogue_id=?", new Object[] {6});
        db().execSQL("INSERT INTO bookmarks(dialogue_id) VALUES (?)", new Object[] {2});
        db().execSQL("INSERT INTO truth_associations(answers_id) VALUES (?)", new Object[] {1});
        DialogueActivity activity = launch();
        activity.findViewById(R.id.main_settings_button).performClick();
        idle();

        // The negative button changes nothing.
        resetAnswering(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(6, number("SELECT dialogue_id FROM user_account"));
        assertEquals(1, number("SELECT count(*) FROM bookmarks"));
        assertEquals(1, number("SELECT count(*) FROM truth_associations"));

        resetAnswering(activity, DialogInterface.BUTTON_POSITIVE);
        // Reset puts the saved line back at 1 rather than deleting the account row, since number
        // would then give -1.
        assertEquals(1, number("SELECT dialogue_id FROM user_account"));
        assertEquals(0, number("SELECT count(*) FROM bookmarks"));
        assertEquals(0, number("SELECT count(*) FROM truth_associations"));
        assertEquals("Game Reset Successful", ShadowToast.getTextOfLatestToast());
    }

    private static void resetAnswering(DialogueActivity activity, int button) {
        // Each call opens a new dialog and checks its message before pressing the given button,
        // then runs the main looper.
        activity.findViewById(R.id.reset_game_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("RESET game progress and start back at Chapter One: 2018?"));
        dialog.getButton(button).performClick();
        idle();
    }
}
