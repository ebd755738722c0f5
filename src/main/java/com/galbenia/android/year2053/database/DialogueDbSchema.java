/*
 * Gathers the table and column names of the dialogue database as string constants, with one nested
 * class per table. Each table class exposes the table's NAME and a nested Cols class holding its
 * column names, so SQL text can be built from constants rather than literals. Several column names
 * are another table's NAME plus an _id suffix, and that naming is how the strings tie the tables
 * together. Changing a value here only changes the name the code looks up; it does not alter a
 * database that already exists.
 */
package com.galbenia.android.year2053.database;

/**
 * Table and column names of the dialogue database.
 */

public class DialogueDbSchema {

    /**
     * Every table class has an id column; dialogue rows carry both a block id and a characters id,
     * the latter named from CharactersTable.NAME.
     */
    public final static class DialogueTable {
        public static final String NAME = "dialogue";

        public final static class Cols {
            public static final String ID = "id";
            public static final String DIALOGUE_BLOCK_ID = "dialogue_block_id";
            public static final String CHARACTERS_ID = "characters_id";
            public static final String LOCATION = "location";
            public static final String MOOD = "mood";
            public static final String DIALOGUE_TEXT = "dialogue_text";
            public static final String START = "start";
            public static final String END = "end";
        }
    }

    /**
     * This table stores information about user.
     */
    public final static class UserAccountTable {
        public static final String NAME = "user_account";

        public final static class Cols {
            public static final String ID = "id";
            /**
             * Cols.NAME here is the column "name", distinct from the enclosing
             * UserAccountTable.NAME, "user_account"; code must qualify the one it means.
             */
            public static final String NAME = "name";
            public static final String DIALOGUE_ID = "dialogue_id";
        }
    }

    /**
     * This table stores data about dialogue characters.
     */
    public final static class CharactersTable {
        public static final String NAME = "characters";

        public final static class Cols {
            public static final String ID = "id";
            public static final String COLOR = "color";
            /**
             * Same shadowing as in UserAccountTable: inside Cols, NAME means the column "name",
             * not the table "characters".
             */
            public static final String NAME = "name";
            public static final String ICON_FILE = "icon_file";
        }
    }

    public final static class ChaptersTable {
        public static final String NAME = "chapters";

        public final static class Cols {
            public static final String ID = "id";
            public static final String DESCRIPTION = "description";
            public static final String IMAGE_FILE = "image_file";
            public static final String NAME = "name";
            /**
             * The dialogue_block_id column appears in four tables here (dialogue, chapters,
             * answers_group, truth_associations), so the column name alone does not tell which
             * table it belongs to.
             */
            public static final String DIALOGUE_BLOCK_ID = "dialogue_block_id";
        }
    }

    public final static class AudioTable {
        public static final String NAME = "audio";

        public final static class Cols {
            public static final String ID = "id";
            public static final String FILE_NAME = "file_name";
        }
    }

    /**
     * Dialogue is split into dialogue blocks.
     * {@link DialogueBlockTable} provides linking for this purpose
     */
    public final static class DialogueBlockTable {
        public static final String NAME = "dialogue_block";

        public final static class Cols {
            public static final String ID = "id";
            /**
             * A block row holds its audio, chapter and answers ids, the opposite direction to
             * ChaptersTable, which itself holds a dialogue_block_id.
             */
            public static final String AUDIO_ID = "audio_id";
            public static final String CHAPTERS_ID = "chapters_id";
            public static final String ANSWERS_ID = "answers_id";
        }
    }

    public final static class AnswersTable {
        public static final String NAME = "answers";

        public final static class Cols {
            public static final String ID = "id";
            public static final String ANSWERS_GROUP_ID = "answers_group_id";
            public static final String ANSWER_TEXT = "answer_text";
            public static final String ALREADY_CLICKED = "already_clicked";
        }
    }

    public final static class AnswersGroupTable {
        public static final String NAME = "answers_group";

        public final static class Cols {
            public static final String ID = "id";
            public static final String DIALOGUE_BLOCK_ID = "dialogue_block_id";
        }
    }

    /**
     * Used to specify candidates for the next dialogue block
     */
    public final static class NextCandidatesTable {
        public static final String NAME = "next_candidates";

        public final static class Cols {
            public static final String ID = "id";
            /**
             * Both columns end in dialogue_block_id, so each row pairs two block ids; the cand_
             * and call_ prefixes are the only thing that tells them apart.
             */
            public static final String CAND_DIALOGUE_BLOCK_ID = "cand_dialogue_block_id";
            public static final String CALL_DIALOGUE_BLOCK_ID = "call_dialogue_block_id";
        }
    }

    /**
     * Associates {@link AnswersTable} with corresponding truth
     * {@link DialogueBlockTable}
     */
    public final static class TruthAssociationsTable {
        public static final String NAME = "truth_associations";

        public final static class Cols {
            public static final String ID = "id";
            public static final String ANSWERS_ID = "answers_id";
            public static final String DIALOGUE_BLOCK_ID = "dialogue_block_id";
        }
    }

    public final static class BookmarksTable {
        public static final String NAME = "bookmarks";

        public final static class Cols {
            public static final String ID = "id";
            /**
             * Same dialogue_id column name as in UserAccountTable.
             */
            public static final String DIALOGUE_ID = "dialogue_id";
        }
    }

}
