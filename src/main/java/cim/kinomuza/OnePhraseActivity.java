/*
 * Shows one phrase from the lesson list: its preview image, video clip, spoken audio, text,
 * translation and score badge, and lets the user watch, listen and record their own voice for
 * scoring. start_first builds the video area and asks Mycl_data_v2 for the phrase's page, which
 * comes from the cache or, through a server callback, re-enters getCurrentLessonV3. drawPhrase
 * then starts asynchronous loading of the video and the audio, and their prepared listeners set
 * the two flags that when_all_ready waits for before it enables the controls. Playback, listening
 * and recording share the while_* flags that decide which of them may start, and when_in_process
 * disables the controls while one runs. A recording lasts as long as the clip and is posted to the
 * server by UploadFileToServer. handle_voice_recognize_r scores the reply against the phrase text
 * by edit distance and, for saved attempts, updates the phrase statistics and the cached page.
 */
package cim.kinomuza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class OnePhraseActivity extends AppCompatActivity {
    /**
     * Handler for the search by phrase id. It passes itself back to find_current_num_ById for each
     * further page it has to search.
     */
    public Find_callbackHandler find_callbackHandler;
    private String tag = "test333";
    private Dialog dialog1,dialog2;

    /**
     * image_video_preview covers the video until it is loaded. blurImage holds a blurred snapshot
     * of the scroll area while a saved recording runs.
     */
    public ImageView image_video_preview,blurImage;
    public Bundle savedInstanceState;
    public BottomNavigationView navigation;
    public ScrollView lesson_main_scroll;
    public Map<String, String> one_row;
    /**
     * current_num is the zero-based index of the phrase in the whole list and current_id is the id
     * passed in the extras. current_page_num is the zero-based page, and current_phrase_on_page is
     * the index inside that page.
     */
    public int current_num,current_id,current_phrase_num,current_page_num,current_phrase_on_page;
    public Phrase current_phrase;
    public String phrase_en;
    public Menu one_phrase_navigation;
    public ProgressBar progressBar_4video;
    public Context this_context;
    public FloatingActionButton myFab;
    public TextView one_phrase_statistic_text;
    public LinearLayout one_phrase_statistict;
    /**
     * Static reference to the most recently started instance, set in start_first.
     */
    public static Activity onePhraseActivity;
    public Bitmap bg;
    public Bitmap blurredBitmap;
    public AdView adView;
    public ImageView  film_info_circle_solid,film_earch_regular;

    /**
     * Cache file names for the two notice dialogs. When a file reads back as non-null, its dialog
     * is not shown again.
     */
    private String dialog1filename="one_phrase_dialog1_filename";
    private String dialog2filename="one_phrase_dialog2_filename";

    /**
     * is_all_Loadeded reads flag_loaded_mp4 and flag_loaded_eng. drawPhrase resets both, and the
     * prepared listeners of the video and of the audio player set them.
     */
    private boolean flag_loaded_img,flag_loaded_json,flag_loaded_eng,flag_loaded_ukr,flag_loaded_mp4;

    private TextView mTextMessage;
    private VideoView OnePhrase_video = null;
    /**
     * Activity state flags. Playback and recording check them before starting, and the completion
     * handlers clear them.
     */
    private Boolean while_video_displaying=false, while_sound_playing=false, while_sound_record=false;
    public ImageView videoBigButton, play_saved_voice;
    private TextView cog_solid_wheel_comment;
    /**
     * mp3player_eng plays the phrase audio and PlayMyVoice replays the user's recording.
     * media_player_one is the video's own player, captured in onPrepared so playvideo can mute it.
     * mp3player_tik plays the click at the start and end of a recording.
     */
    private MediaPlayer mp3player_eng=null, PlayMyVoice,media_player_one,mp3player_tik;
    /**
     * Non-null only while a recording runs. startaudiorecorder uses null as the sign that a new
     * recording may begin.
     */
    private MediaRecorder myAudioRecorder=null;
    public RelativeLayout RelativeLayout_audio_record;
    public LinearLayout LinearLayout_arecord_result;
    public RelativeLayout RelativeLayout_arecord_result;
    public TextView arecord_result_recognized_text,arecord_result_number,arecord_result_comment;
    public AudioManager audiomanager;
    /**
     * Full volume (1.0), passed to every setVolume call.
     */
    public float maxvalueVolume;
    /**
     * audiofilename is the cache path of the recording. videoBigButton_drawable_name_play holds
     * the toString of the play icon's drawable, which is compared to tell the play state from the
     * stop state. u5code is sent both in the URLs and as a cookie.
     */
    private String audiofilename, videoBigButton_drawable_name_play,u5code;
    private File current_audio_file;
    public Animation rotate360_anim=null;
    /**
     * True for a saved attempt started from the floating button and false for a test attempt from
     * the navigation bar. It decides whether the score is stored and whether dialog1 may appear.
     */
    public Boolean save_result_flag=false;
    private CountDownTimer play_stop_btn_CountDownTimer;
    /**
     * Pixels per dp, used to size the button, the padding and the result widths.
     */
    private float density;
    /**
     * Score of the last recording, from 0 to 100.
     */
    public long similarity=0;
    /**
     * Screen width in pixels plus 0.5. create_lesson_video_object rounds it.
     */
    private float screenwidth;
    private Mycl_url_commander url_commander;

    public Mycl_authentication mAuthentication;
    public Mycl_data mycl_Data;
    public Mycl_data_v2 mycl_Data_v2;
    private ProgressBar progress_bar_for_all;

    /**
     * Request code for SearchActivity. When SearchActivity returns with it, onActivityResult
     * rebuilds the screen.
     */
    public final int ONE_PHRASE_ACTIVITY_FOR_RESULT = 111;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup lives in start_first, so onActivityResult can run the same setup again after
        // SearchActivity returns.
        super.onCreate(savedInstanceState);
        start_first(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Releases the players this activity may own. Each one is null until it is first created.
        super.onDestroy();
        if (mp3player_eng != null) mp3player_eng.release();
        if (mp3player_tik != null) mp3player_tik.release();
        if (PlayMyVoice != null) PlayMyVoice.release();
    }

    /**
     * Order matters here. The locale is set before setContentView so the layout inflates in the
     * user's language. density and screenwidth are measured before create_lesson_video_object
     * sizes the video area. That method must run before startListners and before any phrase is
     * drawn, because both use the views and the player it creates.
     */
    public void start_first(Bundle savedInstanceState){
        onePhraseActivity = this;
        this_context=this;

        // Initialises the ads SDK with the application id before the AdView is created.
        MobileAds.initialize(this_context, "ca-app-pub-0000000000000000~0000000000");
        adView = new AdView(this_context);

        mAuthentication = new Mycl_authentication(this_context);
        url_commander = new Mycl_url_commander();
        // The session code, reused for every URL and cookie this screen builds.
        u5code = mAuthentication.u5code;

        Mycl_lang_locale locale = new Mycl_lang_locale(this);
        // The language stored in the user's row selects the application locale.
        String ln = mAuthentication.userRow.get("lang");
        locale.setApplicationLocale(ln, null, null);

        setTitle(R.string.title_activity_one_phrase);

        setContentView(R.layout.activity_one_phrase);


        createDialog1();
        createDialog2();

        // The volume keys control the music stream, which the phrase audio also uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxvalueVolume = 1.0f;

        // File for the recorded voice
        audiofilename = getCacheDir().toString() + "/current_voice";


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mTextMessage = findViewById(R.id.message);
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        // density comes from the resources, while the width comes from the default display's
        // metrics.
        density = getResources().getDisplayMetrics().density;

        screenwidth = outMetrics.widthPixels+0.5f;

        rotate360_anim = AnimationUtils.loadAnimation(this, R.anim.rotateandpulse);

        blurImage = findViewById(R.id.blurImage);

        // Both data helpers need the activity as their context. mycl_Data_v2 supplies the pages,
        // the caching and the id search.
        mycl_Data = new Mycl_data(this);
        mycl_Data_v2 = new Mycl_data_v2(this);

        Bundle extras = getIntent().getExtras();

        // Must come before the phrase is loaded, because drawPhrase uses OnePhrase_video and
        // mp3player_eng, which are created here.
        create_lesson_video_object();


        // Without extras the first phrase (index 0) is shown.
        current_num = 0;
        current_id = 0;

        // The "inum" extra wins and is shown at once, but the literal string "null" counts as
        // missing. Otherwise "iid" starts a search by id from page 0, and its result arrives in
        // Find_callbackHandler. An unparsable number is ignored and nothing is shown. Extras with
        // neither key also leave the screen empty.
        if ( extras != null ){
            String sinum = extras.getString("inum");
            String siid = extras.getString("iid");
            try{
                if ( sinum != null  &&  !sinum.equals("null") ) {
                    current_num = Integer.parseInt(sinum);
                    getCurrentLessonV3(current_num);
                }
                else {
                    if ( siid != null  ) {
                        current_id = Integer.parseInt(siid);
                        find_callbackHandler = new Find_callbackHandler();
                        mycl_Data_v2.find_current_num_ById(find_callbackHandler, 0, current_id);
                    }
                }
            }
            catch(NumberFormatException ignored){}
        }
        else {
            getCurrentLessonV3(current_num);
        }

        // Needs videoBigButton and OnePhrase_video, which create_lesson_video_object made above.
        startListners();


        // A 2000 ms countdown that startTimer_play_stop_btn_CountDownTimer restarts whenever the
        // video is touched or playback starts.
        play_stop_btn_CountDownTimer = new CountDownTimer(2000, 1) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
            }
        };


        // Progress bar used by the video and audio playback animations.
        progress_bar_for_all = findViewById(R.id.progress_bar_for_all);
    }


    /**
     * Attaches the click and touch handlers. It must run after create_lesson_video_object, because
     * it dereferences videoBigButton and OnePhrase_video.
     */
    public void startListners(){

        videoBigButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The big button toggles between playing and stopping. Drawable does not override
                // toString, so the string identifies the drawable object now shown. If it is the
                // stored play drawable, the video plays with sound; otherwise the video is
                // stopped.
                if(is_all_Loadeded()) {
                    if (videoBigButton_drawable_name_play.equals(videoBigButton.getDrawable().toString()))
                        playvideo(true);
                    else
                        stopvideo();
                }
            }
        });

        OnePhrase_video.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the loaded video shows the big button again, unless a recording runs.
                // Returning false leaves the touch unconsumed.
                if (is_all_Loadeded()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        if (!while_sound_record) {
                            videoBigButton.setVisibility(View.VISIBLE);
                            startTimer_play_stop_btn_CountDownTimer();
                        }
                }
                return false;
            }
        });


        // The floating button starts disabled at half opacity. when_all_ready enables it once the
        // video and audio are prepared.
        myFab = findViewById(R.id.fab2);
        myFab.setAlpha(.5f);
        myFab.setEnabled(false);
        myFab.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         // Snapshots the scroll area, blurs it and lays it over
                                         // the screen, then starts a saved recording.
                                         // handle_voice_recognize hides the blur again.
                                         bg = getBitmapFromView(lesson_main_scroll);
                                         blurredBitmap = BlurBuilder.blur( this_context, bg );
                                         blurImage.setBackgroundDrawable( new BitmapDrawable( getResources(), blurredBitmap ) );
                                         blurImage.setVisibility(View.VISIBLE);
                                         startaudiorecorder(true);
                                     }
                                 }
        );

        play_saved_voice = findViewById(R.id.play_saved_voice);
        play_saved_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the clip muted (only if it is loaded and no audio plays), then replays
                // the recording with a fresh player. The previous player is released first. Setup
                // exceptions are only printed, and start is called regardless.
                playvideo(false);
                if (PlayMyVoice != null) PlayMyVoice.release();
                PlayMyVoice = new MediaPlayer();
                try {
                    PlayMyVoice.setDataSource(audiofilename);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    PlayMyVoice.prepare();
                    PlayMyVoice.setVolume(maxvalueVolume, maxvalueVolume);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                PlayMyVoice.start();
            }
        });
    }

    /**
     * Shows the phrase with the given number, loading its page from the server if it is not cached.
     *
     * @param current_phrase_num
     */
    public void  getCurrentLessonV3(int current_phrase_num){

        // Worked example: if get_page_num returned 3 and num_page were 10, phrase 23 lies on
        // zero-based page 2 at index 23 − 2·10 = 3 inside that page.
        this.current_phrase_num = current_phrase_num;

        Log.d(tag,"current_phrase_on_page = "+Integer.toString( this.current_phrase_num ));

        current_page_num = mycl_Data_v2.get_page_num( this.current_phrase_num ) -1;

        Log.d(tag,"current_page_num = "+Integer.toString( current_page_num ));

        // Position of the phrase inside its page
        current_phrase_on_page = this.current_phrase_num - (current_page_num*mycl_Data_v2.num_page);

        Log.d(tag,"current_phrase_on_page = "+Integer.toString( current_phrase_on_page ));

        // Asks for the page starting at its first phrase index. The lookup below decides whether
        // the page is now present in pagesPhrasesList, whose keys are page numbers as strings.
        mycl_Data_v2.load_PhrasesPage( null, current_page_num * mycl_Data_v2.num_page);


        // Cleared first, so a missing row leaves nothing drawn instead of the previous phrase.
        current_phrase = null;

        if ( mycl_Data_v2.pagesPhrasesList.get(Integer.toString(current_page_num)) != null ) {
            mycl_Data_v2.get_filename_phrasesList_num_rows();

            // Each level is checked before indexing, so a page without this index draws nothing.
            if (
                    mycl_Data_v2.pagesPhrasesList != null
                            && mycl_Data_v2.pagesPhrasesList.get(Integer.toString(current_page_num)) != null
                            && mycl_Data_v2.pagesPhrasesList.get(Integer.toString(current_page_num)).get(current_phrase_on_page) != null
                    ) {
                current_phrase = mycl_Data_v2.pagesPhrasesList.get(Integer.toString(current_page_num)).get(current_phrase_on_page);
            }

            if (current_phrase != null) drawPhrase(current_phrase);
        } else {
            // The page is not cached. Control returns through Load_onepage_callbackHandler, which
            // calls this method again with the same phrase number, and the cached branch above
            // then draws the phrase.
            Load_onepage_callbackHandler load_onepage_callbackHandler = new Load_onepage_callbackHandler();
            mycl_Data_v2.remote_PhrasesPage(load_onepage_callbackHandler, current_page_num * mycl_Data_v2.num_page);
        }
    }

    public class Load_onepage_callbackHandler implements CallbackHandler {
        @Override
        public void before() {}

        @Override
        public void callback(String... results) {
            // Only results[0] is read.
            Log.d(tag,"Load_onepage_callbackHandler="+results[0]);
            // Callback_PhrasesPage has cached the page and hands over its key, or "goto0" once it
            // has taken the server's new row total (the page is then asked for again), or "" on an
            // error, which shows nothing.
            if (!results[0].equals("")) getCurrentLessonV3(current_phrase_num );

        }
    }


    /**
     * Pages through the list to find the phrase with current_id. A non-empty results[0] is the
     * next page to search, and the same handler is passed again. Otherwise a non-empty results[1]
     * is the phrase's index, which is shown. Parse errors end the search without showing anything,
     * and so does a reply with both fields empty.
     */
    public class Find_callbackHandler implements CallbackHandler {
        @Override
        public void callback(String... results) {

            if(results!=null){
                if (results[0]!=null && !results[0].equals("") ) {
                    try{
                        Integer next_page_num = Integer.parseInt(results[0]);
                        mycl_Data_v2.find_current_num_ById( find_callbackHandler , next_page_num, current_id );
                    } catch (Exception e) {
                    }

                }
                else if(results[1]!=null && !results[1].equals("")) {
                    try{
                        current_num =Integer.parseInt(results[1]);
                        getCurrentLessonV3( current_num );
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public void before() {

        }
    }

    /**
     * Shows the notice until the user ticks its checkbox and confirms, which writes the cache
     * file.
     */
    private void dialog1Show() {


        if (mycl_Data_v2.read_from_cache_file(dialog1filename)==null) {
            dialog1.show();
        }

    }

    /**
     * Builds the notice that follows a saved attempt. Its HTML text has the !attempts!, !rating!
     * and !one_point! placeholders replaced. On Android N and later the rating is drawn on a
     * coloured span with FROM_HTML_MODE_LEGACY; older versions only bold it.
     */
    public void createDialog1() {
        dialog1 = new Dialog(this_context);
        dialog1.setContentView(R.layout.dialog1);
        dialog1.setTitle("Custom Dialog");
        // Not cancelable, so the dialog closes only through its button, where the checkbox is
        // read.
        dialog1.setCancelable(false);
        TextView text = dialog1.findViewById(R.id.dialog1TextView);

        String text_html = getResources().getString(R.string.one_pharse_dialog1_text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
           text_html = text_html.replace( "!attempts!", "<b>\u00ab5\u00bb</b>");
           text_html = text_html.replace( "!rating!", "<span style=\"background-color:#0eaa0e\"><font color='#ffffff'>&nbsp;\u00ab80\u00bb&nbsp;</font></span>");
           text_html = text_html.replace( "!one_point!", "<b>\u00ab"+getResources().getString(R.string.one_point)+"\u00bb</b>");
           text.setText( Html.fromHtml(text_html,Html.FROM_HTML_MODE_LEGACY));
        }
        else {
          text_html = text_html.replace( "!attempts!", "<b>\u00ab5\u00bb</b>");
          text_html = text_html.replace( "!rating!", "<b>&nbsp;\u00ab80\u00bb&nbsp;</b>");
          text_html = text_html.replace( "!one_point!", "<b>\u00ab"+getResources().getString(R.string.one_point)+"\u00bb</b>");
          text.setText( Html.fromHtml(text_html ));
        }

        Button dialogButton_ok = dialog1.findViewById(R.id.of_course);
        dialogButton_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The "don't show again" state is stored only when the box is ticked. Any stored
                // value counts.
                CheckBox cb = dialog1.findViewById(R.id.dialog1CheckBox);
                if (cb.isChecked())
                    mycl_Data_v2.save_to_cache_file(dialog1filename,"1");

                dialog1.dismiss();
            }
        });
    }
    /**
     * Same rule as dialog1Show, but with its own cache file.
     */
    private void dialog2Show() {

        if (mycl_Data_v2.read_from_cache_file(dialog2filename)==null) {
            dialog2.show();
        }

    }

    /**
     * Reuses the dialog1 layout with other text. It makes visible the to_buy button, which is
     * otherwise hidden.
     */
    public void createDialog2() {
        dialog2 = new Dialog(this_context);
        dialog2.setContentView(R.layout.dialog1);
        dialog2.setTitle("Custom Dialog");
        dialog2.setCancelable(false);
        TextView text = dialog2.findViewById(R.id.dialog1TextView);
        String text_html = getResources().getString(R.string.one_pharse_dialog2_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text_html = text_html.replace( "!one_point!", "<b>\u00ab\u043e\u0434\u0438\u043d \u0431\u0430\u043b\u00bb</b>");
            text.setText( Html.fromHtml(text_html,Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            text_html = text_html.replace( "!one_point!", "<b>\u00ab\u043e\u0434\u0438\u043d \u0431\u0430\u043b\u00bb</b>");
            text.setText( Html.fromHtml(text_html ));
        }

        Button dialogButton_ok = dialog2.findViewById(R.id.of_course);
        dialogButton_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckBox cb = dialog2.findViewById(R.id.dialog1CheckBox);
                if (cb.isChecked())
                    mycl_Data_v2.save_to_cache_file(dialog2filename,"1");

                dialog2.dismiss();
            }
        });


        Button dialogButton_buy = dialog2.findViewById(R.id.to_buy);
        dialogButton_buy.setVisibility(View.VISIBLE);
        dialogButton_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckBox cb = dialog2.findViewById(R.id.dialog1CheckBox);
                if (cb.isChecked())
                    mycl_Data_v2.save_to_cache_file(dialog2filename,"1");

                dialog2.dismiss();

                // The buy button closes this screen and opens SearchActivity.
                finish();
                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                startActivity(intent);

            }
        });
    }



    /**
     * Builds the video area with its preview image, play button and progress bar.
     */
    public void create_lesson_video_object() {

        // Video area height is 3/5 of the screen width
        int width = Math.round(screenwidth);
        // Worked example: on a 1080 px wide screen, width*3/5 is an integer division giving 648,
        // and Math.round then receives an int.
        int height = Math.round(width*3 / 5);

        // At density 3 this subtracts 60 px, giving a height of 588.
        height = height - Math.round(20*density);

        cog_solid_wheel_comment = findViewById(R.id.cog_solid_wheel_comment);

        RelativeLayout floatingActionButtonRelativeLayout = findViewById(R.id.FloatingActionButtonRelativeLayout);
        // Places the floating button 45 dp above the bottom of the video area: 588 − 135 = 453 px
        // of top padding in the example.
        floatingActionButtonRelativeLayout.setPadding(0, Math.round(height - 45*density), 0, 0);

        RelativeLayout table_row_4video_wrap = findViewById(R.id.table_row_4video_wrap);
        int table_row_4video_wrap_left = table_row_4video_wrap.getLeft();
        int table_row_4video_wrap_top = table_row_4video_wrap.getTop();

        // Container for three children of equal size. Without layout rules, RelativeLayout stacks
        // them at its top-left corner, so each later child is drawn over the earlier ones: video,
        // then preview, then buttons.
        RelativeLayout RelativeLayout_4video = new RelativeLayout(this);
        RelativeLayout.LayoutParams RelativeLayout_4videoParams =
                new RelativeLayout.LayoutParams(width,height);
        RelativeLayout_4video.setLayoutParams(RelativeLayout_4videoParams);
        RelativeLayout_4video.requestLayout();
        table_row_4video_wrap.addView(RelativeLayout_4video);

        // A rebuild from start_first frees the players of the phrase shown before.
        if (mp3player_eng != null) mp3player_eng.release();
        // A fresh player in the idle state, so drawPhrase can call setDataSource on it.
        mp3player_eng = new MediaPlayer();
        mp3player_eng.setAudioStreamType(AudioManager.STREAM_MUSIC);

        OnePhrase_video = new VideoView(this);
        LinearLayout.LayoutParams paramslesson_video_view = new LinearLayout.LayoutParams(width, height);
        OnePhrase_video.setLayoutParams( paramslesson_video_view );
        OnePhrase_video.requestLayout();
        RelativeLayout_4video.addView(OnePhrase_video);

        // Preview image drawn over the video until when_all_ready or playvideo hides it.
        image_video_preview = new ImageView(this);
        image_video_preview.setLayoutParams( paramslesson_video_view );
        image_video_preview.requestLayout();
        RelativeLayout_4video.addView(image_video_preview);


        RelativeLayout buttons_area = new RelativeLayout(this);
        RelativeLayout.LayoutParams buttons_areaParams = new RelativeLayout.LayoutParams(width,height);
        buttons_area.setLayoutParams(buttons_areaParams);
        buttons_area.requestLayout();
        RelativeLayout_4video.addView(buttons_area);
        buttons_area.setGravity(Gravity.CENTER_HORIZONTAL |  Gravity.CENTER_VERTICAL);

        videoBigButton = new ImageView(this);
        // The button is 40 dp square. In the example it is 120 px, placed at x = (1080 − 120)/2 =
        // 480 and y = (588 − 120)/2 = 234. buttons_area's centre gravity also centres it.
        int base_button_width = Math.round(40*density);
        int base_button_width_x = Math.round( ( width - base_button_width ) / 2 );
        int base_button_width_y = Math.round( ( height - base_button_width ) / 2 );
        RelativeLayout.LayoutParams videoBigButtonParams = new RelativeLayout.LayoutParams(base_button_width, base_button_width);

        videoBigButton.layout(base_button_width_x,base_button_width_y,base_button_width_x+base_button_width,base_button_width_y+base_button_width);

        videoBigButton.setLayoutParams( videoBigButtonParams );
        videoBigButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        videoBigButton.requestLayout();
        buttons_area.addView(videoBigButton);
        videoBigButton.setImageResource(R.drawable.ic_play_circle_solid);

        // Image alpha of 200 out of 255 leaves the play icon slightly translucent.
        videoBigButton.setImageAlpha(200);



        // Captures the play drawable's string for the toggle in startListners, then hides the
        // button until everything is loaded.
        videoBigButton_drawable_name_play = videoBigButton.getDrawable().toString();
        videoBigButton.setVisibility(View.GONE);


        // The spinner reuses the button's layout params, so it takes the same 40 dp square. It
        // stays visible until when_all_ready hides it.
        progressBar_4video = new ProgressBar(this);
        progressBar_4video.setLayoutParams( videoBigButtonParams );
        progressBar_4video.requestLayout();
        buttons_area.addView(progressBar_4video);
        progressBar_4video.setAlpha(1.0F);
        progressBar_4video.setVisibility(View.VISIBLE);

        RelativeLayout_audio_record = findViewById(R.id.RelativeLayout_audio_record);
        RelativeLayout_arecord_result = findViewById(R.id.RelativeLayout_arecord_result);
        arecord_result_recognized_text = findViewById(R.id.arecord_result_recognized_text);
        arecord_result_number = findViewById(R.id.arecord_result_number);
        arecord_result_comment = findViewById(R.id.arecord_result_comment);
        LinearLayout_arecord_result = findViewById(R.id.LinearLayout_arecord_result);
        // Fixes both result text views at 70 dp wide.
        arecord_result_comment.setWidth(  Math.round(70*density)  );
        arecord_result_recognized_text.setWidth(  Math.round(70*density)  );
        lesson_main_scroll = findViewById(R.id.lesson_main_scroll);

    }

    /**
     * True when both the video and the phrase audio are prepared.
     */
    public boolean is_all_Loadeded(){
        // The preview image is not required; only the video and the phrase audio must be prepared.
        return flag_loaded_mp4 && flag_loaded_eng;
    }


    /**
     * Enables the controls once everything is loaded.
     */
   public void when_all_ready(){
                // Each prepared listener calls this, so whichever of the video and the audio
                // finishes second enables the controls. Playback and recording call it again when
                // they end. It relies on one_phrase_navigation, which onCreateOptionsMenu sets.
                if(is_all_Loadeded()) {
                    ColorStateList navigation_finish_ColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.primary_dark));
                    navigation.setItemTextColor(navigation_finish_ColorStateList);
                    navigation.setItemIconTintList(navigation_finish_ColorStateList);

                    Menu navigation_Menu = navigation.getMenu();

                    navigation_Menu.findItem(R.id.one_phrase_btn_phrase_listen).setEnabled(true);
                    navigation_Menu.findItem(R.id.one_phrase_btn_phrase_play).setEnabled(true);
                    navigation_Menu.findItem(R.id.one_phrase_btn_phrase_test).setEnabled(true);
                    // Swaps in the solid arrow icons and enables them. when_in_process swaps in
                    // the grey versions.
                    one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setIcon(R.drawable.ic_arrow_left_solid);
                    one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setIcon(R.drawable.ic_arrow_right_solid);
                    one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setEnabled(true);
                    one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setEnabled(true);
                    // Film buttons exist only for phrases with a film description
                    if (film_info_circle_solid != null) film_info_circle_solid.setEnabled(true);
                    if (film_earch_regular != null) film_earch_regular.setEnabled(true);

                    myFab.setAlpha(1f);
                    myFab.setEnabled(true);

                    // Hides the spinner and the preview and shows the play button over the video.
                    progressBar_4video.setVisibility(View.GONE);
                    image_video_preview.setVisibility(View.GONE);
                    videoBigButton.setVisibility(View.VISIBLE);
                }
    }

    /**
     * Disables the controls while the video, the audio or the recording is running.
     */
    private void when_in_process(){

                    // The inverse of when_all_ready for the menus, the film buttons and the
                    // floating button. It leaves the spinner, the preview and the big button
                    // alone.
                    ColorStateList navigation_finish_ColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.one_phrase_button_menu));
                    navigation.setItemTextColor(navigation_finish_ColorStateList);
                    navigation.setItemIconTintList(navigation_finish_ColorStateList);

                    Menu navigation_Menu = navigation.getMenu();
                    navigation_Menu.findItem(R.id.one_phrase_btn_phrase_listen).setEnabled(false);
                    navigation_Menu.findItem(R.id.one_phrase_btn_phrase_play).setEnabled(false);
                    navigation_Menu.findItem(R.id.one_phrase_btn_phrase_test).setEnabled(false);
                    one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setIcon(R.drawable.ic_arrow_left_solid_gray);
                    one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setIcon(R.drawable.ic_arrow_right_solid_gray);
                    one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setEnabled(false);
                    one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setEnabled(false);
                    if (film_info_circle_solid != null) film_info_circle_solid.setEnabled(false);
                    if (film_earch_regular != null) film_earch_regular.setEnabled(false);

                    myFab.setAlpha(0.5f);
                    myFab.setEnabled(false);

    }



    private void set_alpha_for_buttons(float alpha){
        videoBigButton.setAlpha(alpha);
    }

    public void startTimer_play_stop_btn_CountDownTimer(){
        // Cancelling first makes a repeated touch restart the full 2000 ms instead of overlapping
        // runs.
        play_stop_btn_CountDownTimer.cancel();
        play_stop_btn_CountDownTimer.start();
    }
    public BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Maps the three bottom items to listening, playing with sound and a test recording,
            // which is not saved. true marks the item as handled.
            switch (item.getItemId()) {
                case R.id.one_phrase_btn_phrase_listen:
                    playmp3_eng();
                    return true;
                case R.id.one_phrase_btn_phrase_play:
                    playvideo(true);
                    return true;
                case R.id.one_phrase_btn_phrase_test:
                    startaudiorecorder(false);
                    return true;
            }
            return false;
        }
    };

    private void playvideo(Boolean with_video_sound){
        // Refuses to start while the phrase audio plays or before both sources are ready. A
        // recording calls this itself, with sound off.
        if (is_all_Loadeded() &&
                !while_sound_playing
                ) {

            image_video_preview.setVisibility(View.GONE);


            lesson_main_scroll.setAlpha(1f);
            RelativeLayout_arecord_result.setVisibility(View.GONE);


            // After the icon turns to stop, the next big-button click calls stopvideo.
            videoBigButton.setImageResource(R.drawable.ic_stop_circle_solid);
            when_in_process();
            // media_player_one is set in the same onPrepared that sets flag_loaded_mp4, so after
            // the gate above it is normally present. Volume 0 mutes the clip during recordings and
            // replays.
            if (media_player_one!=null) {
                if (with_video_sound==false)
                    media_player_one.setVolume(0, 0);
                else {
                    media_player_one.setVolume(maxvalueVolume, maxvalueVolume);
                }
            }
            OnePhrase_video.setBackground(null);
            OnePhrase_video.start();
            while_video_displaying = true;

            set_alpha_for_buttons(200f);

            if (!while_sound_record) {
                videoBigButton.setVisibility(View.VISIBLE);
                startTimer_play_stop_btn_CountDownTimer();
            }
            // On completion the play icon comes back and its string is captured again, because
            // setImageResource installs a new drawable. During a recording the controls stay off,
            // and handle_voice_recognize_r re-enables them.
            OnePhrase_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer v) {
                    while_video_displaying = false;
                    set_alpha_for_buttons(1.0f);
                    videoBigButton.setImageResource(R.drawable.ic_play_circle_solid);

                    videoBigButton_drawable_name_play = videoBigButton.getDrawable().toString();

                    if (!while_sound_record) {
                        videoBigButton.setVisibility(View.VISIBLE);
                        when_all_ready();
                    }
                }
            });

            // Animates the bar from 0 to its maximum over the clip's duration and hides it when
            // the value is exactly 99.
            progress_bar_for_all.setVisibility(View.VISIBLE);
            ValueAnimator anim = ValueAnimator.ofInt(0, progress_bar_for_all.getMax());
            anim.setDuration(OnePhrase_video.getDuration());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress_bar_for_all.setProgress((int) animation.getAnimatedValue());
                    if ((int) animation.getAnimatedValue() == 99)progress_bar_for_all.setVisibility(View.INVISIBLE);
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            anim.start();
        }
    }

    /**
     * Pausing and seeking to 0 makes the next play start from the beginning.
     */
    private void stopvideo(){

        if (is_all_Loadeded()) {

            videoBigButton.setImageResource(R.drawable.ic_play_circle_solid);

            // Captured again for the toggle check, because setImageResource installed a new
            // drawable.
            videoBigButton_drawable_name_play = videoBigButton.getDrawable().toString();
            OnePhrase_video.pause();
            OnePhrase_video.seekTo(0);

            progress_bar_for_all.setVisibility(View.INVISIBLE);

            while_video_displaying = false;
            set_alpha_for_buttons(200f);
            if (!while_sound_record) {
                when_all_ready();
            }
        }
    }

    private void playmp3_eng(){

        // Refuses to start while the video plays, which keeps the two sounds from overlapping.
        if ( is_all_Loadeded()
                && !while_video_displaying
                ) {

            lesson_main_scroll.setAlpha(1f);
            RelativeLayout_arecord_result.setVisibility(View.GONE);

            when_in_process();
            mp3player_eng.start();
            while_sound_playing = true;

            set_alpha_for_buttons(0.3f);

            // Replaces the completion listener set in drawPhrase, and also clears
            // while_sound_playing.
            mp3player_eng.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    while_sound_playing = false;
                    set_alpha_for_buttons(1.0f);
                    when_all_ready();
                }
            });
            progress_bar_for_all.setVisibility(View.VISIBLE);
            ValueAnimator anim = ValueAnimator.ofInt(0, progress_bar_for_all.getMax());
            // The progress animation lasts as long as the audio.
            anim.setDuration(mp3player_eng.getDuration());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress_bar_for_all.setProgress((int) animation.getAnimatedValue());
                    if ((int) animation.getAnimatedValue() == 99)progress_bar_for_all.setVisibility(View.INVISIBLE);
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            anim.start();
        }
    }

    /**
     * Records the user's voice for the length of the video, then sends it for recognition.
     */
    private void startaudiorecorder(final Boolean save_result_flag_) {

        // Starts only when no video and no audio are playing.
        if (
                !while_video_displaying
                        && !while_sound_playing
                ) {

            this.save_result_flag = save_result_flag_;

            lesson_main_scroll.setAlpha(1f);
            RelativeLayout_arecord_result.setVisibility(View.GONE);

            // A recorder that is still set means a recording runs, so a second request does
            // nothing.
            if (myAudioRecorder == null) {
                videoBigButton.setVisibility(View.GONE);
                while_sound_record = true;

                myAudioRecorder = new MediaRecorder();
                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // Records 3GPP with the AMR-NB encoder into audiofilename. The old file is deleted
                // before prepare, so the replay never plays a previous take.
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                myAudioRecorder.setOutputFile(audiofilename);

                current_audio_file = new File(audiofilename);
                if (current_audio_file.exists())
                    current_audio_file.delete();

                try {
                    // A prepare failure is ignored. start then fails as well and is only logged,
                    // and the timer below still runs.
                    myAudioRecorder.prepare();
                } catch (IOException e) {
                }
                lesson_main_scroll.setAlpha(.5f);
                ImageView imageView_cog = findViewById(R.id.cog_solid_wheel);
                imageView_cog.startAnimation(rotate360_anim);
                RelativeLayout_audio_record.setVisibility(View.VISIBLE);


                // The click marks the start of recording. A second click in onFinish marks its
                // end.
                mp3player_tik.start();
                try{
                    myAudioRecorder.start();
                }catch (Exception e){
                    Log.e(tag, e.getLocalizedMessage());
                }

                // The duration is read before playvideo(false) starts the muted clip for the user
                // to speak along with. The recording then stops after the same number of
                // milliseconds.
                int record_lenght = OnePhrase_video.getDuration();
                playvideo(false);

                new CountDownTimer(record_lenght, 1) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {

                        Log.d(tag,"finish");
                        try {
                            myAudioRecorder.stop();
                        } catch (RuntimeException e) {
                            // a recorder that failed to prepare or start has nothing to stop
                            Log.e(tag, "myAudioRecorder.stop() = " + e.getLocalizedMessage());
                        }
                        // reset, release and null make the recorder available for the next
                        // attempt, as the null check above requires.
                        myAudioRecorder.reset();
                        myAudioRecorder.release();
                        myAudioRecorder = null;
                        mp3player_tik.start();

                        cog_solid_wheel_comment.setText(R.string.Wait);

                        // The server reply reaches handle_voice_recognize through onPostExecute.
                        new UploadFileToServer().execute("!!!");
                    }
                }.start();
            }
        }
    }

    /**
     * Uploads the recorded voice to the server and returns the recognition result.
     */
    public class UploadFileToServer extends AsyncTask<String, String, String> {
        /**
         * doInBackground stores the server reply in Recognized_Phrase and returns null.
         * onPostExecute hands the field on, not its argument. On an I/O failure the field stays
         * "", which handle_voice_recognize_r treats as no reply.
         */
        File sourceFile ;
        String Recognized_Phrase="";
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            handle_voice_recognize(Recognized_Phrase);
        }


        @Override
        protected String doInBackground(String... params) {

        // Builds a multipart body: an empty "metadata" part, then a "fileToUpload" part holding
        // the raw recording, then the closing delimiter kept in format.
        sourceFile = new File(audiofilename);

        String fileName = sourceFile.getName();
        String crlf = "\r\n";
        String twoHyphens = "--";
        String boundary =  "---------------------------boundary";
        String message="";
        String urlString = "";
        String format="";

        HttpsURLConnection httpsURLConnection= null;

        DataOutputStream dos = null;
        BufferedReader rd = null;

        byte[] buf = null;


        try {
            // The URL carries the method "sv_v2", the phrase id (0 when no phrase is set) and "1"
            // or "0" for whether the server should save the result.
            String next_method = "sv_v2";
            int phrase_gid=0;
            if (current_phrase!=null)
                phrase_gid = Integer.parseInt(current_phrase.get_phraseIdstr());

            String get_save_result_flag = (save_result_flag)?"1":"0";

            urlString = url_commander.compose_url(u5code, next_method, Integer.toString(phrase_gid), get_save_result_flag);


            URL url = new URL(urlString);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            // The same session cookie that the video and audio requests send.
            httpsURLConnection.setRequestProperty("Cookie", "u5code=" + u5code + ";");

            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setRequestMethod("POST");
            // The closing delimiter, written after the file bytes.
            format = crlf + twoHyphens + boundary + "--\r\n";

            httpsURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            httpsURLConnection.setDoOutput(true);
            message = (twoHyphens + boundary + crlf);
            message += "Content-Disposition: form-data; name=\"metadata\"" + crlf;
            message += crlf;
            message += "" + crlf;

            // Second part of the multipart body: the recorded audio file
            String connstr = "-----------------------------boundary\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + fileName +"\"" +"\r\n";
            connstr+="Content-Type: application/octet-stream\r\n"+crlf;

            message += connstr;
            dos = new DataOutputStream( httpsURLConnection.getOutputStream());

            dos.writeBytes(message);

            try {
                // The whole recording is read into one buffer sized to the file's length, with a
                // single read call.
                buf = new byte[(int) sourceFile.length()];
                BufferedInputStream bis = new BufferedInputStream((new FileInputStream(sourceFile)));
                bis.read(buf, 0, buf.length);
                bis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch(IOException e){
                e.printStackTrace();
            }

            dos.write(buf);
            dos.writeBytes(format);

            dos.flush();
            dos.close();

            // The reply lines are joined with "\n". handle_voice_recognize_r parses the joined
            // text as a JSON array.
            InputStream is = httpsURLConnection.getInputStream();
            StringBuffer result = new StringBuffer();
            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line + "\n");
            }
            Recognized_Phrase=result.toString();
        } 
            catch(IOException ioe){
                ioe.printStackTrace();
            }
            finally {
                // The connection and the reader are closed whether or not the request succeeded.
                if (httpsURLConnection != null){
                    httpsURLConnection.disconnect();
                }

                if (rd != null) {
                    try {
                        rd.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }
    }


    public void handle_voice_recognize(String result) {
        // Removes the blur laid over the screen when the saved recording began.
        blurImage.setVisibility(View.GONE);
        handle_voice_recognize_r(result);
        // The notice dialog follows saved attempts only.
        if (save_result_flag) { dialog1Show();}
    }



    public void handle_voice_recognize_r(String result) {

        String recognized_text = "";
        Boolean flag_done=false;
        Boolean flag_replied=false;
        try {
            JSONArray reply_array = new JSONArray(result);
            // The server reply is a JSON array whose index 0 is the recognised text and index 2
            // the string "true". If the reply is empty or not JSON, recognized_text stays "" and
            // the attempt is not counted.
            String uid_done = reply_array.getString(2);
            if (uid_done.equals("true"))
                flag_done=true;
            Log.d(tag,reply_array.toString());
            recognized_text = reply_array.getString(0);
            flag_replied=true;
        } catch (JSONException e) {
            Log.d(tag,e.getLocalizedMessage());
        }
        // The displayed text turns line breaks into spaces, collapses runs of spaces and is
        // upper-cased.
        String recognized_text_upper = recognized_text.replaceAll( "[\\r|\\n]+", " " ).replaceAll( " +", " " ).trim().toUpperCase();
        RelativeLayout_audio_record.setVisibility(View.GONE);
        arecord_result_recognized_text.setText(recognized_text_upper);
        // For scoring, both texts keep only letters, spaces and apostrophes. "Hello, world!"
        // becomes "Hello world".
        recognized_text = recognized_text.replaceAll("[^A-Za-z ']+", " ").replaceAll( " +", " " ).trim();
        String phrase_en_simple = phrase_en.replaceAll("[^A-Za-z ']+", " ").replaceAll( " +", " " ).trim();
        // Example: "hello word" against "hello world" has distance 1 over a length of 11, so 10/11
        // ≈ 0.909, which gives a score of 91.
        similarity = Math.round(similarity(recognized_text, phrase_en_simple)*100);
        arecord_result_number.setText(Long.toString(similarity));
        int number_of_attempts = current_phrase.get_number_of_attempts() +1;
        int average_result = current_phrase.get_average_result();
        int round_result = 0;
        // A running blend, not a true mean, so the newest score always counts for half. With an
        // average of 75 and a score of 90, the long division gives 165/2 = 82.
        if (average_result>0) {
            round_result  = Math.round( ( average_result + similarity ) / 2 );
        }
        else round_result  = Math.round( similarity );

        if (save_result_flag && flag_replied){
            // Only saved attempts that the server answered update the phrase, the badge and the
            // cache; test attempts change none of them.
            current_phrase.set_number_of_attempts( number_of_attempts );
            current_phrase.set_average_result( round_result );
            set_one_phrase_statistict(Integer.toString(current_phrase.get_number_of_attempts()), Integer.toString(current_phrase.get_average_result()), true);
        }

        // Red is the default and stays for scores between 1 and 79.
        String background_color = "#cc0000";
        // number_of_attempts already counts this attempt. A score of 80 or more is yellow before the 5th
        // attempt and green from the 5th on. Exactly 0 means nothing was recognised, and anything
        // else is red. Keep these thresholds in step with set_one_phrase_statistict.
        if(similarity>=80 && number_of_attempts<5) {
            arecord_result_comment.setText(getResources().getString(R.string.goog_listen));
            background_color = "#fdd924";
        }
        else if (similarity>=80) {
            arecord_result_comment.setText(getResources().getString(R.string.goog_listen));
            background_color = "#025d09";
            flag_done=true;
        }
        else if(similarity==0)
            arecord_result_comment.setText(getResources().getString(R.string.you_nothing_tell));
        else
            arecord_result_comment.setText(getResources().getString(R.string.bad_try_again));

        LinearLayout_arecord_result.setBackgroundColor(Color.parseColor(background_color));
        RelativeLayout_arecord_result.setVisibility(View.VISIBLE);

        // while_sound_record is cleared before when_all_ready, so later completion handlers
        // re-enable the controls again.
        videoBigButton.setVisibility(View.VISIBLE);
        while_sound_record =false;
        when_all_ready();
    }

    /**
     * Similarity of two strings from 0 to 1, based on the edit distance.
     */
    public static double similarity(String s1, String s2) {
        // Swapping puts the longer string first, so the result is 1 minus the edit distance
        // divided by the longer length.
        String longer = s1, shorter = s2;
        if (s1.length() < s2.length()) { // longer should always have greater length
            longer = s2; shorter = s1;
        }
        int longerLength = longer.length();
        // Two empty strings count as identical.
        if (longerLength == 0) { return 1.0; /* both strings are zero length */ }
        return (longerLength - editDistance(longer, shorter)) / (double) longerLength;

    }

    // Case-insensitive Levenshtein distance
    public static int editDistance(String S, String T) {
        // Keeps one row of the distance table in costs. It takes O(|S|·|T|) time and O(|T|)
        // memory. Example: "word" against "world" gives 1.
        S = S.toLowerCase();
        T = T.toLowerCase();
        // After row i is finished, costs[j] is the distance between the first i characters of S
        // and the first j of T.
        int[] costs = new int[T.length() + 1];
        for (int i = 0; i <= S.length(); i++) {
            // lastValue starts as the distance of i characters from the empty prefix and then
            // carries the cell just computed.
            int lastValue = i;
            for (int j = 0; j <= T.length(); j++) {
                if (i == 0)
                    costs[j] = j;
                else {
                    if (j > 0) {
                        // costs[j-1] still holds the previous row's diagonal value. Equal
                        // characters take it unchanged; otherwise the smallest of substitution,
                        // insertion and deletion plus 1 is taken.
                        int newValue = costs[j - 1];
                        if (S.charAt(i - 1) != T.charAt(j - 1))
                            newValue = Math.min(Math.min(newValue, lastValue),
                                    costs[j]) + 1;
                        // Writes the finished value one cell behind, because costs[j] is still
                        // needed as the cell above.
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            // The inner loop writes only up to index j-1, so the last cell of the row is stored
            // here.
            if (i > 0)
                costs[T.length()] = lastValue;
        }
        return costs[T.length()];
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that when_all_ready and when_in_process can change the arrows later.
        one_phrase_navigation = menu;
        getMenuInflater().inflate(R.menu.one_phrase_navigation, menu);

        // The left arrow is hidden on the first phrase and the right one on the last, based on
        // phrasesList_num_rows at the moment the menu is built.
        if (current_num==0)
            one_phrase_navigation.findItem(R.id.one_phrase_arrow_left).setVisible(false);
        if (current_num==this.mycl_Data_v2.phrasesList_num_rows-1)
            one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).setVisible(false);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Moving to another phrase starts a new instance with the new "inum" and finishes this
        // one. At either end current_num stays put, so the same phrase reloads.
        Intent intent = new Intent(getApplicationContext(),OnePhraseActivity.class);
        Bundle bundle = new Bundle();

        switch (item.getItemId()) {

            case R.id.one_phrase_arrow_left:
                if (current_num>0) {
                    current_num--;
                }
                bundle.putString("inum",Integer.toString(current_num));
                intent.putExtras(bundle);

                startActivity(intent);
                finish();
                return true;

            case R.id.one_phrase_arrow_right:
                if (current_num<(this.mycl_Data_v2.phrasesList_num_rows-1)) {
                    current_num++;
                }
                bundle.putString("inum",Integer.toString(current_num));
                intent.putExtras(bundle);

                startActivity(intent);
                finish();

                return true;

            // The up button closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void set_one_phrase_statistict(String number_of_attempts, String average_result, Boolean flag_save){

        // r is the average score and n the attempt count. The badge reads "r/n". For example,
        // "85/3" is yellow, "85/6" green and "60/10" red, and an average of 0 hides the badge.
        int r = Integer.parseInt(average_result);
        int n = Integer.parseInt(number_of_attempts);
        if (r==0)
            one_phrase_statistict.setVisibility(View.GONE);
        else {
            one_phrase_statistic_text.setText(average_result+"/"+number_of_attempts);
            String color;
            if (r >= 80  && n<5)
                color="#fdd924";
            else if (r >= 80 )
                color="#025d09";
            else
                color="#cc0000";
            one_phrase_statistict.setBackgroundColor(Color.parseColor(color));
            one_phrase_statistict.setVisibility(View.VISIBLE);
        }
        // drawPhrase passes false, so only showing the statistics never rewrites the cached page.
        // A saved attempt is cached whatever its score.
        if (current_phrase!=null&&flag_save){
            // Copies the attempt count onto the phrase again, then writes the whole page to the
            // cache under current_page_num.
            current_phrase.set_number_of_attempts(Integer.parseInt(number_of_attempts));
            mycl_Data_v2.save_phrases_page_to_cache_file(Integer.toString(current_page_num));
        }
    }


    private void drawPhrase(Phrase current_phrase) {

        // Resets both flags first, so the controls stay off until the new video and audio are
        // prepared.
        flag_loaded_eng=false;
        flag_loaded_mp4=false;

        this.current_phrase=current_phrase;

        // Preview image
        String phrase_id_int_str = this.current_phrase.get_phraseIdstr();
        String urlString_image = url_commander.compose_url(mAuthentication.u5code, "i", phrase_id_int_str);
        String saved_image_filename = "lesson_img_"+phrase_id_int_str;

        // Loads the preview image in the background into image_video_preview and caches it under a
        // name built from the phrase id.
        new ImageLoadTask(this_context, urlString_image, saved_image_filename, u5code, image_video_preview).execute();


        // Phrase text and its translation
        phrase_en =this.current_phrase.get_phraseText();
        String phrase_uk = this.current_phrase.get_phraseText_trans();


        TextView PhraseEnTextView = findViewById(R.id.Phrase_En);
        PhraseEnTextView.setText(phrase_en);
        TextView PhraseUkTextView = findViewById(R.id.Phrase_Uk);
        PhraseUkTextView.setText(phrase_uk);



        /**
         * statistict
         */

        one_phrase_statistict = findViewById(R.id.one_phrase_statistict);
        one_phrase_statistic_text = findViewById(R.id.one_phrase_statistic_text);
        String statistic_attempts= Integer.toString(this.current_phrase.get_number_of_attempts());
        String statistic_result  =  Integer.toString(this.current_phrase.get_average_result());
        set_one_phrase_statistict(statistic_attempts, statistic_result, false);
        TextView one_phrase_number_text   = findViewById(R.id.one_phrase_number_text);
        // 1-based position out of the total. current_num 0 in a list of 50 shows "1/50".
        one_phrase_number_text.setText(Integer.toString(current_num+1)
                +"/"
                +Integer.toString(this.mycl_Data_v2.phrasesList_num_rows));
        TextView one_phrase_dificult =findViewById(R.id.one_phrase_dificult);
        one_phrase_dificult.setText(getResources().getString(R.string.difficult)+ ": "+ this.current_phrase.get_difficult());

        // Film name row with its buttons
        if (this.current_phrase.get_description_trans()!=null&&!this.current_phrase.get_description_trans().equals("" )) {

            TextView film_name_row_text_textView = findViewById(R.id.film_name_row_text);
            film_name_row_text_textView.setText("\u00ab"+this.current_phrase.get_description_trans() + "\u00bb");
            TableLayout film_name_row = findViewById(R.id.film_name_row);

            film_name_row.setVisibility(View.VISIBLE);


                film_info_circle_solid = findViewById(R.id.film_info_circle_solid);
                film_info_circle_solid.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                        Bundle bundle = new Bundle();
                        Log.d(tag, "get_anounce_id = " + current_phrase.get_anounce_id());
                        bundle.putString("get_announce_by_film_id", current_phrase.get_anounce_id());
                        intent.putExtras(bundle);
                        startActivityForResult(intent,ONE_PHRASE_ACTIVITY_FOR_RESULT);

                    }
                });
                film_earch_regular = findViewById(R.id.film_earch_regular);
                film_earch_regular.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                        Bundle bundle = new Bundle();
                        Log.d(tag, "get_anounce_id = " + current_phrase.get_anounce_id());
                        bundle.putString("film_id", current_phrase.get_anounce_id());
                        intent.putExtras(bundle);
                        startActivityForResult(intent,ONE_PHRASE_ACTIVITY_FOR_RESULT );

                    }
                });
            }


        // Video
        String urlString =  url_commander.compose_url(u5code,"v",phrase_id_int_str);
            // The video streams from the server with the session cookie passed as a request
            // header.
            Uri Video_Uri = Uri.parse( urlString );
            Map<String, String> headers = new ArrayMap<>();
            headers.put("Cookie", "u5code=" + u5code + ";");
            OnePhrase_video.setVideoURI(Video_Uri, headers);
            OnePhrase_video.seekTo(3);
            // Storing the player lets playvideo set its volume. The flag together with
            // when_all_ready may enable the controls.
            OnePhrase_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    media_player_one =mp;
                    flag_loaded_mp4=true;
                    when_all_ready();
                }
            });
        // Phrase audio
        String urlString_eng = url_commander.compose_url(u5code,"a",phrase_id_int_str);
        Uri Eng_Uri = Uri.parse( urlString_eng );
        try {
            // Reuses the video's cookie headers. Preparation is asynchronous, and its listener
            // sets flag_loaded_eng.
            mp3player_eng.setDataSource(this_context,Eng_Uri,headers);
            mp3player_eng.prepareAsync();
            mp3player_eng.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    flag_loaded_eng=true;
                    when_all_ready();
                }
            });
            mp3player_eng.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer player) {
                    when_all_ready();
                }
            });
        } catch (IOException e) {
            // On failure flag_loaded_eng stays false, so the controls stay disabled for this
            // phrase.
            Log.e(tag,e.getMessage());
        }

        // Start/stop recording sound
        if (mp3player_tik != null) mp3player_tik.release();
        // The click player is rebuilt for each phrase, and the old one is released first.
        mp3player_tik = MediaPlayer.create(this_context, R.raw.startstoprecord);
        mp3player_tik.setVolume(maxvalueVolume,maxvalueVolume);
    }

    public static Bitmap getBitmapFromView(View view) {
        // Draws the view into an ARGB_8888 bitmap of its current size. Bitmap.createBitmap throws
        // when the width or height is 0, so the view must already be laid out.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout( view.getLeft(), view.getTop(), view.getRight(), view.getBottom() );
        view.draw(canvas);
        return returnedBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // That result code is passed up to the caller and this screen closes. Any other return
        // from SearchActivity runs start_first again, which reads the same intent extras and
        // reloads the same phrase.
        if (resultCode == MainActivity.TO_TASK_TAB_ACTIVITY_FOR_RESULT) {
            setResult(MainActivity.TO_TASK_TAB_ACTIVITY_FOR_RESULT,data);
            finish();
        }else if (requestCode == ONE_PHRASE_ACTIVITY_FOR_RESULT) {
            start_first(null);
        }
    }

}
