/*
 * Runs the app's start screen: it binds and sizes the splash layout, walks a new user through a
 * language choice and three intro steps, then asks for the audio-record and external-storage
 * permissions one after the other. A 1 ms CountDownTimer restarts itself until both permission
 * flags are set. It then either restarts FirebaseUI Google sign-in or applies the stored or chosen
 * language and opens MainActivity. After sign-in, onActivityResult gives the authentication helper
 * two callbacks: one saves or asks for the language, the other requests startv4 data, whose
 * handler fills Mycl_data_v2 and polls preload progress before opening MainActivity. The field
 * step_num is shared by the step buttons, the language listener and the back key, which uses it to
 * choose the screen to return to.
 */
package cim.kinomuza;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;


//  ========= стартовый экран, в конце запускается MainActivity в методе start_MainActivity() ========
//  ------1------- загрузка splash
//                  проверка прав доступа
//
//  ------2------- выбор языка пользователя
//                  используется класс StartLangLocalequestion
//
//  ------3------- маршрутизация по результату проверки авторизации пользователя
//                  ---- ЕСЛИ автоизован то заходим ---
//                  ---- ЕСЛИ НЕ автоизован то показываем диалог входа через Firebase (Google) ---
//
//  ------4------- получение данных с сервера по протоколу startv4
//                  используя класс RunPreload_all_pages_step1_startv4 запускаем handler HandlerRunPreload_all_pages_step1_startv4,
//                  который получает данные и сохраняет их в mycl_Data_v2.input_startv3
//
//  ------5------- загрузка данных по phrase
//                   mycl_Data_v2.remote_load_and_save_phrases()
//
//  ------6------- загрузка данных по movies
//                   mycl_Data_v2.remote_load_and_save_movies()
//
//  ------7------- загрузка данных по tasks
//                   mycl_Data_v2.remote_load_and_save_tasks()
public class SplashActivity extends AppCompatActivity {
    //  ----старт-----

    public LinearLayout step1_layout;
    /**
     * The three step layouts form an intro sequence after the language pick; each step's button
     * hides its own layout, shows the next one and fades it in, and step3's button starts the
     * permission flow instead.
     */
    public Button step1_button_start;
    public TextView step1_text_start;   // приветственное сообщение

    public LinearLayout step2_layout;
    public Button step2_button_start;
    public TextView step2_text_start;   // приветственное сообщение

    public LinearLayout step3_layout;
    public Button step3_button_start;
    public TextView step3_text_start;   // приветственное сообщение

    /**
     * Set to this activity in onCreate so the running instance can be reached through the class.
     */
    static public Activity splash;
    public ImageView cog_solid_white_wheel;
    public ImageView kinomuza_logo_flag;
    public RadioGroup  rGroup;
    public RadioButton select_lang_ru;
    public RadioButton select_lang_uk;
    public LinearLayout select_lang_layout;
    public ScrollView mainboxScrollView;
    /**
     * density turns dp amounts into pixels, e.g. 150 dp is 300 px at density 2; the two screen
     * sizes are pixel counts plus 0.5, so Math.round(screenwidth) on a 1080 px wide display gives
     * 1081.
     */
    public float density;           //размер дисплея для делегирования от него расчета размеров в px от dp
    public float screenwidth;       //размер дисплея для делегирования от него расчета размеров в px от dp
    public float screenheight;       //размер дисплея для делегирования от него расчета размеров в px от dp

    /**
     * Each flag becomes true only once its permission is seen as granted; the permission monitor
     * waits until both the audio and storage flags are true.
     */
    public boolean AUDIO_Permission_flag = false;
    public boolean Storage_Permission_flag = false;
    public boolean Internet_Permission_flag = false;
    /**
     * Permission request codes come back through onRequestPermissionsResult, a separate channel
     * from activity results, so code 1 here does not clash with RC_SIGN_IN.
     */
    private final int REQUEST_PERMISSION_AUDIO_RECORD_STATE=1;
    private final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_STATE=2;

    /**
     * Which splash screen is showing: 1 language pick, 2 step1, 3 step2, 4 step3; it stays 0 on
     * the signed-in path. onKeyDown lowers it first and shows the screen for the new value.
     */
    public int step_num = 0;

    public String tag = "test333";

/////------------------------------------= FireBase =-----------------------------------------
    public int RC_SIGN_IN=1;
    private FirebaseAuth.AuthStateListener authStateListener;
    /////------------------------------------= END of Firebase =-----------------------------------------
    public CountDownTimer cnt;
    /**
     * Set to this activity first in onCreate, because the helpers built next and the inner
     * callback classes all take it as their context.
     */
    public Context this_context;
    public Mycl_authentication mAuthentication;
    public Mycl_lang_locale mycl_lang_locale;
    public Mycl_url_commander url_commander;
    public Mycl_data_v2 mycl_Data_v2;

    public String deviceToken;
    public TextView splash_comment;
    // для показыв диалога для выбора нового сеанса (рега через firebase) или смена языка.
    public int RESULT_NEW_SESSION = 300;
    /**
     * onCreate matches the string extra "requestCode" against the names "RESULT_NEW_SESSION" and
     * "RESULT_CHANGE_LANGUAGE", not against these numbers.
     */
    public int RESULT_CHANGE_LANGUAGE = 400;

    public CountDownTimer countDownTimer;

    public DatabaseReference fireDatabaseRef =null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this_context = this;
        mAuthentication = new Mycl_authentication(this_context);
        mycl_lang_locale = new Mycl_lang_locale(this_context);

        // Stays true only when an unauthenticated launch carries a recognised "requestCode" extra;
        // missing extras, a missing key or any other value clear it, and the language pick is
        // shown.
        Boolean RESULT_FLAG=true;

        splash = this;
        setContentView(R.layout.activity_splash);
        // Must run right after the layout is set, because it looks up the views that
        // start_select_lang, the step buttons and the permission monitor use.
        after_setContentView();

        // RunPreload_all_pages_step1_startv4 uses this to compose the startv4 URL.
        url_commander = new Mycl_url_commander();

        ///--check if the user not authorized: onActivityResult-- in this case we use to return about result of login
        ///--check if the user already authorized-----
        if (!mAuthentication.check()) {
            // An intent extra chooses the entry point: "RESULT_NEW_SESSION" skips the intro and
            // goes straight to permissions, after which the monitor checks sign-in again;
            // "RESULT_CHANGE_LANGUAGE" reopens the language pick.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String messageText = extras.getString("requestCode");
                if (messageText!=null) {
                    if (messageText.equals("RESULT_NEW_SESSION")) {
                        start_Permission_monitor();
                        show_RECORD_AUDIO_Permission();
                    } else if (messageText.equals("RESULT_CHANGE_LANGUAGE")) {
                        start_select_lang();
                    }else{
                        RESULT_FLAG=false;
                    }
                }else{
                    RESULT_FLAG=false;
                }
            }else{
                RESULT_FLAG=false;
            }

            if (!RESULT_FLAG){
                start_select_lang();
            }
        } else {
            //---языки и локаль-----
            if (mAuthentication.userRow!=null && mAuthentication.userRow.get("lang")!=null) {
                // A signed-in user keeps the language saved in the user row, applied before the
                // permissions are asked; step_num stays 0, so the back key finishes the screen at
                // once.
                mycl_lang_locale.setApplicationLocale(mAuthentication.userRow.get("lang"),null,null);
            }
            start_Permission_monitor();
            show_RECORD_AUDIO_Permission();
        }
    }





    /**
     * Binds every view field from the current layout, sizes the scroll box and wires the three
     * step buttons. start_select_lang's listener calls it again after re-inflating the layout, so
     * all fields then point to the new views and the buttons get fresh listeners.
     */
    public void after_setContentView(){
        cog_solid_white_wheel = findViewById(R.id.cog_solid_white_wheel);
        kinomuza_logo_flag = findViewById(R.id.kinomuza_logo_flag);
        splash_comment = findViewById(R.id.splash_comment);
        select_lang_layout = findViewById(R.id.select_lang_layout);

        step1_layout = findViewById(R.id.step1_layout);
        step1_button_start = findViewById(R.id.step1_button_start);

        step2_layout = findViewById(R.id.step2_layout);
        step2_button_start = findViewById(R.id.step2_button_start);

        step3_layout = findViewById(R.id.step3_layout);
        step3_button_start = findViewById(R.id.step3_button_start);



        rGroup = findViewById(R.id.select_lang_radiogroup);

        mainboxScrollView = findViewById(R.id.mainboxScrollView);

        // The absolute width of the available display size in pixels.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        density  = getResources().getDisplayMetrics().density;
        screenwidth=outMetrics.widthPixels+0.5f;
        screenheight=outMetrics.heightPixels+0.5f;


        // The scroll box is the screen height minus 300 dp, or minus 150 dp when that would leave
        // under 548 px. E.g. 1920.5 px at density 2 gives round(1320.5) = 1321; 1280.5 px at
        // density 3 gives 381, below 548, so round(830.5) = 831.
        int val=Math.round(screenheight- (density * 300));
        if (val<548){
            val=Math.round(screenheight- (300* density/2));
        }
        // Full screen width; the top margin puts the scroll box 150 dp down, 300 px at density 2.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        Math.round(screenwidth),
                        val
                );



        //  ========= Set up margins ========
        params.setMargins(
                0,
                Math.round(density * 150),
                0,
                0
        );
        mainboxScrollView .setLayoutParams(params);



        // Each step button raises step_num by one so it names the screen now shown (step1's button
        // moves it from 2 to 3), and fades the next layout in from transparent.
        step1_button_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step_num++;
                step1_layout.setVisibility(View.GONE);
                step2_layout.setVisibility(View.VISIBLE);
                animation_from_alpha(step2_layout);
            }
        });

        step2_button_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step_num++;
                step2_layout.setVisibility(View.GONE);
                step3_layout.setVisibility(View.VISIBLE);
                animation_from_alpha(step3_layout);
            }
        });

        // The last step leaves step_num at 4 while the permission monitor and dialogs take over.
        step3_button_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step3_layout.setVisibility(View.GONE);
                start_Permission_monitor();
                show_RECORD_AUDIO_Permission();
            }
        });
    }

    ////-------------------------------
    ////-------------------------------
    ////-------------------------------
    ////-------------------------------
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves one screen back: step_num is lowered first and the new value picks the
        // layout, e.g. back on step2 turns 3 into 2 and step1 reappears. At 0 or below the
        // activity finishes, and returning true stops the default back handling from also running.
        if(keyCode == KeyEvent.KEYCODE_BACK){

            //Запрет на стандартную обработку нажатия
            //Если какой в этом не будет, то в момент finish активити приложение зависнет,
            //так как придёт следующий ивент KEY_UP, на который приложение отреагирует снова,
            //но уже в неподходящий момент

            step_num--;
            if (step_num>0) {
                if (step_num == 1) {
                    // Back from step1 returns to the language pick: every step layout is hidden,
                    // the radio group is shown again, and start_select_lang registers its listener
                    // anew.
                    step1_layout.setVisibility(View.GONE);
                    step2_layout.setVisibility(View.GONE);
                    step3_layout.setVisibility(View.GONE);
                    rGroup.setVisibility(View.VISIBLE);
                    // start_select_lang increments step_num itself, so it is taken back here:
                    // the language pick stays 1.
                    start_select_lang();
                    step_num--;
                    animation_from_alpha(rGroup);
                } else if (step_num == 2) {
                    step1_layout.setVisibility(View.VISIBLE);
                    step2_layout.setVisibility(View.GONE);
                    step3_layout.setVisibility(View.GONE);
                    rGroup.setVisibility(View.GONE);
                    animation_from_alpha(step1_layout);
                } else if (step_num == 3) {
                    step1_layout.setVisibility(View.GONE);
                    step2_layout.setVisibility(View.VISIBLE);
                    step3_layout.setVisibility(View.GONE);
                    rGroup.setVisibility(View.GONE);
                    animation_from_alpha(step2_layout);
                } else if (step_num == 4) {
                    step1_layout.setVisibility(View.GONE);
                    step2_layout.setVisibility(View.GONE);
                    step3_layout.setVisibility(View.VISIBLE);
                    rGroup.setVisibility(View.GONE);
                    animation_from_alpha(step3_layout);
                }
            }else{
                // Also reached on the signed-in path, where step_num starts at 0 and falls to -1.
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    ////-------------------------------
    ////-------------------------------
    ////-------------------------------
    ////-------------------------------
    ////-------------------------------


    ////---------- This function start stage where we select Language
    public String current_langlocale=null;
    /**
     * Shows the language picker with a logo fade and hides the wheel row. current_langlocale stays
     * null until a choice is made; the permission monitor and StartLangLocalequestion read it
     * later. Choosing switches the locale, re-inflates the splash layout so its strings load in
     * that language, and then shows step1.
     */
    public void start_select_lang(){
        step_num++;
        animation_from_alpha(kinomuza_logo_flag);

        this.findViewById(R.id.splash_wheel_row).setVisibility(View.GONE);


        select_lang_uk = this.findViewById(R.id.select_lang_uk);
        // The radio labels are set in code with bold HTML markup, the same text
        // StartLangLocalequestion sets.
        select_lang_uk.setText(Html.fromHtml("\uD83C\uDDFA\uD83C\uDDE6 <b> Українська</b>"));

        select_lang_ru = this.findViewById(R.id.select_lang_ru);
        select_lang_ru.setText(Html.fromHtml("\uD83C\uDDF7\uD83C\uDDFA <b> Русский</b>"));
        this.findViewById(R.id.select_lang_layout).setVisibility(View.VISIBLE);
        animation_from_alpha(select_lang_layout);



        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId)
            {
                // The button is found by the group's checked id; current_langlocale starts as
                // "uk", so any id that matches neither button also gives "uk".
                RadioButton rb = rGroup.findViewById(rGroup.getCheckedRadioButtonId());

                current_langlocale="uk";
                if (rb.getId()==select_lang_uk.getId()){
                    current_langlocale="uk";
                } else
                if (rb.getId()==select_lang_ru.getId()){
                    current_langlocale="ru";
                }
                ////---switch locale local----

                String languageToLoad  = current_langlocale; // your language;
                // The chosen locale becomes both the JVM default and the app resources'
                // configuration, so the layout inflated next loads strings in that language.
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                this_context.getResources().updateConfiguration(config, null);

                // setContentView replaces every view, so after_setContentView must rebind fields
                // and button listeners before step1 is used; step_num then goes from 1 to 2 for
                // step1.
                setContentView(R.layout.activity_splash);
                after_setContentView();
                step_num++;
                step1_layout.setVisibility(View.VISIBLE);
                animation_from_alpha(step1_layout);
            }
        });
    }

    public void onConfigurationChanged(Configuration conf)
    {
        super.onConfigurationChanged(conf);
    }

    /**
     * On every attach, the base context is replaced by the one LocaleHelper.onAttach returns for
     * the language LocaleHelper.getLanguage reads from that context.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase, LocaleHelper.getLanguage(newBase)));
    }

    public void onResume()
    {
        super.onResume();
    }




    ////-------------------------------
    ////-------------------------------
    ////-------------------------------
    ////-------------------------------
    ////-------------------------------

    public void animation_from_alpha(View view){
        // Fades a view from fully transparent to opaque over 2 s; since the start value is given,
        // alpha drops to 0 first even if the view was already visible.
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1f);
        anim2.setDuration(2000);
        anim2.start();
    }

    /**
     * Starts a move to 0, a 2 s fade-in and a 50 dp drop together on one view. When the 500 ms
     * drop ends, a further 500 ms move settles the view at 20 dp, e.g. 100 px and then 40 px at
     * density 2.
     */
    public void animation_from_top(View view){
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "translationY", 0);
        anim1.setDuration(500);
        anim1.start();

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1f);
        anim2.setDuration(2000);
        anim2.start();

        final ObjectAnimator anim3 = ObjectAnimator.ofFloat(view, "translationY", density*50);
        anim3.setDuration(500);
        anim3.start();

        anim3.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                final ObjectAnimator anim4 = ObjectAnimator.ofFloat(view, "translationY", density*20);
                anim4.setDuration(500);
                anim4.start();
            }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });
    }

    /**
     * Same pattern sideways: the view moves 100 dp left (-200 px at density 2) in 500 ms while
     * fading in over 2 s, and slides back to 0 when that move ends.
     */
    public void animation_from_left(View view){
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "translationX",0);
        anim1.setDuration(500);
        anim1.start();

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1f);
        anim2.setDuration(2000);
        anim2.start();

        final ObjectAnimator anim3 = ObjectAnimator.ofFloat(view, "translationX", -density*100);
        anim3.setDuration(500);
        anim3.start();

        anim3.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                final ObjectAnimator anim4 = ObjectAnimator.ofFloat(view, "translationX", density*0);
                anim4.setDuration(500);
                anim4.start();
            }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });
    }

    /**
     * Mirror of animation_from_left: the view moves 100 dp right, then back to 0 once the first
     * move ends.
     */
    public void animation_from_right(View view){
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "translationX",0);
        anim1.setDuration(500);
        anim1.start();

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1f);
        anim2.setDuration(2000);
        anim2.start();

        final ObjectAnimator anim3 = ObjectAnimator.ofFloat(view, "translationX", density*100);
        anim3.setDuration(500);
        anim3.start();

        anim3.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                final ObjectAnimator anim4 = ObjectAnimator.ofFloat(view, "translationX", density*0);
                anim4.setDuration(500);
                anim4.start();
            }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });
    }









    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Opens FirebaseUI sign-in with Google as the only provider and Smart Lock off; the result
     * returns to onActivityResult under RC_SIGN_IN.
     */
    private void start_FirebaseLogin(){

        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(
                                Arrays.asList(
                                        new AuthUI.IdpConfig.GoogleBuilder().build()
                                ))
                        .setTheme(R.style.AppThemeFirebaseAuth)
                        .setIsSmartLockEnabled(false)
                        .build(),
                RC_SIGN_IN);
    }

    /**
     * Called by the permission monitor when no user is signed in. The cache directory is emptied,
     * FirebaseUI signs out, and sign-in starts only in the completion listener, which a Task calls
     * whether sign-out succeeded or failed, so the new login never starts before sign-out ends.
     */
    public void relogin_Firebase(){
        // erase all cache files - getCacheDir()
        clearCache();
        AuthUI.getInstance()
                .signOut(this_context)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // user is now signed out
                        start_FirebaseLogin();
                    }
                });

    }


    /**
     * Deletes the top-level entries of the app cache directory and returns true only if each
     * delete succeeded, stopping at the first failure. File.delete cannot remove a non-empty
     * subdirectory, so one gives false; any exception, including iterating a null list, also gives
     * false.
     */
    public boolean clearCache(){
        boolean result=false;
        try {
            File dir = this_context.getCacheDir();
            File[] filelist = dir.listFiles();

            for (File tempF : filelist) {
                boolean deletedOrNot = tempF.delete();
                if (!deletedOrNot) {
                    return false;
                }
            }
            result=true;
        } catch (Exception ex) {
        }
        return result;
    }






    /**
     * Only the sign-in result is handled, whatever its resultCode. The authentication helper gets
     * the language chosen this run plus two callbacks: one saves or asks for the language and
     * opens MainActivity, the other requests startv4 data and preloads pages.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //ifis new session - return to here
        Log.d(tag, "onActivityResult = " + Integer.toString(requestCode));
        if (requestCode == RC_SIGN_IN) {
            Log.d(tag, "requestCode == RC_SIGN_IN");
            //-----choose language and after that start goto MainActivity --- class is: StartLangLocalequestion
            StartLangLocalequestion startLangLocalequestion = new StartLangLocalequestion();
            //---run server loading data ----
            RunPreload_all_pages_step1_startv4 cl_RunPreload_all_pages_step1_startv4 = new RunPreload_all_pages_step1_startv4();
            mAuthentication.clearCache();
            mAuthentication.start_ifAuth(startLangLocalequestion, current_langlocale, cl_RunPreload_all_pages_step1_startv4);
        }
    }



    /**
     * First link of the permission chain. If audio recording is already granted, the flag is set
     * and the storage check follows at once. Otherwise the system is asked, after a rationale
     * dialog when the system says one should be shown, and the answer reaches
     * onRequestPermissionsResult.
     */
    private void show_RECORD_AUDIO_Permission(){
        String permission= Manifest.permission.RECORD_AUDIO;
        int requestCode=this.REQUEST_PERMISSION_AUDIO_RECORD_STATE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String str_title=this.getResources().getString(R.string.REQUEST_PERMISSION_AUDIO_RECORD_STATE_title);
                String str_body=this.getResources().getString(R.string.REQUEST_PERMISSION_AUDIO_RECORD_STATE_body);
                showExplanation(str_title, str_body, permission, requestCode);
            } else {
                requestPermission(permission, requestCode);
            }
        } else {
            AUDIO_Permission_flag=true;
            show_WRITE_EXTERNAL_STORAGE_Permission();
        }
    }


    /**
     * Second link, same pattern for external storage; once it is granted here or in
     * onRequestPermissionsResult, both flags are true and the monitor's next pass moves on.
     */
    private void show_WRITE_EXTERNAL_STORAGE_Permission(){
        String permission= Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int requestCode=this.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_STATE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String str_title=this.getResources().getString(R.string.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_STATE_title);
                String str_body=this.getResources().getString(R.string.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_STATE_body);
                showExplanation(str_title, str_body, permission, requestCode);
            } else {
                requestPermission(permission, requestCode);
            }
        } else {
            Storage_Permission_flag=true;
        }
    }

    /**
     * Any denial, or a cancelled request with empty result arrays, finishes the splash screen; an
     * audio grant goes on to the storage request.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_AUDIO_RECORD_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    show_WRITE_EXTERNAL_STORAGE_Permission();
                    AUDIO_Permission_flag=true;
                } else {
                    AUDIO_Permission_flag=false;
                    finish();

                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_STATE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Storage_Permission_flag=true;
                } else {
                    Storage_Permission_flag=false;
                    finish();

                }
                break;
            }
        }
    }


    /**
     * Shows the rationale with a single OK button; the permission is requested only when OK is
     * pressed, and until then the monitor keeps polling.
     */
    private void showExplanation(String permissionName, String permissionText, final String permission, final int permissionRequestCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(permissionName)
            .setMessage(permissionText)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    requestPermission(permission, permissionRequestCode);
                }
            });
        builder.create().show();
    }

    /**
     * Requests one permission; the grant or denial returns to onRequestPermissionsResult with the
     * same code.
     */
    private void  requestPermission(String permission, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
            new String[]{permission},
            permissionRequestCode);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The permission monitor restarts itself, so it stops with the screen.
        if (cnt != null) cnt.cancel();
    }

    ////----- test is Permission given--------
    private void start_Permission_monitor(){
        // A 1 ms timer used as a poll: each pass restarts the spinning wheel animation and shows
        // the status line, and while either permission flag is false the timer starts itself
        // again. This repeats until both are granted or onDestroy cancels it.
        cnt=new CountDownTimer(1, 1) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.rotateandpulse);
                cog_solid_white_wheel.startAnimation(anim);
                splash_comment.setVisibility(View.VISIBLE);
                cog_solid_white_wheel.setVisibility(View.VISIBLE);
                if (AUDIO_Permission_flag&&Storage_Permission_flag){
                    // With both permissions, routing goes by sign-in state and language: not
                    // signed in leads to relogin; no user row leads to logout; a language chosen
                    // this run ("uk" or "ru") is applied, then MainActivity opens through the
                    // callback; else a stored language other than null or the text "null" is
                    // applied the same way; otherwise MainActivity opens at once.
                    splash_comment.setText(this_context.getResources().getString(R.string.message_wait_auth));


                    if (!mAuthentication.check()){
                        relogin_Firebase();
                    }else{
                        StartMainActivityClass callback=new StartMainActivityClass();
                        if (mAuthentication.userRow==null){
                            mAuthentication.logout(null);
                        } else if (current_langlocale!=null && (current_langlocale.equals("uk") || current_langlocale.equals("ru"))){
                            mycl_lang_locale.setApplicationLocale(current_langlocale,null, callback);
                        } else{
                            //---языки и локаль-----
                            if (mAuthentication.userRow!=null && mAuthentication.userRow.get("lang")!=null && !mAuthentication.userRow.get("lang").equals("null")) {
                                mycl_lang_locale.setApplicationLocale(mAuthentication.userRow.get("lang"),null, callback);
                            }else{
                                start_MainActivity();
                            }
                        }
                    }
                }else {
                    // --- that is mean - there are not permissions from user!
                    cnt.start();
                }

            }
        }.start();
    }


    /**
     * Starts MainActivity with an intent built on the application context; the splash activity
     * itself is not finished here.
     */
    public void start_MainActivity(){
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        this_context.startActivity(intent);
    }




    /**
     * Asks the server for startv4 data: the URL is composed from the user's u5code, the command
     * "startv4" and "num:10", and the response goes to HandlerRunPreload_all_pages_step1_startv4.
     */
    public class RunPreload_all_pages_step1_startv4 implements Myin_callback_interface{
        @Override
        public void callback(String... results) {
            Log.d(tag, "RunPreload_all_pages_step1_startv4");
            HandlerRunPreload_all_pages_step1_startv4 handler = new HandlerRunPreload_all_pages_step1_startv4();
            String url="";
            Mycl_remoteRequests call_remoteRequests = new Mycl_remoteRequests(SplashActivity.this.this_context, mAuthentication.u5code, handler);

            int num2load=10;
            url=url_commander.compose_url(mAuthentication.u5code,"startv4", "num:"+num2load);
            call_remoteRequests.execute(url, mAuthentication.u5code);

        }
    }

    /**
     * Creates a fresh Mycl_data_v2 for each response, feeds the first result to input_startv3 and
     * then preloads pages, which ends in MainActivity; a null result stops the chain here.
     */
    public class HandlerRunPreload_all_pages_step1_startv4 implements Myin_callback_interface{
        @Override
        public void callback(String... results) {
            mycl_Data_v2 = new Mycl_data_v2(SplashActivity.this.this_context);
            if (results!=null){
                mycl_Data_v2.input_startv3(results[0], true);

                //result of loading
                StartMainActivityClass callback=new StartMainActivityClass();
                preload_all_pages(callback);
            }
        }
    }



    /**
     * Starts the phrase, movie and task loads, then checks their progress maps with a
     * self-restarting 1 ms timer kept on mycl_Data_v2. An entry counts as loaded when its value is
     * 1.
     */
    public void preload_all_pages(Myin_callback_interface callback){
        //Load_toCache all pages
        mycl_Data_v2.remote_load_and_save_phrases();
        mycl_Data_v2.remote_load_and_save_movies();
        mycl_Data_v2.remote_load_and_save_tasks();
        int div=1; // this value is used to avoid divider by zero.

        mycl_Data_v2.countDownTimerpreload_all_pages=new CountDownTimer(1, 1) {
            @Override
            public void onTick(long l) {
            }
            @Override
            public void onFinish() {
                // The flag is cleared at the start of each pass and set again by any entry not yet
                // 1, so it ends true only while something is still loading.
                mycl_Data_v2.flag_countDownTimerpreload_all_pages=false; // try to set is fale and go on


                int value_preloaded=0;
                int value_preloaded_count=mycl_Data_v2.preloaded_phrases.size()+mycl_Data_v2.preloaded_movies.size()+mycl_Data_v2.preloaded_tasks.size();

                for(int key: mycl_Data_v2.preloaded_phrases.keySet()){
                    if (mycl_Data_v2.preloaded_phrases.get(key)==1){
                        value_preloaded++;
                    }else{ // in this case is not all are loaded
                        mycl_Data_v2.flag_countDownTimerpreload_all_pages=true;
                    }
                }

                for(int key: mycl_Data_v2.preloaded_movies.keySet()){
                    if (mycl_Data_v2.preloaded_movies.get(key)==1){
                        value_preloaded++;
                    }else{ // in this case is not all are loaded
                        mycl_Data_v2.flag_countDownTimerpreload_all_pages=true;
                    }
                }

                for(int key: mycl_Data_v2.preloaded_tasks.keySet()){
                    if (mycl_Data_v2.preloaded_tasks.get(key)==1){
                        value_preloaded++;
                    }else{ // in this case is not all are loaded
                        mycl_Data_v2.flag_countDownTimerpreload_all_pages=true;
                    }
                }



                // Integer percentage of loaded entries, e.g. 7 of 9 gives 700/9 = 77, shown as
                // "77%". With all three maps empty the divisor falls back to 1, "0%" is shown, and
                // the flag stays false, so the callback runs at once.
                String comment = Integer.toString(  Math.round((value_preloaded*100)/Math.max(value_preloaded_count, div) ) )+"%";
                splash_comment.setText(SplashActivity.this.this_context.getResources().getString(R.string.preload_data) + " " + comment );

                if (mycl_Data_v2.flag_countDownTimerpreload_all_pages){
                    mycl_Data_v2.countDownTimerpreload_all_pages.start();
                }else{
                    //result of loading
                    if (callback!=null){
                        callback.callback();
                    }
                }
            }
        }.start();
    }



    /**
     * Ignores whatever results it gets and opens MainActivity; passed to the locale setter and to
     * the preload poll.
     */
    public class StartMainActivityClass implements Myin_callback_interface{
        @Override
        public void callback(String... results) {
            //result of loading
            start_MainActivity();
        }
    }

    /////-----choose user language  ----
    public class StartLangLocalequestion{
        /**
         * A language already chosen this run is saved into the user row, written to file and
         * passed with u5code to setCurrentLangLocale before MainActivity opens. Otherwise the
         * picker is shown and the same save happens on selection. Unlike start_select_lang, this
         * picker neither re-inflates the layout nor changes step_num.
         */
        public void start(){
            // задано ли в языка по умолчанию
            // если нет то запросить язык
            if (current_langlocale!=null && (current_langlocale.equals("uk") || current_langlocale.equals("ru"))){
                // в этом варианте записываем в это значение в userRow
                mAuthentication.userRow.put("lang", current_langlocale);
                mAuthentication.writeToFileCurrentUserrow();
                mycl_lang_locale.setCurrentLangLocale(current_langlocale, mAuthentication.u5code);
                start_MainActivity();
        } else {
            findViewById(R.id.splash_wheel_row).setVisibility(View.GONE);
            select_lang_uk = findViewById(R.id.select_lang_uk);
            select_lang_uk.setText(Html.fromHtml("\uD83C\uDDFA\uD83C\uDDE6 <b> Українська</b>"));
            select_lang_ru = findViewById(R.id.select_lang_ru);
            select_lang_ru.setText(Html.fromHtml("\uD83C\uDDF7\uD83C\uDDFA <b> Русский</b>"));
            findViewById(R.id.select_lang_layout).setVisibility(View.VISIBLE);
            rGroup = findViewById(R.id.select_lang_radiogroup);
            rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup rg, int checkedId)
                {
                    // Only the two known buttons act; any other checked id saves nothing and the
                    // picker stays up.
                    RadioButton rb = rGroup.findViewById(rGroup.getCheckedRadioButtonId());

                    if (rb.getId()==select_lang_uk.getId()){
                        // в этом варианте записываем в это значение в userRow
                        mAuthentication.userRow.put("lang", "uk");
                        mAuthentication.writeToFileCurrentUserrow();
                        mycl_lang_locale.setCurrentLangLocale("uk", mAuthentication.u5code);
                        start_MainActivity();
                    } else
                    if (rb.getId()==select_lang_ru.getId()){
                        // в этом варианте записываем в это значение в userRow
                        mAuthentication.userRow.put("lang", "ru");
                        mAuthentication.writeToFileCurrentUserrow();
                        mycl_lang_locale.setCurrentLangLocale("ru", mAuthentication.u5code);
                        start_MainActivity();
                    }
                }
            });
            }
        }
    }






}
