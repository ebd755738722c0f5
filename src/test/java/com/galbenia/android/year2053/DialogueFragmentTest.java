/*
 * Drives the dialogue screen from the main menu's Begin button through StoryHost, whose playUntil
 * moves Robolectric's clock in steps while the fragment's worker threads add lines in time with
 * the simulated audio. The progress checks read the saved line in user_account, the answers in
 * truth_associations, and the bookmarks table. The early tests cover playback, answering, pause
 * and resume, rewinding a choice, the per-line detail row, both endings, and leaving the screen.
 * The last three call DialogueFragment's methods directly on a screen opened at a seeded line,
 * with answers set through answered(), which replaces them all each time.
 */
package com.galbenia.android.year2053;

import static com.galbenia.android.year2053.StoryHost.db;
import static com.galbenia.android.year2053.StoryHost.dialogueFragment;
import static com.galbenia.android.year2053.StoryHost.drawableRes;
import static com.galbenia.android.year2053.StoryHost.find;
import static com.galbenia.android.year2053.StoryHost.idle;
import static com.galbenia.android.year2053.StoryHost.lineAt;
import static com.galbenia.android.year2053.StoryHost.list;
import static com.galbenia.android.year2053.StoryHost.number;
import static com.galbenia.android.year2053.StoryHost.openStory;
import static com.galbenia.android.year2053.StoryHost.pause;
import static com.galbenia.android.year2053.StoryHost.players;
import static com.galbenia.android.year2053.StoryHost.playing;
import static com.galbenia.android.year2053.StoryHost.playUntil;
import static com.galbenia.android.year2053.StoryHost.playUntilLine;
import static com.galbenia.android.year2053.StoryHost.playUntilShown;
import static com.galbenia.android.year2053.StoryHost.row;
import static com.galbenia.android.year2053.StoryHost.settle;
import static com.galbenia.android.year2053.StoryHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;


@RunWith(RobolectricTestRunner.class)
public class DialogueFragmentTest {
    /**
     * Dialogue 2, which shows at position 1 because the intro takes position 0.
     */
    private static final String NANA = "This is Officer Nana. Who am I speaking with?";
    /**
     * Dialogue 3, checked at position 2 once the story is reopened.
     */
    private static final String DICK = "Dick Dickerson. And today I make the rules.";
    /**
     * The first line after "Back off". It sits at position 6 while paused, because the answers row
     * is listed then.
     */
    private static final String ALRIGHT = "Alright. We are backing off.";
    /**
     * Takes position 6 once playback resumes and the answers row leaves the list.
     */
    private static final String SMART = "Smart man.";

    @Rule
    public final StoryHost host = new StoryHost();

    /** Job 3. */
    @Test
    public void linesPlayInTimeWithTheAudioAndTheStoryGoesOnWhereItWasLeft() throws Exception {
        DialogueActivity activity = openStory();
        // Both the chapter's first audio file and the ambience loop start as soon as the intro
        // gives way to the dialogue.
        assertTrue(playing("ch1_1") && playing("ambience"));
        playUntilLine(2);
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        View nana = list.findViewHolderForAdapterPosition(1).itemView;
        TextView typed = nana.findViewById(R.id.dialogue_item_text_view);
        // The row is checked mid-typing, so its text is still shorter than the full line.
        assertTrue(typed.length() < NANA.length());
        assertEquals("Officer Nana", ((TextView) nana.findViewById(R.id.character_name)).getText().toString());
        // Nana's rows align right with her icon on the left, while the intro row aligns left with
        // the info icon.
        assertEquals(Gravity.RIGHT, ((LinearLayout) nana.findViewById(R.id.holder)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(R.drawable.man3, drawableRes((ImageView) nana.findViewById(R.id.man_icon_left)));
        assertEquals(Color.parseColor("#449FA8DA"), ((ColorDrawable) nana.findViewById(R.id.dialogue_full).getBackground()).getColor());
        View intro = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(Gravity.LEFT, ((LinearLayout) intro.findViewById(R.id.holder)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(R.drawable.info, drawableRes((ImageView) intro.findViewById(R.id.man_icon)));
        assertEquals("Outside the bank", text(activity, R.id.location_text));
        assertEquals("Tense", text(activity, R.id.mood_text));
        playUntil(() -> NANA.contentEquals(typed.getText()));

        playUntilLine(4);
        assertTrue(playing("ch1_2"));
        assertEquals("Desperate", text(activity, R.id.mood_text));
        pause(activity);
        DialogueActivity back = openStory();
        playUntil(() -> list(back).getAdapter().getItemCount() == 4);
        assertEquals(DICK, lineAt(back, 2));
        assertTrue(playing("ch1_2"));
    }

    /** Job 4. */
    @Test
    public void anAnswerIsRecordedAndTheStoryTakesItsBranch() throws Exception {
        DialogueActivity activity = openStory();
        playUntilShown(activity, "Back off");
        // row asserts that the answer is shown before the click.
        TextView backOff = (TextView) row(activity, "Back off");
        backOff.performClick();
        // The list drops the buttons' row and keeps the line above it, at 4.
        assertTrue(list(activity).findViewHolderForAdapterPosition(4) instanceof DialogueHolder);

        // The click records answer 1 as the only truth association and flags that answer as
        // clicked.
        assertEquals(1, number("SELECT answers_id FROM truth_associations"));
        assertEquals(1, number("SELECT already_clicked FROM answers WHERE id=1"));
        // The chosen answer turns grey.
        assertEquals(Color.parseColor("#777777"), backOff.getCurrentTextColor());
        playUntilLine(6);
        assertNull(find(list(activity), "Hold the line"));
    }

    /** Job 5. */
    @Test
    public void pauseStopsTheAudioAndShowsTheAnswersThenPlayResumes() throws Exception {
        DialogueActivity activity = playPastTheChoice();
        pause(activity);

        // Pausing ends every player, the ambience included, not only the current chapter file.
        for (MediaPlayer player : players()) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(R.drawable.redlight30, drawableRes((ImageView) activity.findViewById(R.id.red_light)));
        assertEquals(R.drawable.ic_play_arrow_white_36dp, drawableRes((ImageView) activity.findViewById(R.id.play_pause_button)));
        assertEquals(View.GONE, activity.findViewById(R.id.mood_text).getVisibility());
        // While paused, the mood hides and the death count shows in its place.
        assertEquals("No hostages have been murdered", text(activity, R.id.death_text));
        // While paused, the answers row comes back, with the taken answer under the
        // previous_choice id.
        assertEquals(R.id.previous_choice, row(activity, "Back off").getId());
        // Seven rows are shown: six lines plus the answers row, which pushes ALRIGHT to position
        // 6.
        assertEquals(7, list(activity).getAdapter().getItemCount());
        assertEquals(ALRIGHT, lineAt(activity, 6));

        activity.findViewById(R.id.play_pause_button).performClick();
        settle(() -> "Story Playback RESUMED".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.greenlight30, drawableRes((ImageView) activity.findViewById(R.id.red_light)));
        // After resuming, the answers row is removed, so position 6 becomes the next line, SMART,
        // played from ch1_3.
        playUntil(() -> SMART.equals(lineAt(activity, 6)));
        assertTrue(playing("ch1_3"));
        assertNull(find(list(activity), "Back off"));
    }

    /** Job 5: a drag of the list, dp being px on Robolectric's mdpi screen. */
    @Test
    public void aDragOfTheListPastAHundredDpPausesToo() throws Exception {
        DialogueActivity activity = openStory();
        playUntilLine(5);
        RecyclerView list = list(activity);
        long time = SystemClock.uptimeMillis();
        // The down event at y 20 and moves in 20 px steps to y 300 make a 280 px drag. That is
        // past 100 dp, since 1 dp is 1 px here.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 160, 20, 0));
        for (int y = 40; y <= 300; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 160, 300, 0));
        settle(() -> "Story Playback PAUSED".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 6, with the rewind's bookmark delete. */
    @Test
    public void changingAnEarlierAnswerRewindsToItsBranch() throws Exception {
        DialogueActivity activity = playPastTheChoice();
        pause(activity);
        // Bookmarks one line before the answered choice (2) and one after it (6).
        db().execSQL("INSERT INTO bookmarks(dialogue_id) VALUES (?), (?)", new Object[] {2, 6});
        // The change button lives in the answers row, which exists only while paused.
        list(activity).findViewById(R.id.change_choice_button).performClick();
        idle();

        row(activity, "Hold the line").performClick();
        AlertDialog rewind = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) rewind.findViewById(android.R.id.message)).getText().toString().contains("REWIND"));
        // Cancelling the REWIND prompt leaves answer 1 and both bookmarks in place.
        rewind.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, number("SELECT answers_id FROM truth_associations"));
        assertEquals(2, number("SELECT count(*) FROM bookmarks"));

        row(activity, "Hold the line").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, number("SELECT answers_id FROM truth_associations"));
        assertEquals(2, number("SELECT group_concat(dialogue_id) FROM bookmarks"));
        playUntilLine(9);
        assertEquals(6, list(activity).getAdapter().getItemCount());
    }

    /** Job 7, with the detail row's bookmark toggle. */
    @Test
    public void aTappedLineOffersReplayBookmarkAndShare() throws Exception {
        DialogueActivity activity = openStory();
        playUntilLine(3);
        pause(activity);
        // Tapping a line while paused inserts a detail row for it.
        list(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.dialogue_full).performClick();
        idle();

        // The detail row's root is two parents above its quoted-text view.
        View detail = (View) row(activity, "\"" + NANA + "\"").getParent().getParent();
        assertEquals("- Officer Nana", ((TextView) detail.findViewById(R.id.character_detail)).getText().toString());
        // The bookmark button toggles: first it inserts dialogue 2, then its label reads Marked,
        // and a second tap deletes the bookmark and restores "Bookmark".
        detail.findViewById(R.id.bookmark_button).performClick();
        idle();
        assertEquals(2, number("SELECT dialogue_id FROM bookmarks"));
        row(activity, "Marked").performClick();
        idle();
        assertEquals(0, number("SELECT count(*) FROM bookmarks"));
        row(activity, "Bookmark");

        // Share opens a chooser titled with R.string.dialogue_share, around a text intent in the
        // same format the bookmarks screen uses.
        row(activity, "Share").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.dialogue_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("\"" + NANA + "\"\n\n - Officer Nana\n\nGoogle Play: Year 2053",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The detail row's Play resumes the story, which then grows to three rows.
        row(activity, "Play").performClick();
        settle(() -> "Story Playback RESUMED".equals(ShadowToast.getTextOfLatestToast()));
        playUntil(() -> list(activity).getAdapter().getItemCount() == 3);
    }

    /** Job 8: the death ending. */
    @Test
    public void aLastLineByDeathEndsWithTheSkull() throws Exception {
        DialogueActivity activity = openStory();
        playUntilShown(activity, "Hold the line");
        row(activity, "Hold the line").performClick();
        playUntil(() -> activity.findViewById(R.id.death_text).getVisibility() == View.VISIBLE);

        assertEquals("Murdered Hostages(1): Guy who is not Mnuchin", text(activity, R.id.death_text));
        assertEquals(R.drawable.skull48, drawableRes((ImageView) activity.findViewById(R.id.play_pause_button)));
        assertEquals(R.drawable.redlight30, drawableRes((ImageView) activity.findViewById(R.id.red_light)));
        assertEquals(11, number("SELECT dialogue_id FROM user_account"));
    }

    /** Job 8: the end of the chapter. */
    @Test
    public void aLastLineByEndShowsTheFinishRowWhoseRateOpensTheStore() throws Exception {
        DialogueActivity activity = playPastTheChoice();
        playUntil(() -> activity.findViewById(R.id.death_text).getVisibility() == View.VISIBLE);
        assertEquals("No hostages have been murdered", text(activity, R.id.death_text));
        // The chapter's normal end shows a repeat icon, and tapping it adds the finish row with
        // its next-chapter button.
        assertEquals(R.drawable.ic_repeat_white_24dp, drawableRes((ImageView) activity.findViewById(R.id.play_pause_button)));
        activity.findViewById(R.id.play_pause_button).performClick();
        idle();

        String page = "details?id=" + activity.getPackageName();
        // By default Robolectric starts any intent, so the market link is the one launched.
        rate(activity);
        assertEquals("market://" + page, shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities on, only intents that some activity resolves can start. Only the
        // web URL is registered, so rating ends on the web store page.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + page));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        rate(activity);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Job 9. The dialogue screen runs one pair of worker threads, which end once it is left. */
    @Test
    public void theToolbarsHomeItemReturnsToTheMainMenu() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        DialogueActivity activity = openStory();
        // Opening the story starts exactly two new worker threads, counted by type against the
        // threads alive before.
        assertEquals(2, workersSince(before));
        playUntilLine(2);
        shadowOf(activity).clickMenuItem(R.id.home);
        idle();

        assertEquals("Continue", text(activity, R.id.play_status));
        settle(() -> !playing("ch1_1"));
        settle(() -> workersSince(before) == 0);
    }

    @Test
    public void fetchDeathsNamesEachMurderedHostage() throws Exception {
        DialogueFragment fragment = dialogueFragment(openStoryAt(8, 1));
        assertEquals("No hostages have been murdered", deathsAfter(fragment));
        // The count in brackets matches the names. With no deaths, a fixed sentence is returned
        // instead.
        assertEquals("Murdered Hostages(1): Guy who is not Mnuchin", deathsAfter(fragment, 2));
        assertEquals("Murdered Hostages(2): Guy who is not Mnuchin, and Wang Li", deathsAfter(fragment, 2, 7));
        // Two names are joined differently by case: ", and" for answers 2 and 7, but " and " for
        // answers 1 and 8. Each string is pinned as the method writes it.
        assertEquals("Murdered Hostages(2): Carol Hart and Rosa", deathsAfter(fragment, 1, 8));
        assertEquals("Murdered Hostages(3): Guy who is not Mnuchin, Carol Hart, and Rosa", deathsAfter(fragment, 2, 8));
        assertEquals("Murdered Hostages(1): Dr. Sarah Atkins", deathsAfter(fragment, 1, 9));
        assertEquals("Murdered Hostages(1): Alexa", deathsAfter(fragment, 1, 5, 15));
    }

    @Test
    public void theNextBlockFollowsTheAnsweredLinkOrTheDefaultOne() throws Exception {
        DialogueFragment fragment = dialogueFragment(openStoryAt(8, 1));
        // Block 1 follows its default link to 2. Block 3 gives 0.
        assertEquals(2, fragment.getNextDBIDFromCurrentDBID(1));
        // Block 2 depends on the answer: with answer 1 (from openStoryAt) it goes to 3, and with
        // answer 2 it goes to 4.
        assertEquals(3, fragment.getNextDBIDFromCurrentDBID(2));
        assertEquals(0, fragment.getNextDBIDFromCurrentDBID(3));
        answered(2);
        assertEquals(4, fragment.getNextDBIDFromCurrentDBID(2));
        answered();
        // With no answers at all, block 2 has no next block and throws.
        try {
            fragment.getNextDBIDFromCurrentDBID(2);
            fail("a choice block with no answer has no next block");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void answerRowsShiftThePositionsAfterThem() throws Exception {
        DialogueActivity activity = openStoryAt(7, 1);
        playUntil(() -> list(activity).getAdapter().getItemCount() == 7);
        pause(activity);
        DialogueFragment fragment = dialogueFragment(activity);
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        assertEquals(7, adapter.getItemCount());
        assertEquals(2, adapter.getItemViewType(5));
        // With the answers row at 5, position 6 maps to 7 when the second argument is 1 and to 5
        // when it is 0. Position 5 maps to 5 either way.
        assertEquals(7, fragment.choiceSectionCompensation(6, 1));
        assertEquals(5, fragment.choiceSectionCompensation(6, 0));
        assertEquals(5, fragment.choiceSectionCompensation(5, 1));

        // Removing the choice sections returns 5 and shrinks the list to six rows, with a line row
        // now at position 5. addChoiceSections puts the answers row back there.
        assertEquals(5, fragment.removeChoiceSections(6));
        assertEquals(6, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(5));
        fragment.addChoiceSections();
        assertEquals(2, adapter.getItemViewType(5));
    }

    /** Plays to the choice, answers "Back off" and plays two lines of its branch. */
    private DialogueActivity playPastTheChoice() throws Exception {
        DialogueActivity activity = openStory();
        playUntilShown(activity, "Back off");
        row(activity, "Back off").performClick();
        playUntilLine(7);
        return activity;
    }

    /** Opens the story with the player's saved line and answers given. */
    private static DialogueActivity openStoryAt(int dialogueId, int... answers) {
        // The answers and saved line are written before launch, so the screen reads them on
        // opening.
        answered(answers);
        db().execSQL("UPDATE user_account SET dialogue_id=?", new Object[] {dialogueId});
        return openStory();
    }

    /** Records the answers as the only ones given. */
    private static void answered(int... answers) {
        // Clears every answer before inserting, so only the given ones remain.
        db().delete("truth_associations", null, null);
        for (int answer : answers) db().execSQL("INSERT INTO truth_associations(answers_id) VALUES (?)", new Object[] {answer});
    }

    private static String deathsAfter(DialogueFragment fragment, int... answers) {
        answered(answers);
        return fragment.fetchDeaths();
    }

    /** The dialogue screen's worker threads started since, and still running. */
    private static long workersSince(Set<Thread> before) {
        // Counts only threads that were not alive before and are of either worker type, so the
        // runner's own threads are ignored.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> !before.contains(thread)
                && (thread instanceof DialogueFragment.PlaybackThread || thread instanceof DialogueFragment.InsertItemsThread)).count();
    }

    private static void rate(DialogueActivity activity) {
        // The next-chapter button lives in the finish row. Its dialog's positive button goes to
        // the store page.
        list(activity).findViewById(R.id.next_chapter_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Chapter 2 not out yet!"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
