package com.galbenia.android.year2053.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import java.util.List;

public class DialogueBaseHelper extends SQLiteOpenHelper {

    /**
     * Runs during field initialisation, before the constructor body, while the fields declared
     * below are still at their defaults.
     */
    private List<DbCharacter> dbCharacters = getDbCharactersArray();
    private SQLiteDatabase mdb;

    // Id of the chapter currently being populated; set by newChapter
    private long mChapterId;
    private String mAudioFileToken;

    private long mAnswersGroupId;
    private long mDialogueBlockId;
    private String mMood;
    private String mLocation;

    /**
     * Entries are applied in list order. If two entries share an id, the first one inserts the row
     * and the later one updates it, so the last entry wins.
     */
    private void updateOrAddAllCharacters(SQLiteDatabase db) {
        for (int i=0; i<dbCharacters.size(); i++) {
            updateOrAddCharacterIfNeeded(db, dbCharacters.get(i));
        }
    }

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
                ContentValues cv = new ContentValues();
                // The color column holds the int from Color.parseColor, which throws
                // IllegalArgumentException on a string it does not recognise. The match query
                // above converts the same way, so an unchanged row compares equal and is not
                // rewritten.
                cv.put("color", Color.parseColor(dbCharacter.getColor()));
                cv.put("name", dbCharacter.getName());
                cv.put("icon_file", dbCharacter.getAvatarFile());
                db.update(
                        "characters",
                        cv,
                        "id=?",
                        new String[] { String.valueOf(dbCharacter.getCharacterId()) }
                );
            }
            matchCursor.close();
        } else {
            // Reached only when no row has this id. Because id is the primary key, the count here
            // is 0. The insert goes through mdb, not the db argument, so mdb must already be set
            // whenever a character is missing.
            newCharacter(dbCharacter.getCharacterId(),
                    dbCharacter.getColor(), dbCharacter.getName(), dbCharacter.getAvatarFile()
            );
        }

        existingCursor.close();
    }

    // Creates database
    private void createTables(SQLiteDatabase db) {
        // Several foreign keys point at tables created further down. SQLite does not check the
        // parent table when it creates a table, so the order of these statements does not matter.
        db.execSQL("CREATE TABLE user_account("
                + "id INTEGER NOT NULL CONSTRAINT user_account_pk PRIMARY KEY AUTOINCREMENT, "
                + "name VARCHAR(20) NOT NULL, "
                + "dialogue_id INTEGER NOT NULL, "
                + "CONSTRAINT user_account_dialogue FOREIGN KEY (dialogue_id) REFERENCES dialogue (id)"
                + ")");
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
        // No AUTOINCREMENT here. Ids come from the character list and the hard-coded ids in the
        // shortcut methods, and both must agree.
        db.execSQL("CREATE TABLE characters("
                + "id INTEGER NOT NULL CONSTRAINT characters_pk PRIMARY KEY, "
                + "name VARCHAR(20) NOT NULL, "
                + "color INTEGER NOT NULL, "
                + "icon_file VARCHAR(40) NOT NULL"
                + ")");
        db.execSQL("CREATE TABLE chapters("
                + "id INTEGER NOT NULL CONSTRAINT chapters_pk PRIMARY KEY AUTOINCREMENT, "
                + "name VARCHAR(20) NOT NULL, "
                + "dialogue_block_id INTEGER, "
                + "image_file VARCHAR(40) NOT NULL, "
                + "description TEXT NOT NULL, "
                + "CONSTRAINT chapters_dialogue_block FOREIGN KEY (dialogue_block_id) REFERENCES dialogue_block (id)"
                + ")");
        db.execSQL("CREATE TABLE dialogue_block("
                + "id INTEGER NOT NULL CONSTRAINT dialogue_block_pk PRIMARY KEY AUTOINCREMENT, "
                + "audio_id INTEGER NOT NULL, "
                + "chapters_id INTEGER NOT NULL, "
                + "answers_id INTEGER NOT NULL, "
                + "CONSTRAINT dialogue_block_answers FOREIGN KEY (answers_id) REFERENCES answers (id), "
                + "CONSTRAINT dialogue_block_audio FOREIGN KEY (audio_id) REFERENCES audio (id), "
                + "CONSTRAINT dialogue_block_chapters FOREIGN KEY (chapters_id) REFERENCES chapters (id)"
                + ")");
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
        // newAnswers never sets already_clicked, so every new answer starts at 0.
        db.execSQL("CREATE TABLE answers("
                + "id INTEGER NOT NULL CONSTRAINT answers_pk PRIMARY KEY AUTOINCREMENT, "
                + "answers_group_id INTEGER NOT NULL, "
                + "answer_text TEXT NOT NULL, "
                + "already_clicked INTEGER NOT NULL DEFAULT 0, "
                + "CONSTRAINT answers_answers_group FOREIGN KEY (answers_group_id) REFERENCES answers_group (id)"
                + ")");
        db.execSQL("CREATE TABLE answers_group("
                + "id INTEGER NOT NULL CONSTRAINT answers_group_pk PRIMARY KEY AUTOINCREMENT, "
                + "dialogue_block_id INTEGER NOT NULL, "
                + "CONSTRAINT answers_group_dialogue_block FOREIGN KEY (dialogue_block_id) REFERENCES dialogue_block (id)"
                + ")");
        db.execSQL("CREATE TABLE audio("
                + "id INTEGER NOT NULL CONSTRAINT audio_pk PRIMARY KEY AUTOINCREMENT, "
                + "file_name VARCHAR(40) NOT NULL"
                + ")");
        // The UNIQUE constraint allows at most one bookmark per dialogue line. A second insert for
        // the same line fails.
        db.execSQL("CREATE TABLE bookmarks("
                + "id INTEGER NOT NULL CONSTRAINT bookmarks_pk PRIMARY KEY AUTOINCREMENT, "
                + "dialogue_id INTEGER NOT NULL, "
                + "CONSTRAINT bookmarks_dialogue FOREIGN KEY (dialogue_id) REFERENCES dialogue (id), "
                + "CONSTRAINT dialogue_unique UNIQUE (dialogue_id)"
                + ")");
    }


    // Per-character shortcuts; the second argument of newDialogue is the character id
    private void mainCharacter(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 1L, startMilliSec, endMilliSec);
    }
    private void dickDickerson(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 3L, startMilliSec, endMilliSec);
    }
    private void detectiveDan(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 17L, startMilliSec, endMilliSec);
    }
    private void fernandoChamberlain(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 18L, startMilliSec, endMilliSec);
    }
    private void mrsAnderson(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 19L, startMilliSec, endMilliSec);
    }
    private void lilJunebug(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 20L, startMilliSec, endMilliSec);
    }
    private void miguelCop(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 21L, startMilliSec, endMilliSec);
    }
    private void levaquin(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 22L, startMilliSec, endMilliSec);
    }
    private void cymbalta(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 23L, startMilliSec, endMilliSec);
    }
    private void grandma(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 24L, startMilliSec, endMilliSec);
    }

    /**
     * The hostage shortcuts map hostageN to id 24+N, for example hostage5 to 29. Ids 26 and 33
     * have no shortcut here.
     */
    private void hostage1(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 25L, startMilliSec, endMilliSec);
    }

    private void hostage3(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 27L, startMilliSec, endMilliSec);
    }

    private void hostage4(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 28L, startMilliSec, endMilliSec);
    }

    private void hostage5(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 29L, startMilliSec, endMilliSec);
    }

    private void hostage6(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 30L, startMilliSec, endMilliSec);
    }

    private void hostage7(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 31L, startMilliSec, endMilliSec);
    }

    private void hostage8(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 32L, startMilliSec, endMilliSec);
    }

    private void hostage10(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 34L, startMilliSec, endMilliSec);
    }

    private void hostage11(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 35L, startMilliSec, endMilliSec);
    }

    private void hostage12(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 36L, startMilliSec, endMilliSec);
    }

    private void introduction(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 37L, startMilliSec, endMilliSec);
    }

    private void endingNarrative(String dialogueText, int startMilliSec, int endMilliSec) {
        newDialogue(dialogueText, 16L, startMilliSec, endMilliSec);
    }



    // Database handling methods, set new stuff to db
    private void newUserAccount() {
        ContentValues cv = new ContentValues();
        cv.put("name", "Dr. Sarah Atkins");
        // Points at dialogue id 1. Under AUTOINCREMENT in a fresh table, that is the first
        // dialogue row inserted.
        cv.put("dialogue_id", 1);
        mdb.insert("user_account", null, cv);
    }

    private void newCharacter(int characterId, String color, String name, String iconFile) {
        ContentValues cv = new ContentValues();
        cv.put("id", characterId);
        cv.put("color", Color.parseColor(color));
        cv.put("name", name);
        cv.put("icon_file", iconFile);
        mdb.insert("characters", null, cv);
    }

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
        ContentValues cv = new ContentValues();
        // The placeholder values satisfy the NOT NULL columns until real values are known.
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
        ContentValues cv = new ContentValues();
        cv.put("dialogue_block_id", dialogueBlockId);
        // SQLiteDatabase.insert returns -1 on failure, and that value would then be written into
        // every answer that follows.
        mAnswersGroupId = mdb.insert("answers_group", null, cv);
    }

    private long newAnswers(String answerText) {
        ContentValues cv = new ContentValues();
        // Uses whatever group newAnswersGroup set last. Before any group exists the value is 0.
        cv.put("answers_group_id", mAnswersGroupId);
        cv.put("answer_text", answerText);
        return mdb.insert("answers", null, cv);
    }

    /**
     * newDialogueBlock must run first. Otherwise dialogue_block_id is 0 or the previous block's
     * id. mLocation and mMood are written as they stand, and both columns accept null.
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
        ContentValues cv = new ContentValues();
        // The audio row is inserted first so that its id can go into the block. For example, token
        // "ch2_" and dbidNumber 7 give "ch2_7"; after newChapter() with no arguments the name
        // becomes "pending7".
        cv.put("audio_id", newAudio(mAudioFileToken + dbidNumber));
        cv.put("chapters_id", mChapterId);
        cv.put("answers_id", answersId);
        // Every later newDialogue call attaches its line to this id until the next block is
        // created.
        mDialogueBlockId = mdb.insert("dialogue_block", null, cv);
        return  mDialogueBlockId;
    }

    private long newAudio(String audioFileName) {
        ContentValues cv = new ContentValues();
        cv.put("file_name", audioFileName);
        return mdb.insert("audio", null, cv);
    }

    // Dialogue blocks that should be prompted to the user after the current block is finished
    private void setNextCandidates(long callerDialogueBlockId, long nextCandDialogueBlockId) {
        ContentValues cv = new ContentValues();
        cv.put("call_dialogue_block_id", callerDialogueBlockId);
        cv.put("cand_dialogue_block_id", nextCandDialogueBlockId);
        // Each call adds one edge. Repeated calls with the same caller give it several candidates,
        // and the schema does not reject a duplicate pair.
        mdb.insert("next_candidates", null, cv);
    }
}
