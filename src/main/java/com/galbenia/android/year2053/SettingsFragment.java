/*
 * Shows the settings screen with its title in the Eunomia font and a reset button. Pressing reset
 * opens a confirm dialog; choosing Reset deletes every row of bookmarks and truth_associations,
 * sets dialogue_id to 1 in every user_account row and shows a toast, while Cancel only closes the
 * dialog.
 */
package com.galbenia.android.year2053;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galbenia.android.year2053.database.DialogueBaseHelper;

public class SettingsFragment extends Fragment {
    private Button resetGameButton;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        resetGameButton = (Button) view.findViewById(R.id.reset_game_button);
        // One builder serves every click on this view; each click sets the message and buttons
        // again and show() creates a new dialog from it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        Typeface titleType = Typeface.createFromAsset(getContext().getAssets(),"fonts/Eunomia-Regular.otf");
        TextView gameTitle = (TextView) view.findViewById(R.id.settings_app_title);
        gameTitle.setTypeface(titleType);
        // Declared final because the dialog listener, an inner class, uses it.
        final SQLiteDatabase mDb = DialogueBaseHelper.getInstance(getActivity()).getWritableDatabase();

        resetGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons and branches on which: BUTTON_POSITIVE is the
                // Reset button and BUTTON_NEGATIVE is Cancel.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                mDb.delete("bookmarks", null, null);
                                mDb.delete("truth_associations", null, null);
                                // Start over user_account position at first ever dialogue
                                ContentValues insertValues = new ContentValues();
                                insertValues.put("dialogue_id", 1);
                                // A null where clause updates every user_account row, not only id
                                // 1 that MainMenuFragment reads; the menu picks up the new
                                // position only when its view is next built.
                                mDb.update("user_account", insertValues, null, null);
                                Toast.makeText(getContext(), "Game Reset Successful", Toast.LENGTH_LONG).show();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                builder.setMessage("RESET game progress and start back at Chapter One: 2018?\n(Your purchases will not be affected)").setPositiveButton("Reset", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener).show();
            }
        });

        return view;
    }
}
