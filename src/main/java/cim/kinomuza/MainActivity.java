/*
 * Runs the app's main screen. After a login check it loads the start data, then fills four paged
 * lists (phrases, ratings, movies and tasks) and a grid of theme buttons, with tabs to switch
 * between them. It also builds a side drawer showing the user's level, package, rating and
 * balance. The shared loading flag makes server work take turns: page loads, the update poll and
 * the full reload each set it false before starting, and their callbacks set it true again. Paging
 * follows a before/callback pair: before appends a placeholder footer row, and callback removes it
 * and appends the fetched page.
 */
package cim.kinomuza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
 /**
  * Request codes for startActivityForResult. TO_TASK_TAB_ACTIVITY_FOR_RESULT is compared with the
  * result code, not the request code, in onActivityResult.
  */
 static final int MESSAGES_ACTIVITY_FOR_RESULT = 333;
 static final int START_SEARCH_BASKET_ACTIVITY = 1;
 static final int TASK_ACTIVITY_FOR_RESULT = 111;
 static final int TO_TASK_TAB_ACTIVITY_FOR_RESULT = 444;

 String tag = "test333";

 public Bundle b;
 public RecyclerView recyclerView;
 public PhrasesList phrasesList;
 public PhrasesAdapter mAdapter;

 public Mycl_authentication mAuthentication;
 public Mycl_lang_locale mycl_lang_locale;
 public Mycl_data mycl_Data;
 public Mycl_data_v2 mycl_Data_v2;
 /**
  * These four flags record that each list's touch and scroll listeners are attached. The prepare
  * methods run again on every full reload and must not add a second set.
  */
 public Boolean prepare_recyclerView_startflag = false;
 public Boolean prepare_recyclerView_ratings_startflag = false;
 public Boolean prepare_recyclerView__movies_startflag = false;
 public Boolean prepare_recyclerView__tasks_startflag = false;
 /**
  * Set once the start data has arrived. onStart calls startAll only while it is false, and the
  * language and logout drawer items clear it.
  */
 public Boolean allready_start = false;
 /**
  * Single lock shared by paging, the update poll, the full reload and the language reset. Each
  * takes it by setting false, and its callback releases it by setting true, so these requests do
  * not overlap.
  */
 public boolean loading = true;
 /**
  * Set in onActivityResult and cleared at the end of onResume. The resume that follows a returned
  * result therefore skips the banner roll and the phrase refresh.
  */
 public Boolean onActivityResult = true;
 public LinearLayout content_main_wrap;

 public RecyclerView recyclerView_ratings;
 public RatingsList ratingsList;
 public RatingAdapter mAdapter_rating;

 public RecyclerView recyclerView_movies;
 public MoviesList moviesList;
 public MovieAdapter mAdapter_movies;

 public RecyclerView recyclerView_tasks;
 public TasksList tasksList;
 public TaskAdapter mAdapter_tasks;

 public RelativeLayout big_banner_wrap;

 public RelativeLayout themes_layout_Wrap;
 public LinearLayout themes_layout_inScrollView;
 public ProgressBar themes_layout_progressbar;
 /**
  * Each entry is a one-key map from theme id to theme title. Callback_prepare_themes builds it and
  * draw_themes reads it.
  */
 public java.util.List<Map<String, String>> themesList;

 private float density;
 private float screenwidth;
 private float screenheight;
 private Animation rotate360_anim;

 /**
  * Static handle to the current instance, overwritten by each onCreate.
  */
 public static Activity mainActivity;
 public Context this_context;
 public Map<String,String> userRow;

 public LinearLayout banner_2buy;
 public LinearLayout banner_2close;

 public LinearLayout banner_etrenal_wrap;
 public AdView adExtrernalViewBanner;
 public LinearLayout banner_extrenal_2close;

 public FloatingActionButton fab;

 public LinearLayout blank_layout_Wrap;
 public TextView blank_layout_StatusText;

 public CountDownTimer update_monitoring1;
 public CountDownTimer update_monitoring2;

 public CountDownTimer refreshbunner;

 public CountDownTimer ct_waiting_for_reloading;

 public AlertDialog dialog_new_Object;
 public AlertDialog.Builder dialog_new_Object_builder1;


 public Drawer profileDrawer;

 private Dialog dialog1;
 private Dialog dialog2;

 public LinearLayout progressBar_wrap;


 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  this_context=this;
  mainActivity=this;
  url_commander = new Mycl_url_commander();

  mAuthentication=new Mycl_authentication(this_context);

  mycl_lang_locale=new Mycl_lang_locale(this_context);
  // The saved user's language is applied before the layout is inflated, so the resources read
  // below resolve in that locale. With a user code present, the installed version name (or "?"
  // when it cannot be read) is also sent in a "save_v_v2" request that has no callback.
  if((mAuthentication.userRow!=null && mAuthentication.userRow.get("lang")!=null)){
   mycl_lang_locale.setApplicationLocale(mAuthentication.userRow.get("lang"),null,null);

   if(mAuthentication.u5code!=null) {
    String version="?";
    try {
     version = this_context.getPackageManager().getPackageInfo(this_context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
     e.printStackTrace();
    }
    Mycl_remoteRequests mycl_remoteRequests=new Mycl_remoteRequests(this_context,mAuthentication.u5code,null);
    mycl_remoteRequests.execute(url_commander.compose_url(mAuthentication.u5code,"save_v_v2",version),mAuthentication.u5code);
   }
  }

  setContentView(R.layout.activity_main);
  setTitle(getResources().getString(R.string.app_name));
  MobileAds.initialize(this_context, "ca-app-pub-0000000000000000~0000000000");
  fab=findViewById(R.id.fab);

  mycl_Data=new Mycl_data(MainActivity.this);
  mycl_Data_v2=new Mycl_data_v2(MainActivity.this);



      themes_layout_Wrap=findViewById(R.id.themes_layout_Wrap);
      themes_layout_inScrollView=findViewById(R.id.themes_layout_inScrollView);
      themes_layout_progressbar=findViewById(R.id.themes_layout_progressbar);

  blank_layout_Wrap=findViewById(R.id.blank_layout_Wrap);

   kinomuza_main_screen=findViewById(R.id.kinomuza_main_screen);
   content_main_wrap=findViewById(R.id.content_main_wrap);


  blank_layout_StatusText=findViewById(R.id.blank_layout_StatusText);


  themesList = new ArrayList<Map<String,String>>();

  // density converts the dp sizes in draw_themes into pixels. Width gets 0.5 added before
  // draw_themes rounds half of it.
  Display display = getWindowManager().getDefaultDisplay();
  DisplayMetrics outMetrics = new DisplayMetrics();
  display.getMetrics(outMetrics);
  density  = getResources().getDisplayMetrics().density;
  screenwidth = outMetrics.widthPixels + 0.5f;
  screenheight = outMetrics.heightPixels;

  big_banner_wrap=findViewById(R.id.big_banner_wrap);
  adExtrernalViewBanner=findViewById(R.id.external_banner2);
  init_external__bunner();
 }

 /**
  * Loads an ad into the full-screen banner and hides the app bar screen and the add button until
  * the close control is tapped. It reassigns the shared banner_2close field to this overlay's
  * close view, so later code using that field reaches this control.
  */
 private void show_external_banner2(){
  AdRequest adRequest = new AdRequest.Builder()
          .build();
  adExtrernalViewBanner.loadAd(adRequest);
  big_banner_wrap.setVisibility(View.VISIBLE);

  kinomuza_main_screen.setVisibility(View.GONE);
  fab.setVisibility(View.GONE);

  banner_2close=findViewById(R.id.banner_2close2);
  banner_2close.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    big_banner_wrap.setVisibility(View.GONE);
    kinomuza_main_screen.setVisibility(View.VISIBLE);
    fab.setVisibility(View.VISIBLE);
   }
  });
 }


 public int RESULT_NEW_SESSION=300;
 public  int RESULT_CHANGE_LANGUAGE=400;

 @Override
 protected void onDestroy() {
  super.onDestroy();
  // The poll and the task rows' sliders restart themselves, so they stop with the screen.
  if(update_monitoring2!=null) update_monitoring2.cancel();
  if(mAdapter_tasks!=null) mAdapter_tasks.cancel_timers();
 }

 @Override
 public void onStart() {
  super.onStart();
  if(!allready_start){
   startAll();
  }
 }

 @Override
 public void onResume() {
  super.onResume();
  // Any flag set on the launching intent is taken as a request to rebuild. The phrase list is
  // emptied, its cached pages are deleted, page 0 is fetched again through PhrasesPage_Rebuild,
  // and the stored user row is re-read.
  if(getIntent().getFlags()>0) {
   Log.d(tag, "this.getIntent().getFlags()>0");
   if(mAdapter!=null && mAdapter.phrasesList!=null){
    // Removing from the end keeps the remaining indexes valid while the list shrinks.
    for(int i=mAdapter.phrasesList.size()-1;i>=0;i--){
     mAdapter.phrasesList.remove(i);
    }
    mAdapter.notifyDataSetChanged();
    mAuthentication.deleteFrom_cach_by_regex("^phrases_page\\d+$");
    PhrasesPage_Rebuild phrasesPage_Rebuild=new PhrasesPage_Rebuild();
    phrasesPage_Rebuild.before();
    mycl_Data_v2.remote_PhrasesPage2(phrasesPage_Rebuild,0);
    mAuthentication.readFromFileUserrow();
   }
  }else {
   if (allready_start && !onActivityResult) {
    Log.d(tag, "allready_start && !onActivityResult");
    // getRandomNumber(0,5) picks one of six values, so the full-screen ad appears on about one
    // such resume in six.
    Integer showBanner=getRandomNumber(0,5);
    if(showBanner==3) {
     show_external_banner2();
    }
     // cpos counts only real phrases and skips the "admob" rows inserted between them, so it
     // matches positions in the stored pages. last_page makes each page load once while
     // consecutive phrases fall in the same page.
     int cpos = 0;
     int last_page=99999;
     for (int b = 0; b < mAdapter.phrasesList.size(); b++) {
      Log.d(tag, mAdapter.phrasesList.get(b).get_phraseIdstr());
      if (mAdapter.phrasesList.get(b).get_phraseIdstr() != "admob") {
       int num_page = mycl_Data_v2.get_page_num(cpos);
       if(last_page!=num_page){
        mycl_Data_v2.load_PhrasesPage(null, cpos);
         last_page=num_page;
       }
       // Example: if get_page_num returns 3 for cpos 45 and mycl_Data_v2.num_page is 20, the page
       // key becomes "2" and pos_in_page is 45 - 20*2 = 5. Only the average result and the attempt
       // count are copied back into the shown row.
       num_page=num_page-1;
       int pos_in_page = cpos - mycl_Data_v2.num_page * num_page;
       if (mycl_Data_v2.pagesPhrasesList != null) {
        if (mycl_Data_v2.pagesPhrasesList.get(Integer.toString(num_page)) != null) {
         if (mycl_Data_v2.pagesPhrasesList.get(Integer.toString(num_page)).get(pos_in_page) != null) {
          mAdapter.phrasesList.get(b).set_average_result(mycl_Data_v2.pagesPhrasesList.get(Integer.toString(num_page)).get(pos_in_page).get_average_result());
          mAdapter.phrasesList.get(b).set_number_of_attempts(mycl_Data_v2.pagesPhrasesList.get(Integer.toString(num_page)).get(pos_in_page).get_number_of_attempts());
         }
        }
       }
       cpos++;
      }
     }
     mAdapter.notifyDataSetChanged();
    }
   }
   onActivityResult=false;
  }

  /**
   * Both bounds are inclusive: for 0 and 5 this is nextInt(6), giving 0 to 5.
   */
  private int getRandomNumber(int min, int max) {
   return (new Random()).nextInt((max - min) + 1) + min;
  }

 /**
  * Shows the spinner and asks the server for all themes. Callback_prepare_themes hides the
  * spinner, resets the tab strip's alpha to 1 and draws the buttons.
  */
 public void prepare_themes(){
  themes_layout_progressbar.setVisibility(View.VISIBLE);
      Callback_prepare_themes callback_prepare_themes= new Callback_prepare_themes();
      Mycl_remoteRequests mycl_remoteRequests=new Mycl_remoteRequests(this_context,mAuthentication.u5code,callback_prepare_themes);
      mycl_remoteRequests.execute(url_commander.compose_url(mAuthentication.u5code,"get_all_themes"),mAuthentication.u5code);
 }
 public class Callback_prepare_themes implements  Myin_callback_interface{
  @Override
  public void callback(String... params) {
   themes_layout_progressbar.setVisibility(View.GONE);
   tabs.setAlpha(1);
   try {
    // Each theme becomes a one-entry map of id to title, in a list emptied first (a reload asks
    // again). A parse error keeps the themes read before it, and draw_themes still runs.
    themesList.clear();
    JSONArray j_array = new JSONArray(params[0]);
         for (int i = 0; i < j_array.length(); i++) {
          JSONObject jo_inside = j_array.getJSONObject(i);
          Map<String, String> theme_row = new ArrayMap<String, String>();
          theme_row.put(jo_inside.getString("id"), jo_inside.getString("trans"));
          themesList.add(theme_row);
         }
      } catch (Exception es) {
      }
      draw_themes();
 }
  }

 /**
  * Lays out the theme buttons two per TableRow. Example: density 2 and screenwidth 1080.5 give 16
  * px of padding, a width of round(540.25 - 32) = 508 px and 8 px top and bottom margins. The left
  * button of each row also gets a 16 px right margin.
  */
 public void draw_themes(){
  themes_layout_inScrollView.removeAllViews();
  TableRow theme_row = new TableRow(this_context);
  LinearLayout.LayoutParams lp_TableRow = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  int theme_btn_padding=4*2;
  int theme_btn_padding_px = Math.round(theme_btn_padding * density);
  int theme_btn_width = Math.round(screenwidth / 2 - theme_btn_padding_px * 2);
  int theme_btn_height = Math.round(4 * density);
  TableRow.LayoutParams lp_theme_btn1 = new TableRow.LayoutParams(theme_btn_width,
          TableRow.LayoutParams.MATCH_PARENT);
  TableRow.LayoutParams lp_theme_btn2 = new TableRow.LayoutParams(theme_btn_width,
          TableRow.LayoutParams.MATCH_PARENT);
  lp_theme_btn1.setMargins(0, theme_btn_height, theme_btn_padding_px, theme_btn_height);
  lp_theme_btn2.setMargins(0, theme_btn_height, 0, theme_btn_height);
  // Ten fixed background colours, used in order and wrapping back to the first after the tenth
  // button.
  List<String> theme_colors=new ArrayList<>();
  theme_colors.add("#F44336");
  theme_colors.add("#009688");
  theme_colors.add("#00BCD4");
  theme_colors.add("#FF5722");
  theme_colors.add("#4CAF50");
  theme_colors.add("#E91E63");
  theme_colors.add("#03A9F4");
  theme_colors.add("#FF9800");
  theme_colors.add("#9C27B0");
  theme_colors.add("#8BC34A");
  int theme_color_i=0;
  String theme_key;
  String theme_text;
  int theme_i=1;
  for(int i=0;i<themesList.size();i++){
    // The theme id is both the map's only key and the button's view id, so it must parse as an
    // int. The click listener reads it back with getId and passes it as a string to
    // SearchActivity.
    theme_key = themesList.get(i).keySet().iterator().next();
    theme_text = themesList.get(i).get(theme_key);
	   Button theme_btn=new Button(this_context);
    theme_btn.setTextColor(Color.parseColor("#ffffff"));
    theme_btn.setBackgroundColor(Color.parseColor(theme_colors.get(theme_color_i)));
    theme_btn.setTextSize(17);
    theme_btn.setPadding(theme_btn_padding_px,theme_btn_padding_px,theme_btn_padding_px,theme_btn_padding_px);
    theme_btn.setId(Integer.parseInt(theme_key));
    theme_btn.setText(theme_text);
    theme_btn.setGravity(Gravity.CENTER);
    theme_btn.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View view) {
      int theme_id=view.getId();
      Intent intent_for_theme = new Intent(getApplicationContext(), SearchActivity.class);
      Bundle extras = new Bundle();
      extras.putString("get_phrses_by_theme",Integer.toString(theme_id));
      intent_for_theme.putExtras(extras);
      this_context.startActivity(intent_for_theme);

     }
    });
    // theme_i alternates between 1 and 2: a 1 starts a new row, and a row is attached after its
    // second button or after the last theme. An odd count of themes therefore ends with a
    // one-button row.
    if(theme_i==1) {
     theme_btn.setLayoutParams(lp_theme_btn1);
     theme_row = new TableRow(this_context);
     theme_row.setLayoutParams(lp_TableRow);
     theme_row.setOrientation(LinearLayout.HORIZONTAL);
    }else{
     theme_btn.setLayoutParams(lp_theme_btn2);
    }
    theme_row.addView(theme_btn);
    if(theme_i==2 || i==themesList.size()-1 ){
     themes_layout_inScrollView.addView(theme_row);
    }
    if(theme_i==1){
     theme_i=2;
    }else{
     theme_i=1;
    }
    if(theme_color_i<theme_colors.size()-1){
     theme_color_i++;
    }else{
     theme_color_i=0;
    }
   }

 }




 /**
  * If the stored login fails the check, the activity finishes. Otherwise it closes the splash
  * screen, builds the drawer and requests the start data while Startv3_Before_Finish shows a
  * progress overlay. Any exception on this path, for example a missing splash instance, restarts
  * the app through its launch intent.
  */
 private void startAll() {
  if(!allready_start){
  if(!mAuthentication.check()){
   Log.d(tag, "MainActivity is not authorid :((");
   this.finish();
  }else{
   try {
    SplashActivity.splash.finish();
    materialDrawerInit(mAuthentication.userRow);
    Startv3_Before_Finish startv3BeforeFinish=new Startv3_Before_Finish();
    startv3BeforeFinish.before();
    mycl_Data_v2.load_startv3(startv3BeforeFinish);
   }catch (Exception e){
    Log.e(tag, e.getLocalizedMessage());
    restartAppliation();
   }
  }
 }

 }

 /**
  * Starts the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP. This activity itself is not
  * finished here.
  */
 public void restartAppliation(){
  Intent i = getBaseContext().getPackageManager()
          .getLaunchIntentForPackage(getBaseContext().getPackageName());
  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  startActivity(i);
 }

 /**
  * Builds a new adapter on page "0" after insertAdmob adds ad rows. The divider is added only when
  * none exists, and the listeners only on the first call, because this view keeps them across
  * reloads. The listeners read the mAdapter field, so they always act on the newest adapter.
  */
 public void prepare_recyclerView()
 {
  Log.d(tag, "prepare_recyclerView");
  phrasesList=mycl_Data_v2.insertAdmob(mycl_Data_v2.pagesPhrasesList.get("0"));

  recyclerView = findViewById(R.id.my_recycler_view);
  mAdapter = new PhrasesAdapter(phrasesList,this_context,mAuthentication.u5code);
  if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 16));

  RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
  recyclerView.setLayoutManager(mLayoutManager);
  recyclerView.setItemAnimator(new DefaultItemAnimator());
  recyclerView.setAdapter(mAdapter);
  if(!prepare_recyclerView_startflag){
  recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
   @Override
   public void onClick(View view, final int position) {
    try {
     Log.d(tag, "prepare_recyclerView -- addOnItemTouchListener");
     Phrase phrase = mAdapter.phrasesList.get(position);
     // Ad rows carry the id "admob" and open nothing. A phrase row opens OnePhraseActivity with
     // its id under "iid". An error here restarts the app.
     if (!phrase.get_phraseIdstr().equals("admob")) {
      Intent intent = new Intent(getApplicationContext(), OnePhraseActivity.class);
      Bundle extras = new Bundle();
      extras.putString("iid", phrase.get_phraseIdstr());
      intent.putExtras(extras);
      startActivity(intent);
     }
    }catch (Exception e){
     Log.e(tag, e.getLocalizedMessage());
     restartAppliation();
    }
   }
   @Override
   public void onLongClick(View view, int position) {
   }
  }));

  recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
   @Override
   public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    super.onScrollStateChanged(recyclerView, newState);
   }
   @Override
   public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    // Example of the end test: 8 attached children from first position 12 against 20 items gives
    // 20 >= 20. If the total row count is above 20, the next page is then requested at offset 20.
    // Clearing loading first stops further scroll events from asking again until the page arrives.
    if (loading) {
     if (dy > 0) //check for scroll down
     {
      int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
      int totalItemCount = recyclerView.getLayoutManager().getItemCount();
      int pastVisiblesItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
      if ((visibleItemCount + pastVisiblesItems) >= totalItemCount ) {
       if(totalItemCount < mycl_Data_v2.phrasesList_num_rows) {
        loading = false;
        Log.d(tag, " Reached Last Item");
        PhrasesPage_Before_Finish phrasesPage_Before_Finish = new PhrasesPage_Before_Finish();
        phrasesPage_Before_Finish.before();

        mycl_Data_v2.load_PhrasesPage(phrasesPage_Before_Finish, totalItemCount);
       }
      }
     }
    }
   }
  });}
  mAdapter.notifyDataSetChanged();
  prepare_recyclerView_startflag=true;

 }

 /**
  * Works like the phrase list but without ad rows or a touch listener. The scroll test has no
  * row-count limit, so reaching the end always requests another ratings page at the current item
  * count.
  */
 public void prepare_recyclerView_rating()
 {
  ratingsList=mycl_Data_v2.pagesRatingsList.get("0");
  recyclerView_ratings = findViewById(R.id.my_recycler_view_ratings);
  mAdapter_rating = new RatingAdapter(ratingsList,this_context,mAuthentication.u5code);
  if (recyclerView_ratings.getItemDecorationCount() == 0) recyclerView_ratings.addItemDecoration(new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 16));

  RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
  recyclerView_ratings.setLayoutManager(mLayoutManager);
  recyclerView_ratings.setItemAnimator(new DefaultItemAnimator());
  recyclerView_ratings.setAdapter(mAdapter_rating);
  if(!prepare_recyclerView_ratings_startflag){
  recyclerView_ratings.addOnScrollListener(new RecyclerView.OnScrollListener() {
   @Override
   public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    super.onScrollStateChanged(recyclerView, newState);
   }
   @Override
   public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

    if (loading) {
     if (dy > 0) //check for scroll down
     {
      int visibleItemCount = recyclerView_ratings.getLayoutManager().getChildCount();
      int totalItemCount = recyclerView_ratings.getLayoutManager().getItemCount();
      int pastVisiblesItems = ((LinearLayoutManager) recyclerView_ratings.getLayoutManager()).findFirstVisibleItemPosition();
      if ((visibleItemCount + pastVisiblesItems) >= totalItemCount ) {
       loading = false;
       RatingsPage_Before_Finish ratingsPage_before_finish=new RatingsPage_Before_Finish();
       ratingsPage_before_finish.before();
       mycl_Data_v2.remote_RatingsPage(ratingsPage_before_finish,"",totalItemCount);
      }
     }
    }
   }
  });}
  prepare_recyclerView_ratings_startflag=true;
  mAdapter_rating.notifyDataSetChanged();

 }

 /**
  * A tap only stores the tapped position and view on the adapter, which acts on them. Paging stops
  * once the item count reaches mycl_Data_v2.moviesList_num_rows.
  */
 public void prepare_recyclerView_movies()
 {
  moviesList=mycl_Data_v2.pagesMoviesList.get("0");
  recyclerView_movies = findViewById(R.id.my_recycler_view_movies);
  mAdapter_movies = new MovieAdapter(moviesList,this_context,mAuthentication.u5code);
  if (recyclerView_movies.getItemDecorationCount() == 0) recyclerView_movies.addItemDecoration(new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 16));

  RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
  recyclerView_movies.setLayoutManager(mLayoutManager);
  recyclerView_movies.setItemAnimator(new DefaultItemAnimator());
  recyclerView_movies.setAdapter(mAdapter_movies);

  if(!prepare_recyclerView__movies_startflag){
  recyclerView_movies.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView_movies, new RecyclerTouchListener.ClickListener() {
   @Override
   public void onClick(android.view.View view, int position) {
    mAdapter_movies.clickPosition=position;
    mAdapter_movies.clickView=view;
   }

   @Override
   public void onLongClick(View view, int position) {}

  }));


 recyclerView_movies.addOnScrollListener(new RecyclerView.OnScrollListener() {
   @Override
   public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    super.onScrollStateChanged(recyclerView, newState);
   }
   @Override
   public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

    if (loading) {
     if (dy > 0) //check for scroll down
     {
      int visibleItemCount = recyclerView_movies.getLayoutManager().getChildCount();
      int totalItemCount = recyclerView_movies.getLayoutManager().getItemCount();
      int pastVisiblesItems = ((LinearLayoutManager) recyclerView_movies.getLayoutManager()).findFirstVisibleItemPosition();
      if ((visibleItemCount + pastVisiblesItems) >= totalItemCount ) {
       if(totalItemCount < mycl_Data_v2.moviesList_num_rows) {
        loading = false;
        Log.d(tag, " Reached Last Item movie");
        MoviesPage_Before_Finish moviesPage_Before_Finish = new MoviesPage_Before_Finish();
        moviesPage_Before_Finish.before();
        mycl_Data_v2.load_MoviesPage(moviesPage_Before_Finish, totalItemCount);

       }
      }
     }
    }
   }
  });
  }
  prepare_recyclerView__movies_startflag=true;
  mAdapter_movies.notifyDataSetChanged();

 }

 /**
  * Works like the movie list but without a divider, and paging is bounded by tasksList_num_rows.
  * onActivityResult also rebuilds it after a task screen reports back.
  */
 public void prepare_recyclerView_task()
 {
  tasksList=mycl_Data_v2.pagesTasksList.get("0");
  recyclerView_tasks = findViewById(R.id.my_recycler_view_tasks);
  mAdapter_tasks = new TaskAdapter(tasksList,this_context,mAuthentication.u5code);

  RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
  recyclerView_tasks.setLayoutManager(mLayoutManager);
  recyclerView_tasks.setItemAnimator(new DefaultItemAnimator());
  recyclerView_tasks.setAdapter(mAdapter_tasks);

  if(!prepare_recyclerView__tasks_startflag){
  recyclerView_tasks.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView_tasks, new RecyclerTouchListener.ClickListener() {
   @Override
   public void onClick(android.view.View view, int position) {
    mAdapter_tasks.clickPosition=position;
    mAdapter_tasks.clickView=view;
   }

   @Override
   public void onLongClick(View view, int position) {}

  }));

  recyclerView_tasks.addOnScrollListener(new RecyclerView.OnScrollListener() {
   @Override
   public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    super.onScrollStateChanged(recyclerView, newState);
   }
   @Override
   public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

    if (loading) {
     if (dy > 0) //check for scroll down
     {
      int visibleItemCount = recyclerView_tasks.getLayoutManager().getChildCount();
      int totalItemCount = recyclerView_tasks.getLayoutManager().getItemCount();
      int pastVisiblesItems = ((LinearLayoutManager) recyclerView_tasks.getLayoutManager()).findFirstVisibleItemPosition();
      if ((visibleItemCount + pastVisiblesItems) >= totalItemCount ) {
       if(totalItemCount < mycl_Data_v2.tasksList_num_rows) {
       loading = false;
        TasksPage_Before_Finish tasksPage_before_finish=new TasksPage_Before_Finish();
       tasksPage_before_finish.before();
       mycl_Data_v2.load_TasksPage(tasksPage_before_finish,totalItemCount);
       }
      }
     }
    }
   }
  });
 }
  prepare_recyclerView__tasks_startflag=true;
  mAdapter_tasks.notifyDataSetChanged();

 }






 /**
  * before appends an empty Task as the footer row while a page loads. callback removes that last
  * row again.
  */
 public class TasksPage_Before_Finish implements CallbackHandler {
  @Override
  public void before() {
   mAdapter_tasks.enableFooter(true);
   mAdapter_tasks.tasksList.add(new Task());
  }
  @Override
  public void callback(String... params) {
      Log.d(tag, "TasksPage_Before_Finish = "+params[0]);
      // "goto0" restarts paging: the list is emptied, cached task pages are deleted and page 0 is
      // fetched with a fresh handler. loading stays false on this branch, so other requests stay
      // blocked until that fetch's callback releases it.
      if(params[0].equals("goto0")){
       for(int i=mAdapter_tasks.tasksList.size()-1;i>=0;i--){
        mAdapter_tasks.tasksList.remove(i);
       }
       mAdapter_tasks.notifyDataSetChanged();
       TasksPage_Before_Finish tasksPage_before_finish=new TasksPage_Before_Finish();
       tasksPage_before_finish.before();
       mAuthentication.deleteFrom_cach_by_regex("^tasks_page\\d+$");
       mycl_Data_v2.load_TasksPage(tasksPage_before_finish,0);
      }else {
       // Otherwise params[0] is the key of the fetched page in pagesTasksList, and its rows are
       // appended. A missing key is only logged, and the list then stays without that page.
       loading = true;
       mAdapter_tasks.enableFooter(false);
       mAdapter_tasks.tasksList.remove(mAdapter_tasks.tasksList.size() - 1);
       mAdapter_tasks.notifyDataSetChanged();
       TasksList tasksList;
       if (params != null) {
        if (params[0] != null) {
         if (params[0] != "") {
          if (mycl_Data_v2.pagesTasksList.get(params[0]) != null) {
           tasksList = mycl_Data_v2.pagesTasksList.get(params[0]);
           for (int i = 0; i < tasksList.size(); i++) {
            mAdapter_tasks.tasksList.add(tasksList.get(i));
           }
           mAdapter_tasks.notifyDataSetChanged();
          } else {
           Log.d(tag, "mycl_Data_v2.pagesTasksList.get -> page not found");
          }
         }
        }
       }
      }
     }
  }
 /**
  * The footer is a Phrase whose id is "wheel". The "goto0" handling matches the task handler, and
  * appended pages go through insertAdmob just as page 0 does.
  */
 public class PhrasesPage_Before_Finish implements CallbackHandler {
  @Override
  public void before() {
   mAdapter.enableFooter(true);
   Phrase wheel=new Phrase();
   wheel.set_phraseIdstr("wheel");
   mAdapter.phrasesList.add(wheel);
 }
  @Override
  public void callback(String... params) {
   if(params[0].equals("goto0")){
    for(int i=mAdapter.phrasesList.size()-1;i>=0;i--){
     mAdapter.phrasesList.remove(i);
    }
    mAdapter.notifyDataSetChanged();
    mAuthentication.deleteFrom_cach_by_regex("^phrases_page\\d+$");
    PhrasesPage_Before_Finish phrasesPage_Before_Finish = new PhrasesPage_Before_Finish();
    phrasesPage_Before_Finish.before();
    mycl_Data_v2.load_PhrasesPage(phrasesPage_Before_Finish,0);
   }else {
    loading = true;
    mAdapter.enableFooter(false);
    mAdapter.phrasesList.remove(mAdapter.phrasesList.size() - 1);
    mAdapter.notifyDataSetChanged();
    PhrasesList phrasesList;
    if (params != null) {
     if (params[0] != null) {
      if (params[0] != "") {
       if (mycl_Data_v2.pagesPhrasesList.get(params[0]) != null) {
        phrasesList = mycl_Data_v2.insertAdmob(mycl_Data_v2.pagesPhrasesList.get(params[0]));
        for (int i = 0; i < phrasesList.size(); i++) {
         mAdapter.phrasesList.add(phrasesList.get(i));
        }
        mAdapter.notifyDataSetChanged();
       } else {
        Log.d(tag, "mycl_Data_v2.pagesPhrasesList.get -> page not found");
       }
      }
     }
    }
   }
  }
 }

 /**
  * Used by onResume after the list is emptied. Unlike PhrasesPage_Before_Finish, it has no "goto0"
  * branch, adds no ad rows and reads params[0] without null checks.
  */
 public class PhrasesPage_Rebuild implements CallbackHandler {
  @Override
  public void before() {
   mAdapter.enableFooter(true);
   Phrase wheel=new Phrase();
   wheel.set_phraseIdstr("wheel");
   mAdapter.phrasesList.add(wheel);
  }
  @Override
  public void callback(String... params) {
   loading = true;
   mAdapter.enableFooter(false);
   mAdapter.phrasesList.remove(mAdapter.phrasesList.size() - 1);
   mAdapter.notifyDataSetChanged();
   PhrasesList phrasesList;
   if (mycl_Data_v2.pagesPhrasesList.get(params[0]) != null) {
    phrasesList = mycl_Data_v2.pagesPhrasesList.get(params[0]);
    for (int i = 0; i < phrasesList.size(); i++) {
     mAdapter.phrasesList.add(phrasesList.get(i));
    }
    mAdapter.notifyDataSetChanged();
   } else {
    Log.d(tag, "mycl_Data_v2.pagesPhrasesList.get -> page not found");
   }
  }
 }

 /**
  * The footer is an empty Rating. There is no "goto0" branch, so every reply is treated as a page
  * key.
  */
 public class RatingsPage_Before_Finish implements CallbackHandler {
  @Override
  public void before() {
   mAdapter_rating.enableFooter(true);
   mAdapter_rating.ratingList.add(new Rating());
  }
  @Override
  public void callback(String... params) {
   loading = true;
   mAdapter_rating.enableFooter(false);
   mAdapter_rating.ratingList.remove(mAdapter_rating.ratingList.size()-1);
   mAdapter_rating.notifyDataSetChanged();
   RatingsList ratingsList;
   if(params!=null){
    if(params[0]!=null){
     if(params[0]!=""){
      if(mycl_Data_v2.pagesRatingsList.get(params[0])!=null){
       ratingsList=mycl_Data_v2.pagesRatingsList.get(params[0]);
       for(int i=0;i<ratingsList.size();i++){
        mAdapter_rating.ratingList.add(ratingsList.get(i));
       }
       mAdapter_rating.notifyDataSetChanged();
      }else{
       Log.d(tag, "mycl_Data_v2.pagesRatingsList.get -> page not found");
      }
     }
    }
   }
  }
 }

 /**
  * Follows the same footer, "goto0" and append steps as the task handler, applied to movies and
  * their cached pages.
  */
 public class MoviesPage_Before_Finish implements CallbackHandler {
  @Override
  public void before() {
   mAdapter_movies.enableFooter(true);
   mAdapter_movies.movieList.add(new Movie());

  }
  @Override
  public void callback(String... params) {
   if(params[0].equals("goto0")){
    for(int i=mAdapter_movies.movieList.size()-1;i>=0;i--){
     mAdapter_movies.movieList.remove(i);
    }
    mAdapter_movies.notifyDataSetChanged();

    MoviesPage_Before_Finish moviesPage_Before_Finish = new MoviesPage_Before_Finish();
    moviesPage_Before_Finish.before();
    mAuthentication.deleteFrom_cach_by_regex("^movies_page\\d+$");
    mycl_Data_v2.load_MoviesPage(moviesPage_Before_Finish, 0);
   }else {
    loading = true;
    mAdapter_movies.enableFooter(false);
    mAdapter_movies.movieList.remove(mAdapter_movies.movieList.size() - 1);
    mAdapter_movies.notifyDataSetChanged();
    MoviesList moviesList;
    if (params != null) {
     if (params[0] != null) {
      if (params[0] != "") {
       if (mycl_Data_v2.pagesMoviesList.get(params[0]) != null) {
        moviesList = mycl_Data_v2.pagesMoviesList.get(params[0]);
        for (int i = 0; i < moviesList.size(); i++) {
         mAdapter_movies.movieList.add(moviesList.get(i));
        }
        mAdapter_movies.notifyDataSetChanged();

       } else {
        Log.d(tag, "mycl_Data_v2.pagesMoviesList.get -> page not found");
       }
      }
     }
    }
   }
  }
 }



/**
 * Points the task adapter at the cached page "0" list and releases the loading lock. before does
 * nothing.
 */
public class Calback_reload_tasks implements CallbackHandler {
 @Override
 public void before() {
 }
 @Override
 public void callback(String... params) {
  if(mAdapter_tasks.tasksList!=null) {
   for(int i=0;i<mAdapter_tasks.tasksList.size();i++){
    mAdapter_tasks.tasksList.remove(i);
   }
  }
  mAdapter_tasks.tasksList = mycl_Data_v2.pagesTasksList.get("0");
  mAdapter_tasks.notifyDataSetChanged();
  loading = true;
 }
}

/**
 * before finds and shows the progress overlay. callback hides it and, on the first reply only,
 * applies the user's language, builds the four lists and the themes, wires the tabs and the add
 * button, and starts the update poll.
 */
public class Startv3_Before_Finish implements CallbackHandler {
 @Override
 public void before() {
     progressBar_wrap=findViewById(R.id.progressBar_wrap);
     progressBar_wrap.setVisibility(View.VISIBLE);
 }
 @Override
 public void callback(String... params) {
  progressBar_wrap.setVisibility(View.GONE);
  if(!allready_start) {
   allready_start = true;
   mycl_lang_locale.setApplicationLocale(mAuthentication.userRow.get("lang"),null,null);
   Boolean showWelcomeDialog=false;
   prepare_recyclerView();
   prepare_recyclerView_rating();
   prepare_recyclerView_movies();
   prepare_recyclerView_task();

   prepare_themes();

   tabs=findViewById(R.id.tabs);
   // Tab 0 shows phrases with the add button, tab 1 the theme grid and tab 2 movies. No tab shows
   // the ratings or task lists, and any other tab position changes nothing.
   tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
     if(tab.getPosition()==1) {
      themes_layout_Wrap.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
      recyclerView_movies.setVisibility(View.GONE);
      recyclerView_ratings.setVisibility(View.GONE);
      recyclerView_tasks.setVisibility(View.GONE);
      fab.setVisibility(View.GONE);
      show_external_banner();

     }
     else if(tab.getPosition()==0){
      themes_layout_Wrap.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
      recyclerView_movies.setVisibility(View.GONE);
      recyclerView_ratings.setVisibility(View.GONE);
      recyclerView_tasks.setVisibility(View.GONE);
      fab.setVisibility(View.VISIBLE);
      show_external_banner();
     }
     else if(tab.getPosition()==2){
      themes_layout_Wrap.setVisibility(View.GONE);
      recyclerView.setVisibility(View.GONE);
      recyclerView_movies.setVisibility(View.VISIBLE);
      recyclerView_ratings.setVisibility(View.GONE);
      recyclerView_tasks.setVisibility(View.GONE);
      fab.setVisibility(View.GONE);
      show_external_banner();
     }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
   });

   fab.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
     Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
     // A result code of 10 counts one more phrase and reloads everything in onActivityResult.
     startActivityForResult(intent, START_SEARCH_BASKET_ACTIVITY);
    }
   });
   start_update_monitoring();

  }
 }
}

/**
 * promocode and days_left are filled by GetPromocode_callback. They are read when the banner text
 * and the buy intents are built.
 */
public String promocode;
public String days_left;
public String program_version;

/**
 * The drawer is built only when userRow is non-null. The header shows the name, the email and an
 * avatar read from "profile_image" in the cache directory.
 */
private void materialDrawerInit(final Map<String,String> userRow){
 mycl_lang_locale.setApplicationLocale(mAuthentication.userRow.get("lang"),null,null);
 final Toolbar toolbar = findViewById(R.id.toolbar);
 setSupportActionBar(toolbar);
 final String avatarCachePath=this_context.getCacheDir()+"/profile_image";
 if(userRow!=null){
  AccountHeader materialDrawer_account_header=new AccountHeaderBuilder()
          .withActivity(this)
          .withHeaderBackground(R.drawable.ic_large_triangles)
          .addProfiles(
                  new ProfileDrawerItem().withName(userRow.get("DisplayName")).withEmail(userRow.get("Email")).withIcon(avatarCachePath)
          )
          .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
           @Override
           public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
            return false;
           }
          })
          .build();

     program_version="?";
  try {
   program_version = this_context.getPackageManager().getPackageInfo(this_context.getPackageName(), 0).versionName;
  } catch (PackageManager.NameNotFoundException e) {
   e.printStackTrace();
  }
      // A rating of "0" is hidden; any other value is shown inside « ». The balance string is
      // rounded to an int, so "12.6" shows as [13], and a value that rounds to 0 is hidden.
      String calculated_rating=userRow.get("calculated_rating");
  if("0".equals(calculated_rating)){
   calculated_rating="";
  }else{
   calculated_rating=" «"+calculated_rating+"»";
  }
      String balance=userRow.get("balance");
      int balance_int=Math.round(Float.parseFloat(balance));
      if(balance_int!=0){
       balance=" ["+Integer.toString(balance_int)+"]";
      }else{
       balance="";
      }
      String user_status=userRow.get("user_status");
      String studying_time=userRow.get("studying_time");
      String user_status_studying_time=user_status+" / "+studying_time;
  // getCurrentAbonement supplies the second item, the one the update callback replaces when the
  // package changes.
  PrimaryDrawerItem if_package=getCurrentAbonement();

  profileDrawer=new DrawerBuilder()
          .withAccountHeader(materialDrawer_account_header)
          .withActivity(this)
          .withToolbar(toolbar)
          .withDisplayBelowStatusBar (true)
          .withActionBarDrawerToggleAnimated(true)

          .addDrawerItems(
                  new PrimaryDrawerItem().withName("Ваш рівень «"+user_status_studying_time+"»").withIdentifier(111)
          )
          .addDrawerItems(
                  if_package
          )

          .addDrawerItems(
                  new PrimaryDrawerItem().withName(getResources().getString(R.string.About_Application)).withIcon(R.drawable.ic_kinomuza_logo_flag).withIdentifier(1)
          )
          .addDrawerItems(
                  new PrimaryDrawerItem().withName(getResources().getString(R.string.how_to)).withIcon(R.drawable.ic_book_reader_solid).withIdentifier(2)
          )
          .addDrawerItems(
                  new PrimaryDrawerItem().withName(getResources().getString(R.string.User_rating)+calculated_rating).withIcon(R.drawable.ic_trophy_solid).withIdentifier(3)
          )
          .addDrawerItems(
               new PrimaryDrawerItem().withName(getResources().getString(R.string.User_bals)+""+balance).withIcon(R.drawable.ic_money_bill_alt_solid).withIdentifier(4)
          )
          .addDrawerItems(
              new PrimaryDrawerItem().withName(getResources().getString(R.string.User_add_phrase)).withIcon(R.drawable.ic_plus_circle_solid).withIdentifier(5)
          )
          .addDrawerItems(
            new PrimaryDrawerItem().withName(getResources().getString(R.string.feedback)).withIcon(R.drawable.ic_feedback).withIdentifier(6)
          )
          .addDrawerItems(
            new PrimaryDrawerItem().withName(getResources().getString(R.string.ChangeLanguage)).withIcon(R.drawable.ic_flag_solid).withIdentifier(7)
          )
          .addDrawerItems(
            new PrimaryDrawerItem().withName(getResources().getString(R.string.LogOut)).withIcon(R.drawable.ic_reset).withIdentifier(8)
          )
          .addDrawerItems(
            new PrimaryDrawerItem().withName(getResources().getString(R.string.Exit)).withIcon(R.drawable.ic_sign_out_alt_solid).withIdentifier(9))
          .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
           @Override
           public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
            // Positions count the account header as 0, so 1 to 11 follow the items in the order
            // added: level, package, about, how-to, rating, balance, add phrase, feedback,
            // language, log out and exit. Branches 3 to 8 mark an item and close the drawer before
            // opening their screen.
            profileDrawer.deselect();
            switch (position) {
             case 1:
              break;
             case 2: {
              Intent intent = new Intent(getApplicationContext(), BuySubscription.class);
              this_context.startActivity(intent);
              break;
             }
             case 3: {
              profileDrawer.setSelection(1,false);
              profileDrawer.closeDrawer();
              Intent intent = new Intent(getApplicationContext(), SimpleActivity.class);
              b = new Bundle();
              b.putString("tab","About_Application");
              intent.putExtras(b);
              this_context.startActivity(intent);
              return true;
             }
             case 4: {
              profileDrawer.setSelection(2,false);
              profileDrawer.closeDrawer();
              Intent intent = new Intent(getApplicationContext(), SimpleActivity.class);
              b = new Bundle();
              b.putString("tab","FAQ");
              intent.putExtras(b);
              this_context.startActivity(intent);
              return true;
             }
             case 5: {
              profileDrawer.setSelection(4,false);
              profileDrawer.closeDrawer();
              Intent intent = new Intent(getApplicationContext(), RatingActivity.class);
              startActivity(intent);
              return true;
             }
             case 6: {
              profileDrawer.setSelection(3,false);
              profileDrawer.closeDrawer();
              Intent intent = new Intent(getApplicationContext(), BasketActivity.class);
              b = new Bundle();
              b.putString("iid","without_phrase");
              intent.putExtras(b);
              startActivityForResult(intent, START_SEARCH_BASKET_ACTIVITY);
              return true;
             }
             case 7: {
              profileDrawer.setSelection(3,false);
              profileDrawer.closeDrawer();
              Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
              startActivityForResult(intent, START_SEARCH_BASKET_ACTIVITY);
              return true;
             }
             case 8: {
              profileDrawer.setSelection(6,false);
              profileDrawer.closeDrawer();
              Intent intent = new Intent(getApplicationContext(), SimpleActivity.class);
              b = new Bundle();
              b.putString("tab","feedback");
              intent.putExtras(b);
              this_context.startActivity(intent);
              return true;
             }
             // Sends a language reset with the literal argument "null". Callback_SetLang then logs
             // out and reopens the splash screen.
             case 9:
              allready_start=false;
              Callback_SetLang set_lang_callback = new Callback_SetLang();
              Mycl_remoteRequests mycl_remoteRequests=new Mycl_remoteRequests(this_context,mAuthentication.u5code,set_lang_callback);
              mycl_remoteRequests.execute((url_commander.compose_url(mAuthentication.u5code,"setlanglocale","null")),mAuthentication.u5code);
              return true;
             // Logout receives the task adapter's image timers. The splash screen learns the
             // reason through the "requestCode" extra.
             case 10: {
              allready_start=false;
              mAuthentication.logout(mAdapter_tasks.image_ct_timers);
              MainActivity.this.finish();
              Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
              Bundle extras = new Bundle();
              extras.putString("requestCode","RESULT_NEW_SESSION");
              intent.putExtras(extras);
              this_context.startActivity(intent);
              return true;
             }
             case 11:
              MainActivity.this.finish();
              return true;
             default:
              return true;
            }
            return true;
           }
          })
          .build();
profileDrawer.deselect();
 }
}

/**
 * Starts from a red "order subscription" item with no icon or identifier. That item is kept if
 * reading the row throws, such as with no row, a non-numeric package_id or a missing language. A
 * package_id below 100 shows the owned package's name, taken from "package_ru" when the language
 * is "ru" and from "package_uk" otherwise, and hides the banner. A package_id of 100 or more gives
 * the red item with an icon.
 */
public PrimaryDrawerItem getCurrentAbonement(){
  PrimaryDrawerItem pr_if_package;
  pr_if_package = new PrimaryDrawerItem().withName(getResources().getString(R.string.Order_subscription)).withTextColor(Color.parseColor("#cc0000"));
  try {
   Log.d(tag, "package_id = "+ mAuthentication.userRow.get("package_id"));
   int package_id =Integer.parseInt(mAuthentication.userRow.get("package_id"));
      String lang_abb=mAuthentication.userRow.get("lang");
      String package_r_u;
      if(lang_abb.equals("ru")){
       package_r_u="package_ru";
      }else{
       package_r_u="package_uk";
      }
      if (package_id <100){
       pr_if_package = new PrimaryDrawerItem().withName(getResources().getString(R.string.You_have)+" «"+mAuthentication.userRow.get(package_r_u)+"»").withIcon(R.drawable.ic_address_card_regular).withIdentifier(1);
       banner_wrap.setVisibility(View.GONE);
      }else{
       pr_if_package = new PrimaryDrawerItem().withName(getResources().getString(R.string.Order_subscription)).withTextColor(Color.parseColor("#cc0000")).withIcon(R.drawable.ic_address_card_regular_red).withIdentifier(1);
      }

 }catch (Exception e) {}

return pr_if_package;
}


/**
 * Acts only while loading is true and clears it. The logout and restart therefore run once, and
 * not while another request holds the lock.
 */
public class Callback_SetLang implements Myin_callback_interface{

 @Override
 public void callback(String... params) {
  if(MainActivity.this.loading){
      loading = false;
      mAuthentication.logout(null);
      MainActivity.this.finish();

      Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
      Bundle extras = new Bundle();
      extras.putString("requestCode","RESULT_CHANGE_LANGUAGE");
      intent.putExtras(extras);
      this_context.startActivity(intent);
   }
 }
}



/**
 * When mycl_Data_v2.revised_messages is above 0, shows the bell's red dot and count and sets the
 * launcher badge. Otherwise it hides both and removes the badge.
 */
public void set_revised_messages(){
  ImageView image_red_rounded=findViewById(R.id.bell_solid_red_round);
  TextView bell_solid_number=findViewById(R.id.bell_solid_number);
  if(mycl_Data_v2.revised_messages>0) {
   image_red_rounded.setVisibility(View.VISIBLE);
   bell_solid_number.setVisibility(View.VISIBLE);
   bell_solid_number.setText(Integer.toString(mycl_Data_v2.revised_messages));

      ShortcutBadger.applyCount(this_context, mycl_Data_v2.revised_messages);

  }else{
   image_red_rounded.setVisibility(View.GONE);
   bell_solid_number.setVisibility(View.GONE);
   bell_solid_number.setText(Integer.toString(mycl_Data_v2.revised_messages));
   ShortcutBadger.removeCount(this_context);
  }


}

private void start_update_monitoring(){
    // This first timer only counts 1 ms and does nothing when it ends. The poll below ignores its
    // 1 ms ticks, and each round calls start_update_monitoring_action, which skips when the lock
    // is held. onDestroy cancels only the poll.
    update_monitoring1=new CountDownTimer(1,1) {
     @Override
     public void onTick(long millisUntilFinished) {
     }
     @Override
     public void onFinish() {
     }
    }.start();
    // restarts itself every 30 seconds
    update_monitoring2=new CountDownTimer(30000,1) {
     @Override
     public void onTick(long millisUntilFinished) {
     }
     @Override
     public void onFinish() {
      start_update_monitoring_action();
      update_monitoring2.start();
     }
    }.start();
}

/**
 * Skips this round when another request holds the lock. Otherwise it takes the lock, and
 * Update_startv3_Before_Finish releases it.
 */
private void start_update_monitoring_action(){
 if(loading) {
  Log.d(tag, "start mycl_Data_v2.update_startv3");
  loading = false;
  Update_startv3_Before_Finish update_startv3_before_finish = new Update_startv3_Before_Finish();
  update_startv3_before_finish.before();
  mycl_Data_v2.update_startv3(update_startv3_before_finish);
 }
}

public class Update_startv3_Before_Finish implements CallbackHandler {
 @Override
 public void before() {
 }
 @Override
 public void callback(String... params) {
  // The lock is released first, so a parse failure below still frees it for the next round.
  loading = true;
   try {
    if(params!=null) {
     if (params[0] != null) {
      if(params[0]!="") {
       // The reply carries the rating and balance, a fresh user row and four row counts. When
       // package_id differs between the old and new row, drawer position 2 is replaced with a new
       // package item.
       JSONObject jObject_startv3 = new JSONObject(params[0]);
       int calculated = jObject_startv3.getInt("calculated_rating");
       float balanse= Float.parseFloat(jObject_startv3.getString("balance"));
       mAuthentication.calculated_rating_update(calculated,balanse);

       Map<String, String> parsed_User_Row = mAuthentication.parse_User_Row(jObject_startv3.getJSONObject("userrow").toString());
       if (parsed_User_Row != null) {
        String package_before = mAuthentication.userRow.get("package_id");
        mAuthentication.userRow = parsed_User_Row;
        mAuthentication.writeToFileCurrentUserrow();
        String package_after = mAuthentication.userRow.get("package_id");
        if (!package_after.equals(package_before)) {
         PrimaryDrawerItem pr_if_package= getCurrentAbonement();

         profileDrawer.removeItemByPosition(2);
         profileDrawer.setItemAtPosition(pr_if_package, 2);
        }
       }

       // The row is re-read from the file just written, and the rating and balance items at
       // positions 5 and 6 are rebuilt. Here the rating is wrapped in [ ] and the balance in « »,
       // the reverse of materialDrawerInit.
       mAuthentication.readFromFileUserrow();
       if (mAuthentication.userRow != null) {
        String calculated_added = mAuthentication.userRow.get("calculated_rating");
        if ("0".equals(calculated_added)) {
         calculated_added = "";
        } else {
         calculated_added = " [" + calculated_added + "]";
        }
        String balance_added = mAuthentication.userRow.get("balance");
        int balance_added_int = Math.round(Float.parseFloat(balance_added));
        if (balance_added_int != 0) {
         balance_added = " «" + Integer.toString(balance_added_int) + "»";
        } else {
         balance_added = "";
        }
        PrimaryDrawerItem pr_if_rating = new PrimaryDrawerItem().withName(getResources().getString(R.string.User_rating) + calculated_added).withIcon(R.drawable.ic_trophy_solid).withIdentifier(2);
        profileDrawer.removeItemByPosition(5);
        profileDrawer.setItemAtPosition(pr_if_rating, 5);
        PrimaryDrawerItem pr_if_bals = new PrimaryDrawerItem().withName(getResources().getString(R.string.User_bals) + balance_added).withIcon(R.drawable.ic_money_bill_alt_solid).withIdentifier(4);
        profileDrawer.removeItemByPosition(6);
        profileDrawer.setItemAtPosition(pr_if_bals, 6);

        String phrasesList_numrows=jObject_startv3.getString("phrasesList_numrows");
        String moviesList_numrows=jObject_startv3.getString("moviesList_numrows");
        String tasksList_numrows=jObject_startv3.getString("tasksList_numrows");
        String tasksList_towork_numrows=jObject_startv3.getString("tasksList_towork_numrows");
        // A count other than "true" is taken as a new row total. Only one list is updated per
        // reply, checked in the order phrases, movies, tasks, and the to-work count is updated
        // only together with the task count. Example: phrases "57" with the others "true" stores
        // 57 and chooses dialog type 1.
        if(!phrasesList_numrows.equals("true") || !moviesList_numrows.equals("true") || !tasksList_numrows.equals("true")){
        if(!phrasesList_numrows.equals("true")){
         try {
          int phrasesList_numrows_int=Integer.parseInt(phrasesList_numrows);
          mycl_Data_v2.phrasesList_num_rows=phrasesList_numrows_int;
            mycl_Data_v2.save_to_cahe_phrasesList_num_rows(phrasesList_numrows_int);
         }catch (Exception e){}
        }else{
         if(!moviesList_numrows.equals("true")){
          int moviesList_numrows_int=Integer.parseInt(moviesList_numrows);
          mycl_Data_v2.moviesList_num_rows=moviesList_numrows_int;
          mycl_Data_v2.save_to_cahe_moviesList_num_rows(moviesList_numrows_int);
         }else{
          if(!tasksList_numrows.equals("true")){
           int tasksList_numrows_int=Integer.parseInt(tasksList_numrows);
           mycl_Data_v2.tasksList_num_rows=tasksList_numrows_int;
           mycl_Data_v2.save_to_cahe_tasksList_num_rows(tasksList_numrows_int);

           if (!tasksList_towork_numrows.equals("true")) {
            int tasksList_towork_numrows_int = Integer.parseInt(tasksList_towork_numrows);
            mycl_Data_v2.tasksList_towork_num_rows = tasksList_towork_numrows_int;
            mycl_Data_v2.save_to_cahe_tasksList_towork_num_rows(tasksList_towork_numrows_int);
           }
          }
         }
        }


        // The dialog is built once: type 1 when only phrases changed, type 2 when only tasks
        // changed, and type 3 otherwise. After that, each such reply dismisses and re-shows the
        // same dialog with its first title.
        if (dialog_new_Object_builder1==null && !isFinishing()) {
         Log.d(tag, "create dialog");
         if(!phrasesList_numrows.equals("true") && moviesList_numrows.equals("true") && tasksList_numrows.equals("true")){
          createDialog_new_Object(1);
         }else if(phrasesList_numrows.equals("true") && moviesList_numrows.equals("true") && !tasksList_numrows.equals("true")){
          createDialog_new_Object(2);
         }else{
          createDialog_new_Object(3);
         }
        }else{
         if(!isFinishing()) {
          Log.d(tag, "show dialog only show");
          dialog_new_Object.dismiss();
          dialog_new_Object.show();
         }
        }
        }
        // The bell is refreshed on every reply whose re-read row exists, whether or not any counts
        // changed.
        set_revised_messages();
       }
      }
     }
    }
  } catch (JSONException e) {
   Log.e(tag, "Update_startv3_Before_Finish = "+e.getLocalizedMessage());
  }
 }
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
 // The bell is an action view, so its click goes through its own listener rather than
 // onOptionsItemSelected. It opens the messages screen for a result.
 getMenuInflater().inflate(R.menu.search, menu);
 MenuItem bellMenuItem = menu.findItem(R.id.bell_button);
 bellMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
  @Override
  public void onClick(View v) {
   Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
   startActivityForResult(intent, MESSAGES_ACTIVITY_FOR_RESULT );
  }
 });
 return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
 int id = item.getItemId();
 if (id == R.id.search_button) {
  Log.d(tag, "search_button");
  Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
  startActivityForResult(intent, START_SEARCH_BASKET_ACTIVITY);
  return true;
 }
 if (id == R.id.rating_button) {
  Log.d(tag, "RatingActivity");
  Intent intent = new Intent(getApplicationContext(), RatingActivity.class);
  startActivity(intent);
  return true;
 }
    return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
 Log.d(tag, "onActivityResult");
 Log.d(tag, "requestCode = "+Integer.toString(requestCode));
 Log.d(tag, "resultCode = "+Integer.toString(resultCode));
 // Marks the coming onResume as a return from a result. Result 10 from a search or basket launch
 // counts one more phrase, saves the count and reloads every page behind the lock screen.
 show_external_banner();
 onActivityResult=true;
 if(requestCode==START_SEARCH_BASKET_ACTIVITY && resultCode==10){
  mycl_Data_v2.phrasesList_num_rows++;
  mycl_Data_v2.save_to_cahe_phrasesList_num_rows(mycl_Data_v2.phrasesList_num_rows);

  reload_all_pages_with_lock_sreen();
 }
 // Only the result code is checked here, so any launched screen that returns 444 selects tab 1.
 if(resultCode== TO_TASK_TAB_ACTIVITY_FOR_RESULT){
  tabs.getTabAt(1).select();
 }
  // The task id must parse as an int; otherwise the exception is logged and nothing is saved. On
  // success the status is saved and the task list is rebuilt from cached page "0".
  if(requestCode==TASK_ACTIVITY_FOR_RESULT){
   Log.d(tag, "return from task!!");
   if(data!=null) {
    Bundle extras = data.getExtras();
    if(extras!=null) {
     if (extras.getString("result_task_id") != null) {
      try {
       Integer.parseInt(extras.getString("result_task_id"));
       mycl_Data_v2.save_tasks_status(extras.getString("result_task_id"));
       if(mAdapter_tasks.tasksList!=null) {
        for(int i=0;i<mAdapter_tasks.tasksList.size();i++){
         mAdapter_tasks.tasksList.remove(i);
        }
       }
       mAdapter_tasks.notifyDataSetChanged();
       prepare_recyclerView_task();
      } catch (Exception es) {
       Log.d(tag, "Error onActivityResult in TASK_ACTIVITY_FOR_RESULT = " + es.getLocalizedMessage());
      }
     }
    }
   }
  }
  else if(requestCode==MESSAGES_ACTIVITY_FOR_RESULT){
   // After messages, an update round runs at once if the lock is free, and tab 1 is selected. Its
   // listener then shows the theme grid and hides the lists, unless tab 1 was already selected, in
   // which case the empty reselect handler runs instead.
   Log.d(tag, "return from MESSAGES!!");
   start_update_monitoring_action();
   recyclerView.setVisibility(View.VISIBLE);
   recyclerView_movies.setVisibility(View.GONE);
   recyclerView_ratings.setVisibility(View.GONE);
   recyclerView_tasks.setVisibility(View.GONE);
   fab.setVisibility(View.GONE);
   tabs.getTabAt(1).select();
  }

 }
 /**
  * Skipped while a full reload runs, which leaves the builder null so a later update can build the
  * dialog. The dialog cannot be cancelled, its single button dismisses it and starts the full
  * reload, and the title defaults to type 1.
  */
 private void createDialog_new_Object(int type){

  if(!reload_all_pages_with_lock_sreen_flag) {
   dialog_new_Object_builder1 = new AlertDialog.Builder(this);
   String set_title=getResources().getString(R.string.Text_Reload_Data1);
   if(type==1){
    set_title=getResources().getString(R.string.Text_Reload_Data1);
   }else if(type==2){
    set_title=getResources().getString(R.string.Text_Reload_Data2);
   }else if(type==3){
    set_title=getResources().getString(R.string.Text_Reload_Data3);
   }
   dialog_new_Object_builder1.setTitle(set_title);
   dialog_new_Object_builder1.setPositiveButton(
           getResources().getString(R.string.Btn_Reload_Data),
           new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialog,
                    int id) {
             dialog_new_Object.dismiss();
                 reload_all_pages_with_lock_sreen();
            }
           });
   dialog_new_Object_builder1.setCancelable(false);
   dialog_new_Object = dialog_new_Object_builder1.create();
   dialog_new_Object.setOnShowListener( new DialogInterface.OnShowListener() {
    @Override
    public void onShow(DialogInterface arg0) {
     dialog_new_Object.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#FFFF9800"));
     dialog_new_Object.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF9800"));
    }
   });
   dialog_new_Object.show();
  }
 }
public Boolean reload_all_pages_with_lock_sreen_flag=false;
/**
 * reload_all_pages_with_lock_sreen_flag keeps this to one run at a time. It deletes the cached
 * phrase, movie and task pages, freezes all four lists, disables the screen's views and shows the
 * blank overlay.
 */
private void reload_all_pages_with_lock_sreen(){
 Log.d(tag, "reload_all_pages_with_lock_sreen");
if(!reload_all_pages_with_lock_sreen_flag) {
 mAuthentication.deleteFrom_cach_by_regex("^movies_page\\d+$");
 mAuthentication.deleteFrom_cach_by_regex("^phrases_page\\d+$");
 mAuthentication.deleteFrom_cach_by_regex("^tasks_page\\d+$");

 reload_all_pages_with_lock_sreen_flag=true;
 recyclerView.setLayoutFrozen(true);
 recyclerView_movies.setLayoutFrozen(true);
 recyclerView_ratings.setLayoutFrozen(true);
 recyclerView_tasks.setLayoutFrozen(true);

 setViewAndChildrenEnabled(content_main_wrap, false);
 setViewAndChildrenEnabled(themes_layout_Wrap, false);
 setViewAndChildrenEnabled(tabs, false);
    setViewAndChildrenEnabled(kinomuza_main_screen, false);

 fab.setVisibility(View.GONE);
 blank_layout_Wrap.setEnabled(false);
 blank_layout_Wrap.setVisibility(View.VISIBLE);

 // Restarts itself every millisecond until the loading lock is free, then takes the lock and
 // preloads all pages. Callback_preload_all_pages later releases both the lock and the reload
 // flag.
 ct_waiting_for_reloading = new CountDownTimer(1, 1) {
  @Override
  public void onTick(long millisUntilFinished) {
  }

  @Override
  public void onFinish() {
   if (loading) {
    loading = false;
    Callback_preload_all_pages callback_preload_all_pages = new Callback_preload_all_pages();
    preload_all_pages(callback_preload_all_pages);
    ct_waiting_for_reloading.cancel();
   } else {
    ct_waiting_for_reloading.start();
   }
  }
 }.start();
}
}

/**
 * Rebuilds every list and the themes from the freshly cached pages. It then undoes each step of
 * the lock: it enables the views, unfreezes the lists, shows the add button and hides the overlay.
 */
public class Callback_preload_all_pages implements Myin_callback_interface {
 @Override
 public void callback(String... params) {
  Log.d(tag, "Callback_preload_all_pages");
  prepare_recyclerView();
  prepare_recyclerView_rating();
  prepare_recyclerView_movies();
  prepare_recyclerView_task();
  prepare_themes();
  blank_layout_StatusText.setText("");
  setViewAndChildrenEnabled(content_main_wrap, true);
  setViewAndChildrenEnabled(themes_layout_Wrap, true);
  setViewAndChildrenEnabled(tabs, true);
  setViewAndChildrenEnabled(kinomuza_main_screen, true);
  recyclerView.setLayoutFrozen(false);
  recyclerView_movies.setLayoutFrozen(false);
  recyclerView_ratings.setLayoutFrozen(false);
  recyclerView_tasks.setLayoutFrozen(false);
  fab.setVisibility(View.VISIBLE);
  blank_layout_Wrap.setVisibility(View.GONE);
  reload_all_pages_with_lock_sreen_flag=false;
  loading = true;
 }
}

/**
 * Sets the flag on the view and then, depth first, on every descendant.
 */
private static void setViewAndChildrenEnabled(View view, boolean enabled) {
 view.setEnabled(enabled);
 if (view instanceof ViewGroup) {
  ViewGroup viewGroup = (ViewGroup) view;
  for (int i = 0; i < viewGroup.getChildCount(); i++) {
   View child = viewGroup.getChildAt(i);
   setViewAndChildrenEnabled(child, enabled);
  }
 }
}

/**
 * The cache file means "do not show again": the dialog shows only while reading it returns null.
 * Ticking the checkbox before pressing either button writes "1" to it.
 */
private String dialog1filename="mainActivity_dialog1_filename";
private void dialog1Show(){
 if (mycl_Data_v2.read_from_cache_file(dialog1filename)==null) {
  dialog1.show();
 }
}

/**
 * Both buttons dismiss the dialog; "to buy" also opens SearchActivity.
 */
private void createDialog1(int lang_logo) {
 dialog1 = new Dialog(this_context);
 dialog1.setContentView(R.layout.dialog1);
 dialog1.setTitle("Custom Dialog");
 dialog1.setCancelable(false);
 TextView text = dialog1.findViewById(R.id.dialog1TextView);
 String dialog_text=getResources().getString(R.string.main_activity_dialog1_text);
  text.setText(Html.fromHtml(dialog_text));
 Button button_of_course = dialog1.findViewById(R.id.of_course);
 button_of_course.setOnClickListener(new View.OnClickListener() {
  @Override
  public void onClick(View v) {
   CheckBox checkbox = dialog1.findViewById(R.id.dialog1CheckBox);
   if (checkbox.isChecked()) {
    mycl_Data_v2.save_to_cache_file(dialog1filename, "1");
   }
   dialog1.dismiss();
  }
 });
 Button button_to_buy = dialog1.findViewById(R.id.to_buy);
 button_to_buy.setVisibility(View.VISIBLE);
 button_to_buy.setOnClickListener(new View.OnClickListener() {
  @Override
  public void onClick(View v) {
   CheckBox checkbox = dialog1.findViewById(R.id.dialog1CheckBox);
   if (checkbox.isChecked()) {
    mycl_Data_v2.save_to_cache_file(dialog1filename, "1");
   }
   dialog1.dismiss();
   Intent basket_activity = new Intent(getApplicationContext(), SearchActivity.class);
   startActivity(basket_activity);
  }
 });
}

private String dialog2filename="mainActivity_dialog2_filename";
private void dialog2Show() {
 if (mycl_Data_v2.read_from_cache_file(dialog2filename)==null) {
  dialog2.show();
 }
}
/**
 * Uses the same layout as dialog1 with the second text. The "!start_package!" and "!one_new!"
 * markers are replaced by bold quoted strings, and the FROM_HTML_MODE_LEGACY overload is used from
 * API 24 (N) on.
 */
private void createDialog2() {
 dialog2 = new Dialog(this_context);
 dialog2.setContentView(R.layout.dialog1);
 dialog2.setTitle("Custom Dialog");
 dialog2.setCancelable(false);
 TextView text = dialog2.findViewById(R.id.dialog1TextView);
 String dialog_text=getResources().getString(R.string.main_activity_dialog2_text);
 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
  dialog_text=dialog_text.replace("!start_package!","<b>«"+getResources().getString(R.string.start_package)+"»</b>");
  dialog_text=dialog_text.replace("!one_new!","<b>«"+getResources().getString(R.string.one_new)+"»</b>");
  text.setText(Html.fromHtml(dialog_text, Html.FROM_HTML_MODE_LEGACY));
 } else {
  dialog_text=dialog_text.replace("!start_package!","<b>«"+getResources().getString(R.string.start_package)+"»</b>");
  dialog_text=dialog_text.replace("!one_new!","<b>«"+getResources().getString(R.string.one_new)+"»</b>");
  text.setText(Html.fromHtml(dialog_text));
 }
 Button button = dialog2.findViewById(R.id.of_course);
 button.setOnClickListener(new View.OnClickListener() {
  @Override
  public void onClick(View v) {
   CheckBox checkbox = dialog2.findViewById(R.id.dialog1CheckBox);
   if (checkbox.isChecked()) {
    mycl_Data_v2.save_to_cache_file(dialog2filename, "1");
   }
   dialog2.dismiss();
   }
 });
}



/**
 * Starts the three remote loads, then checks the preloaded maps every millisecond, where a value
 * of 1 marks a finished page. The overlay shows the finished share using integer division: 7 of 9
 * pages gives 700/9 = 77, so Math.round changes nothing. When every entry is 1, the callback runs
 * if one was given.
 */
public void preload_all_pages(Myin_callback_interface myin_callback_interface){
 mycl_Data_v2.remote_load_and_save_phrases();
 mycl_Data_v2.remote_load_and_save_movies();
 mycl_Data_v2.remote_load_and_save_tasks();
 mycl_Data_v2.countDownTimerpreload_all_pages=new CountDownTimer(1,1) {
  @Override
  public void onTick(long millisUntilFinished) {
  }
  @Override
  public void onFinish() {
   mycl_Data_v2.flag_countDownTimerpreload_all_pages=false;
   int total_count=mycl_Data_v2.preloaded_phrases.size()+mycl_Data_v2.preloaded_movies.size()+mycl_Data_v2.preloaded_tasks.size();
   int compleat_count=0;
   for (Integer key : mycl_Data_v2.preloaded_phrases.keySet()) {
        if(mycl_Data_v2.preloaded_phrases.get(key)!=1){
         mycl_Data_v2.flag_countDownTimerpreload_all_pages=true;
        }else{
         compleat_count++;
        }
       }
   for (Integer key : mycl_Data_v2.preloaded_movies.keySet()) {
    if(mycl_Data_v2.preloaded_movies.get(key)!=1){
     mycl_Data_v2.flag_countDownTimerpreload_all_pages=true;
    }else{
     compleat_count++;
    }
   }
   for (Integer key : mycl_Data_v2.preloaded_tasks.keySet()) {
    if(mycl_Data_v2.preloaded_tasks.get(key)!=1){
     mycl_Data_v2.flag_countDownTimerpreload_all_pages=true;
    }else{
     compleat_count++;
    }

   }
   int percent=Math.round(compleat_count*100/total_count);
   String text_percent=Integer.toString(percent)+"%";
   blank_layout_StatusText.setText(this_context.getResources().getString(R.string.preload_data)+" "+text_percent);
   if(mycl_Data_v2.flag_countDownTimerpreload_all_pages){
    mycl_Data_v2.countDownTimerpreload_all_pages.start();
   }else{
    if(myin_callback_interface!=null){
     myin_callback_interface.callback();
    }
   }
  }
 }.start();
}

private void preload_all_pages() {}


 private Mycl_url_commander url_commander;

 public LinearLayout banner_wrap;
 public TextView banner_text;
 public AppBarLayout kinomuza_main_screen;
 /**
  * Shows the subscription banner at once with a fixed price text. The text and the buy button open
  * BuySubscription, and the close button hides the banner. The HTML overload is chosen by API
  * level, as in createDialog2.
  */
 public void init_external__bunner(){
  banner_wrap=findViewById(R.id.banner_wrap);

  banner_text=findViewById(R.id.banner_text);
  banner_2buy=findViewById(R.id.banner_2buy);
  banner_2close=findViewById(R.id.banner_2close);
  String banner1_string=getResources().getString(R.string.banner1)+" <font color='#f3f402'>365 грн.</font>, "+getResources().getString(R.string.banner4)+"!";
  Spanned banner1_String_Spanned=null;
  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
   banner1_String_Spanned=Html.fromHtml(banner1_string, Html.FROM_HTML_MODE_LEGACY);
  }else{
   banner1_String_Spanned=Html.fromHtml(banner1_string);
  }
  banner_text.setText(banner1_String_Spanned);
  banner_wrap.setVisibility(View.VISIBLE);

  banner_text.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    Intent basket_activity = new Intent(getApplicationContext(), BuySubscription.class);
    startActivity(basket_activity);
   }
  });

  banner_2buy.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    Intent basket_activity = new Intent(getApplicationContext(), BuySubscription.class);
    startActivity(basket_activity);
   }
  });
  banner_2close.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    banner_wrap.setVisibility(View.GONE);
   }
  });
 }
 public void show_external_banner(){
 }
 /**
  * Runs only for a package_id of 100 or more, the no-package case in getCurrentAbonement. It
  * requests the promo code, whose callback then requests the yearly list and, through billing,
  * rewrites the banner. A missing or non-numeric package_id ends it silently.
  */
 public void banner_creation() {
  try {
   int package_id = Integer.parseInt(mAuthentication.userRow.get("package_id"));
   if (package_id >= 100) {
    banner_wrap = findViewById(R.id.banner_wrap);
    banner_text = findViewById(R.id.banner_text);
    banner_2buy = findViewById(R.id.banner_2buy);
    banner_2close = findViewById(R.id.banner_2close);
    GetPromocode_callback getPromocode_callback = new GetPromocode_callback();
    Mycl_remoteRequestsPost mycl_remoteRequestsPost = new Mycl_remoteRequestsPost(this_context, mAuthentication.u5code, getPromocode_callback, "");
    mycl_remoteRequestsPost.execute(url_commander.compose_url(mAuthentication.u5code, "get_promocode"), mAuthentication.u5code);
   }
  } catch (Exception e) {
  }
 }
 public class GetPromocode_callback implements Myin_callback_interface {
  @Override
  public void callback(String... params) {
   Log.d(tag, params[0]);
   // Both values are reset first, so a failed parse leaves them null. The buy button always
   // attaches the "promocode" extra, null or not, while the text attaches it only when present.
   days_left=null;
   promocode=null;
   try {
    JSONObject jsonObject = new JSONObject(params[0]);
    promocode=jsonObject.getString("code");
    days_left=jsonObject.getString("days_left");
   } catch (Exception e) {
   }
   GetSubscribes_callback getSub_callback = new GetSubscribes_callback();
   Mycl_remoteRequestsPost mycl_remoteRequestsPost = new Mycl_remoteRequestsPost(this_context, mAuthentication.u5code, getSub_callback, "");
   mycl_remoteRequestsPost.execute(url_commander.compose_url(mAuthentication.u5code, "sublist_1year"), mAuthentication.u5code);
   banner_2buy.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     Intent basket_activity = new Intent(getApplicationContext(), BuySubscription.class);
     Bundle extras = new Bundle();
     extras.putString("promocode", promocode);
     basket_activity.putExtras(extras);
     this_context.startActivity(basket_activity);

    }
   });

   banner_text.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     Intent basket_activity = new Intent(getApplicationContext(), BuySubscription.class);
     if (promocode != null) {
      Bundle extras = new Bundle();
      extras.putString("promocode", promocode);
      basket_activity.putExtras(extras);
     }
    this_context.startActivity(basket_activity);
    }
   });
   banner_2close.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     banner_wrap.setVisibility(View.GONE);
    }
   });
  }
 }
 public class GetSubscribes_callback implements Myin_callback_interface {
  @Override
  public void callback(String... params) {
   prepare_billing(params[0]);
  }
 }
public List skuList;
public SkuDetails pakage_current;
public SkuDetails pakage_main;
public SkuDetails pakage_promo;
/**
 * Collects each "googleplay_id"; a parse error keeps the ids read before it. With at least one id,
 * it connects a BillingClient whose purchase listener sends each purchase's toString to the server
 * as "subscribe_purchase_paid", and SubscriptionUpdated_callback handles the reply.
 */
public void prepare_billing(String json_string){
 skuList = new ArrayList<>();
 try {
  JSONArray jsonArray = new JSONArray(json_string);
  JSONObject jsonObject = new JSONObject();
  for (int i = 0; i < jsonArray.length(); i++) {
   jsonObject = jsonArray.getJSONObject(i);
   String googleplay_id = jsonObject.getString("googleplay_id");
   skuList.add(googleplay_id);
  }
 }catch (Exception e){}
 if(skuList.size()>0) {
  mBillingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
   @Override
   public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
    if (purchases != null) {
     for (Purchase purchase : purchases) {
      Log.d(tag, "When every a new purchase is made");
      Log.d(tag, purchase.getSku());
      Mycl_url_commander url_commander = new Mycl_url_commander();
      SubscriptionUpdated_callback subscriptionUpdated_callback = new SubscriptionUpdated_callback();
      Mycl_remoteRequestsPost mycl_remoteRequestsPost = new Mycl_remoteRequestsPost(this_context, mAuthentication.u5code, subscriptionUpdated_callback, purchase.toString());
      mycl_remoteRequestsPost.execute(url_commander.compose_url(mAuthentication.u5code, "subscribe_purchase_paid", purchase.toString()), mAuthentication.u5code);
     }
    }
   }
  }).build();

  mBillingClient.startConnection(new BillingClientStateListener() {
   @Override
   public void onBillingSetupFinished(int billingResponseCode) {
    Log.d(tag, "onBillingSetupFinished");
    if (billingResponseCode == BillingClient.BillingResponse.OK) {
     SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
     params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
     mBillingClient.querySkuDetailsAsync(params.build(),
             new SkuDetailsResponseListener() {
              @Override
              public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
               // The first SKU whose id contains "promo" becomes the promo package, and the first
               // other SKU becomes the main one. The banner changes only when both are found.
               pakage_main = null;
               pakage_promo = null;
               if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                 Boolean matches = Pattern.matches(".*promo.*", skuDetails.getSku());
                 if (matches) {
                  if (pakage_promo == null) {
                   pakage_promo = skuDetails;
                  }
                 } else {
                  if (pakage_main == null) {
                   pakage_main = skuDetails;
                  }
                 }
                }
              }
               if(pakage_promo!=null && pakage_main!=null){
               try {
                String pakage_promo_price = pakage_promo.getPrice();
                String pakage_main_price = pakage_main.getPrice();
                String banner1_string = null;
                // With a promo code, the banner shows the promo price, the main price struck
                // through and the days left. "1" takes day1 after a space, "2" to "4" take day2
                // with no space, and anything else takes day3. Without a promo code it shows the
                // main price, and an error leaves the previous text.
                if (promocode != null) {
                 String text_days_left = "<big><b>" + days_left + "</b></big>";
                 if (days_left.equals("1")) {
                  text_days_left = text_days_left + " " + getResources().getString(R.string.day1);
                 } else if (days_left.equals("2")) {
                  text_days_left = text_days_left + getResources().getString(R.string.day2);
                 } else if (days_left.equals("3")) {
                  text_days_left = text_days_left + getResources().getString(R.string.day2);
                 } else if (days_left.equals("4")) {
                  text_days_left = text_days_left + getResources().getString(R.string.day2);
                 } else {
                  text_days_left = text_days_left + getResources().getString(R.string.day3);
                 }

                 banner1_string = getResources().getString(R.string.banner1) + "<br /><font color='#f3f402'>" + pakage_promo_price + "</font> " + getResources().getString(R.string.banner2) + " <font color='#f3f402'><del>" + pakage_main_price + "</del></font>.<br /><small>" + getResources().getString(R.string.banner3) + " "+text_days_left+"...</small>";
                } else {
                 banner1_string = getResources().getString(R.string.banner1) + " <font color='#f3f402'>" + pakage_main_price + "</font>, " + getResources().getString(R.string.banner4) + "!";
                 Log.d(tag, "without promo");
                }
                Spanned banner1_String_Spanned = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                 banner1_String_Spanned = Html.fromHtml(banner1_string, Html.FROM_HTML_MODE_LEGACY);
                } else {
                 banner1_String_Spanned = Html.fromHtml(banner1_string);
                }
                banner_text.setText(banner1_String_Spanned);
                banner_wrap.setVisibility(View.VISIBLE);
               }catch (Exception es){}
              }
             }
             }
     );
    }
   }
   @Override
   public void onBillingServiceDisconnected() {
    Log.d(tag, "onBillingServiceDisconnected");
   }
  });
 }
}
 /**
  * A reply of "1" closes this activity; any other reply is only logged.
  */
 public class SubscriptionUpdated_callback implements Myin_callback_interface{
  @Override
  public void callback(String... params) {
   Log.d(tag, "SubscriptionUpdated_callback = "+params[0]);
   if(params[0].equals("1")){
    Log.d(tag, "Оплата Успішна!");
    MainActivity.this.finish();
   }else{
    Log.d(tag, "Сталася помилка, зверніться до технічної підтримки!");
   }
  }
 }


 public BillingClient mBillingClient;

 public TabLayout tabs;

 public Menu Options_navigation;



}
