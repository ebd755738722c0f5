/*
 * Robolectric tests for the database helper singleton. Before each test, the static sInstance
 * field is cleared by reflection and a writable database is opened through getInstance. One test
 * checks, through SQL queries, the tables and seed rows that the first open produces. The other
 * edits character rows, calls onUpgrade from version 1 to 2 and checks that the rows are restored.
 * Every check reads its value through text, which returns the first column of the first row as a
 * string.
 */
package com.galbenia.android.year2053.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DialogueBaseHelperTest {
    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        Field instance = DialogueBaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Passing null as the target works because the field is static, so only its value is
        // reset.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        db = DialogueBaseHelper.getInstance(context).getWritableDatabase();
    }

    /** Job 12. */
    @Test
    public void theFirstOpenCreatesTheSchemaTheAccountTheCastAndChapterOne() {
        assertEquals("answers,answers_group,audio,bookmarks,chapters,characters,dialogue,dialogue_block,"
                        + "next_candidates,truth_associations,user_account",
                text("SELECT group_concat(name) FROM (SELECT name FROM sqlite_master WHERE type='table'"
                        + " AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name)"));
        assertEquals("1", text("SELECT dialogue_id FROM user_account WHERE id=1"));
        assertEquals("37", text("SELECT count(*) FROM characters"));
        assertEquals("2018", text("SELECT name FROM chapters WHERE id=1"));
        assertEquals("1", text("SELECT min(dialogue.id) FROM dialogue JOIN dialogue_block"
                + " ON dialogue.dialogue_block_id=dialogue_block.id WHERE chapters_id=1"));
        assertEquals("1,2", text("SELECT group_concat(id) FROM answers"));

        // Each of the four blocks joined to its audio row must name an existing raw resource,
        // because getIdentifier returns 0 when there is none. It must also have no line that is
        // empty or has start at or after end.
        Cursor blocks = db.rawQuery("SELECT dialogue_block.id, file_name FROM dialogue_block"
                + " JOIN audio ON dialogue_block.audio_id=audio.id", null);
        assertEquals(4, blocks.getCount());
        while (blocks.moveToNext()) {
            assertNotEquals(0, context.getResources().getIdentifier(blocks.getString(1), "raw", context.getPackageName()));
            String block = blocks.getString(0);
            assertEquals("0", text("SELECT count(*) FROM dialogue WHERE dialogue_block_id=?"
                    + " AND (start >= end OR dialogue_text = '')", block));
            // A block that no next_candidates row calls must close on a line by the character
            // named End or Death.
            if (text("SELECT count(*) FROM next_candidates WHERE call_dialogue_block_id=?", block).equals("0")) {
                assertTrue(text("SELECT name FROM dialogue JOIN characters ON characters_id=characters.id"
                        + " WHERE dialogue_block_id=? ORDER BY start DESC LIMIT 1", block).matches("End|Death"));
            }
        }
        blocks.close();
    }

    @Test
    public void onUpgradeRewritesChangedCharactersAndAddsMissingOnes() {
        db.execSQL("UPDATE characters SET name=?, color=? WHERE id=?", new Object[] {"Someone", 0, 3});
        db.execSQL("DELETE FROM characters WHERE id=?", new Object[] {37});
        DialogueBaseHelper.getInstance(context).onUpgrade(db, 1, 2);

        // parseColor yields an ARGB int with alpha 0x44, and the SQL concatenation compares its
        // decimal text.
        assertEquals("Dick Dickerson|" + Color.parseColor("#44EF9A9A"), text("SELECT name || '|' || color FROM characters WHERE id=3"));
        assertEquals("Introduction", text("SELECT name FROM characters WHERE id=37"));
        assertEquals("37", text("SELECT count(*) FROM characters"));
    }

    /**
     * The args bind to the ? placeholders in order. The result of moveToFirst is ignored, so
     * getString throws on an empty result, while finally still closes the cursor.
     */
    private String text(String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
