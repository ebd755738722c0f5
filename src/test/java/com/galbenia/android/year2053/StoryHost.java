package com.galbenia.android.year2053;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbenia.android.year2053.database.DialogueBaseHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests, as a rule. Robolectric's clock and its media player shadow stand
 * in for the device and its audio: each raw file gets its length here, and the clock moves as
 * audio plays.
 */
final class StoryHost extends ExternalResource {
    private static final String[] AUDIO = {"main_menu_theme", "ambience", "ch1_1", "ch1_2", "ch1_3", "ch1_4"};
    private static final int[] AUDIO_MS = {4000, 4000, 9500, 5500, 6500, 6500};
    /** Every media player the app creates, in order; a test's own thread may read it too. */
    private static final List<MediaPlayer> PLAYERS = new CopyOnWriteArrayList<>();

    /** A new device for each test: no database yet, and the audio files' lengths. */
    @Override
    protected void before() throws Exception {
        Field instance = DialogueBaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < AUDIO.length; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + raw(AUDIO[i])),
                    new ShadowMediaPlayer.MediaInfo(AUDIO_MS[i], 0));
        }
        PLAYERS.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
    }

    static List<MediaPlayer> players() {
        return PLAYERS;
    }

    /** Whether a player of the raw file is playing. */
    static boolean playing(String raw) {
        for (MediaPlayer player : PLAYERS) {
            if (shadowOf(player).getSourceResId() == raw(raw) && shadowOf(player).isReallyPlaying()) return true;
        }
        return false;
    }

    static int raw(String name) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    private static ActivityController<DialogueActivity> controller;

    static DialogueActivity launch() {
        controller = Robolectric.buildActivity(DialogueActivity.class).setup();
        return controller.get();
    }

    /** The app launched last, to leave and come back to. */
    static ActivityController<DialogueActivity> app() {
        return controller;
    }

    /**
     * Leaves the app, which pauses a story still playing, and waits until the insert thread has
     * stopped reading the audio position, so that no test leaves it running.
     */
    @Override
    protected void after() {
        if (controller == null) return;
        Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        controller.pause();
        controller = null;
        if (shown instanceof DialogueFragment) {
            try {
                Field stopped = DialogueFragment.class.getDeclaredField("positionStopped");
                stopped.setAccessible(true);
                settle(() -> {
                    try {
                        return stopped.getBoolean(shown);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                });
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the app and starts the saved chapter from the main menu. */
    static DialogueActivity openStory() {
        DialogueActivity activity = launch();
        activity.findViewById(R.id.main_begin_button).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        return activity;
    }

    static SQLiteDatabase db() {
        return DialogueBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** The first column of the first row, or -1 when there is no row. */
    static int number(String sql) {
        Cursor cursor = db().rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the audio play on until the condition holds. The clock moves in short steps, and the
     * worker threads get a moment of real time after each to hand their work to the main looper.
     */
    static void playUntil(BooleanSupplier done) throws InterruptedException {
        for (int step = 0; !done.getAsBoolean(); step++) {
            if (step > 1200) throw new AssertionError("not reached in a minute of audio");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(2);
            idle();
        }
    }

    /** Waits, in real time and with the clock still, for the worker threads' work. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int step = 0; !done.getAsBoolean(); step++) {
            if (step > 500) throw new AssertionError("the worker threads did not answer");
            Thread.sleep(10);
            idle();
        }
    }

    static void playUntilShown(DialogueActivity activity, String text) throws InterruptedException {
        playUntil(() -> find(list(activity), text) != null);
    }

    /** Plays until the given line is the newest shown, which saves it as the player's position. */
    static void playUntilLine(int dialogueId) throws InterruptedException {
        playUntil(() -> number("SELECT dialogue_id FROM user_account") == dialogueId);
    }

    static void pause(DialogueActivity activity) throws InterruptedException {
        activity.findViewById(R.id.play_pause_button).performClick();
        settle(() -> "Story Playback PAUSED".equals(ShadowToast.getTextOfLatestToast()));
    }

    static RecyclerView list(DialogueActivity activity) {
        return activity.findViewById(R.id.dialogue_recycler_view);
    }

    static DialogueFragment dialogueFragment(DialogueActivity activity) {
        return (DialogueFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String text(DialogueActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The shown view, in or under root, whose text is exactly the given one. A line still typing
     * out is no match: lineAt reads lines.
     */
    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE || root instanceof Typewriter) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View row(DialogueActivity activity, String text) {
        View view = find(list(activity), text);
        assertNotNull("no row shows " + text, view);
        return view;
    }

    /** The text of the line laid out at the adapter position, as far as it has typed out. */
    static String lineAt(DialogueActivity activity, int position) {
        RecyclerView.ViewHolder row = list(activity).findViewHolderForAdapterPosition(position);
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.dialogue_item_text_view)).getText().toString();
    }

    static int drawableRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
