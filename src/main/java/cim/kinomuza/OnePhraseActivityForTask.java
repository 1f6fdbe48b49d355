/*
 * Runs a single phrase exercise as an activity started for a result, building on
 * OnePhraseActivity. onCreate does the parent's setup and then adds the phrase number from the
 * "ph" extra to the title. After each voice attempt, handle_voice_recognize lets the inherited
 * handling score it, then shows a success or retry dialog chosen by the similarity score. The
 * activity ends in one of three ways: returning the score as a "similarity" extra, returning a
 * "left" or "right" choice as a "left_right" extra, or closing via the home button without a
 * result. when_all_ready turns the inherited controls back on once everything has loaded.
 */
package cim.kinomuza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class OnePhraseActivityForTask extends OnePhraseActivity {
    /**
     * Holds whichever dialog was built last, and each dialog method overwrites it before showing.
     * The show listeners read it back, so they always recolour the dialog being shown.
     */
    AlertDialog dialog1;
    AlertDialog.Builder dialogbuilder1;
    /**
     * Points to this activity so the anonymous listeners can call finish; inside those listeners,
     * this refers to the listener, not the activity.
     */
    Activity onePhraseActivityForTask;
    String tag="test333";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        start_first(savedInstanceState);
        Bundle bundleToLesson=getIntent().getExtras();
        this_context=this;
        onePhraseActivityForTask=this;
        if( bundleToLesson!=null){
            Log.d(tag,"undleToLesson.getString(\"ph\")"+bundleToLesson.getString("ph"));
            String ph=bundleToLesson.getString("ph");
            // The suffix is skipped when the extra is missing or is the literal text "null". For
            // example, ph "12" gives the base title followed by " 12".
            if (ph!=null && !ph.equals("null")) setTitle(getResources().getString(R.string.title_activity_one_phrase)+" "+ph);
        }
    }




    @Override
    public void handle_voice_recognize(String value){
    // The inherited handling runs first, and the branch below reads similarity and
    // save_result_flag after it has run. No dialog appears when save_result_flag is false.
    handle_voice_recognize_r(value);
    blurImage.setVisibility(View.GONE);
    if (save_result_flag==true) {
        // Scores split at 60: 59 opens the retry dialog and 60 opens the success dialog. Both
        // dialogs hand the score back through their Next button.
        if (similarity < 60) {
            dialog_not_enough_start();
        } else {
            dialog_succes_start();
        }
    }
    }
    /**
     * The success dialog shows the score in its message, and its only button returns that score to
     * the caller as a string extra.
     */
    public void dialog_succes_start() {
        dialogbuilder1 = new AlertDialog.Builder(this);
        dialogbuilder1.setTitle(getResources().getString(R.string.dialog_succes_start_title));
        dialogbuilder1.setMessage(getResources().getString(R.string.dialog_succes_start_message) + " " + Long.toString(similarity) + "!" );
        dialogbuilder1.setPositiveButton(
                getResources().getString(R.string.Btn_Next),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("similarity", Long.toString(similarity));
                        setResult(RESULT_OK, intent);
                        // Finishing from the listener closes the activity and delivers the result
                        // just set to the caller.
                        onePhraseActivityForTask.finish();
                    }
                }
        );
        // получить экземпляр AlertDialog, но не отображать его
        dialog1=dialogbuilder1.create();
        // Button colours are set when the dialog is shown, because an AlertDialog's buttons are
        // only available through getButton after it has been shown.
        dialog1.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog1.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#FFFF9800"));
                dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF9800"));
            }
        });
        dialog1.show();

    }



    /**
     * Next returns the low score to the caller anyway. The other button has an empty listener, so
     * it only dismisses the dialog and the user stays on the phrase to try again.
     */
    public void dialog_not_enough_start() {
        dialogbuilder1 = new AlertDialog.Builder(this);
        dialogbuilder1.setTitle(getResources().getString(R.string.dialog_not_enough_start_title));
        dialogbuilder1.setMessage(getResources().getString(R.string.dialog_not_enough_start_message));
        dialogbuilder1.setPositiveButton(
                getResources().getString(R.string.Btn_Next),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("similarity", Long.toString(similarity));
                        setResult(RESULT_OK, intent);
                        onePhraseActivityForTask.finish();
                    }
                }
        );
        dialogbuilder1.setNegativeButton(
                getResources().getString(R.string.of_course),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        // получить экземпляр AlertDialog, но не отображать его
        dialog1=dialogbuilder1.create();
        dialog1.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog1.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#FFFF9800"));
                dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF9800"));
            }
        });
        dialog1.show();

    }

    @Override
    public void when_all_ready() {
        // Does nothing until the inherited loading check passes, so the controls stay as they
        // were.
        if (is_all_Loadeded()){
            ColorStateList navPrimaryDarkTextColor = ColorStateList.valueOf(getResources().getColor(R.color.primary_dark));
            navigation.setItemTextColor(navPrimaryDarkTextColor);
            navigation.setItemIconTintList(navPrimaryDarkTextColor);
            Menu navigationMenu=navigation.getMenu();
            navigationMenu.findItem(R.id.one_phrase_btn_phrase_listen).setEnabled(true);
            navigationMenu.findItem(R.id.one_phrase_btn_phrase_play).setEnabled(true);
            navigationMenu.findItem(R.id.one_phrase_btn_phrase_test).setEnabled(true);
            one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setIcon(R.drawable.ic_arrow_left_solid);
            one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setIcon(R.drawable.ic_arrow_right_solid);
            one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setEnabled(true);
            one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setEnabled(true);
            // These two menu items may be null, so each is enabled only when it is present.
            if (film_info_circle_solid != null) film_info_circle_solid.setEnabled(true);
            if (film_earch_regular != null) film_earch_regular.setEnabled(true);
            myFab.setAlpha(1f);
            myFab.setEnabled(true);
            progressBar_4video.setVisibility(View.GONE);
            image_video_preview.setVisibility(View.GONE);
            videoBigButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Finishing here without setResult gives the caller the default RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;
            case R.id.one_phrase_arrow_left:

                // Both arrows are greyed and disabled before finishing so that a second tap while
                // the activity closes cannot send another result.
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setIcon(R.drawable.ic_arrow_left_solid_gray);
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setIcon(R.drawable.ic_arrow_right_solid_gray);
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setEnabled(false);
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setEnabled(false);

                Intent intent = new Intent();
                // The caller reads "left_right" to decide which way to move. This result carries
                // no similarity extra.
                intent.putExtra("left_right", "left");
                setResult(RESULT_OK, intent);
                onePhraseActivityForTask.finish();
                return true;
            case R.id.one_phrase_arrow_right:
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setIcon(R.drawable.ic_arrow_left_solid_gray);
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setIcon(R.drawable.ic_arrow_right_solid_gray);
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setEnabled(false);
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setEnabled(false);

                Intent intent1 = new Intent();
                intent1.putExtra("left_right", "right");
                setResult(RESULT_OK, intent1);
                onePhraseActivityForTask.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
