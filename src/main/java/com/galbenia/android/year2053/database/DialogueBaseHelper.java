/*
 * Creates and seeds the game's SQLite dialogue database through an Android SQLiteOpenHelper that
 * exists once per process. On first creation, onCreate builds eleven tables, inserts one user
 * account, writes the fixed cast of characters and authors chapter one as chained dialogue blocks;
 * onUpgrade only brings the cast up to date. Authoring works through a cursor of instance fields:
 * newChapter, newDialogueBlock and newAnswersGroup each record the id they just inserted, and the
 * newDialogue, newAnswers and newDialogueBlock calls that follow read those ids. The calls must
 * therefore run in chapter, block, lines order. Location and mood are also fields, and they stay
 * in force until reassigned.
 */
package com.galbenia.android.year2053.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one instance is ever built, through getInstance; the private constructor stops other code
 * from opening a second helper on the same file.
 */
public class DialogueBaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DialogueBaseHelper";

    /**
     * Ids of the most recently inserted chapter, dialogue block and answers group. Each is
     * overwritten by its newX method and read by the inserts that follow, which is how rows get
     * chained together while a chapter is authored.
     */
    private long mChapterId, mDialogueBlockId, mAnswersGroupId;
    /**
     * Values copied into later rows. Location and mood go into every dialogue row until
     * reassigned. The audio token prefixes each block's audio file name, so token "ch1_" with
     * block number 2 gives "ch1_2".
     */
    private String mLocation, mAudioFileToken, mMood;



    /**
     * File name the helper opens, or creates on first use, in the app's database directory.
     */
    private static final String DATABASE_NAME = "dialogueBase.db";
    //identifiers for the characters that appear in the dialogues
    private static final int MAIN_CHARACTER_ID = 1;//the actual character controled by the player
    /**
     * Colors are strings for Color.parseColor, either #AARRGGBB with an alpha byte or #RRGGBB,
     * which parseColor gives full alpha. The parsed int, not the string, is what the characters
     * table stores and compares.
     */
    private static final String MAIN_CHARACTER_COLOR = "#449FA8DA";
    private static final String MAIN_CHARACTER_NAME = "Officer Nana";
    private static final String MAIN_CHARACTER_AVATAR_FILE = "man3";

    /**
     * Every character has the same four constants: id, color, display name and avatar file. The id
     * becomes the characters primary key and the value dialogue rows carry in characters_id.
     */
    private static final int UNKNOWN1_ID = 2;
    private static final String UNKNOWN1_COLOR = "#44E6EE9C";
    private static final String UNKNOWN1_NAME = "???";
    private static final String UNKNOWN1_AVATAR_FILE = "man1";

    private static final int DICK_DICKERSON_ID = 3;
    private static final String DICK_DICKERSON_COLOR = "#44EF9A9A";
    private static final String DICK_DICKERSON_NAME = "Dick Dickerson";
    private static final String DICK_DICKERSON_AVATAR_FILE = "man1";

    private static final int BODYGUARD_ID = 4;
    private static final String BODYGUARD_COLOR = "#449FA8DA";
    private static final String BODYGUARD_NAME = "Bodyguard";
    private static final String BODYGUARD_AVATAR_FILE = "man2left";

    /**
     * Chapter one writes its last line under this id by calling newDialogue directly.
     */
    private static final int DEATH_ID = 5;
    private static final String DEATH_COLOR = "#44000000";
    private static final String DEATH_NAME = "Death";
    private static final String DEATH_AVATAR_FILE = "death";

    private static final int DR_BLACKWELL_ID = 6;
    private static final String DR_BLACKWELL_COLOR = "#DCE775";
    private static final String DR_BLACKWELL_NAME = "Dr. Blackwell";
    private static final String DR_BLACKWELL_AVATAR_FILE = "man1";

    private static final int FPA_TERMINAL_ID = 7;
    private static final String FPA_TERMINAL_COLOR = "#9FA8DA";
    private static final String FPA_TERMINAL_NAME = "FPA Form";
    private static final String FPA_TERMINAL_AVATAR_FILE = "man2left";

    private static final int DR_RACHELL_ID = 8;
    private static final String DR_RACHELL_COLOR = "#aaccaa";
    private static final String DR_RACHELL_NAME = "Dr. Rachell";
    private static final String DR_RACHELL_AVATAR_FILE = "man1";

    private static final int CHARLOTTE_ID = 9;
    private static final String CHARLOTTE_COLOR = "#eeeeee";
    private static final String CHARLOTTE_NAME = "Charlotte";
    private static final String CHARLOTTE_AVATAR_FILE = "man1";

    private static final int AUTOHOST_ID = 10;
    private static final String AUTOHOST_COLOR = "#eeeeee";
    private static final String AUTOHOST_NAME = "Automated Host";
    private static final String AUTOHOST_AVATAR_FILE = "man1";

    private static final int SERVER_ID = 11;
    private static final String SERVER_COLOR = "#eeeeff";
    private static final String SERVER_NAME = "Server";
    private static final String SERVER_AVATAR_FILE = "man1";

    private static final int RADIO_ID = 12;
    private static final String RADIO_COLOR = "#fafafa";
    private static final String RADIO_NAME = "radio";
    private static final String RADIO_AVATAR_FILE = "man1";

    private static final int KIM_ID = 13;
    private static final String KIM_COLOR = "#ddddff";
    private static final String KIM_NAME = "Kim Jong-un";
    private static final String KIM_AVATAR_FILE = "man1";

    private static final int PASTOR_ID = 14;
    private static final String PASTOR_COLOR = "#ffffff";
    private static final String PASTOR_NAME = "Pastor Heather";
    private static final String PASTOR_AVATAR_FILE = "man1";

    private static final int PRESS_ID = 15;
    private static final String PRESS_COLOR = "#eeeeee";
    private static final String PRESS_NAME = "MSNBCNN";
    private static final String PRESS_AVATAR_FILE = "man1";

    /**
     * The endingNarrative shortcut writes its lines under this id.
     */
    private static final int END_ID = 16;
    private static final String END_COLOR = "#eeeeee";
    private static final String END_NAME = "End";
    private static final String END_AVATAR_FILE = "end";

    private static final int DETECTIVE_DAN_ID = 17;
    private static final String DETECTIVE_DAN_COLOR = "#449DCFE7";
    private static final String DETECTIVE_DAN_NAME = "Detective Dan";
    private static final String DETECTIVE_DAN_FILE = "man2left";

    private static final int FERNANDO_CHAMBERLAIN_ID = 18;
    private static final String FERNANDO_CHAMBERLAIN_COLOR = "#44D7D182";
    private static final String FERNANDO_CHAMBERLAIN_NAME = "Ferdinandara Pickleton";
    private static final String FERNANDO_CHAMBERLAIN_FILE = "woman3";

    private static final int MRS_ANDERSON_ID = 19;
    private static final String MRS_ANDERSON_COLOR = "#449FA8DA";
    private static final String MRS_ANDERSON_NAME = "Mrs. Anderson";
    private static final String MRS_ANDERSON_FILE = "woman4";

    private static final int LIL_JUNEBUG_ID = 20;
    private static final String LIL_JUNEBUG_COLOR = "#44EDD6B9";
    private static final String LIL_JUNEBUG_NAME = "Lil Junebug";
    private static final String LIL_JUNBUG_FILE = "fatwoman2";

    private static final int MIGUEL_COP_ID = 21;
    private static final String MIGUEL_COP_COLOR = "#44B99DE7";
    private static final String MIGUEL_COP_NAME = "Officer Miguel";
    private static final String MIGUEL_COP_FILE = "man4";

    private static final int LEVAQUIN_ID = 22;
    private static final String LEVAQUIN_COLOR = "#44F7C7C1";
    private static final String LEVAQUIN_NAME = "Levaquin";
    private static final String LEVAQUIN_FILE = "fatwoman1";

    private static final int CYMBALTA_ID = 23;
    private static final String CYMBALTA_COLOR = "#44EDB9BE";
    private static final String CYMBALTA_NAME = "Cymbalta";
    private static final String CYMBALTA_FILE = "fatwoman3";

    private static final int GRANDMA_ID = 24;
    private static final String GRANDMA_COLOR = "#44E0C4BA";
    private static final String GRANDMA_NAME = "Grandma";
    private static final String GRANDMA_FILE = "woman2";

    private static final int HOSTAGE_1_ID = 25;
    private static final String HOSTAGE_1_COLOR = "#44D7D182";
    private static final String HOSTAGE_1_NAME = "Hostage 1";
    private static final String HOSTAGE_1_FILE = "woman";

    private static final int HOSTAGE_2_ID = 26;
    private static final String HOSTAGE_2_COLOR = "#4484A769";
    private static final String HOSTAGE_2_NAME = "Hostage 2";
    private static final String HOSTAGE_2_FILE = "man1";

    private static final int HOSTAGE_3_ID = 27;
    private static final String HOSTAGE_3_COLOR = "#44F7E796";
    private static final String HOSTAGE_3_NAME = "Hostage 3";
    private static final String HOSTAGE_3_FILE = "unknown";

    private static final int HOSTAGE_4_ID = 28;
    private static final String HOSTAGE_4_COLOR = "#44E6EE9C";
    private static final String HOSTAGE_4_NAME = "Hostage 4";
    private static final String HOSTAGE_4_FILE = "woman6";

    private static final int HOSTAGE_5_ID = 29;
    private static final String HOSTAGE_5_COLOR = "#44B1D782";
    private static final String HOSTAGE_5_NAME = "Hostage 5";
    private static final String HOSTAGE_5_FILE = "woman5";

    private static final int HOSTAGE_6_ID = 30;
    private static final String HOSTAGE_6_COLOR = "#44AAF796";
    private static final String HOSTAGE_6_NAME = "Hostage 6";
    private static final String HOSTAGE_6_FILE = "man6";

    private static final int HOSTAGE_7_ID = 31;
    private static final String HOSTAGE_7_COLOR = "#44B1D782";
    private static final String HOSTAGE_7_NAME = "Hostage 7";
    private static final String HOSTAGE_7_FILE = "unknown";

    private static final int HOSTAGE_8_ID = 32;
    private static final String HOSTAGE_8_COLOR = "#44D7D182";
    private static final String HOSTAGE_8_NAME = "Hostage 8";
    private static final String HOSTAGE_8_FILE = "woman3";

    private static final int HOSTAGE_9_ID = 33;
    private static final String HOSTAGE_9_COLOR = "#4484A769";
    private static final String HOSTAGE_9_NAME = "Hostage 9";
    private static final String HOSTAGE_9_FILE = "man1";

    private static final int HOSTAGE_10_ID = 34;
    private static final String HOSTAGE_10_COLOR = "#44E0C4BA";
    private static final String HOSTAGE_10_NAME = "Hostage 10";
    private static final String HOSTAGE_10_FILE = "sumo";

    private static final int HOSTAGE_11_ID = 35;
    private static final String HOSTAGE_11_COLOR = "#4468B478";
    private static final String HOSTAGE_11_NAME = "Hostage 11";
    private static final String HOSTAGE_11_FILE = "unknown";

    private static final int HOSTAGE_12_ID = 36;
    private static final String HOSTAGE_12_COLOR = "#44ADBE6E";
    private static final String HOSTAGE_12_NAME = "Hostage 12";
    private static final String HOSTAGE_12_FILE = "man5";

    /**
     * The introduction shortcut writes its lines under this id.
     */
    private static final int NARRATION_ID = 37;
    private static final String NARRATION_COLOR = "#44EEFFAD";
    private static final String NARRATION_NAME = "Introduction";
    private static final String NARRATION_FILE = "info";


    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Raising it makes
     * onUpgrade run on existing installs, which resyncs the cast but does not author chapters
     * again.
     */
    private static final int VERSION = 1;

    /**
     * Filled while the instance is constructed. getDbCharactersArray assigns this same field
     * itself and then returns it, so the initializer stores that same list.
     */
    private List<DbCharacter> dbCharacters = getDbCharactersArray();

    /**
     * Shared helper handed out by getInstance; null until the first call.
     */
    private static DialogueBaseHelper sInstance;


    /**
     * Database handed to onCreate or onUpgrade. Every newX insert goes through this field rather
     * than a parameter, so it must be set before any of them runs, including newCharacter when
     * called from the character sync.
     */
    private SQLiteDatabase mdb;

    private DialogueBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * synchronized, so two threads making the first call at once still create only one helper. The
     * application context is kept so that the helper, which lives as long as the process, holds no
     * Activity. Later calls ignore their context argument.
     */
    public static synchronized DialogueBaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DialogueBaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables must exist before any insert below. The framework runs onCreate inside a
        // transaction, so if a later step throws, none of the tables or rows are kept and onCreate
        // runs again on the next open.
        createTables(db);
        // Assigned before the inserts because newUserAccount, newCharacter and the chapter methods
        // write through mdb, not the db argument.
        mdb = db;
        // The account points at dialogue id 1, which is the first row createChapter1 inserts into
        // the still empty dialogue table.
        newUserAccount();
        // Characters go in before chapter one so that the ids its dialogue rows carry already
        // exist.
        updateOrAddAllCharacters(db);
        createChapter1();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Set again because the sync may insert new characters through newCharacter, which uses
        // mdb. Existing dialogue rows are left as they are.
        mdb = db;
        updateOrAddAllCharacters(db);
    }

    /**
     * Builds the fixed cast with ids 1 to 37 in ascending order.
     */
    private List<DbCharacter> getDbCharactersArray() {
        // Assigns the field as well as returning it. Each id equals its list index plus one, so
        // index 0 holds id 1 and index 36 holds id 37.
        dbCharacters = new ArrayList<>();
        dbCharacters.add(new DbCharacter(MAIN_CHARACTER_ID, MAIN_CHARACTER_COLOR, MAIN_CHARACTER_NAME, MAIN_CHARACTER_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(UNKNOWN1_ID, UNKNOWN1_COLOR, UNKNOWN1_NAME, UNKNOWN1_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(DICK_DICKERSON_ID, DICK_DICKERSON_COLOR, DICK_DICKERSON_NAME, DICK_DICKERSON_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(BODYGUARD_ID, BODYGUARD_COLOR, BODYGUARD_NAME, BODYGUARD_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(DEATH_ID, DEATH_COLOR, DEATH_NAME, DEATH_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(DR_BLACKWELL_ID, DR_BLACKWELL_COLOR, DR_BLACKWELL_NAME, DR_BLACKWELL_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(FPA_TERMINAL_ID, FPA_TERMINAL_COLOR, FPA_TERMINAL_NAME, FPA_TERMINAL_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(DR_RACHELL_ID, DR_RACHELL_COLOR, DR_RACHELL_NAME, DR_RACHELL_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(CHARLOTTE_ID, CHARLOTTE_COLOR, CHARLOTTE_NAME, CHARLOTTE_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(AUTOHOST_ID, AUTOHOST_COLOR, AUTOHOST_NAME, AUTOHOST_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(SERVER_ID, SERVER_COLOR, SERVER_NAME, SERVER_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(RADIO_ID, RADIO_COLOR, RADIO_NAME, RADIO_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(KIM_ID, KIM_COLOR, KIM_NAME, KIM_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(PASTOR_ID, PASTOR_COLOR, PASTOR_NAME, PASTOR_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(PRESS_ID, PRESS_COLOR, PRESS_NAME, PRESS_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(END_ID, END_COLOR, END_NAME, END_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(DETECTIVE_DAN_ID, DETECTIVE_DAN_COLOR, DETECTIVE_DAN_NAME, DETECTIVE_DAN_FILE));
        dbCharacters.add(new DbCharacter(FERNANDO_CHAMBERLAIN_ID, FERNANDO_CHAMBERLAIN_COLOR, FERNANDO_CHAMBERLAIN_NAME, FERNANDO_CHAMBERLAIN_FILE));
        dbCharacters.add(new DbCharacter(MRS_ANDERSON_ID, MRS_ANDERSON_COLOR, MRS_ANDERSON_NAME, MRS_ANDERSON_FILE));
        dbCharacters.add(new DbCharacter(LIL_JUNEBUG_ID, LIL_JUNEBUG_COLOR, LIL_JUNEBUG_NAME, LIL_JUNBUG_FILE));
        dbCharacters.add(new DbCharacter(MIGUEL_COP_ID, MIGUEL_COP_COLOR, MIGUEL_COP_NAME, MIGUEL_COP_FILE));
        dbCharacters.add(new DbCharacter(LEVAQUIN_ID, LEVAQUIN_COLOR, LEVAQUIN_NAME, LEVAQUIN_FILE));
        dbCharacters.add(new DbCharacter(CYMBALTA_ID, CYMBALTA_COLOR, CYMBALTA_NAME, CYMBALTA_FILE));
        dbCharacters.add(new DbCharacter(GRANDMA_ID, GRANDMA_COLOR, GRANDMA_NAME, GRANDMA_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_1_ID, HOSTAGE_1_COLOR, HOSTAGE_1_NAME, HOSTAGE_1_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_2_ID, HOSTAGE_2_COLOR, HOSTAGE_2_NAME, HOSTAGE_2_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_3_ID, HOSTAGE_3_COLOR, HOSTAGE_3_NAME, HOSTAGE_3_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_4_ID, HOSTAGE_4_COLOR, HOSTAGE_4_NAME, HOSTAGE_4_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_5_ID, HOSTAGE_5_COLOR, HOSTAGE_5_NAME, HOSTAGE_5_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_6_ID, HOSTAGE_6_COLOR, HOSTAGE_6_NAME, HOSTAGE_6_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_7_ID, HOSTAGE_7_COLOR, HOSTAGE_7_NAME, HOSTAGE_7_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_8_ID, HOSTAGE_8_COLOR, HOSTAGE_8_NAME, HOSTAGE_8_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_9_ID, HOSTAGE_9_COLOR, HOSTAGE_9_NAME, HOSTAGE_9_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_10_ID, HOSTAGE_10_COLOR, HOSTAGE_10_NAME, HOSTAGE_10_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_11_ID, HOSTAGE_11_COLOR, HOSTAGE_11_NAME, HOSTAGE_11_FILE));
        dbCharacters.add(new DbCharacter(HOSTAGE_12_ID, HOSTAGE_12_COLOR, HOSTAGE_12_NAME, HOSTAGE_12_FILE));
        dbCharacters.add(new DbCharacter(NARRATION_ID, NARRATION_COLOR, NARRATION_NAME, NARRATION_FILE));
        return dbCharacters;
    }

    private void updateOrAddAllCharacters(SQLiteDatabase db) {
        // For each character, in list order, this runs one select, at most one more select, and at
        // most one write.
        for (int i=0; i<dbCharacters.size(); i++) {
            updateOrAddCharacterIfNeeded(db, dbCharacters.get(i));
        }
    }

    /**
     * Makes the characters row with this id match the list entry. It inserts the row when it is
     * absent, rewrites color, name and icon file when any of them differ, and leaves the row alone
     * when all four already match.
     */
    private void updateOrAddCharacterIfNeeded(SQLiteDatabase db, DbCharacter dbCharacter) {
        // Select character, by id
        Cursor existingCursor = db.query(
                "characters",
                new String[] { "name" },  // select by, but unused
                "id=?",
                new String[] { String.valueOf(dbCharacter.getCharacterId()) },
                null,
                null,
                null
        );

        // If doesn't exist, just create new character
        if (existingCursor.getCount() == 1) {

            // Select if all values are equal
            Cursor matchCursor = db.query(
                    "characters",
                    new String[] { "id" },
                    "id=? AND color=? AND name=? AND icon_file=?",
                    new String[] {
                            String.valueOf(dbCharacter.getCharacterId()),
                            String.valueOf(Color.parseColor(dbCharacter.getColor())),
                            dbCharacter.getName(),
                            dbCharacter.getAvatarFile()
                    },
                    null,
                    null,
                    null
            );

            // If not, update existing entry to whatever is in the array
            if (matchCursor.getCount() != 1) {
                // Reached when the id exists but at least one value differs. The match query bound
                // the parsed color as text, and SQLite converts that text to a number for the
                // comparison because the color column has integer affinity, so equal colors do
                // match.
                ContentValues cv = new ContentValues();
                // Stored as the int from Color.parseColor, the same form the match query compares.
                cv.put("color", Color.parseColor(dbCharacter.getColor()));
                cv.put("name", dbCharacter.getName());
                cv.put("icon_file", dbCharacter.getAvatarFile());
                // Only the three data columns are rewritten. The id, which dialogue rows refer to,
                // stays the same.
                db.update(
                        "characters",
                        cv,
                        "id=?",
                        new String[] { String.valueOf(dbCharacter.getCharacterId()) }
                );
            }
            // Closed inside this branch because only this branch opens it.
            matchCursor.close();
        } else {
            // Reached when no row has this id; since id is the primary key, the count can only be
            // 0 or 1. The insert goes through mdb, so callers must have set it.
            newCharacter(dbCharacter.getCharacterId(),
                    dbCharacter.getColor(), dbCharacter.getName(), dbCharacter.getAvatarFile()
            );
        }

        // Closed on both paths, after any nested cursor.
        existingCursor.close();
    }

    // Creates database
    private void createTables(SQLiteDatabase db) {
        // Foreign key clauses here name tables created later in this method, and SQLite accepts
        // that at creation time. SQLite checks these keys only when foreign key support is turned
        // on, and nothing in this class turns it on, so placeholder ids such as answers_id 0
        // insert without error.
        db.execSQL("CREATE TABLE user_account("
                + "id INTEGER NOT NULL CONSTRAINT user_account_pk PRIMARY KEY AUTOINCREMENT, "
                + "name VARCHAR(20) NOT NULL, "
                + "dialogue_id INTEGER NOT NULL, "
                + "CONSTRAINT user_account_dialogue FOREIGN KEY (dialogue_id) REFERENCES dialogue (id)"
                + ")");
        // start and end hold millisecond offsets into the block's audio. location and mood may be
        // null.
        db.execSQL("CREATE TABLE dialogue("
                + "id INTEGER NOT NULL CONSTRAINT dialogue_pk PRIMARY KEY AUTOINCREMENT, "
                + "characters_id INTEGER NOT NULL, "
                + "dialogue_block_id INTEGER NOT NULL, "
                + "dialogue_text TEXT NOT NULL, "
                + "location VARCHAR(45), "
                + "mood VARCHAR(45), "
                + "start INTEGER NOT NULL, "
                + "end INTEGER NOT NULL, "
                + "CONSTRAINT dialogue_dialogue_block FOREIGN KEY (dialogue_block_id) REFERENCES dialogue_block (id), "
                + "CONSTRAINT dialogue_characters FOREIGN KEY (characters_id) REFERENCES characters (id)"
                + ")");
        // No AUTOINCREMENT: ids come from the character constants, so dialogue rows can use those
        // constants directly as characters_id.
        db.execSQL("CREATE TABLE characters("
                + "id INTEGER NOT NULL CONSTRAINT characters_pk PRIMARY KEY, "
                + "name VARCHAR(20) NOT NULL, "
                + "color INTEGER NOT NULL, "
                + "icon_file VARCHAR(40) NOT NULL"
                + ")");
        // dialogue_block_id may be null, and newChapter never sets it. Blocks point to their
        // chapter through their own chapters_id instead.
        db.execSQL("CREATE TABLE chapters("
                + "id INTEGER NOT NULL CONSTRAINT chapters_pk PRIMARY KEY AUTOINCREMENT, "
                + "name VARCHAR(20) NOT NULL, "
                + "dialogue_block_id INTEGER, "
                + "image_file VARCHAR(40) NOT NULL, "
                + "description TEXT NOT NULL, "
                + "CONSTRAINT chapters_dialogue_block FOREIGN KEY (dialogue_block_id) REFERENCES dialogue_block (id)"
                + ")");
        // Each block points to one audio row, one chapter, and the answer that leads into it.
        db.execSQL("CREATE TABLE dialogue_block("
                + "id INTEGER NOT NULL CONSTRAINT dialogue_block_pk PRIMARY KEY AUTOINCREMENT, "
                + "audio_id INTEGER NOT NULL, "
                + "chapters_id INTEGER NOT NULL, "
                + "answers_id INTEGER NOT NULL, "
                + "CONSTRAINT dialogue_block_answers FOREIGN KEY (answers_id) REFERENCES answers (id), "
                + "CONSTRAINT dialogue_block_audio FOREIGN KEY (audio_id) REFERENCES audio (id), "
                + "CONSTRAINT dialogue_block_chapters FOREIGN KEY (chapters_id) REFERENCES chapters (id)"
                + ")");
        // Directed edges between blocks. After the block in call_dialogue_block_id finishes, the
        // one in cand_dialogue_block_id is offered, so a caller with two rows branches.
        db.execSQL("CREATE TABLE next_candidates("
                + "id INTEGER NOT NULL CONSTRAINT next_candidates_pk PRIMARY KEY AUTOINCREMENT, "
                + "call_dialogue_block_id INTEGER NOT NULL, "
                + "cand_dialogue_block_id INTEGER NOT NULL, "
                + "CONSTRAINT next_candidates_dialogue_block_call FOREIGN KEY (call_dialogue_block_id) REFERENCES dialogue_block (id), "
                + "CONSTRAINT next_candidates_dialogue_block_cand FOREIGN KEY (cand_dialogue_block_id) REFERENCES dialogue_block (id)"
                + ")");
        db.execSQL("CREATE TABLE truth_associations("
                + "id INTEGER NOT NULL CONSTRAINT truth_associations_pk PRIMARY KEY AUTOINCREMENT, "
                + "answers_id INTEGER NOT NULL, "
                + "CONSTRAINT truth_associations_answers FOREIGN KEY (answers_id) REFERENCES answers (id)"
                + ")");
        // already_clicked starts at 0 for every answer, because newAnswers never sets it.
        db.execSQL("CREATE TABLE answers("
                + "id INTEGER NOT NULL CONSTRAINT answers_pk PRIMARY KEY AUTOINCREMENT, "
                + "answers_group_id INTEGER NOT NULL, "
                + "answer_text TEXT NOT NULL, "
                + "already_clicked INTEGER NOT NULL DEFAULT 0, "
                + "CONSTRAINT answers_answers_group FOREIGN KEY (answers_group_id) REFERENCES answers_group (id)"
                + ")");
        // Groups the answers offered together after one block.
        db.execSQL("CREATE TABLE answers_group("
                + "id INTEGER NOT NULL CONSTRAINT answers_group_pk PRIMARY KEY AUTOINCREMENT, "
                + "dialogue_block_id INTEGER NOT NULL, "
                + "CONSTRAINT answers_group_dialogue_block FOREIGN KEY (dialogue_block_id) REFERENCES dialogue_block (id)"
                + ")");
        db.execSQL("CREATE TABLE audio("
                + "id INTEGER NOT NULL CONSTRAINT audio_pk PRIMARY KEY AUTOINCREMENT, "
                + "file_name VARCHAR(40) NOT NULL"
                + ")");
        // The unique constraint lets each dialogue be bookmarked at most once; a second insert
        // with the same dialogue_id fails.
        db.execSQL("CREATE TABLE bookmarks("
                + "id INTEGER NOT NULL CONSTRAINT bookmarks_pk PRIMARY KEY AUTOINCREMENT, "
                + "dialogue_id INTEGER NOT NULL, "
                + "CONSTRAINT bookmarks_dialogue FOREIGN KEY (dialogue_id) REFERENCES dialogue (id), "
                + "CONSTRAINT dialogue_unique UNIQUE (dialogue_id)"
                + ")");
    }


    // Per-character shortcuts; the second argument of newDialogue is the character id
    private void mainCharacter(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, MAIN_CHARACTER_ID, startMilliSec, endMilliSec);
    }
    private void dickDickerson(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, DICK_DICKERSON_ID, startMilliSec, endMilliSec);
    }
    private void detectiveDan(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, DETECTIVE_DAN_ID, startMilliSec, endMilliSec);
    }
    private void fernandoChamberlain(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, FERNANDO_CHAMBERLAIN_ID, startMilliSec, endMilliSec);
    }
    private void mrsAnderson(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, MRS_ANDERSON_ID, startMilliSec, endMilliSec);
    }
    private void lilJunebug(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, LIL_JUNEBUG_ID, startMilliSec, endMilliSec);
    }
    private void miguelCop(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, MIGUEL_COP_ID, startMilliSec, endMilliSec);
    }
    private void levaquin(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, LEVAQUIN_ID, startMilliSec, endMilliSec);
    }
    private void cymbalta(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, CYMBALTA_ID, startMilliSec, endMilliSec);
    }
    private void grandma(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, GRANDMA_ID, startMilliSec, endMilliSec);
    }

    private void hostage1(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, HOSTAGE_1_ID, startMilliSec, endMilliSec);
    }

    private void hostage3(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, HOSTAGE_3_ID, startMilliSec, endMilliSec);
    }

    private void hostage4(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, HOSTAGE_4_ID, startMilliSec, endMilliSec);
    }

    private void hostage5(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, HOSTAGE_5_ID, startMilliSec, endMilliSec);
    }

    private void hostage6(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, HOSTAGE_6_ID, startMilliSec, endMilliSec);
    }

    private void hostage7(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, HOSTAGE_7_ID, startMilliSec, endMilliSec);
    }

    private void hostage8(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, HOSTAGE_8_ID, startMilliSec, endMilliSec);
    }

    private void hostage10(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, HOSTAGE_10_ID, startMilliSec, endMilliSec);
    }

    private void hostage11(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, HOSTAGE_11_ID, startMilliSec, endMilliSec);
    }

    private void hostage12(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, HOSTAGE_12_ID, startMilliSec, endMilliSec);
    }

    private void introduction(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, NARRATION_ID, startMilliSec, endMilliSec);
    }

    private void endingNarrative(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, END_ID, startMilliSec, endMilliSec);
    }



    // Database handling methods, set new stuff to db
    private void newUserAccount() {
        // Writes through mdb, so onCreate assigns mdb first. SQLite does not enforce the
        // VARCHAR(20) length on name.
        ContentValues cv = new ContentValues();
        cv.put("name", "Dr. Sarah Atkins");
        cv.put("dialogue_id", 1);
        mdb.insert("user_account", null, cv);
    }

    /**
     * Inserts with an explicit id. If a row with that id already existed, the insert would fail
     * and return -1, which is why the sync calls this only after finding no row.
     */
    private void newCharacter(int characterId, String color, String name, String iconFile) {
        ContentValues cv = new ContentValues();
        cv.put("id", characterId);
        cv.put("color", Color.parseColor(color));
        cv.put("name", name);
        cv.put("icon_file", iconFile);
        mdb.insert("characters", null, cv);
    }

    /**
     * Must run before newDialogueBlock, because it sets the chapter id and audio token that every
     * block of the chapter reads. If the insert fails it returns -1, and that value becomes the
     * chapter id.
     */
    private void newChapter(String name, String audioFileToken, String imageFile, String description) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // Image file
        cv.put("image_file", imageFile);
        // Description
        cv.put("description", description);

        // Insert
        mChapterId = mdb.insert("chapters", null, cv);

        // set parent table stuff
        mAudioFileToken = audioFileToken;
    }

    // For incomplete chapters
    private void newChapter() {
        // Behaves like the four-argument form with "pending" for every text, so blocks created
        // after it get audio names such as "pending3".
        ContentValues cv = new ContentValues();
        cv.put("name", "pending");
        // Image file
        cv.put("image_file", "pending");
        // Description
        cv.put("description", "pending");

        // Insert
        mChapterId = mdb.insert("chapters", null, cv);

        // set parent table stuff
        mAudioFileToken = "pending";
    }

    // MUST be used before making choices
    private void newAnswersGroup(long dialogueBlockId) {
        // Answers inserted after this call join the group until the next call replaces
        // mAnswersGroupId.
        ContentValues cv = new ContentValues();
        cv.put("dialogue_block_id", dialogueBlockId);
        mAnswersGroupId = mdb.insert("answers_group", null, cv);
    }

    /**
     * Returns the new answer's row id. A later newDialogueBlock takes that id as answersId to mark
     * the block this answer leads to.
     */
    private long newAnswers(String answerText) {
        ContentValues cv = new ContentValues();
        cv.put("answers_group_id", mAnswersGroupId);
        cv.put("answer_text", answerText);
        return mdb.insert("answers", null, cv);
    }

    /**
     * The row belongs to the block made by the latest newDialogueBlock and takes the current
     * location and mood, so those must be set first. start and end are milliseconds into that
     * block's audio.
     */
    private void newDialogue(String dialogueText, long characterId, int startMilliSec, int endMilliSec) {
        ContentValues cv = new ContentValues();
        cv.put("dialogue_text", dialogueText);
        cv.put("characters_id", characterId);
        cv.put("dialogue_block_id", mDialogueBlockId);
        cv.put("location", mLocation);
        cv.put("mood", mMood);
        cv.put("start", startMilliSec);
        cv.put("end", endMilliSec);
        mdb.insert("dialogue", null, cv);
    }

    // The audio file name is the chapter's audio token plus the number of the resource file,
    // not the database's own primary key
    private long newDialogueBlock(int dbidNumber, long answersId) {
        // The audio row is inserted first because the block needs its id. Every block gets a fresh
        // audio row, even when file names repeat.
        ContentValues cv = new ContentValues();
        cv.put("audio_id", newAudio(mAudioFileToken + dbidNumber));
        cv.put("chapters_id", mChapterId);
        cv.put("answers_id", answersId);
        // Later newDialogue calls attach to this block until the next one is made.
        mDialogueBlockId = mdb.insert("dialogue_block", null, cv);
        return  mDialogueBlockId;
    }

    /**
     * Returns the audio row id, or -1 if the insert fails.
     */
    private long newAudio(String audioFileName) {
        ContentValues cv = new ContentValues();
        cv.put("file_name", audioFileName);
        return mdb.insert("audio", null, cv);
    }

    // Dialogue blocks that should be prompted to the user after the current block is finished
    private void setNextCandidates(long callerDialogueBlockId, long nextCandDialogueBlockId) {
        // A caller may have several rows, like the choice block. Inserting the same pair twice
        // gives two rows, since nothing makes pairs unique.
        ContentValues cv = new ContentValues();
        cv.put("call_dialogue_block_id", callerDialogueBlockId);
        cv.put("cand_dialogue_block_id", nextCandDialogueBlockId);
        mdb.insert("next_candidates", null, cv);
    }

    /**
     * Chapter one: the first block leads to the choice block, and each of its two answers leads
     * to a block of its own, one ending with the end of the chapter, the other with a death.
     * Times are milliseconds into each block's audio file, named token plus block number.
     */
    private void createChapter1() {
        // Sets mChapterId and the token "ch1_" before any block, so the four blocks get audio
        // files "ch1_1" to "ch1_4".
        newChapter("2018", "ch1_", "chapter1",
                "Fresh out of training, Officer Nana manages his first hostage scene.");

        // answersId 0 means this block is not reached by picking an answer. No answer row has id
        // 0, because AUTOINCREMENT ids in an empty table start at 1.
        long firstBlock = newDialogueBlock(1, 0);
        // Set once, so every dialogue row of the chapter carries this location.
        mLocation = "Outside the bank";
        mMood = "Tense";
        // Times restart at 0 in each block because each block has its own audio file.
        introduction("2018. Shots fired in a bank downtown, hostages inside.", 0, 3000);
        mainCharacter("This is Officer Nana. Who am I speaking with?", 3000, 6000);
        dickDickerson("Dick Dickerson. And today I make the rules.", 6000, 9000);

        // From here on, lines go to the choice block. The first block lists it as its only next
        // candidate.
        long choiceBlock = newDialogueBlock(2, 0);
        setNextCandidates(firstBlock, choiceBlock);
        // Mood is stored per line, so setting it after making the block is enough as long as it
        // comes before the lines.
        mMood = "Desperate";
        hostage1("Please, get us out of here!", 0, 2000);
        dickDickerson("Back off, or one of them goes. Your call, officer.", 2000, 5000);
        // The group must exist before the answers, which read its id. It is tied to the choice
        // block.
        newAnswersGroup(choiceBlock);
        long backOff = newAnswers("Back off");
        long holdTheLine = newAnswers("Hold the line");

        // The block is inserted before the edge, which takes its returned id. It also becomes the
        // current block, so the next three lines land in block 3, the block the "Back off" answer
        // leads to.
        setNextCandidates(choiceBlock, newDialogueBlock(3, backOff));
        mMood = "Relieved";
        mainCharacter("Alright. We are backing off.", 0, 2000);
        dickDickerson("Smart man.", 2000, 3500);
        endingNarrative("The hostages walk out alive. End of chapter one.", 3500, 6000);

        // Second candidate of the choice block: the block reached by the other answer. The lines
        // below go into block 4.
        setNextCandidates(choiceBlock, newDialogueBlock(4, holdTheLine));
        mMood = "Grim";
        mainCharacter("We hold the line.", 0, 2000);
        dickDickerson("Then this one is on you.", 2000, 3500);
        // Uses the id with newDialogue directly instead of a shortcut, so this closing line of
        // block 4 is shown under the death character.
        newDialogue("A shot rings out. The guy who is not Mnuchin is dead.", DEATH_ID, 3500, 6000);
    }
}
