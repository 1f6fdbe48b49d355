/*
 * Runs a search screen that loads phrases or movies page by page through Mycl_data_v2 and shows
 * them in one of two RecyclerViews, only one of them visible at a time. The launch intent may ask
 * for the phrases of a film, a film's announcement or the phrases of a theme, and without a usable
 * extra an empty phrase query is sent. Each request goes through one of three inner handler
 * classes. Its before() shows the progress overlay and clears loading. Its callback() copies the
 * page stored under args[0] into the adapter's list, rewrites the caption and sets loading back to
 * true. The shared loading flag gates the radio group, both scroll listeners and the phrase search
 * button, and flag_by_scroll marks scroll-triggered loads so a failed page does not wipe rows
 * already shown.
 */
package cim.kinomuza;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

public class SearchActivity extends AppCompatActivity {
    public String tag = "test333"; public Context this_context;
    public Mycl_data_v2 mycl_Data_v2; public MoviesList moviesList; public PhrasesList phrasesList;
    public RecyclerView recyclerView_movies; public MovieAdapter mAdapter_movies;
    public RecyclerView recyclerView; public PhrasesAdapter mAdapter;
    public LinearLayout progressBar_wrap; public TextView search_result_comment; public RadioButton radio_search_phrases; public RadioButton radio_search_movies;
    /**
     * True while no request is in flight. Each handler's before() sets it false and its callback()
     * sets it back as its final step, and the radio listener, the scroll listeners and the phrase
     * search button all check it first.
     */
    public RadioButton radio_search_themes; public EditText edit_searchtext; public RadioGroup rGroup; public boolean loading = true;
    /**
     * Non-empty ids switch the phrase list's paging from the typed text to the film or the theme;
     * film takes priority over theme when both are set.
     */
    public String current_film_id_for_search = ""; public String current_theme_id_for_search = "";
    /**
     * Set just before a scroll-triggered page request and reset in every callback, so a callback
     * can tell an appended page from a fresh search when deciding whether to clear rows on
     * failure.
     */
    public Boolean flag_by_scroll = false; public Mycl_authentication mAuthentication;
    public LinearLayout banner_wrap; public TextView banner_text; public LinearLayout banner_2buy; public LinearLayout banner_2close;
    public Menu search_menu;
    /**
     * Request code for the basket opened from a phrase row; onActivityResult matches on it to pass
     * a purchase result up to this screen's caller.
     */
    static final int START_BASKET_ACTIVITY = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: locale before setContentView so the layout inflates with the user's
        // language, and the data object before the lists, which take their initial rows from its
        // page "0".
        super.onCreate(savedInstanceState);
        this_context = this;
        mAuthentication = new Mycl_authentication(this_context);
        // A failed check is only logged; the screen still builds, and userRow is read right after.
        if (!mAuthentication.check()) {
            Log.d(tag,"MainActivity is not authorid :((");
        }
        Mycl_lang_locale mycl_lang_locale = new Mycl_lang_locale(SearchActivity.this);
        String curr_lang = mAuthentication.userRow.get("lang");
        // The language comes from the signed-in user's row rather than the device settings.
        mycl_lang_locale.setApplicationLocale(curr_lang, null, null);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Its returned drawer item is not used here; the call runs for its effect on the banner
        // when the user's package qualifies.
        getCurrentAbonement();
        progressBar_wrap = findViewById(R.id.progressBar_wrap);
        mycl_Data_v2 = new Mycl_data_v2(this);
        prepare_recyclerView();
        prepare_recyclerView_movies();
        edit_searchtext = findViewById(R.id.edit_searchtext);
        radio_search_phrases = findViewById(R.id.radio_search_phrases);
        radio_search_movies = findViewById(R.id.radio_search_movies);
        radio_search_themes = findViewById(R.id.radio_search_themes);
        rGroup = findViewById(R.id.radio_group_where_search);
        search_result_comment = findViewById(R.id.search_result_comment);
        // A manual switch of the search target starts a fresh unfiltered search for that target,
        // or leaves the screen for themes.
        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changes made while a request is loading are ignored, which also covers the
                // handlers' own setChecked calls made before they restore loading.
                if (loading) {
                    // Clearing the film and theme ids makes later phrase paging fall back to the
                    // plain text search.
                    current_film_id_for_search = ""; current_theme_id_for_search = "";
                    InputMethodManager imm1 = (InputMethodManager) this_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm1.hideSoftInputFromWindow(edit_searchtext.getWindowToken(), 0);
                    // Exactly one of the three flags can be true, since the checked id is compared
                    // with each button's id.
                    RadioButton checkedRadioButton = rGroup.findViewById(rGroup.getCheckedRadioButtonId());
                    boolean isChecked = checkedRadioButton.getId() == radio_search_phrases.getId();
                    boolean isChecked_movies = checkedRadioButton.getId() == radio_search_movies.getId();
                    boolean isChecked_themes = checkedRadioButton.getId() == radio_search_themes.getId();
                    if (isChecked) {
                        Log.d(tag, "radio_search_phrases");
                        // Once the menu's text watcher is attached, clearing the box also dims and
                        // disables the search button, since the text drops below three characters.
                        edit_searchtext.setText("");
                        SearchActivity.Startv3_Before_Finish searchActivity_startv3_before_finish = new SearchActivity.Startv3_Before_Finish();
                        searchActivity_startv3_before_finish.before();
                        // An empty query at offset 0 asks for the first page of all phrases, which
                        // the handler shows under the "all phrases" caption.
                        mycl_Data_v2.remote_search_PhrasesPage("", searchActivity_startv3_before_finish, 0);
                    } else if (isChecked_movies) {
                        Log.d(tag, "radio_search_movies");
                        edit_searchtext.setText("");
                        SearchActivity.Startv3_Before_Finish_Movie searchActivity_startv3_before_finish_movie = new SearchActivity.Startv3_Before_Finish_Movie();
                        searchActivity_startv3_before_finish_movie.before();
                        mycl_Data_v2.remote_search_MoviesPage("", searchActivity_startv3_before_finish_movie, 0);
                    } else if (isChecked_themes) {
                        // Themes are not searched on this screen; the activity closes with
                        // MainActivity.TO_TASK_TAB_ACTIVITY_FOR_RESULT as its result code and an
                        // empty intent.
                        Intent monetization_intent = new Intent();
                        setResult(MainActivity.TO_TASK_TAB_ACTIVITY_FOR_RESULT, monetization_intent);
                        finish();
                    }
                }
            }
        });
        // Stays true until one of the three extras yields a number and its request is sent, so
        // exactly one initial request goes out either way.
        boolean have_tofind_phrases_only_default_phrases = true;
            Bundle extras = getIntent().getExtras();
            if(extras != null){
                Log.d(tag, extras.toString());
                try {
                    current_film_id_for_search = extras.getString("film_id");
                    // The parsed value is unused; the parse exists to throw when the extra is
                    // missing (null) or not numeric, e.g. "abc", which sends control to the catch
                    // and on to the next extra.
                    int int_current_film_id_for_search = Integer.parseInt(current_film_id_for_search);
                    Startv3_Before_Finish startv3_before_finish = new Startv3_Before_Finish();
                    startv3_before_finish.before();
                    mycl_Data_v2.remote_search_PhrasesPage_byFilmId(current_film_id_for_search, startv3_before_finish , 0);
                    have_tofind_phrases_only_default_phrases = false;
                } catch (Exception ex) {
                    current_film_id_for_search = "";
                    Log.d(tag, ex.getLocalizedMessage());
                    have_tofind_phrases_only_default_phrases = true;
                }
                // Second choice: a film's announcement, shown in the movie list through the movie
                // handler.
                if (have_tofind_phrases_only_default_phrases) {
                    try {
                        // This extra reuses the film id field, so on success the id stays set
                        // until the radio group or the search button clears it.
                        current_film_id_for_search = extras.getString("get_announce_by_film_id");
                        int int_current_film_id_for_search = Integer.parseInt(current_film_id_for_search);
                        Startv3_Before_Finish_Movie startv3_before_finish_movie = new Startv3_Before_Finish_Movie();
                        startv3_before_finish_movie.before();
                        mycl_Data_v2.remote_search_Films_byFilmId(current_film_id_for_search, startv3_before_finish_movie, 0);
                        have_tofind_phrases_only_default_phrases = false;
                    } catch (Exception ex) {
                        current_film_id_for_search = "";
                        Log.d(tag, ex.getLocalizedMessage());
                        have_tofind_phrases_only_default_phrases = true;
                    }
                }
                // Third choice: phrases of a theme, loaded into the phrase list by the themes
                // handler.
                if (have_tofind_phrases_only_default_phrases) {
                    try {
                        current_theme_id_for_search = extras.getString("get_phrses_by_theme");
                        int int_current_theme_id_for_search = Integer.parseInt(current_theme_id_for_search);
                        Startv3_Before_Finish_themes startv3_before_finish_themes = new Startv3_Before_Finish_themes();
                        startv3_before_finish_themes.before();
                        mycl_Data_v2.remote_search_PhrasesPage_byThemeId(current_theme_id_for_search, startv3_before_finish_themes, 0);
                        have_tofind_phrases_only_default_phrases = false;
                    } catch (Exception ex) {
                        current_theme_id_for_search = "";
                        Log.d(tag, ex.getLocalizedMessage());
                        have_tofind_phrases_only_default_phrases = true;
                    }
                }
            }
        // Reached when the intent has no extras or none of the three keys held a number; it falls
        // back to page 0 of all phrases.
        if(have_tofind_phrases_only_default_phrases) {
            Startv3_Before_Finish startv3_before_finish = new Startv3_Before_Finish();
            startv3_before_finish.before();
            String phrase_to_search = "";
            mycl_Data_v2.remote_search_PhrasesPage(phrase_to_search, startv3_before_finish , 0);
        }
        // The floating button opens the basket without a chosen phrase, marked by the
        // "without_phrase" id.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent basket_activity_intent = new Intent(getApplicationContext(), BasketActivity.class);
                Bundle bsnd = new Bundle();
                bsnd.putString("iid","without_phrase");
                basket_activity_intent.putExtras(bsnd);
                startActivity(basket_activity_intent);
            }
        });
        init_external__bunner();
    }
    /**
     * Shows the subscription banner with a price line built from string resources, and wires its
     * three touch targets.
     */
    public void init_external__bunner(){
        //Кнопка перехода на покупку подписки
        banner_wrap = findViewById(R.id.banner_wrap);
        banner_text = findViewById(R.id.banner_text);
        banner_2buy = findViewById(R.id.banner_2buy);
        banner_2close = findViewById(R.id.banner_2close);
        // The price is wrapped in an HTML font tag so it renders in a highlight colour after
        // Html.fromHtml.
        String banner1 = getResources().getString(R.string.banner1)+" <font color='#f3f402'>365 грн.</font>, "+getResources().getString(R.string.banner4)+"!";
        Spanned banner1_spanned;
        // The two-argument fromHtml is only available from Android N; older versions use the
        // single-argument form, with the same legacy parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            banner1_spanned = Html.fromHtml(banner1, Html.FROM_HTML_MODE_LEGACY);
        } else {
            banner1_spanned = Html.fromHtml(banner1);
        }
        banner_text.setText(banner1_spanned);
        banner_wrap.setVisibility(View.VISIBLE);
        // The text and the buy button both open the subscription purchase screen.
        banner_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent BuySubscription_itent = new Intent( getApplicationContext(), BuySubscription.class);
                startActivity(BuySubscription_itent);
            }
        });
        banner_2buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent BuySubscription_itent = new Intent( getApplicationContext(), BuySubscription.class);
                startActivity(BuySubscription_itent);
            }
        });
        // Closing only hides the banner; it shows again the next time this screen is created.
        banner_2close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                banner_wrap.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a drawer item describing the user's subscription from userRow. It starts as a red
     * "Order subscription" item and is replaced only when package_id parses. A value below 100
     * gives an item naming the user's package and hides the banner, and any other number gives the
     * red order item with an icon and identifier 1. For example, package_id "5" with lang "ru"
     * shows the package_ru name; "150" gives the red item. A missing or non-numeric package_id, or
     * any other exception, is swallowed and the default item is returned.
     */
    public PrimaryDrawerItem getCurrentAbonement(){
        PrimaryDrawerItem out = new PrimaryDrawerItem().withName(getResources().getString(R.string.Order_subscription)).withTextColor(Color.parseColor("#cc0000"));
        try {
            Log.d(tag, "package_id = "+mAuthentication.userRow.get("package_id"));
            int package_id = Integer.parseInt(mAuthentication.userRow.get("package_id"));
            String col_package = "package_uk";
            String lang = mAuthentication.userRow.get("lang");
            if(lang.equals("ru")){col_package = "package_ru";}
            if(package_id<100) {
                out = new PrimaryDrawerItem().withName(getResources().getString(R.string.You_have) + " «" + mAuthentication.userRow.get(col_package) + "»").withIcon(R.drawable.ic_address_card_regular).withIdentifier(1);
                banner_wrap.setVisibility(View.GONE);
            }else{
                out = new PrimaryDrawerItem().withName(getResources().getString(R.string.Order_subscription)).withTextColor(Color.parseColor("#cc0000")).withIcon(R.drawable.ic_address_card_regular_red).withIdentifier(1);
            }
        }catch (Exception ex){}
        return out;
    }
    /**
     * Runs after onCreate, so edit_searchtext exists when the watcher is attached here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        search_menu = menu;// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_only, menu);
        // The search icon starts in its light variant until the watcher sees enough text.
        search_menu.findItem(R.id.search_button).setIcon(R.drawable.ic_search_regular_light);
        edit_searchtext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                // The search button is active only for three or more characters, e.g. "abc"
                // enables it and "ab" dims and disables it again.
                if(edit_searchtext.getText().length()>2) {
                    search_menu.findItem(R.id.search_button).setIcon(R.drawable.ic_search_regular);
                    search_menu.findItem(R.id.search_button).setEnabled(true);
                }else{
                    search_menu.findItem(R.id.search_button).setIcon(R.drawable.ic_search_regular_light);
                    search_menu.findItem(R.id.search_button).setEnabled(false);
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        return true;
    }
///////////////////////////////////TABLE_Фразы///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void prepare_recyclerView() {
        // The adapter is built on page "0" of the data object's phrase pages, and every handler
        // afterwards edits mAdapter.phrasesList in place, not this field.
        phrasesList = mycl_Data_v2.pagesPhrasesList.get("0");
        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setPadding(0,0,0,0);
        // The user's u5code from authentication is passed on to the adapter.
        mAdapter = new PhrasesAdapter(phrasesList,this_context,mAuthentication.u5code);
        recyclerView.addItemDecoration(new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 16));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // Row taps branch on the phrase id and ownership: "admob" rows do nothing, unowned phrases
        // go to the basket, owned ones open the phrase view.
        recyclerView.addOnItemTouchListener(
                new RecyclerTouchListener(getApplicationContext(),recyclerView, new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // Entered for an "admob" row or for any phrase whose get_my() is not
                        // exactly "true"; the inner test then drops the "admob" case.
                        if(mAdapter.phrasesList.get(position).get_phraseIdstr().equals("admob")||!mAdapter.phrasesList.get(position).get_my().equals("true")){
                            if(!mAdapter.phrasesList.get(position).get_phraseIdstr().equals("admob")) {
                                    Phrase selected_phrase = mAdapter.phrasesList.get(position);
                                    Intent basket_activity_intent = new Intent(getApplicationContext(), BasketActivity.class);
                                    Bundle bsnd = new Bundle();
                                    bsnd.putString("iid", selected_phrase.get_phraseIdstr());
                                    bsnd.putString("phrase_en", selected_phrase.get_phraseText());
                                    // The price travels as text, e.g. 1.5f becomes "1.5".
                                    bsnd.putString("price", Float.toString(selected_phrase.get_price()));
                                    basket_activity_intent.putExtras(bsnd);
                                    // Started for a result so a purchase finished in the basket
                                    // can close this screen too.
                                    startActivityForResult(basket_activity_intent, START_BASKET_ACTIVITY);
                            }
                        }else{
                            // Owned phrase: the viewer gets the phrase id and the literal text
                            // "null" as inum.
                            Phrase selected_phrase = mAdapter.phrasesList.get(position);
                            Intent OnePhraseActivity_intent = new Intent(getApplicationContext(), OnePhraseActivity.class);
                            Bundle bsnd = new Bundle(); bsnd.putString("inum","null");  bsnd.putString("iid",selected_phrase.get_phraseIdstr());
                            OnePhraseActivity_intent.putExtras(bsnd); startActivity(OnePhraseActivity_intent);
                        }
                    }
                    @Override
                    public void onLongClick(View view, int position) {
                    }
                })
        );
        // Endless scrolling for phrases: reaching the last row asks for the next page through the
        // same source as the rows already shown.
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                    @Override
                    public void onScrolled(RecyclerView recyclerView1, int dx, int dy) {
                        // While a page is loading no further request is made, so continued
                        // scrolling at the end does not send duplicates.
                        if (loading) {
                            // Only downward scrolls count; layout passes and upward scrolls report
                            // dy <= 0.
                            if (dy > 0)
                            {
                                int visibleItemCount = recyclerView1.getLayoutManager().getChildCount();
                                int totalItemCount = recyclerView1.getLayoutManager().getItemCount();
                                int pastVisiblesItems = ((LinearLayoutManager) recyclerView1.getLayoutManager()).findFirstVisibleItemPosition();
                                // The end is reached when the first visible index plus the visible
                                // count reaches the total, e.g. first 15, 5 visible, 20 total.
                                // totalItemCount is then the offset of the next page, so the
                                // callback receives its page index "2" and appends that page.
                                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                    Log.d(tag, " Reached Last Item");
                                    // Source order: film id first, then theme id, then the typed
                                    // text.
                                    if(!current_film_id_for_search.equals("")){ //Если мы ищем фразы по фильму
                                        Startv3_Before_Finish startv3_before_finish = new Startv3_Before_Finish();
                                        startv3_before_finish.before();
                                        flag_by_scroll = true;
                                        mycl_Data_v2.remote_search_PhrasesPage_byFilmId(current_film_id_for_search,startv3_before_finish, totalItemCount);
                                    }else{
                                        if(!current_theme_id_for_search.equals("")){ //Если мы ищем фразы по теме
                                            Startv3_Before_Finish_themes startv3_before_finish_themes = new Startv3_Before_Finish_themes();
                                            startv3_before_finish_themes.before();
                                            flag_by_scroll = true;
                                            mycl_Data_v2.remote_search_PhrasesPage_byThemeId(current_theme_id_for_search,startv3_before_finish_themes, totalItemCount);
                                        }else { //если мы ищем просто фразы, введённые пользователем (по фильмам мы уже искали раньше)
                                            Startv3_Before_Finish startv3_before_finish = new Startv3_Before_Finish();
                                            startv3_before_finish.before();
                                            // Paging uses the text in the box now, which can
                                            // differ from the query that filled the list if the
                                            // user edited it without searching.
                                            String phrase_to_search = edit_searchtext.getText().toString();
                                            flag_by_scroll = true;
                                            mycl_Data_v2.remote_search_PhrasesPage(phrase_to_search, startv3_before_finish, totalItemCount);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        );
        mAdapter.notifyDataSetChanged();
    }

//////////////////TABLE_MOVIES///////////////////////////////////////////////////////////////////////////////////////////////
    public void prepare_recyclerView_movies() {
        phrasesList = mycl_Data_v2.pagesPhrasesList.get("0");
        // Movie list set up like the phrase list, with its own divider, layout manager and
        // animator.
        recyclerView_movies = findViewById(R.id.my_recycler_view_movies);
        recyclerView_movies.setPadding(0,0,0,0);
        mAdapter_movies = new MovieAdapter(moviesList,this_context,mAuthentication.u5code);
        recyclerView_movies.addItemDecoration(new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 16));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView_movies.setLayoutManager(mLayoutManager);
        recyclerView_movies.setItemAnimator(new DefaultItemAnimator());
        recyclerView_movies.setAdapter(mAdapter_movies);
        recyclerView_movies.addOnItemTouchListener(
                new RecyclerTouchListener(getApplicationContext(),recyclerView, new RecyclerTouchListener.ClickListener() {
                    // A movie tap only records the position and view on the adapter; nothing in
                    // this class acts on them.
                    @Override public void onClick(View view, int position) {
                        mAdapter_movies.clickPosition = position;
                        mAdapter_movies.clickView = view;
                    }
                    @Override public void onLongClick(View view, int position) {}
                })
        );
        // Endless scrolling for movies, always driven by the typed text; film and theme ids play
        // no part here.
        recyclerView_movies.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                    @Override
                    public void onScrolled(RecyclerView recyclerView1, int dx, int dy) {
                        if(loading) {
                            if (dy > 0)
                            {
                                int visibleItemCount = recyclerView_movies.getLayoutManager().getChildCount();
                                int totalItemCount = recyclerView_movies.getLayoutManager().getItemCount();
                                int pastVisiblesItems = ((LinearLayoutManager) recyclerView_movies.getLayoutManager()).findFirstVisibleItemPosition();
                                String get_query_string = edit_searchtext.getText().toString();
                                Log.d(tag,get_query_string);
                                // The extra test needs at least mycl_Data_v2.num_page rows, so a
                                // list shorter than that never asks for more. For example, with
                                // num_page 10 and a first page of 7 movies, reaching the end sends
                                // nothing.
                                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount>=mycl_Data_v2.num_page) {
                                    Startv3_Before_Finish_Movie startv3_before_finish_Movie = new Startv3_Before_Finish_Movie();
                                    startv3_before_finish_Movie.before();
                                    flag_by_scroll = true;
                                    mycl_Data_v2.remote_search_MoviesPage(get_query_string, startv3_before_finish_Movie, totalItemCount);
                                }
                            }
                        }
                    }
                }
        );
        mAdapter_movies.notifyDataSetChanged();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search button runs the typed query against the checked target, and the home arrow
        // just closes the screen.
        int id = item.getItemId();
        switch (id){
            case R.id.search_button:{
                // The themes button has no branch here, so pressing search with it checked does
                // nothing.
                RadioButton checkedRadioButton = rGroup.findViewById(rGroup.getCheckedRadioButtonId());
                // Dropping the film id means later phrase paging no longer follows a film once the
                // user runs a typed search.
                current_film_id_for_search = "";
                // The phrase search also waits for loading to be true; a typed query starts again
                // at offset 0.
                if (checkedRadioButton.getId() == radio_search_phrases.getId() && loading) {
                        InputMethodManager inputMethodManager = (InputMethodManager) this_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(edit_searchtext.getWindowToken(), 0);
                    Startv3_Before_Finish startv3_before_finish = new Startv3_Before_Finish();
                    startv3_before_finish.before();
                        String phrase_to_search = edit_searchtext.getText().toString();
                        mycl_Data_v2.remote_search_PhrasesPage(phrase_to_search,startv3_before_finish , 0);
                }else{
                    // Movie search sends the typed text at offset 0 through the movie handler.
                    if (checkedRadioButton.getId() == radio_search_movies.getId()) {
                        InputMethodManager inputMethodManager = (InputMethodManager) this_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(edit_searchtext.getWindowToken(), 0);
                        Startv3_Before_Finish_Movie startv3_before_finish_movie = new Startv3_Before_Finish_Movie();
                        startv3_before_finish_movie.before();
                        String phrase_to_search = edit_searchtext.getText().toString();
                        mycl_Data_v2.remote_search_MoviesPage(phrase_to_search, startv3_before_finish_movie , 0);
                    }
                }
                return true;
            }
            case android.R.id.home:{
                // The up arrow closes this screen without setting a result.
                finish();
                return true;
            }
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only results from the basket are handled; other request codes and result codes are
        // ignored.
        if(requestCode == START_BASKET_ACTIVITY){
            if(resultCode == 10){ // Если после покупки
                // Result code 10 is passed on unchanged so the activity that opened this screen
                // also learns of the purchase.
                setResult(10, new Intent(getApplicationContext(), SearchActivity.class)); finish();
            }
        }
    }
    /**
     * Handles movie results. args[0] is the zero-based page index as text and is also the key into
     * pagesMoviesList.
     */
    public class Startv3_Before_Finish_Movie implements  CallbackHandler {
        /**
         * Called by this activity right before the remote call, so the overlay shows and loading
         * blocks new requests until callback() runs.
         */
        @Override public void before(){
            progressBar_wrap.setVisibility(View.VISIBLE); loading = false;
        }
        @Override
        public void callback(String...args) {
            // The movie list replaces the phrase list on screen.
            progressBar_wrap.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            recyclerView_movies.setVisibility(View.VISIBLE);
            // Checking the button fires the radio listener, but loading is still false here, so
            // that listener returns without starting another search.
            radio_search_movies.setChecked(true);
            InputMethodManager inputMethodManager =  (InputMethodManager)this_context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(edit_searchtext.getWindowToken(), 0);
            try{
                // A non-numeric page index throws and goes to the catch below.
                int start_position = Integer.parseInt(args[0]);
                // Page 0 means a fresh search, so the list is emptied before the page is
                // appended. Any other page appends to the rows already shown.
                if(start_position==0){
                    for (int i = mAdapter_movies.movieList.size(); i>=0; i--){
                        mAdapter_movies.movieList.remove(i);
                    }
                    mAdapter_movies.notifyDataSetChanged();
                }
                Movie movie;
                // Rows are copied one by one from the page stored under args[0], which the adapter
                // list holds after the loop.
                for(int k=0; k<mycl_Data_v2.pagesMoviesList.get(args[0]).size(); k++){
                    movie = mycl_Data_v2.pagesMoviesList.get(args[0]).get(k);
                    mAdapter_movies.movieList.add(movie);
                }
                mAdapter_movies.notifyDataSetChanged();
            }catch (Exception ex){
                // Any failure in the block above lands here; a fresh search empties the list so
                // stale rows vanish, while a scroll-triggered page keeps what is shown.
                if(!flag_by_scroll) {
                    for (int i = mAdapter_movies.movieList.size(); i >= 0; i--) {
                        mAdapter_movies.movieList.remove(i);
                    }
                }
            }
            // Reset on every outcome so the next fresh search is not mistaken for a page load.
            flag_by_scroll = false; // выключаем после загрузки
            String phrase_to_search = edit_searchtext.getText().toString();
            // Three captions: rows with an empty box, rows with a query (the query shown in bold
            // quotes), or nothing found when the list is empty.
            if(mAdapter_movies.movieList.size()>0 && phrase_to_search.equals("")){
                search_result_comment.setText(Html.fromHtml("<small>"+getResources().getString(R.string.search_all_movies)+" </small>"));
            }else{
                if(mAdapter_movies.movieList.size()>0 && !phrase_to_search.equals("")){
                    search_result_comment.setText(Html.fromHtml("<small>"+getResources().getString(R.string.search_movies_by_query)+" </small>"+"<font color=#4d86b6 size=20sp><b>«" + phrase_to_search + "»</b></font>:"));
                }else{
                    search_result_comment.setText(Html.fromHtml("<small>"+getResources().getString(R.string.search_nothing)+"</small>"));
                }
            }
            // Set last so the setChecked above and the list changes cannot start another request
            // through the listeners.
            loading = true;
        }
    }

    /**
     * Handler for phrase searches by text or by film. Its before() is the same as the movie
     * handler's, and its callback() shows the phrase list and checks the phrases button.
     */
    public class Startv3_Before_Finish implements  CallbackHandler {
        @Override public void before(){
            progressBar_wrap.setVisibility(View.VISIBLE);
            loading = false;
        }
        @Override
        public void callback(String...args) {
            progressBar_wrap.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView_movies.setVisibility(View.GONE);
            // Like in the movie handler, the radio listener fired by this call is blocked because
            // loading is still false.
            radio_search_phrases.setChecked(true);
            InputMethodManager inputMethodManager =
                    (InputMethodManager)this_context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(edit_searchtext.getWindowToken(), 0);
            try{
                int start_position = Integer.parseInt(args[0]);
                // Offset 0 means a fresh search and the list is cleared; any other page index
                // appends to the rows shown.
                if(start_position==0){
                    for (int i = mAdapter.phrasesList.size(); i>=0; i--){
                        mAdapter.phrasesList.remove(i);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                // The page size is read once, and each row is then fetched by index from the page
                // stored under args[0].
                int site_size = mycl_Data_v2.pagesPhrasesList.get(args[0]).size();
                Phrase phrase;
                for(int k=0; k<site_size; k++){
                    phrase = mycl_Data_v2.pagesPhrasesList.get(args[0]).get(k);
                    mAdapter.phrasesList.add(phrase);
                }
                mAdapter.notifyDataSetChanged();
            }catch (Exception ex){
                // A failed fresh search logs the error and empties the list; a failed scroll page
                // leaves the rows as they are.
                if(!flag_by_scroll) {
                    Log.e(tag, ex.getLocalizedMessage());
                    for (int i = mAdapter.phrasesList.size(); i >= 0; i--) {
                        mAdapter.phrasesList.remove(i);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
            // Cleared on every path so the next load starts as a fresh search unless a scroll
            // listener sets it again.
            flag_by_scroll = false; // выключаем после загрузки
            String phrase_to_search = edit_searchtext.getText().toString();
            // Captions match the movie handler's but use the phrase strings; an empty list always
            // shows the nothing-found text.
            if(mAdapter.phrasesList.size()>0 && phrase_to_search.equals("")){
                search_result_comment.setText(Html.fromHtml("<small>"+getResources().getString(R.string.search_all_phrases)+" </small>"));
            }else{
                if(mAdapter.phrasesList.size()>0 && !phrase_to_search.equals("")){
                    search_result_comment.setText(Html.fromHtml("<small>"+getResources().getString(R.string.search_phrases_by_query)+" </small><font color=#4d86b6 size=20sp><b>«" + phrase_to_search + "»</b></font>:"));
                }else{
                    search_result_comment.setText(Html.fromHtml("<small>"+getResources().getString(R.string.search_nothing)+"</small>"));
                }
            }
            // Restored last, after setChecked, so the radio listener does not act on the handler's
            // own change.
            loading = true;
        }
    }

    /**
     * Handler for phrases of a theme; the loading and list code is the same as the phrase
     * handler's, except that it checks the themes button.
     */
    public class Startv3_Before_Finish_themes implements  CallbackHandler {
        @Override public void before(){
            progressBar_wrap.setVisibility(View.VISIBLE);
            loading = false;
        }
        @Override
        public void callback(String...args) {
            progressBar_wrap.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView_movies.setVisibility(View.GONE);
            // This must run while loading is false: with loading true, checking the themes button
            // would make the radio listener finish the activity.
            radio_search_themes.setChecked(true);
            InputMethodManager inputMethodManager =
                    (InputMethodManager)this_context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(edit_searchtext.getWindowToken(), 0);
            try{
                int start_position = Integer.parseInt(args[0]);
                if(start_position==0){
                    for (int i = mAdapter.phrasesList.size(); i>=0; i--){
                        mAdapter.phrasesList.remove(i);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                // Theme pages are read from the same phrase page map, keyed by the page index in
                // args[0].
                int site_size = mycl_Data_v2.pagesPhrasesList.get(args[0]).size();
                Phrase phrase;
                for(int k=0; k<site_size; k++){
                    phrase = mycl_Data_v2.pagesPhrasesList.get(args[0]).get(k);
                    mAdapter.phrasesList.add(phrase);
                }
                mAdapter.notifyDataSetChanged();
            }catch (Exception ex){
                // A failed first page clears the list and logs; a failed scroll page keeps the
                // rows already loaded.
                if(!flag_by_scroll) {
                    Log.e(tag, ex.getLocalizedMessage());
                    for (int i = mAdapter.phrasesList.size(); i >= 0; i--) {
                        mAdapter.phrasesList.remove(i);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
            flag_by_scroll = false; // выключаем после загрузки
            String phrase_to_search = edit_searchtext.getText().toString();
            if(mAdapter.phrasesList.size()>0 && phrase_to_search.equals("")){
                // The captions reuse the phrase texts, so a theme result with an empty box reads
                // as all phrases.
                search_result_comment.setText(Html.fromHtml("<small>"+getResources().getString(R.string.search_all_phrases)+" </small>"));
            }else{
                if(mAdapter.phrasesList.size()>0 && !phrase_to_search.equals("")){
                    search_result_comment.setText(Html.fromHtml("<small>"+getResources().getString(R.string.search_phrases_by_query)+" </small><font color=#4d86b6 size=20sp><b>«" + phrase_to_search + "»</b></font>:"));
                }else{
                    search_result_comment.setText(Html.fromHtml("<small>"+getResources().getString(R.string.search_nothing)+"</small>"));
                }
            }
            // Re-enables the radio group, the scroll paging and the phrase search button now that
            // this request has finished.
            loading = true;
        }
    }

}
