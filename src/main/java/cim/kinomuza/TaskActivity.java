/*
 * Runs a single learning task in three modes: a browse screen listing the task's words and
 * phrases, a word card for getting to know a word, and a multiple-choice test for saved words.
 * Phrases are handed off to OnePhraseActivityForTask. The task is found asynchronously by id
 * through Find_callbackHandler, which leads to getCurrentTask, then reload_status, then
 * drawCurrentTask. After that, continue_testing picks the next step from the per-item statuses in
 * result_words and result_phrases. Words move through "skiped", "saved" and "tested"; phrases are
 * "not_enough" or "tested". Each status change is written at once to a cache file, keyed by task
 * id, and the views, navigation menus and index cursors share this activity's fields.
 */
package cim.kinomuza;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity holds all state for the open task. Most handlers dereference current_task, so they
 * assume the asynchronous lookup started in onCreate has already filled it.
 */
public class TaskActivity extends AppCompatActivity {

    public Mycl_data_v2 mycl_Data_v2;
    public Mycl_url_commander url_commander;
    public Mycl_authentication mAuthentication;
    /**
     * Log tag used by every Log call in this class.
     */
    public String tag="test333";
    public Context this_context;
    public FlexboxLayout flexboxLayout;
    public TableLayout tablePhrasesLayout;
    public TextView taskName;
    public Typeface typeface;
    /**
     * Stays null until getCurrentTask finds the task in the loaded page; drawCurrentTask skips
     * drawing words while it is null.
     */
    public Task current_task;
    /**
     * Pixels per density-independent pixel. Every margin and padding here is density times a dp
     * count, so 8 dp at density 2.0 is 16 px.
     */
    private float density;
    /**
     * Screen width in pixels plus 0.5, which the Math.round calls below then use as a rounding
     * offset.
     */
    private float screenwidth;
    public AlertDialog dialog1;
    public AlertDialog.Builder dialogbuilder1;

    public FloatingActionButton fab;
    /**
     * Status of each word, keyed by word id as a string. empty_status gives every word id of the
     * task an entry, which the searches rely on.
     */
    public Map<String, String> result_words;
    /**
     * Status of each phrase, keyed by phrase id as a string, with the value "not_enough" or
     * "tested".
     */
    public Map<String, String> result_phrases;
    public LinearLayout LayoutTaskBrowse;
    public LinearLayout LayoutWordAcquaintance;
    public LinearLayout LayoutWordForTest;
    public LinearLayout LayoutTaskFloatingActionButton;
    public BottomNavigationView layoutWordAcquaintance_navigation;
    public Menu menuNav;
    public MediaPlayer mp3player_word;
    public ImageView play_word_btn;
    /**
     * True only between the player's onPrepared callback and the next prepare_mp3_word call. The
     * play button checks it before starting playback.
     */
    public Boolean flag_loaded_mp3_word;
    /**
     * Index into current_task.get_word_ids(). The search methods move it forward as a side effect.
     */
    public int current_word=0;
    /**
     * Index of the phrase being tested, used both as a position in get_phrase_ids() and as a
     * position in get_phrases() iteration order.
     */
    public int current_phrase=0;
    public TextView word_english;
    public TextView word_trancription;
    public TextView word_translate;
    public TextView slashcounter;
    public LinearLayout status_bar;
    public TextView word_english_for_test;
    public FlexboxLayout flexboxLayout_for_test;
    /**
     * Name of the cache file that holds saved statuses for all tasks.
     */
    public String saved_task_statuses="save_task_statuses";
    /**
     * An empty string means browse mode. The home button finishes the activity only in that mode
     * and otherwise goes back to browsing.
     */
    public String testing_type="";
    /**
     * The options menu with the arrow items. It is assigned in onCreateOptionsMenu, and every
     * set_navigation_arrows call relies on that having happened.
     */
    public Menu one_phrase_navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this_context=this;
        url_commander = new Mycl_url_commander();
        mAuthentication = new Mycl_authentication(this_context);
        mycl_Data_v2 = new Mycl_data_v2(this);

        // The locale is applied before setContentView so the inflated layout and the title string
        // use the user's language.
        Mycl_lang_locale mycl_lang_locale=new Mycl_lang_locale(this);
        mycl_lang_locale.setApplicationLocale(mAuthentication.userRow.get("lang"),null,null);
        setContentView(R.layout.activity_task);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(getResources().getString(R.string.tab_task1));
        taskName = findViewById(R.id.TaskName);
        flexboxLayout = findViewById(R.id.flexbox_layout);

        tablePhrasesLayout = findViewById(R.id.tablePhrasesLayout);
        typeface = ResourcesCompat.getFont(this_context, R.font.tenor_sans);

        current_task=null;
        result_words=new ArrayMap<String, String>();
        result_phrases=new ArrayMap<String, String>();

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics=new DisplayMetrics();
        display.getMetrics(outMetrics);
        density = getResources().getDisplayMetrics().density;
        // For example, a width of 1080 px at density 3 gives 1080.5 - 96 = 984.5, which rounds to
        // 985 px for the task name, leaving 16 dp at each side.
        screenwidth = outMetrics.widthPixels+0.5f;
        taskName.setWidth(Math.round(screenwidth-(density*32)));

        flexboxLayout_for_test = findViewById(R.id.flexboxLayout_for_test);
        // The test option area gets the same width as the task name and an 8 dp bottom margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                Math.round(screenwidth-(density*32)),
                FlexboxLayout.LayoutParams.WRAP_CONTENT
        );
        int margin = Math.round( (density*8));
        layoutParams.setMargins(0, 0, 0, margin);
        flexboxLayout_for_test.setLayoutParams(layoutParams);


        LayoutTaskBrowse = findViewById(R.id.LayoutTaskBrowse);
        LayoutWordAcquaintance = findViewById(R.id.LayoutWordAcquaintance);
        LayoutTaskFloatingActionButton = findViewById(R.id.LayoutTaskFloatingActionButton);
        layoutWordAcquaintance_navigation = findViewById(R.id.LayoutWordAcquaintance_navigation);
        LayoutWordForTest = findViewById(R.id.LayoutWordForTest);
        status_bar = findViewById(R.id.status_bar);
        word_english = findViewById(R.id.word_english);
        word_trancription = findViewById(R.id.word_trancription);
        word_translate = findViewById(R.id.word_translate);
        word_english_for_test = findViewById(R.id.word_english_for_test);
        slashcounter = findViewById(R.id.slashcounter);


        fab = findViewById(R.id.fab_starttask);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continue_testing();
            }
        });


        // Both bottom buttons of the word card are enabled here and never disabled elsewhere in
        // this class.
        menuNav = layoutWordAcquaintance_navigation.getMenu();
        menuNav.findItem(R.id.task_bottom_btn_save1).setEnabled(true);
        menuNav.findItem(R.id.task_bottom_btn_next1).setEnabled(true);
        layoutWordAcquaintance_navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);


        // The player is created once and reused for every word; prepare_mp3_word resets it before
        // each new source.
        flag_loaded_mp3_word=false;
        mp3player_word = new MediaPlayer();
        mp3player_word.setAudioStreamType(AudioManager.STREAM_MUSIC);
        play_word_btn = findViewById(R.id.play_word_btn);
        play_word_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before preparation finishes does nothing, because starting an unprepared
                // player is not allowed.
                if(flag_loaded_mp3_word==true){
                    mp3player_word.start();
                }
            }
        });

        mycl_Data_v2.get_filename_tasksList_num_rows();

        // The extras carry "task_num", used only in the title, and "task_id", a numeric string
        // used for the lookup.
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            String task_num=extras.getString("task_num");
            setTitle(getResources().getString(R.string.tab_task1)+" #"+task_num);

            String task_id=extras.getString("task_id");
            Log.d(tag,"task_id="+task_id);
            // The literal string "null" is rejected as well as a real null, so no lookup starts
            // and the screen stays empty.
            if(task_id!=null && !task_id.equals("null")){

                try{
                    // A non-numeric id throws NumberFormatException, which is caught below and
                    // closes the activity.
                    int int_task_id = Integer.parseInt(task_id);
                    Find_callbackHandler find_callbackHandler=new Find_callbackHandler();
                    Log.d(tag," mycl_Data_v2.find_current_task_ById(...)");
                    // The lookup reports back through Find_callbackHandler.callback, which calls
                    // getCurrentTask to load and draw the task.
                    mycl_Data_v2.find_current_task_ById(find_callbackHandler,int_task_id);
                }
                catch(Exception e)
                {
                    Log.e(tag,"Error in onCreate() Bundle bundleToLesson = "+e.getLocalizedMessage());
                    finish();
                }
            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the native player resources; the player cannot be used after this.
        mp3player_word.release();
    }

    /**
     * Receives the reply to the "task_completed" request sent from onActivityResult; the reply is
     * ignored.
     */
    public class Callback_Succes implements Myin_callback_interface{
        @Override
        public void callback(String... arr_result) {
        }
    }

    /**
     * Chooses the next step in a fixed order. First it looks for a skipped word from current_word
     * onward, then a saved word from current_word onward. Next it tries skipped words from the
     * start, then saved words from the start. After that it looks for the first phrase still
     * "not_enough", and if none is left it goes back to browsing. For example, with statuses
     * [tested, saved, skiped] and current_word 0, the first search stops at index 2 and shows the
     * word card.
     */
    public void continue_testing(){

        // The first search moves current_word to the end of the list when it finds nothing, so the
        // start position is saved to let the saved-word search begin from the same place.
        int saved_current_word=current_word;
        if(find_next_current_word("skiped")==true){
            Log.d(tag,"1 next_word();");
            next_word();
        }
        else{
            current_word=saved_current_word;
            if(find_next_current_word("saved")==true){
                Log.d(tag,"2 next_word_for_test();");
                next_word_for_test();
            }
            else{
                // Rewinds so the second round also covers words before the starting position.
                current_word=0;
                if(find_next_current_word("skiped")==true){
                    Log.d(tag,"3 next_word();");
                    next_word();
                }
                else{
                    current_word=0;
                    if(find_next_current_word("saved")==true){
                        Log.d(tag,"4 next_word_for_test();");
                        next_word_for_test();
                    }
                    else{
                        Log.d(tag,"5 else else ();");
                        // Hides both arrows and clears testing_type, so the home button will
                        // finish the activity from here.
                        set_navigation_arrows("");

                        // The phrase search starts from the first phrase.
                        current_phrase=0;
                        if(find_next_current_phrases("not_enough")==true){
                            start_task_phrase_activity();

                        }
                        else{
                            // The right arrow is hidden and disabled again because
                            // next_word_for_test may have shown it.
                            one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setVisible(false);
                            one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setEnabled(false);
                            testing_type="";
                            drawCurrentTask();
                        }
                    }
                }
            }
        }
    }

    /**
     * Points the shared player at the server audio for one word. The URL comes from compose_url
     * with "playword", and a Cookie header carries the u5code.
     */
    public void prepare_mp3_word(String word_id) {

        Uri sound_uri= Uri.parse(url_commander.compose_url(mAuthentication.u5code,"playword",word_id));
        Map<String, String> portalHeaders = new ArrayMap<String, String>();
        portalHeaders.put("Cookie", "u5code="+mAuthentication.u5code+";");


        try {
            // reset returns the player to its idle state, which setDataSource requires, even when
            // a previous word is still loaded or playing.
            mp3player_word.reset();
            mp3player_word.setDataSource(this_context, sound_uri, portalHeaders);
            // Prepares in the background so the UI thread does not wait on the network. The button
            // is dimmed and the flag cleared until onPrepared restores both.
            mp3player_word.prepareAsync();
            play_word_btn.setImageAlpha(30);
            flag_loaded_mp3_word=false;
            mp3player_word.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    play_word_btn.setImageAlpha(1000);
                    flag_loaded_mp3_word=true;
                }
            });
            mp3player_word.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {

                }
            });
        } catch (IOException e) {
            Log.e(tag,e.getMessage());
        }


    }


    /**
     * Scans forward from current_word and stops at the first word whose status equals any of the
     * given strings, leaving current_word on it. If nothing matches, current_word ends at the list
     * size and false is returned. For example, with ids [a,b,c] and statuses {a:tested, b:saved,
     * c:skiped}, a search for "skiped" from 0 stops at 2. Every id needs an entry in result_words,
     * or .equals is called on null.
     */
    public boolean find_next_current_word(String... phrase_status){

        int i;
        Boolean word_selected=false;
        while(current_word<current_task.get_word_ids().size()){
            for(i=0;i<phrase_status.length;i++){
                if(result_words.get(current_task.get_word_ids().get(current_word)).equals(phrase_status[i])){
                    word_selected=true;
                    break;
                }
            }
            if(word_selected==true){
                break;
            }
            else{
                current_word++;
            }
        }
        return word_selected;
    }

    /**
     * Works like find_next_current_word for phrases, with a single status. It leaves
     * current_phrase on the match, or at the phrase count when there is none.
     */
    public boolean find_next_current_phrases(String phrase_status){

        Boolean word_selected=false;
        while(current_phrase<current_task.get_phrase_ids().size()){
            if(result_phrases.get(current_task.get_phrase_ids().get(current_phrase)).equals(phrase_status)){
                word_selected=true;
                break;
            }
            else{
                current_phrase++;
            }
        }
        return word_selected;
    }

    /**
     * Shows the word card for current_word with its counter, text, transcription and translation,
     * and starts loading its audio.
     */
    public void next_word(){
        // All panes are hidden first so that only the word card is visible at the end, whichever
        // screen was showing before.
        LayoutTaskBrowse.setVisibility(View.GONE);
        LayoutTaskFloatingActionButton.setVisibility(View.GONE);
        LayoutWordAcquaintance.setVisibility(View.GONE);
        LayoutWordForTest.setVisibility(View.GONE);
        set_navigation_arrows("next_word");

        // Unchecks both bottom items so neither looks selected when the new word appears.
        menuNav.findItem(R.id.task_bottom_btn_save1).setChecked(false);
        menuNav.findItem(R.id.task_bottom_btn_next1).setChecked(false);

        // For example, index 1 of 5 words is shown as "2/5".
        String sc=Integer.toString(current_word+1)+"/"+Integer.toString(current_task.get_word_ids().size());
        slashcounter.setText(sc);
        String word_id=current_task.get_word_ids().get(current_word);
        prepare_mp3_word(word_id);
        String word_word="";
        String word_tr="";
        String trans="";
        try{
            // get_word_words() is keyed by the integer word id and holds a JSON object with
            // "word", "tr" and "trans". If parsing fails, the fields keep their empty defaults and
            // the card shows blanks.
            JSONObject temp_json= new JSONObject(current_task.get_word_words().get(Integer.parseInt(word_id)));
            word_word=temp_json.getString("word");
            word_tr=temp_json.getString("tr");
            trans=temp_json.getString("trans");
        }
        catch(Exception e){
            Log.e(tag,"Error in next_word() = "+e.getLocalizedMessage());
        }
        word_english.setText(word_word);
        // An empty transcription hides its view, so no blank line is left on the card.
        if(word_tr.equals("")){word_trancription.setVisibility(View.GONE);} else {word_trancription.setText(word_tr); word_trancription.setVisibility(View.VISIBLE);}
        word_translate.setText(trans);

        status_bar.setVisibility(View.VISIBLE);
        LayoutWordAcquaintance.setVisibility(View.VISIBLE);
        layoutWordAcquaintance_navigation.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the multiple-choice test for current_word. The right answer and the wrong ones come
     * from the word's "test" object, are shuffled, and are added as tappable options.
     */
    public void next_word_for_test(){
        set_navigation_arrows("next_word_for_test");

        LayoutTaskBrowse.setVisibility(View.GONE);
        layoutWordAcquaintance_navigation.setVisibility(View.GONE);
        LayoutWordAcquaintance.setVisibility(View.GONE);
        LayoutWordForTest.setVisibility(View.GONE);
        String sc=Integer.toString(current_word+1)+"/"+Integer.toString(current_task.get_word_ids().size());
        slashcounter.setText(sc);
        String word_id=current_task.get_word_ids().get(current_word);
        // set_navigation_arrows has just hidden both arrows; only the right one is shown again in
        // test mode.
        one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setVisible(true);
        one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setEnabled(true);

        try{
            JSONObject temp_json= new JSONObject(current_task.get_word_words().get(Integer.parseInt(word_id)));
            JSONObject test_json=temp_json.getJSONObject("test");
            String word_word=temp_json.getString("word");
            word_english_for_test.setText(word_word);

            // the first key of "test" is the right answer, its array holds the wrong ones
            Iterator<String> keys = test_json.keys();
            String key1="";
            if( keys.hasNext() ){
                key1= keys.next();
            }
            // Each option is a one-entry map from its text to 1 for the right answer or 0 for a
            // wrong one. For example, "test": {"A": ["B","C"]} gives [{A:1},{B:0},{C:0}] before
            // the shuffle.
            List list_words = new ArrayList();
            Map map1 = new ArrayMap();
            map1.put(key1,1);
            list_words.add(map1);

            // With no key in "test", key1 stays empty, the lookup throws, and the catch below
            // closes the activity; any other parse failure closes it the same way.
            JSONArray jsonArray_trans = test_json.getJSONArray(key1);
            for(int i=0;i<jsonArray_trans.length();i++){
                Map map2 = new ArrayMap();
                map2.put(jsonArray_trans.getString(i),0);
                list_words.add(map2);
            }
            // Shuffling puts the right answer in a random position among the options.
            Collections.shuffle(list_words);

            // Options from the previous tested word are removed before the new ones are added.
            flexboxLayout_for_test.removeAllViews();

            for(int i=0; i<list_words.size(); i++) {
                Map m = (Map) list_words.get(i);
                for (Map.Entry<String,Integer> entry : ((Map<String, Integer>) m).entrySet()) {
                    int isRight=entry.getValue();
                    design_add_word(entry.getKey(), isRight);
                }
            }
        }
        catch(Exception e){
            Log.e(tag,"Error in next_word_for_test = "+e.getLocalizedMessage());
            finish();
        }


        LayoutWordForTest.setVisibility(View.VISIBLE);

    }

    /**
     * Adds one answer option to the test area, styled like the browse word chips. A tap colours
     * the option, records the outcome for the current word, and moves on after a short pause.
     */
    public void design_add_word(String name, int isRight){
        TextView word=new TextView(this_context);
        LinearLayout.LayoutParams layoutParams_in = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        int margin = Math.round( (density*8));
        int padding = Math.round( (density*8));
        layoutParams_in.setMargins(0, 0, margin, margin);
        word.setLayoutParams(layoutParams_in);
        word.setText(name);
        word.setPadding(padding, padding, padding, padding);
        word.setTypeface(typeface);
        word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        word.setTextColor(Color.parseColor("#3b75a6"));
        word.setBackgroundColor(Color.parseColor("#eeeeee"));
        flexboxLayout_for_test.addView(word);
        word.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(current_task!=null){
                    // Switching to "next_word" shows both arrows while the result is on screen.
                    set_navigation_arrows("next_word");
                    TextView tv=(TextView) v;
                    if(isRight==1){
                        tv.setBackgroundColor(Color.parseColor("#00d500"));
                        tv.setTextColor(Color.parseColor("#ffffff"));
                        // "tested" takes the word out of both continue_testing searches, so it is
                        // not asked again.
                        save_status("words",current_task.get_word_ids().get(current_word),"tested");
                    }
                    else {
                        tv.setBackgroundColor(Color.parseColor("#cc0000"));
                        tv.setTextColor(Color.parseColor("#ffffff"));
                        // A wrong answer sets the word back to "skiped", so the next search brings
                        // it back to the word card.
                        save_status("words",current_task.get_word_ids().get(current_word),"skiped");
                    }
                    // The 500 ms pause on the main thread lets the green or red colour be seen
                    // before continue_testing replaces the screen.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            continue_testing();
                        }
                    }, 500);
                }
            }
        });
    }
    /**
     * Handles the word card's bottom buttons. "Next" keeps the word skipped and "save" marks it
     * saved; both then move past it and let continue_testing choose what comes next. For example,
     * with three skipped words at index 0, saving gives [saved, skiped, skiped] and the card moves
     * to word 1. Once no word is skipped, continue_testing starts testing the saved ones.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            status_bar.setVisibility(View.VISIBLE);
            switch (item.getItemId()) {
                case R.id.task_bottom_btn_next1:{
                    save_status("words",current_task.get_word_ids().get(current_word),"skiped");
                    if(current_word<current_task.get_word_words().size()){
                        current_word++;
                    }
                    else{
                        current_word=0;
                    }
                    continue_testing();
                    // Returning true marks the item as handled; any other item id falls through to
                    // false.
                    return true;
                }
                case R.id.task_bottom_btn_save1:{

                    save_status("words",current_task.get_word_ids().get(current_word),"saved");

                    if(current_word<current_task.get_word_words().size()){
                        current_word++;
                    }
                    else{
                        current_word=0;
                    }
                    continue_testing();
                    return true;
                }
            }
            return false;
        }

    };

    /**
     * Opens the phrase activity for the entry at position current_phrase in get_phrases()
     * iteration order. It passes the phrase key as "iid" and a counter such as "3/7" as "ph". When
     * current_phrase is at or past the end, the loop ends without starting anything.
     */
    private void start_task_phrase_activity(){
        int i=0;
        for (Map.Entry<Integer, String> entry : current_task.get_phrases().entrySet()) {
            if(i!=current_phrase){
                i++;
                continue;
            }
            Integer key = entry.getKey();
            Log.d(tag, Integer.toString(key));
            Intent intent_OnePhraseActivity = new Intent(getApplicationContext(), OnePhraseActivityForTask.class);
            Bundle bundleToOnePhraseActivity = new Bundle();
            bundleToOnePhraseActivity.putString("iid", Integer.toString(key));
            bundleToOnePhraseActivity.putString("ph",Integer.toString(current_phrase+1)+"/"+ Integer.toString(current_task.get_phrases().size()));
            intent_OnePhraseActivity.putExtras(bundleToOnePhraseActivity);
            // Request code 1; the outcome comes back in onActivityResult.
            startActivityForResult(intent_OnePhraseActivity, 1);
            break;
        }
    }

    /**
     * Animates an integer colour property of the view, such as the one named by propertyName, from
     * start_color to aim_color over 3 seconds and then back once, because REVERSE with one repeat
     * plays the animation twice. ArgbEvaluator blends each colour channel separately rather than
     * treating the colour as one integer.
     */
    protected void animateColor(TextView ll, String propertyName, int start_color, int aim_color){
        ObjectAnimator animator = ObjectAnimator.ofInt(ll, propertyName,start_color, aim_color);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(3000);
        animator.setRepeatCount(1);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.start();
    }

    /**
     * Turns a global task id into a page number and a position on that page, loads that page, and
     * takes the task from it. Only when the task is found are statuses loaded and the browse
     * screen drawn. For example, if num_page is 10 and get_page_num returns 3, the page key is
     * "2", loading starts at offset 20, and task 25 is read from index 5.
     */
    public void getCurrentTask(int int_task_id){
        int int_page_num=(mycl_Data_v2.get_page_num(int_task_id))-1;
        int int_index_on_page=(int_task_id)-mycl_Data_v2.num_page*int_page_num;
        mycl_Data_v2.load_TaskPage(null,(mycl_Data_v2.num_page*int_page_num));
        // Cleared first so that a failed lookup leaves no earlier task on screen.
        current_task=null;
        if( mycl_Data_v2.pagesTasksList.get(Integer.toString(int_page_num))!=null){

            mycl_Data_v2.get_filename_phrasesList_num_rows();
            if(mycl_Data_v2.pagesTasksList!=null &&
                    mycl_Data_v2.pagesTasksList.get(Integer.toString(int_page_num))!=null &&
                    mycl_Data_v2.pagesTasksList.get(Integer.toString(int_page_num)).get(int_index_on_page)!=null){
                current_task=mycl_Data_v2.pagesTasksList.get(Integer.toString(int_page_num)).get(int_index_on_page);
            }
            if(current_task!=null){
                reload_status();
                drawCurrentTask();
            }
        }
    }

    /**
     * Draws the browse screen: a chip for each word, coloured by status, and a table row for each
     * phrase with its image and text. It then shows the browse pane and shows the start button
     * only while the task's result is below 100.
     */
    public void drawCurrentTask(){

        if(current_task!=null){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    Math.round(screenwidth-(density*32)),
                    FlexboxLayout.LayoutParams.WRAP_CONTENT
            );
            taskName.setText(current_task.get_trans());

            int margin = Math.round( (density*8));
            layoutParams.setMargins(0, 0, 0, margin);
            flexboxLayout.setLayoutParams(layoutParams);
            // Old chips are removed so that redrawing after each status change does not duplicate
            // them.
            flexboxLayout.removeAllViews();

            try {
                int i=0;
                for (Map.Entry<Integer, String> entry : current_task.get_word_words().entrySet()) {
                    String words_json_str = entry.getValue();
                    JSONObject words_json_object= new JSONObject(words_json_str);

                    String word_word=words_json_object.getString("word");
                    String word_id= entry.getKey().toString();
                    TextView word=new TextView(this_context);

                    LinearLayout.LayoutParams layoutParams_in = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    int margin_in = Math.round( (density*8));
                    int padding_int = Math.round( (density*8));
                    layoutParams_in.setMargins(0, 0, margin_in, margin_in);
                    word.setLayoutParams(layoutParams_in);
                    word.setText(word_word);
                    word.setPadding(padding_int, padding_int,padding_int,padding_int);
                    word.setTypeface(typeface);
                    word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

                    // Saved words get a yellow background and tested words a light green one; any
                    // other status, including "skiped", stays grey.
                    if( result_words.get(word_id).equals("saved") ){
                        word.setBackgroundColor(Color.parseColor("#F8EBA4"));
                        word.setTextColor(Color.parseColor("#3b75a6"));
                    }else{
                        if( result_words.get(word_id).equals("tested") ){
                            word.setBackgroundColor(Color.parseColor("#E7FFE7"));
                            word.setTextColor(Color.parseColor("#3b75a6"));
                        }else {
                            word.setBackgroundColor(Color.parseColor("#eeeeee"));
                            word.setTextColor(Color.parseColor("#3b75a6"));
                        }
                    }
                    flexboxLayout.addView(word);
                    // The chip's position in get_word_words() order is captured so a tap can open
                    // the word card at that index.
                    final int current_word_temp=i;
                    word.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            current_word=current_word_temp;
                            next_word();
                        }
                    });
                    i++;
                }
            }
            catch(Exception e){
                Log.e(tag,"Error in drawCurrentTask = "+e.getLocalizedMessage());
            }
        }

        // The image column is a third of the screen and the row is three fifths of that high. At
        // 1080 px this is 360 by 216 px, and the text column takes the rest minus 32 dp.
        int col0_width=Math.round(screenwidth/3);
        int col0_height=Math.round((col0_width*3)/5);
        int col1_width=Math.round(screenwidth-col0_width-(density*32));

        int padding = Math.round( (density*5));
        TableRow.LayoutParams layoutParams_col0 = new TableRow.LayoutParams(
                col0_width,
                col0_height
        );

        ViewGroup.LayoutParams lp=   new ViewGroup.LayoutParams(
                col0_height,
                col0_height
        );
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(

                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

        tablePhrasesLayout.removeAllViews();
        int i=0;
        for (Map.Entry<Integer, String> entry : current_task.get_phrases().entrySet()) {
            TableRow row = new TableRow(this_context);
            row.setLayoutParams(layoutParams);
            row.requestLayout();
            tablePhrasesLayout.addView(row);

            final int current_phrase_temp=i;
            String phrase_id=Integer.toString(entry.getKey());
            String img_src=url_commander.compose_url(mAuthentication.u5code,"i",phrase_id);
            String filename_avatar="lesson_img_"+phrase_id;
            ImageView iv=new ImageView(this_context);
            // The image is loaded in the background from the "i" URL for this phrase, using
            // "lesson_img_<id>" as its file name, and shown in iv when ready.
            ImageLoadTask mImageLoadTask = new ImageLoadTask(this_context, img_src, filename_avatar,mAuthentication.u5code,iv);
            mImageLoadTask.execute();

            iv.setLayoutParams(layoutParams_col0);
            // layoutParams_col0 is one object shared by every image in the table. The margin is
            // set after it is attached, and requestLayout makes the change take effect.
            layoutParams_col0.setMargins(0, 0, 0, Math.round( (density*8)));
            iv.requestLayout();

            row.addView(iv );
            iv.setPadding(padding, padding, padding, padding);

            TextView tv = new TextView(this_context);
            tv.setText(entry.getValue());
            tv.setWidth(col1_width);
            tv.setHeight(col0_height);
            row.addView(tv);

            tv.setPadding(padding, padding, padding, padding);
            tv.setTypeface(typeface);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

            tv.setGravity(Gravity.CENTER_VERTICAL);
            String phrase_id2= entry.getKey().toString();
            // Tested phrases get a light green row; any other status keeps the row grey.
            if( result_phrases.get(phrase_id2).equals("tested") ){
                iv.setBackgroundColor(Color.parseColor("#E7FFE7"));
                tv.setBackgroundColor(Color.parseColor("#E7FFE7"));
                tv.setTextColor(Color.parseColor("#3b75a6"));

            }else{
                iv.setBackgroundColor(Color.parseColor("#eeeeee"));
                tv.setBackgroundColor(Color.parseColor("#eeeeee"));
                tv.setTextColor(Color.parseColor("#3b75a6"));
            }

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    current_phrase=current_phrase_temp;
                    start_task_phrase_activity();
                }
            });
            i++;
        }
        LayoutWordAcquaintance.setVisibility(View.GONE);
        layoutWordAcquaintance_navigation.setVisibility(View.GONE);
        LayoutWordForTest.setVisibility(View.GONE);
        status_bar.setVisibility(View.GONE);
        LayoutTaskBrowse.setVisibility(View.VISIBLE);

        // A task with result 100 is finished, so the start button that runs continue_testing is
        // hidden.
        if(current_task.get_result()==100){
            LayoutTaskFloatingActionButton.setVisibility(View.GONE);
        }
        else{
            LayoutTaskFloatingActionButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        set_navigation_arrows("");
        // Passing the same code back up lets the caller react too, instead of the user stopping at
        // this screen.
        if(resultCode == MainActivity.TO_TASK_TAB_ACTIVITY_FOR_RESULT){
            Intent intent_returned = new Intent();
            setResult(MainActivity.TO_TASK_TAB_ACTIVITY_FOR_RESULT,intent_returned);
            finish();
        }
        else{

            if(data!=null){

                Bundle callback=data.getExtras();

                if(callback!=null && callback.getString("similarity")!=null){
                    int int_similarity=0;
                    // An unparseable score leaves int_similarity at 0, so the phrase is graded
                    // "not_enough".
                    try{ int_similarity = Math.round(Long.parseLong(callback.getString("similarity")));} catch (Exception e) {}
                    // A score of 60 or more passes. For example, "75" marks the phrase "tested"
                    // and "40" marks it "not_enough".
                    if(int_similarity>=60){
                        save_status("phrases",current_task.get_phrase_ids().get(current_phrase),"tested");
                        drawCurrentTask();
                    }
                    else{
                        save_status("phrases",current_task.get_phrase_ids().get(current_phrase),"not_enough");
                        drawCurrentTask();
                    }

                    if(result_phrases.size()==current_phrase){
                        current_phrase=0;
                    }
                    else{
                        current_phrase++;
                    }
                    // The search first runs forward from the next phrase and then once more from
                    // 0. Only when both find nothing is the task reported complete to the server
                    // and the success dialog shown.
                    if(find_next_current_phrases("not_enough")==true){
                        start_task_phrase_activity();

                    }
                    else{
                        current_phrase=0;
                        if(find_next_current_phrases("not_enough")==true){
                            start_task_phrase_activity();

                        }
                        else{
                            Myin_callback_interface mCallback_Succes=new Callback_Succes();
                            Mycl_remoteRequests mycl_remoteRequests=new Mycl_remoteRequests(this_context, mAuthentication.u5code, mCallback_Succes );
                            mycl_remoteRequests.execute(
                                    url_commander.compose_url(mAuthentication.u5code,"task_completed",current_task.get_id()),
                                    mAuthentication.u5code);
                            dialog_task_ok();
                        }
                    }
                }
                else{
                    // "left" steps back and wraps from the first phrase to the last, so with 4
                    // phrases index 0 becomes 3. "right" steps forward and wraps from the last
                    // phrase to 0.
                    if(callback!=null && callback.getString("left_right")!=null) {
                        if(callback.getString("left_right").equals("left")){
                            if(current_phrase>0){
                                current_phrase--;
                            }
                            else{
                                current_phrase=current_task.get_phrase_ids().size()-1;
                            }
                            start_task_phrase_activity();
                        }
                        else{
                            if(callback.getString("left_right").equals("right")){
                                if(current_phrase<current_task.get_phrase_ids().size()-1){
                                    current_phrase++;
                                }
                                else{
                                    current_phrase=0;
                                }
                                start_task_phrase_activity();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled. Its only button returns the task id with result
     * code 111 and closes the activity.
     */
    public void dialog_task_ok(){
        dialogbuilder1 = new AlertDialog.Builder(this);
        dialogbuilder1.setTitle(getResources().getString(R.string.dialog_succes_start_title)+" "+getResources().getString(R.string.Task_successfully_completed));
        dialogbuilder1.setCancelable(false);

        dialogbuilder1.setPositiveButton(
                getResources().getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent();
                        intent.putExtra("result_task_id", current_task.get_id());
                        setResult(111, intent);
                        finish();
                    }
                });

        dialog1 = dialogbuilder1.create();

        // Dialog buttons exist only once the dialog is shown, so their colours are set in the show
        // listener rather than right after create.
        dialog1.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog1.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#FFFF9800"));
                dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF9800"));
            }
        });

        dialog1.show();
    }

    /**
     * Receives the task lookup result from find_current_task_ById. A first element that passes the
     * check is parsed but its value is not used; only the second element, read when the first is
     * null or empty, leads to getCurrentTask. Parse errors are ignored and leave the screen empty.
     */
    public class Find_callbackHandler implements CallbackHandler {

        @Override
        public void before() {
        }

        @Override
        public void callback(String... arr_result) {
            if(arr_result==null)return;
            if(arr_result[0]!=null && arr_result[0]!="" ){
                try {
                    int task_id = Integer.parseInt(arr_result[0]);
                }
                catch (Exception e){

                }
            }
            else{
                if(arr_result[1]!=null && arr_result[1]!="" ) {
                    try {
                        int task_id = Integer.parseInt(arr_result[1]);
                        getCurrentTask(task_id);
                    }
                    catch (Exception e){
                    }
                }
            }

        }
    }

    /**
     * Builds default statuses from the task's result. A task at 100 gets every word and phrase
     * "tested"; otherwise words start "skiped" and phrases "not_enough". The fields are replaced
     * with new maps rather than cleared.
     */
    public void empty_status(){
        Map<String, String> m_words=new ArrayMap<String, String>();
        Map<String, String> m_phrases=new ArrayMap<String, String>();
        String status="tested";
        String not_enough="tested";
        if (!(current_task.get_result()==100)){
            status="skiped";
            not_enough="not_enough";
        }
        for(int i=0;i<current_task.get_word_ids().size();i++){
            m_words.put(current_task.get_word_ids().get(i), status);
        }
        for(int i=0;i<current_task.get_phrase_ids().size();i++){
            m_phrases.put(current_task.get_phrase_ids().get(i), not_enough);
        }
        result_words=m_words;
        result_phrases=m_phrases;
    }

    /**
     * Fills the status maps with the defaults, then overlays what the cache file holds for this
     * task. The file has the shape {taskId: {result_words: {id: status}, result_phrases: {id:
     * status}}}. A missing file, task or section throws, and the defaults stay. The merged result
     * is written back, so the file then always has an entry for this task.
     */
    public void reload_status(){
        empty_status();

        try{
            JSONObject jObject = new JSONObject(mycl_Data_v2.read_from_cache_file(saved_task_statuses));
            jObject = jObject.getJSONObject(current_task.get_id());
            JSONObject jObject_w = jObject.getJSONObject("result_words");
            JSONObject jObject_p = jObject.getJSONObject("result_phrases");

            Iterator<String> jObject_words = jObject_w.keys();
            Iterator<String> jObject_phrases = jObject_p.keys();

            while( jObject_words.hasNext() ){
                String jKey = jObject_words.next();
                String jValue = jObject_w.getString(jKey);
                // Saved entries are added even for ids the task no longer lists; they then show up
                // in result_words alongside the current ids.
                result_words.put(jKey, jValue);
            }
            while( jObject_phrases.hasNext() ){
                String jKey = jObject_phrases.next();
                String jValue = jObject_p.getString(jKey);
                result_phrases.put(jKey, jValue);
            }
        }
        catch (Exception e)
        {

        }
        save_current_status();
    }

    /**
     * The file holds one object keyed by task id; each write replaces this task's entry only.
     */
    public void save_current_status(){
        try{
            String saved = mycl_Data_v2.read_from_cache_file(saved_task_statuses);
            // With no file yet, it starts from an empty object so this task's entry can still be
            // written.
            JSONObject result = new JSONObject(saved == null ? "{}" : saved);

            JSONObject result_task = new JSONObject();
            // These local objects shadow the fields of the same name, which is why the loops read
            // through this.
            JSONObject result_words = new JSONObject();
            JSONObject result_phrases = new JSONObject();
            for (Map.Entry<String, String> entry : this.result_words.entrySet()) {
                result_words.put(entry.getKey(),entry.getValue());
            }
            for (Map.Entry<String, String> entry : this.result_phrases.entrySet()) {
                result_phrases.put(entry.getKey(),entry.getValue());
            }
            result_task.put("result_words",result_words);
            result_task.put("result_phrases",result_phrases);
            result.put(current_task.get_id(),result_task);
            mycl_Data_v2.save_to_cache_file(saved_task_statuses,result.toString());
        }
        catch (Exception e){

        }
    }

    /**
     * Records one status and saves the whole task's statuses right away. Any flag other than
     * "words" writes to the phrase map.
     */
    public void save_status(String flag, String item_id, String status){
        if (flag.equals("words")){
            this.result_words.put(item_id,status);
        }
        else{
            this.result_phrases.put(item_id,status);
        }
        save_current_status();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        one_phrase_navigation=menu;
        getMenuInflater().inflate(R.menu.one_phrase_navigation,menu);
        one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setIcon(R.drawable.ic_arrow_left_solid);
        one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setIcon(R.drawable.ic_arrow_right_solid);
        one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setEnabled(true);
        one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setEnabled(true);
        set_navigation_arrows("");
        return true;
    }

    /**
     * Stores the mode in testing_type and sets arrow visibility from it. Only "next_word" shows
     * both arrows; every other value, including "next_word_for_test" and "", hides both.
     */
    public void set_navigation_arrows(String testing_type_a){
        testing_type=testing_type_a;
        if(testing_type.equals("next_word")){
            one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setVisible(true);
            one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setVisible(true);

        }
        else{
            if(testing_type.equals("next_word")){
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setVisible(true);
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setVisible(true);
            }
            else{
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setVisible(false);
                one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setVisible(false);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {



        switch (item.getItemId()) {
            case android.R.id.home:
                if(testing_type.equals("")){
                    finish();
                }
                else{
                    one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setVisible(false);
                    one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setVisible(false);
                    testing_type="";
                    drawCurrentTask();
                }
                return true;
            case R.id.one_phrase_arrow_left:{
                if(current_word>0){
                    current_word--;
                }
                else{
                    current_word=current_task.get_word_words().size()-1;
                }
                next_word();
                return true;
            }
            case R.id.one_phrase_arrow_right:
            {
                if(current_word<current_task.get_word_words().size()-1){
                    current_word++;
                }
                else{
                    current_word=0;
                }
                next_word();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
