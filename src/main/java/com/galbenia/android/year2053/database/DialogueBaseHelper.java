package com.galbenia.android.year2053.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DialogueBaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DialogueBaseHelper";

    private long mChapterId, mDialogueBlockId, mAnswersGroupId;
    private String mLocation, mAudioFileToken, mMood;



    /**
     * Renaming this file makes the helper start a brand-new database. Rows stored under the old
     * name are not carried over.
     */
    private static final String DATABASE_NAME = "dialogueBase.db";
    //identifiers for the characters that appear in the dialogues
    private static final int MAIN_CHARACTER_ID = 1;//the actual character controled by the player
    /**
     * Colour strings are hex. If they are read as Android #AARRGGBB, the leading 44 is an alpha of
     * 68/255, about 27% opacity, while six-digit values such as those on the lines below are fully
     * opaque.
     */
    private static final String MAIN_CHARACTER_COLOR = "#449FA8DA";
    private static final String MAIN_CHARACTER_NAME = "Officer Nana";
    private static final String MAIN_CHARACTER_AVATAR_FILE = "man3";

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

    private static final int DEATH_ID = 5;
    private static final String DEATH_COLOR = "#44000000";
    private static final String DEATH_NAME = "Death";
    private static final String DEATH_AVATAR_FILE = "death";

    private static final int DR_BLACKWELL_ID = 6;
    /**
     * Six digits and no alpha byte, so this one is opaque, unlike the tinted #44 entries.
     */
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

    /**
     * Several hostages share colours and avatar files with other characters. Only ids have to be
     * distinct.
     */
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

    private static final int NARRATION_ID = 37;
    private static final String NARRATION_COLOR = "#44EEFFAD";
    private static final String NARRATION_NAME = "Introduction";
    private static final String NARRATION_FILE = "info";


    /**
     * Must only go up. SQLiteOpenHelper rejects a version below 1, and by default opening a file
     * that holds a higher stored version fails. Raising it is what makes existing installs run
     * onUpgrade.
     */
    private static final int VERSION = 1;

    /**
     * Field initializers run after super() returns, so the list is ready before onCreate or
     * onUpgrade can be called on this instance.
     */
    private List<DbCharacter> dbCharacters = getDbCharactersArray();

    private static DialogueBaseHelper sInstance;


    /**
     * Set only inside onCreate and onUpgrade, so it stays null until the database is first opened
     * through this helper.
     */
    private SQLiteDatabase mdb;

    private DialogueBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Synchronized so two threads racing on first use cannot each build a helper. Keeping the
     * application context stops the singleton from holding on to an Activity that passed itself
     * in.
     */
    public static synchronized DialogueBaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DialogueBaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * SQLiteOpenHelper runs this once, when the database file does not exist yet, inside a
     * transaction. An exception here rolls every step back and leaves no half-built schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables must exist before any row is inserted, so this stays first.
        createTables(db);
        // Assigned before the argument-less calls below, which have no other handle on the
        // database being created. getWritableDatabase() cannot be called from inside onCreate.
        mdb = db;
        newUserAccount();
        // Characters go in before the chapter is built, so dialogue rows written after this can
        // point at character ids that already exist.
        updateOrAddAllCharacters(db);
        createChapter1();
    }

    /**
     * Runs only when VERSION is raised above the version stored in an existing file. Here only the
     * character rows are refreshed; tables and chapter content in an existing database are left as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mdb = db;
        updateOrAddAllCharacters(db);
    }

    /**
     * Builds the fixed cast with ids 1 to 37 in ascending order. The id literals on the lines
     * below must stay equal to the matching *_ID constants, because only the narration entry reads
     * its constant.
     */
    private List<DbCharacter> getDbCharactersArray() {
        // Assigns the field as well as returning it. The field initializer therefore stores the
        // same list twice, and any later call replaces it with a fresh list.
        dbCharacters = new ArrayList<>();
        dbCharacters.add(new DbCharacter(1, MAIN_CHARACTER_COLOR, MAIN_CHARACTER_NAME, MAIN_CHARACTER_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(2, UNKNOWN1_COLOR, UNKNOWN1_NAME, UNKNOWN1_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(3, DICK_DICKERSON_COLOR, DICK_DICKERSON_NAME, DICK_DICKERSON_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(4, BODYGUARD_COLOR, BODYGUARD_NAME, BODYGUARD_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(5, DEATH_COLOR, DEATH_NAME, DEATH_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(6, DR_BLACKWELL_COLOR, DR_BLACKWELL_NAME, DR_BLACKWELL_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(7, FPA_TERMINAL_COLOR, FPA_TERMINAL_NAME, FPA_TERMINAL_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(8, DR_RACHELL_COLOR, DR_RACHELL_NAME, DR_RACHELL_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(9, CHARLOTTE_COLOR, CHARLOTTE_NAME, CHARLOTTE_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(10, AUTOHOST_COLOR, AUTOHOST_NAME, AUTOHOST_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(11, SERVER_COLOR, SERVER_NAME, SERVER_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(12, RADIO_COLOR, RADIO_NAME, RADIO_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(13, KIM_COLOR, KIM_NAME, KIM_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(14, PASTOR_COLOR, PASTOR_NAME, PASTOR_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(15, PRESS_COLOR, PRESS_NAME, PRESS_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(16, END_COLOR, END_NAME, END_AVATAR_FILE));
        dbCharacters.add(new DbCharacter(17, DETECTIVE_DAN_COLOR, DETECTIVE_DAN_NAME, DETECTIVE_DAN_FILE));
        dbCharacters.add(new DbCharacter(18, FERNANDO_CHAMBERLAIN_COLOR, FERNANDO_CHAMBERLAIN_NAME, FERNANDO_CHAMBERLAIN_FILE));
        dbCharacters.add(new DbCharacter(19, MRS_ANDERSON_COLOR, MRS_ANDERSON_NAME, MRS_ANDERSON_FILE));
        dbCharacters.add(new DbCharacter(20, LIL_JUNEBUG_COLOR, LIL_JUNEBUG_NAME, LIL_JUNBUG_FILE));
        dbCharacters.add(new DbCharacter(21, MIGUEL_COP_COLOR, MIGUEL_COP_NAME, MIGUEL_COP_FILE));
        dbCharacters.add(new DbCharacter(22, LEVAQUIN_COLOR, LEVAQUIN_NAME, LEVAQUIN_FILE));
        dbCharacters.add(new DbCharacter(23, CYMBALTA_COLOR, CYMBALTA_NAME, CYMBALTA_FILE));
        dbCharacters.add(new DbCharacter(24, GRANDMA_COLOR, GRANDMA_NAME, GRANDMA_FILE));
        dbCharacters.add(new DbCharacter(25, HOSTAGE_1_COLOR, HOSTAGE_1_NAME, HOSTAGE_1_FILE));
        dbCharacters.add(new DbCharacter(26, HOSTAGE_2_COLOR, HOSTAGE_2_NAME, HOSTAGE_2_FILE));
        dbCharacters.add(new DbCharacter(27, HOSTAGE_3_COLOR, HOSTAGE_3_NAME, HOSTAGE_3_FILE));
        dbCharacters.add(new DbCharacter(28, HOSTAGE_4_COLOR, HOSTAGE_4_NAME, HOSTAGE_4_FILE));
        dbCharacters.add(new DbCharacter(29, HOSTAGE_5_COLOR, HOSTAGE_5_NAME, HOSTAGE_5_FILE));
        dbCharacters.add(new DbCharacter(30, HOSTAGE_6_COLOR, HOSTAGE_6_NAME, HOSTAGE_6_FILE));
        dbCharacters.add(new DbCharacter(31, HOSTAGE_7_COLOR, HOSTAGE_7_NAME, HOSTAGE_7_FILE));
        dbCharacters.add(new DbCharacter(32, HOSTAGE_8_COLOR, HOSTAGE_8_NAME, HOSTAGE_8_FILE));
        dbCharacters.add(new DbCharacter(33, HOSTAGE_9_COLOR, HOSTAGE_9_NAME, HOSTAGE_9_FILE));
        dbCharacters.add(new DbCharacter(34, HOSTAGE_10_COLOR, HOSTAGE_10_NAME, HOSTAGE_10_FILE));
        dbCharacters.add(new DbCharacter(35, HOSTAGE_11_COLOR, HOSTAGE_11_NAME, HOSTAGE_11_FILE));
        dbCharacters.add(new DbCharacter(36, HOSTAGE_12_COLOR, HOSTAGE_12_NAME, HOSTAGE_12_FILE));
        // The last id is 37. A new character needs the next free id, plus a matching entry in this
        // list, for updateOrAddAllCharacters to see it.
        dbCharacters.add(new DbCharacter(NARRATION_ID, NARRATION_COLOR, NARRATION_NAME, NARRATION_FILE));
        return dbCharacters;
    }


}
