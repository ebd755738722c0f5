package com.galbenia.android.year2053;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher activity. Every screen of the app is a fragment in its fragment_container, and the
 * main menu is the first.
 */
public class DialogueActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogue);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new MainMenuFragment())
                    .commit();
        }
    }

    /**
     * Puts the main menu back in the container, in place of the screen shown there.
     */
    public void bringMeHome() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new MainMenuFragment())
                .commit();
    }
}
