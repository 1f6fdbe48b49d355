/*
 * Binds the movies of a MoviesList into RecyclerView rows, each showing name, country and year,
 * IMDB score, description, a poster fetched by a URL built from the movie id, and an eye icon plus
 * five stars for the user's rating. Binding only draws the stored rating. Tapping the eye or a
 * star goes through ratingStarClickHandler, which redraws the row, sends the rating to the server,
 * writes it into the cached page file and stores it in the in-memory list. The fields clickView
 * and clickPosition carry the target row into that handler, so every caller sets both first.
 * Tapping the row body opens SearchActivity for that movie.
 */
package cim.kinomuza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;

/**
 * Adapter positions map one to one to movieList entries; getItemCount adds no extra row for the
 * footer.
 */
public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.MyViewHolder> {
    private Context this_context;
    /**
     * Passed unchanged to the poster task, the rating URL builder and the remote request.
     */
    public String u5code;
    public MoviesList movieList;
    public String tag = "test333";
    /**
     * Root of the row that ratingStarClickHandler redraws; the handler finds the eye and star
     * icons by id inside this view, so they must lie within it.
     */
    public View clickView;
    /**
     * Shared by all rows and overwritten on every bind and every rating click.
     * ratingStarClickHandler reads movieList at this index, so it must point at an existing entry
     * before that call.
     */
    public int clickPosition = 999999999;
    public int currentposition;
    /**
     * Created once in the constructor and reused for every rating to find and rewrite the cached
     * page that holds the rated movie.
     */
    private Mycl_data_v2 mycl_Data_v2;
    public float density;


    /**
     * One holder type serves both layouts; any id absent from the inflated layout leaves its field
     * null, and the progress row is never bound, so its fields are never read.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout phraseLinearLayout;
        public ImageView movieImage;
        public ImageView movieEye;
        public ImageView movieStar1;
        public ImageView movieStar2;
        public ImageView movieStar3;
        public ImageView movieStar4;
        public ImageView movieStar5;
        public TextView movieName;
        public TextView movieYear;
        public TextView movieIMDB;
        public TextView movieDescription;
        public LinearLayout moviebody4click;

        public MyViewHolder(View view) {
            super(view);
            phraseLinearLayout = view.findViewById(R.id.phraseLinearLayout);
            moviebody4click = view.findViewById(R.id.moviebody4click);

            movieImage = view.findViewById(R.id.movieImage);
            movieEye = view.findViewById(R.id.movieEye);
            movieStar1 = view.findViewById(R.id.movieStar1);
            movieStar2 = view.findViewById(R.id.movieStar2);
            movieStar3 = view.findViewById(R.id.movieStar3);
            movieStar4 = view.findViewById(R.id.movieStar4);
            movieStar5 = view.findViewById(R.id.movieStar5);

            movieName = view.findViewById(R.id.movieName);
            movieYear = view.findViewById(R.id.movieYear);
            movieIMDB = view.findViewById(R.id.movieIMDB);
            movieDescription = view.findViewById(R.id.movieDescription);
        }
    }


    /**
     * A null list is replaced by an empty MoviesList, so binding always has a list to read; the
     * footer starts off.
     */
    public MovieAdapter(MoviesList movieList, Context context, String u5code) {
        this.movieList = new MoviesList();
        if (movieList != null) this.movieList = movieList;

        this.this_context = context;
        this.u5code = u5code;

        enableFooter(false);

        this.mycl_Data_v2 = new Mycl_data_v2(this_context);


    }


    /**
     * Only sets the flag read by getItemViewType and calls no notify method, so visible rows take
     * the new layout only when the RecyclerView next asks for view types.
     */
    public void enableFooter(boolean footerEnabled) {
        isFooterEnabled = footerEnabled;
    }

    /**
     * With the footer on, the last list entry is shown as the progress row instead of its movie:
     * with 10 movies, position 9 gets VIEW_TYPE_PROGRESSBAR and 0 to 8 get VIEW_TYPE_ITEM. With
     * the footer off every position is an item.
     */
    @Override
    public int getItemViewType(int position) {
        //position + 1 == getItemCount() => is last position of recycler view if footer needed
        return isFooterEnabled && (position == movieList.size() - 1) ?
                VIEW_TYPE_PROGRESSBAR : VIEW_TYPE_ITEM;
    }

    /**
     * Java runs these initializers before the constructor body, so their place below the methods
     * does not matter; the constructor then sets the flag again through enableFooter.
     */
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_PROGRESSBAR = 0;
    private boolean isFooterEnabled = false;

    /**
     * Any view type other than VIEW_TYPE_ITEM inflates the progress layout.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == VIEW_TYPE_ITEM) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.movie_list_row, parent, false);

            return new MyViewHolder(itemView);

        } else { //VIEW_TYPE_PROGRESSBAR
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_item, parent, false);
            return new MyViewHolder(itemView);
        }

    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // The progress row is not bound. The size check keeps movieList.get from returning null
        // here.
        if (getItemViewType(position) == VIEW_TYPE_PROGRESSBAR || position >= movieList.size()) {
            return;
        }

        // Keeps RecyclerView from handing this row's views to another position, so the poster
        // task's target view and the click listeners, which capture this position, stay with this
        // movie.
        holder.setIsRecyclable(false);


        Movie movie = movieList.get(position);
        holder.movieName.setText(movie.get_name());
        // Shows, for example, "France: 1999".
        holder.movieYear.setText(movie.get_producing_country() + ": " + movie.get_year());
        holder.movieIMDB.setText("IMDB: " + movie.get_IMDB());
        holder.movieDescription.setText(movie.get_description());

        // For movie id 123 the poster path ends in i123-1.jpg, and the task below gets the cache
        // name movie-i-123.
        String url = "https://www.filmsite.example/img/films-img/i" + movie.get_id() + "-1.jpg";

        ImageLoadTask ilt = new ImageLoadTask(this_context, url, "movie-i-" + movie.get_id(), u5code, holder.movieImage);
        ilt.execute();

        // ratingStarClickHandler draws into clickView and reads clickPosition, so both must point
        // at this row before the calls below.
        clickView = holder.phraseLinearLayout;
        clickPosition = position;

        // A null, "0" or "false" rate draws the slashed eye, "1" to "5" fill that many stars, and
        // any other value leaves the icons as inflated. runRemote is false here, so binding sends
        // nothing and writes no cache.
        String movie_rate = movie.get_rate();
        if (movie_rate == null || movie_rate.equals("0") || movie_rate.equals("false"))
            ratingStarClickHandler("cim.kinomuza:id/movieEye", false);
        if ("1".equals(movie_rate)) ratingStarClickHandler("cim.kinomuza:id/movieStar1", false);
        if ("2".equals(movie_rate)) ratingStarClickHandler("cim.kinomuza:id/movieStar2", false);
        if ("3".equals(movie_rate)) ratingStarClickHandler("cim.kinomuza:id/movieStar3", false);
        if ("4".equals(movie_rate)) ratingStarClickHandler("cim.kinomuza:id/movieStar4", false);
        if ("5".equals(movie_rate)) ratingStarClickHandler("cim.kinomuza:id/movieStar5", false);


        // Each listener resets clickView and clickPosition because binds of other rows overwrite
        // them. getResourceName returns the full name, such as cim.kinomuza:id/movieStar3, which
        // is the form the handler compares against.
        holder.movieEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View item_View) {
                clickView = holder.phraseLinearLayout;
                clickPosition = position;
                ratingStarClickHandler(item_View.getResources().getResourceName(item_View.getId()), true);
            }
        });
        holder.movieStar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View item_View) {
                clickView = holder.phraseLinearLayout;
                clickPosition = position;
                ratingStarClickHandler(item_View.getResources().getResourceName(item_View.getId()), true);
            }
        });
        holder.movieStar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View item_View) {
                clickView = holder.phraseLinearLayout;
                clickPosition = position;
                ratingStarClickHandler(item_View.getResources().getResourceName(item_View.getId()), true);
            }
        });
        holder.movieStar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View item_View) {
                clickView = holder.phraseLinearLayout;
                clickPosition = position;
                ratingStarClickHandler(item_View.getResources().getResourceName(item_View.getId()), true);
            }
        });
        holder.movieStar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View item_View) {
                clickView = holder.phraseLinearLayout;
                clickPosition = position;
                ratingStarClickHandler(item_View.getResources().getResourceName(item_View.getId()), true);
            }
        });
        holder.movieStar5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View item_View) {
                clickView = holder.phraseLinearLayout;
                clickPosition = position;
                ratingStarClickHandler(item_View.getResources().getResourceName(item_View.getId()), true);
            }
        });


        // Uses the position captured at bind time, so the movie opened is the one this row showed
        // when bound.
        holder.moviebody4click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View item_View) {
                    Log.d(tag, "click on body");
                    clickView = item_View;
                    Movie tmpMovie = movieList.get(position);
                    // The intent is built on the application context from FacebookSdk and started
                    // from the static MainActivity.mainActivity, which must be set when the row is
                    // tapped.
                    Intent intent = new Intent(FacebookSdk.getApplicationContext(), SearchActivity.class);
                    Bundle b = new Bundle();
                    // SearchActivity receives the movie id under the key film_id.
                    b.putString("film_id", tmpMovie.get_id());
                    intent.putExtras(b);
                    // Request code 444 is what the result callback receives for this launch.
                    MainActivity.mainActivity.startActivityForResult(intent, 444);
                }
            });

    }

    /**
     * Sets mu_rate from the id string: the eye gives 0 and movieStarN gives N, drawing the eye
     * open and stars 1 to N solid with the rest outlined; for movieStar3, stars 1 to 3 are solid
     * and 4 and 5 outlined. A string matching none leaves mu_rate 0 and the icons unchanged.
     * clickPosition must index an existing movie, since its id is read first.
     */
    public void ratingStarClickHandler (String item_idString, Boolean runRemote) {
        int mu_rate = 0;
        String movie_id = movieList.get(clickPosition).get_id();
        if(item_idString.equals("cim.kinomuza:id/movieEye")) { //zero
            // Rating 0 is the only case that draws the eye slashed and every star outlined.
            mu_rate = 0;
            ((ImageView) clickView.findViewById(R.id.movieEye)).setImageResource(R.drawable.ic_eye_slash_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar1)).setImageResource(R.drawable.ic_star_regular);
            ((ImageView) clickView.findViewById(R.id.movieStar2)).setImageResource(R.drawable.ic_star_regular);
            ((ImageView) clickView.findViewById(R.id.movieStar3)).setImageResource(R.drawable.ic_star_regular);
            ((ImageView) clickView.findViewById(R.id.movieStar4)).setImageResource(R.drawable.ic_star_regular);
            ((ImageView) clickView.findViewById(R.id.movieStar5)).setImageResource(R.drawable.ic_star_regular);
        }
        else if(item_idString.equals("cim.kinomuza:id/movieStar1")) {
            mu_rate = 1;
            ((ImageView) clickView.findViewById(R.id.movieEye)).setImageResource(R.drawable.ic_eye_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar1)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar2)).setImageResource(R.drawable.ic_star_regular);
            ((ImageView) clickView.findViewById(R.id.movieStar3)).setImageResource(R.drawable.ic_star_regular);
            ((ImageView) clickView.findViewById(R.id.movieStar4)).setImageResource(R.drawable.ic_star_regular);
            ((ImageView) clickView.findViewById(R.id.movieStar5)).setImageResource(R.drawable.ic_star_regular);
        }
        else if(item_idString.equals("cim.kinomuza:id/movieStar2")) {
            mu_rate = 2;
            ((ImageView) clickView.findViewById(R.id.movieEye)).setImageResource(R.drawable.ic_eye_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar1)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar2)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar3)).setImageResource(R.drawable.ic_star_regular);
            ((ImageView) clickView.findViewById(R.id.movieStar4)).setImageResource(R.drawable.ic_star_regular);
            ((ImageView) clickView.findViewById(R.id.movieStar5)).setImageResource(R.drawable.ic_star_regular);
        }
        else if(item_idString.equals("cim.kinomuza:id/movieStar3")) {
            mu_rate = 3;
            ((ImageView) clickView.findViewById(R.id.movieEye)).setImageResource(R.drawable.ic_eye_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar1)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar2)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar3)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar4)).setImageResource(R.drawable.ic_star_regular);
            ((ImageView) clickView.findViewById(R.id.movieStar5)).setImageResource(R.drawable.ic_star_regular);
        }
        else if(item_idString.equals("cim.kinomuza:id/movieStar4")) {
            mu_rate = 4;
            ((ImageView) clickView.findViewById(R.id.movieEye)).setImageResource(R.drawable.ic_eye_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar1)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar2)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar3)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar4)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar5)).setImageResource(R.drawable.ic_star_regular);
        }
        else if(item_idString.equals("cim.kinomuza:id/movieStar5")) {
            mu_rate = 5;
            ((ImageView) clickView.findViewById(R.id.movieEye)).setImageResource(R.drawable.ic_eye_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar1)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar2)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar3)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar4)).setImageResource(R.drawable.ic_star_solid);
            ((ImageView) clickView.findViewById(R.id.movieStar5)).setImageResource(R.drawable.ic_star_solid);
        }

        // With runRemote the new rating goes to three places: the server request, the cached page
        // file and the in-memory movie.
        if (runRemote) {
            Mycl_url_commander my_url_commander = new Mycl_url_commander();
            // The URL carries the user code, the action murating, the rating as a decimal string
            // and the movie id.
            String myrequest_url = my_url_commander.compose_url(u5code, "murating", Integer.toString(mu_rate), movie_id);
            Mycl_remoteRequests my_remoteRequests = new Mycl_remoteRequests(this_context, u5code, null);
            // Nothing below checks the outcome of this request; the local updates happen either
            // way.
            my_remoteRequests.execute(myrequest_url, u5code);


            // For example, with num_page 20, position 45 is on page 2 (the cache file "movies_page2")
            // as item 5 of that page.
            int page_num = mycl_Data_v2.get_page_num(clickPosition)-1;
            // page_num is zero-based after the subtraction, and the offset is the position minus
            // the items on all earlier pages.
            int item_num_in_page = clickPosition - page_num * mycl_Data_v2.num_page;
            // Loads the page that starts at the first position of page page_num into
            // pagesMoviesList, which the lookups below read with the page number as a string.
            mycl_Data_v2.load_MoviesPage(null, page_num * mycl_Data_v2.num_page); //prepare data from cache
            // Each level is checked for null, so a page or item missing from the cache is skipped
            // and no file is written; only an entry found gets the new rate before its whole page
            // is saved back.
            if (mycl_Data_v2.pagesMoviesList != null) {
                if (mycl_Data_v2.pagesMoviesList.get(Integer.toString(page_num)) != null) {
                    if (mycl_Data_v2.pagesMoviesList.get(Integer.toString(page_num)).get(item_num_in_page) != null) {
                        mycl_Data_v2.pagesMoviesList.get(Integer.toString(page_num)).get(item_num_in_page).set_rate(Integer.toString(mu_rate));
                        //CHACHE preparation for saving
                        mycl_Data_v2.save_movies_page_to_cache_file(Integer.toString(page_num));
                    }
                }
            }



            // onBindViewHolder reads get_rate, so this makes a later rebind of the row draw the
            // new rating.
            movieList.get(clickPosition).set_rate(Integer.toString(mu_rate));


        }
    }



    @Override
    public int getItemCount() {
        // movieList is public and can be reassigned to null, hence the guard; with the footer on,
        // the count still equals the list size because the footer takes the last entry.
        if(movieList==null) return 0;
        return movieList.size();
    }

    public void getViewByPosition(int pos) {
    }


}
