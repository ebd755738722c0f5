/*
 * Feeds a RecyclerView from a list of Dialogue rows, and each row reports its own view type: 0 is
 * a spoken line, 1 the choice buttons, 2 a choice already made with a button to change it, 3 a
 * detail panel with play, bookmark and share, and any other value a finish row. Binding looks up
 * the speaker in the characters list for side and icon, and the button group in the choices list.
 * Bookmark state is read from and written to a bookmarks table in the shared SQLite database. The
 * controlsVisible flag, set through setPlayVisible, decides whether tapping a line opens its
 * detail panel. toggleDialogueMenu switches a row between types 0 and 3 and rebinds it.
 */
package com.galbenia.android.year2053;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galbenia.android.year2053.database.DialogueBaseHelper;

import java.util.List;

public class DialogueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "DialogueAdapter";
    /**
     * The list passed in is stored by reference. View type swaps and replacements made here are
     * what getItemViewType and getItemCount report back to the RecyclerView.
     */
    private List<Dialogue> dialogues;
    /**
     * Indexed by each Dialogue's getChoicesIndex, for both the button rows and the made-choice
     * rows.
     */
    private List<PreviousChoice> choices;
    /**
     * Indexed by each Dialogue's getCharactersArrayIndex, to pick the side and the icon of the
     * speaker.
     */
    private List<Person> characters;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Opened once per adapter from the DialogueBaseHelper singleton. It is used only for the
     * bookmarks table.
     */
    private SQLiteDatabase mDb;
    private DialogueFragment mDialogueFragment;

    /**
     * While false, lines cannot be tapped and any row left in type 3 is reverted to 0 when it is
     * bound.
     */
    private boolean controlsVisible;

    /**
     * Created without a looper, so it posts to the looper of the thread that built the adapter.
     */
    private Handler handler = new Handler();

    private Typeface type, deathType;

    /**
     * These match TypedValue.COMPLEX_UNIT_DIP (1) and COMPLEX_UNIT_SP (2), and getPixels passes
     * them straight to applyDimension as the unit.
     */
    private static final int DP = 1;
    private static final int SP = 2;

    // Constructor
    public DialogueAdapter(LayoutInflater layoutInflater,
                           List<Dialogue> newDialogues,
                           Context context,
                           View view,
                           DialogueFragment dialogueFragment,
                           List<PreviousChoice> newChoices,
                           List<Person> newCharacters)
    {
        mLayoutInflater = layoutInflater;
        mDialogueFragment = dialogueFragment;
        dialogues = newDialogues;
        choices = newChoices;
        characters = newCharacters;
        mContext = context;
        controlsVisible = false;
        // The writable database is fetched here once, so binds and clicks can query bookmarks
        // without reopening it.
        mDb = DialogueBaseHelper.getInstance(mContext).getWritableDatabase();

        // Both fonts are loaded from assets once, through the fragment's context.
        type = Typeface.createFromAsset(dialogueFragment.getContext().getAssets(), "fonts/JosefinSans-Regular.ttf");
        deathType = Typeface.createFromAsset(dialogueFragment.getContext().getAssets(), "fonts/Burliweh-Sans.ttf");
    }


    // Views
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 0){
            View dialogueRow = mLayoutInflater.inflate(R.layout.dialogue_item, parent, false);
            holder = new DialogueHolder(dialogueRow);
        } else if (viewType == 1){
            View buttonRow = mLayoutInflater.inflate(R.layout.button_item, parent, false);
            holder = new ButtonHolder(buttonRow);
        } else if (viewType == 2) {
            View choiceRow = mLayoutInflater.inflate(R.layout.dialogue_choice, parent, false);
            holder = new ChoicesHolder(choiceRow);
        } else if (viewType == 3) {
            View detailRow = mLayoutInflater.inflate(R.layout.detail_item, parent, false);
            holder = new DetailHolder(detailRow);
        } else {
            View finishRow = mLayoutInflater.inflate(R.layout.finish_item, parent, false);
            holder = new FinishHolder(finishRow);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int inPosition) {

        // Only the list entry changes here. The holder in hand was created for type 3 and still
        // takes the detail branch below; the line view appears when the row is next bound.
        if (!controlsVisible) {
            if (dialogues.get(inPosition).getViewType() == 3)        // if {play} is visible
                dialogues.get(inPosition).setViewType(0);                 // make {play} invisible
        }
        
        if (holder.getItemViewType() == 0){
            final DialogueHolder dialogueHolder = (DialogueHolder) holder;
            final Dialogue dialogue = dialogues.get(inPosition);


            // Man Icon
            if (dialogue.isNoScroll()){
                // Divorce like this so that if no changed char before, no drawing changed
                if (!dialogue.isCharacterLabel()){
                    dialogueHolder.manIconLeft.setVisibility(View.GONE);
                    dialogueHolder.manIcon.setVisibility(View.GONE);
                    dialogueHolder.mCharacterTextView.setVisibility(View.GONE);
                    dialogueHolder.mCharacterTextView.setText("");

                    dialogueHolder.mDialogueFullParams.bottomMargin = 0;
                }

                // The name background is fully transparent on lines already shown, and alpha 25 of
                // 255 on a line being typed for the first time.
                dialogueHolder.mCharacterTextView.getBackground().setAlpha(0);
            } else {

                // Rebinds the row above after this bind returns; RecyclerView does not allow
                // notifyItemChanged while it is laying out. That earlier row is now noScroll, so
                // it can drop its icon and name unless it carries a label.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(dialogueHolder.getAdapterPosition()-1);

                    }
                };
                this.handler.post(r);

                dialogueHolder.mCharacterTextView.getBackground().setAlpha(25);
            }


            // The listener reads getAdapterPosition at click time, so it still hits the right row
            // after rows shift.
            if (controlsVisible){
                dialogueHolder.mDialogueFull.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleDialogueMenu(dialogueHolder.getAdapterPosition());
                    }
                });
                dialogueHolder.expandIcon.setVisibility(View.VISIBLE);
                dialogueHolder.expandIcon.setBackgroundResource(R.drawable.style3);
            } else {
                // Holders are reused, so the listener and the icon must be cleared explicitly when
                // controls are hidden.
                dialogueHolder.mDialogueFull.setOnClickListener(null);
                dialogueHolder.expandIcon.setVisibility(View.GONE);
                dialogueHolder.expandIcon.setBackgroundResource(0);
            }

            // Left or right aligned
            if (!(characters.get(dialogue.getCharactersArrayIndex())).isOnLeft())
                dialogueHolder.mainHolder.setGravity(Gravity.RIGHT);
            else
                dialogueHolder.mainHolder.setGravity(Gravity.LEFT);

            // Label shown for a dialogue that is not yet shown, or for the last one if controlsVisible OR if new character diag
            if ((controlsVisible && inPosition == dialogues.size()-1 || dialogue.isCharacterLabel()) && dialogue.isNoScroll()
                    || !dialogue.isNoScroll()) {
                // Man icon
                if (!characters.get(dialogue.getCharactersArrayIndex()).isOnLeft()) {
                    // A character not on the left gets its icon in manIconLeft and manIcon is
                    // hidden; a left character gets the reverse. Either icon is tinted with the
                    // line colour by multiply.
                    dialogueHolder.manIconLeft.setImageResource((characters.get(dialogue.getCharactersArrayIndex())).getIconRes());
                    dialogueHolder.manIconLeft.setColorFilter(dialogue.getColor(), PorterDuff.Mode.MULTIPLY);
                    dialogueHolder.manIconLeft.setVisibility(View.VISIBLE);  // set visible
                    dialogueHolder.manIcon.setVisibility(View.GONE);     // set alt invisible
                } else {
                    dialogueHolder.manIcon.setImageResource((characters.get(dialogue.getCharactersArrayIndex())).getIconRes());
                    dialogueHolder.manIcon.setColorFilter(dialogue.getColor(), PorterDuff.Mode.MULTIPLY);
                    dialogueHolder.manIcon.setVisibility(View.VISIBLE);  // set visible
                    dialogueHolder.manIconLeft.setVisibility(View.GONE);     // set alt invisible
                }

                // Set character name
                dialogueHolder.mCharacterTextView.setText(dialogue.getCharacterName());
                dialogueHolder.mCharacterTextView.setVisibility(View.VISIBLE);
                // Written into the holder's live LayoutParams, so a recycled row keeps this margin
                // until a later bind sets it again.
                dialogueHolder.mDialogueFullParams.bottomMargin = getPixels(10, DP);
            }

            if (dialogue.isFirst())
                dialogueHolder.mDialogueFullParams.topMargin = getPixels(10, DP);
            else
                dialogueHolder.mDialogueFullParams.topMargin = 0;

            dialogueHolder.mDialogueFull.setBackgroundColor(dialogue.getColor());
            dialogueHolder.mTitleTextView.setCharacterDelay(dialogue.getWriterDelay());
            // The noScroll flag passed here is still false on a first showing, because it is set
            // only after this call.
            dialogueHolder.mTitleTextView.animateText(dialogue.getDialogueText(), dialogue.isNoScroll());

            // After the first bind the line counts as shown, so scrolling back to it takes the
            // noScroll paths above.
            if (!dialogue.isNoScroll())
                dialogue.setNoScroll(true);






        } else if (holder.getItemViewType() == 1){
            final ButtonHolder buttonRowHolder = (ButtonHolder) holder;

            // A view may have only one parent, so the container is emptied first; a reused holder
            // may still hold buttons from this or another row. The buttons also leave the holder
            // that showed them last, which may be another one.
            TestLinearLayout buttonChoices = (choices.get(dialogues.get(inPosition).getChoicesIndex())).getButtonChoices();
            if (buttonChoices.getParent() != null) ((ViewGroup) buttonChoices.getParent()).removeView(buttonChoices);
            buttonRowHolder.buttonHolder.removeAllViews();
            buttonRowHolder.buttonHolder.addView(buttonChoices);

            // Only when the button row is the last row does it post a rebind of the line above it,
            // using its own main-looper Handler.
            if (dialogues.size()-1 == inPosition) {
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(buttonRowHolder.getAdapterPosition() - 1);
                    }
                };
                handler.post(r);
            }




        } else if (holder.getItemViewType() == 2){
            // Shows the answer picked earlier, taken from the button group of the same choices
            // index.
            final ChoicesHolder choicesHolder = (ChoicesHolder) holder;

            choicesHolder.previousChoice.setText((choices.get(dialogues.get(inPosition).getChoicesIndex())).getButtonChoices().getButtonAnswer());
            choicesHolder.changeChoiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fragment is told the position first. The row is then replaced in place
                    // by a new Dialogue built from 1 and the same choices index. The list size
                    // does not change, so notifyItemChanged is enough to rebind the row under its
                    // new type.
                    DialogueFragment.changeDialoguePosition(choicesHolder.getAdapterPosition());

                    int importantIndex = dialogues.get(choicesHolder.getAdapterPosition()).getChoicesIndex();
                    dialogues.remove(choicesHolder.getAdapterPosition());
                    dialogues.add(choicesHolder.getAdapterPosition(), new Dialogue(1, importantIndex));
                    notifyItemChanged(choicesHolder.getAdapterPosition());
                }
            });




        } else if (holder.getItemViewType() == 3){
            final DetailHolder detailRowHolder = (DetailHolder) holder;

            // The line is wrapped in quotes, and the speaker is shown after a dash.
            detailRowHolder.dialogueDetail.setText("\"" + dialogues.get(inPosition).getDialogueText() + "\"");
            detailRowHolder.characterDetail.setText("- " + dialogues.get(inPosition).getCharacterName());

            // A cached flag skips the query. Otherwise exactly one matching bookmark row marks the
            // line and caches the flag; zero or several rows show the Bookmark state. The padding
            // is 18dp with the check icon and 10dp with the bookmark icon.
            if (dialogues.get(inPosition).isBookmarked()){
                detailRowHolder.bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_check_black_24dp),null,null,null);
                detailRowHolder.bookmarkButton.setText("Marked");
                detailRowHolder.bookmarkButton.setPadding(getPixels(18, DP), 0, 0, 0);
            } else {
                Cursor cursor = mDb.rawQuery("SELECT id FROM bookmarks WHERE dialogue_id=?", new String[]{String.valueOf(dialogues.get(inPosition).getDialogueId())});
                cursor.moveToFirst();

                if (cursor.getCount() == 1){
                    detailRowHolder.bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_check_black_24dp),null,null,null);
                    detailRowHolder.bookmarkButton.setText("Marked");
                    detailRowHolder.bookmarkButton.setPadding(getPixels(18, DP), 0, 0, 0);
                    dialogues.get(inPosition).setBookmarked(true);
                    cursor.close();
                } else {
                    detailRowHolder.bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_bookmark_black_24dp),null,null,null);
                    detailRowHolder.bookmarkButton.setText("Bookmark");
                    detailRowHolder.bookmarkButton.setPadding(getPixels(10, DP), 0, 0, 0);
                    cursor.close();
                }
            }


            // Tapping the panel calls toggleDialogueMenu, which turns type 3 back into 0 and
            // closes it.
            detailRowHolder.detailHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleDialogueMenu(detailRowHolder.getAdapterPosition());
                }
            });

            detailRowHolder.playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list entry is set back to a line before the fragment is asked to play
                    // from this position.
                    dialogues.get(detailRowHolder.getAdapterPosition()).setViewType(0);
                    mDialogueFragment.playMiddleTrack(detailRowHolder.getAdapterPosition());
                }
            });

            detailRowHolder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the bookmark: one existing row is deleted and the flag cleared,
                    // otherwise a row is inserted and the flag set. The rebind that follows then
                    // takes the cached-flag path above.
                    Cursor cursor = mDb.rawQuery("SELECT id FROM bookmarks WHERE dialogue_id=?", new String[]{String.valueOf(dialogues.get(detailRowHolder.getAdapterPosition()).getDialogueId())});
                    cursor.moveToFirst();

                    if(cursor.getCount() == 1){
                        mDb.execSQL("DELETE FROM bookmarks WHERE dialogue_id=?",new String[]{String.valueOf(dialogues.get(detailRowHolder.getAdapterPosition()).getDialogueId())});
                        dialogues.get(detailRowHolder.getAdapterPosition()).setBookmarked(false);
                        notifyItemChanged(detailRowHolder.getAdapterPosition());
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("dialogue_id", dialogues.get(detailRowHolder.getAdapterPosition()).getDialogueId());
                        mDb.insert("bookmarks", null, values);
                        dialogues.get(detailRowHolder.getAdapterPosition()).setBookmarked(true);
                        notifyItemChanged(detailRowHolder.getAdapterPosition());
                    }

                    cursor.close();
                }
            });

            detailRowHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends plain text through a chooser titled with the dialogue_share string.
                    // For example, a line Hi by Ana becomes "Hi", a blank line, " - Ana", then the
                    // store line.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "\"" + dialogues.get(detailRowHolder.getAdapterPosition()).getDialogueText() + "\"\n\n - " + dialogues.get(detailRowHolder.getAdapterPosition()).getCharacterName() + "\n\nGoogle Play: Year 2053");
                    sendIntent.setType("text/plain");
                    mContext.startActivity(Intent.createChooser(sendIntent, mContext.getResources().getText(R.string.dialogue_share)));
                }
            });



        } else if (holder.getItemViewType() == 5){
            // Only type 5 gets a listener here, although the finish holder is created for every
            // type above 3.
            final FinishHolder finishHolder = (FinishHolder) holder;

            finishHolder.nextChapterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // NO_HISTORY keeps the store page off the back stack once the
                                    // user leaves it. If no app handles the market: scheme,
                                    // ActivityNotFoundException falls through to the web store
                                    // page for the same package.
                                    Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    try {
                                        mContext.startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
                                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Nothing
                                    break;
                            }
                        }
                    };
                    builder.setMessage("Chapter 2 not out yet!\n\nBut if you enjoyed Year 2053, please rate and share any comments!").setPositiveButton("Rate", dialogClickListener)
                            .setNegativeButton("Nah.", dialogClickListener).show();
                }
            });
        }
    }

    /**
     * Read live from the list, so after a setViewType and notifyItemChanged the RecyclerView
     * supplies a holder of the new type.
     */
    @Override
    public int getItemViewType(int position) {
        return dialogues.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return dialogues.size();
    }

    /**
     * Only the flag is stored. Rows pick it up as they are next bound.
     */
    public void setPlayVisible(boolean playVisible) {
        this.controlsVisible = playVisible;
    }

    /**
     * Any type other than 0 becomes 0, so 3 becomes 0 and 0 becomes 3. It is called only from the
     * type 0 and type 3 listeners.
     */
    public void toggleDialogueMenu(int adapterPosition) {
        if (dialogues.get(adapterPosition).getViewType() == 0)
            dialogues.get(adapterPosition).setViewType(3);
        else
            dialogues.get(adapterPosition).setViewType(0);
        notifyItemChanged(adapterPosition);
    }

    /**
     * Converts a value in the given unit to pixels, truncating the result. For example, 10 DP at
     * density 2.0 gives 20, and 18 DP at density 1.33 gives 23.94, which becomes 23.
     */
    public int getPixels(int value, int type){
        return (int) TypedValue.applyDimension(type, value, mContext.getResources().getDisplayMetrics());
    }
}
