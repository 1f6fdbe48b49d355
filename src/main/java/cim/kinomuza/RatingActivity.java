/*
 * Shows a paged user rating list and switches between "week", "month" and the empty period through
 * three tabs. RatingsPage_Before_Finish wraps each page request. before() appends a placeholder
 * row that the adapter draws as a progress footer, and Mycl_data_v2.remote_RatingsPage fetches the
 * page. callback() then drops the placeholder and copies the page from pagesRatingsList into the
 * list shared with the adapter. The loading flag gates scroll requests: scrolling clears it when
 * it starts a request, and callback() sets it again.
 */
package cim.kinomuza;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;

public class RatingActivity extends AppCompatActivity {

    public String tag = "test333";
    
    public RecyclerView recyclerView_ratings;
    public Context this_context;
    public Mycl_data_v2 mycl_Data_v2;
    public RatingAdapter mAdapter_rating;
    public RatingsList ratingsList;

    /**
     * True when a scroll may start the next page request; it is cleared when one starts and set
     * again in callback().
     */
    public Boolean loading;

    public RatingsPage_Before_Finish ratingsPage_Before_Finish;
    public Mycl_authentication mauth;
    public Mycl_lang_locale mycl_lang_locale;
    
    /**
     * Period sent with each page request: "week", "month" or "", as chosen by the tab listener.
     */
    public String rtype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        loading = true;

        mauth = new Mycl_authentication(this);
        mycl_lang_locale = new Mycl_lang_locale(this);
        // The stored "lang" value is applied before super.onCreate, before the layout is inflated
        // and before the title string is read.
        mycl_lang_locale.setApplicationLocale(mauth.userRow.get("lang"), null, null);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.UserRating));

        this_context = this;
        mycl_Data_v2 = new Mycl_data_v2(this);

        // Must run before the first before() call, since before() writes into the adapter's list
        // and scrolls the RecyclerView built here.
        prepare_recyclerView_rating();

        ratingsPage_Before_Finish = new RatingsPage_Before_Finish();
        ratingsPage_Before_Finish.before();

        /*
        week -> за неделю
        month -> за месяц
         */
        rtype = "week";
        // Loads the weekly page from offset 0, matching rtype's starting value.
        mycl_Data_v2.remote_RatingsPage(ratingsPage_Before_Finish,rtype,0);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions 0, 1 and 2 map to "week", "month" and the empty period; any other
                // position keeps the previous rtype.
                if(tab.getPosition()==0){
                    rtype="week";
                }
                else if(tab.getPosition()==1){
                    rtype="month";
                }
                else if(tab.getPosition()==2){
                    rtype="";

                }
                // Empties the shared list from the highest key down before refetching, so the new
                // period starts again at offset 0 with none of the old rows.
                for (int i=mAdapter_rating.ratingList.size();i>=0;i--) {
                    mAdapter_rating.ratingList.remove(i);
                }
                mAdapter_rating.notifyDataSetChanged();
                mycl_Data_v2.remote_RatingsPage(ratingsPage_Before_Finish,rtype,0);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public void prepare_recyclerView_rating(){

        ratingsList =new RatingsList();

        mAdapter_rating = new RatingAdapter(ratingsList,this_context,mauth.u5code);
        recyclerView_ratings = findViewById(R.id.my_recycler_view_ratings);
        recyclerView_ratings.addItemDecoration(new MyDividerItemDecoration(this, DividerItemDecoration.VERTICAL, 16));
        RecyclerView.LayoutManager mLayoutManager_rating = new LinearLayoutManager(getApplicationContext());
        recyclerView_ratings.setLayoutManager(mLayoutManager_rating);
        recyclerView_ratings.setItemAnimator(new DefaultItemAnimator());
        recyclerView_ratings.setAdapter(mAdapter_rating);

        recyclerView_ratings.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can load more, and only while no request is running.
                // Example: 10 rows on screen, first visible row at 15 and 25 rows in total gives
                // 10 + 15 >= 25, so the next page is requested from offset 25. totalItemCount is
                // read before before() adds the placeholder row.
                if (loading) {
                    if (dy > 0) {
                        int visibleItemCount = recyclerView_ratings.getLayoutManager().getChildCount();
                        int totalItemCount = recyclerView_ratings.getLayoutManager().getItemCount();
                        int pastVisiblesItems = ((LinearLayoutManager) recyclerView_ratings.getLayoutManager()).findFirstVisibleItemPosition();
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Cleared before the request so further onScrolled events at the
                            // bottom don't request the same offset again.
                            loading = false;
                            ratingsPage_Before_Finish.before();
                            mycl_Data_v2.remote_RatingsPage(ratingsPage_Before_Finish,rtype,totalItemCount);
                        }
                    }
                }
            }
        });
        mAdapter_rating.notifyDataSetChanged();
    }

    /**
     * Callback pair for one page request: callback() removes the last entry as the placeholder, so
     * before() has to run before remote_RatingsPage.
     */
    public class RatingsPage_Before_Finish implements CallbackHandler {

        @Override
        public void before(){
            mAdapter_rating.enableFooter(true);
            // An empty Rating fills the last position, which getItemViewType reports as the
            // progress footer while the footer is on.
            Rating rating = new Rating();
            mAdapter_rating.ratingList.add(rating);
            recyclerView_ratings.scrollToPosition(mAdapter_rating.ratingList.size() - 1);

        }

        @Override
        public void callback(String...resid) {
            loading=true;
            mAdapter_rating.enableFooter(false);
            // Removes the placeholder added by before(); key size()-1 is the last one while the
            // keys stay contiguous.
            mAdapter_rating.ratingList.remove(mAdapter_rating.ratingList.size()-1);
            mAdapter_rating.notifyDataSetChanged();
            // resid[0] is the page key into pagesRatingsList; with no key, nothing is appended.
            if(resid!=null && resid[0]!=null && resid[0]!=""){
                if(mycl_Data_v2.pagesRatingsList.get(resid[0])!=null){
                    // Page rows are appended in index order after the existing rows, so the list
                    // keys keep running on from the last one.
                    RatingsList ratingsList_page = mycl_Data_v2.pagesRatingsList.get(resid[0]);
                    for (int index = 0; index < ratingsList_page.size(); index++) {
                        mAdapter_rating.ratingList.add(ratingsList_page.get(index));
                    }
                    mAdapter_rating.notifyDataSetChanged();
                }
                else {
                    Log.d(tag, "mycl_Data_v2.pagesRatingsList.get -> page not found");
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar Up button closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }
}
