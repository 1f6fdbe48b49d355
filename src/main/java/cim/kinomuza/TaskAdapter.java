/*
 * Fills a RecyclerView with one card per task from a TasksList. Each card shows an image of the
 * task's first phrase, counts of words and phrases, and a status icon set by the task's result,
 * and three tap targets open TaskActivity for a result. Binding a row calls start_slider, which
 * hides the three-points control behind a progress bar while preload_phrases_images requests every
 * phrase image and polls images_counter until every row reports done. The slider then cycles: a 1
 * ms timer arms a random 5 to 8 second timer, which calls next_three_points_image, and the
 * Callback_image_loader of that image restarts the 1 ms timer. Per-row state (holders, current
 * image index, timers and load counters) lives in maps keyed by adapter position, and
 * cancel_timers ends the cycle.
 */
package cim.kinomuza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import java.util.Map;
import java.util.Random;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.MyViewHolder> {
    /**
     * The two view types returned by getItemViewType; onCreateViewHolder inflates task_list_row
     * for VIEW_TYPE_ITEM and progress_item for anything else.
     */
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_PROGRESSBAR = 0;
    public TasksList tasksList;
    private Context context;
    private boolean isFooterEnabled = false;
    public int clickPosition = 999999999;
    public View clickView;
    public TabLayout tabs;
    public Mycl_url_commander url_commander;
    public String u5code;
    public float density;
    public int rating_row_width;
    public int name_Width_px;
    public int name_Height_px;
    public float screenwidth;
    public String tag = "test333";
    /**
     * Latest holder bound at each adapter position, so timers and image callbacks that fire later
     * can reach that row's views by position alone.
     */
    public Map<Integer, MyViewHolder> holder_list;
    /**
     * Index into the task's phrase ids of the image the row currently shows; it is absent until
     * the first call to next_three_points_image.
     */
    public Map<Integer, Integer> images_pos;
    /**
     * One slider timer per row. Its presence is what keeps start_slider from arming a second
     * cycle, and Callback_image_loader restarts a timer only while it is still stored here.
     */
    public Map<Integer, CountDownTimer> image_ct_timers;
    CountDownTimer countDownTimer_preload_phrases_images;
    /**
     * 1 means loaded. The key is the row position only, so one entry covers all phrase images of a
     * row: it starts at 1 less the image count and each finished image adds 1. The preload check
     * waits until the entries of every row are 1.
     */
    public Map<Integer, Integer> images_counter ;
    /**
     * One polling timer per row. Each one restarts itself until images_counter reports every row
     * loaded.
     */
    public Map<Integer, CountDownTimer> image_ct_preloader ;

    RecyclerView mRecyclerView;
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;}

    public CountDownTimer delay = null;

    /**
     * A null list leaves tasksList null, and getItemCount then reports 0 rows. The card sizes are
     * fixed once here from the main activity's display.
     */
    public TaskAdapter(TasksList in_tasksList, Context context, String u5code) {
        if (in_tasksList!=null){
            this.tasksList=in_tasksList;
        }
        this.context = context;
        enableFooter(false);
        this.u5code= u5code;


        Display display = MainActivity.mainActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        density = this.context.getResources().getDisplayMetrics().density;
        // Example with a 1080 px wide screen and density 3: screenwidth 1080.5, rating_row_width
        // round(1080.5 − 72) = 1009, name_Height_px 1009*300/500 = 605 in integer arithmetic,
        // which is a 5:3 image box.
        screenwidth = 0.5f + metrics.widthPixels;
        rating_row_width  = Math.round( screenwidth-24*density);
        name_Width_px = Math.round(rating_row_width ) ;
        name_Height_px = Math.round(name_Width_px *300/500);

        url_commander =  new Mycl_url_commander();

        holder_list = new ArrayMap<Integer, MyViewHolder>();
        images_pos= new ArrayMap<Integer, Integer>();
        image_ct_timers = new ArrayMap<Integer, CountDownTimer> ();
        images_counter = new ArrayMap<Integer, Integer>();
        image_ct_preloader= new ArrayMap<Integer, CountDownTimer> ();

    }



    public void enableFooter(boolean isEnable){
        this.isFooterEnabled = isEnable;
    }
    @Override
    public int getItemViewType(int position) {
        // With the footer enabled and 10 tasks, position 9 gets VIEW_TYPE_PROGRESSBAR and
        // positions 0 to 8 get VIEW_TYPE_ITEM. The constructor disables the footer, so every row
        // is an item until enableFooter(true) is called.
        return !isFooterEnabled ? VIEW_TYPE_ITEM : tasksList.size() == (position+1) ? VIEW_TYPE_PROGRESSBAR:VIEW_TYPE_ITEM;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView profileImage1;
        public TextView themeName;
        public ImageView three_points;
        public TextView themeNum;
        public TextView themeParam;
        public LinearLayout phraseRelativeLayout;
        public ProgressBar progressBarOne;
        public TextView realthemeName;
        public ImageView task_image_status;
        public TableLayout blue_header;

        public MyViewHolder(View view) {
            super(view);
            profileImage1 = view.findViewById(R.id.profileImage1);
            themeName = view.findViewById(R.id.themeName);
            themeNum = view.findViewById(R.id.themeNum);
            themeParam = view.findViewById(R.id.themeParam);
            three_points = view.findViewById(R.id.three_points);
            phraseRelativeLayout = view.findViewById(R.id.phraseRelativeLayout);
            progressBarOne = view.findViewById(R.id.progressBarOne);
            realthemeName = view.findViewById(R.id.realthemeName);
            task_image_status = view.findViewById(R.id.task_image_status);
            blue_header = view.findViewById(R.id.blue_header);
        }

    }

    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        if (viewType == VIEW_TYPE_ITEM) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_list_row, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
        }

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Stored before the type check, so progress rows are recorded in holder_list as well.
        holder_list.put(position, holder) ;
        // Every row but the progress row gets content.
        if (getItemViewType(position) == VIEW_TYPE_ITEM  &&  position < tasksList.size() ) {
            // Keeps this holder from being recycled to another position, because the timers and
            // image callbacks keep writing to the views stored under this position.
            holder.setIsRecyclable(false);
                        Task t = tasksList.get(position);
            if (t != null) {
                holder.themeNum.setText(this.context.getResources().getString(R.string.tab_task1) + " #" + t.get_task_num());

                // Needs at least one phrase id. For example, phrase id 42 gives the key
                // "lesson_img_42", the same key the preloader and the slider build for that
                // phrase.
                String img_id = "lesson_img_" + t.get_phrase_ids().get(0);
                String url = url_commander.compose_url(u5code, "i", t.get_phrase_ids().get(0));
                new ImageLoadTask(this.context, url, img_id, u5code, holder.profileImage1).execute();

                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(name_Width_px, name_Height_px);
                holder.profileImage1.setLayoutParams(layoutParams);

                TableRow.LayoutParams lp_parent_name = new TableRow.LayoutParams(name_Width_px, LinearLayout.LayoutParams.WRAP_CONTENT);
                holder.themeName.setText(t.get_trans());
                holder.themeName.setLayoutParams(lp_parent_name);

                // Example at density 3: wh = 150 and name_Height_px = 605, so the three-points
                // icon gets a top margin of 455 and sits at the image's bottom edge.
                int wh = Math.round(50 * density);
                TableRow.LayoutParams lp_parent_point = new TableRow.LayoutParams(wh, wh);
                lp_parent_point.setMargins(0, name_Height_px - wh, 0, 0);
                holder.three_points.setLayoutParams(lp_parent_point);


                TableRow.LayoutParams lp_animation_point = new TableRow.LayoutParams(wh, wh);
                // With the same numbers, the spinner's top margin is 455 / 2 = 227 in integer
                // division, which centres it vertically on the image.
                lp_animation_point.setMargins(0, Math.round((name_Height_px - wh) / 2), 0, 0);
                // Same holder that was stored under this position at the start of the method.
                holder_list.get(position).progressBarOne.setLayoutParams(lp_animation_point);


                holder.themeParam.setText(Integer.toString(t.get_word_words().size()) + " " + this.context.getResources().getString(R.string.words) + ", " + Integer.toString(t.get_phrase_ids().size()) + " " + this.context.getResources().getString(R.string.phrases));

                holder.realthemeName.setText("Тема: \"" + t.get_theme() + "\"");

                // Result below 1 shows the regular circle, 1 to 99 the repeat circle and exactly
                // 100 the check. A result above 100 leaves the icon the layout already had.
                if ( t.get_result()<1 ) {
                                        holder.task_image_status.setImageResource(R.drawable.ic_circle_regular);
                } else if (t.get_result() >= 1 && t.get_result() < 100) {
                    holder.task_image_status.setImageResource(R.drawable.ic_circle_repeat);
                } else if ( t.get_result()==100) {
                    holder.task_image_status.setImageResource(R.drawable.ic_check_circle_solid);
                }
                holder.task_image_status.setVisibility(View.VISIBLE );
                holder.three_points.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A manual tap passes no timer, so it advances the image once without
                        // re-arming the cycle.
                        next_three_points_image(position, null);
                    }
                });

                holder.profileImage1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // All three tap handlers read the task through tasksList at click time and
                        // send its id and number to TaskActivity. Because they start it through
                        // MainActivity.mainActivity with TASK_ACTIVITY_FOR_RESULT, MainActivity
                        // receives the result.
                        Log.d(tag, tasksList.get(position).get_id());
                        Intent intent = new Intent(FacebookSdk.getApplicationContext(), TaskActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("task_id", tasksList.get(position).get_id());
                        extras.putString("task_num", tasksList.get(position).get_task_num());
                        intent.putExtras(extras);
                        MainActivity.mainActivity.startActivityForResult(intent, MainActivity.TASK_ACTIVITY_FOR_RESULT);
                    }
                });



                holder.themeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(FacebookSdk.getApplicationContext(), TaskActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("task_id", tasksList.get(position).get_id());
                        extras.putString("task_num", tasksList.get(position).get_task_num());
                        intent.putExtras(extras);
                        MainActivity.mainActivity.startActivityForResult(intent, MainActivity.TASK_ACTIVITY_FOR_RESULT);
                    }
                });

                holder.blue_header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(FacebookSdk.getApplicationContext(), TaskActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("task_id", tasksList.get(position).get_id());
                        extras.putString("task_num", tasksList.get(position).get_task_num());
                        intent.putExtras(extras);
                        MainActivity.mainActivity.startActivityForResult(intent, MainActivity.TASK_ACTIVITY_FOR_RESULT);
                    }
                });


                // Starts the slider for this row; later binds of the same position do nothing
                // more, because its timer is already stored.
                start_slider(position);
            }
        }

}

    public void start_slider(int fposition){
        // start loop
        if ( image_ct_timers.get(fposition) == null ) {
            // The progress bar stays in place of the three points until the preload poll finds
            // every row's images loaded.
            holder_list.get(fposition).three_points.setVisibility(View.GONE);
            holder_list.get(fposition).progressBarOne.setVisibility(View.VISIBLE  );

            // A 1 ms timer fires onFinish almost at once. It is only stored here; the preload poll
            // starts it, and Callback_image_loader starts it again after each slide.
            CountDownTimer ct = new CountDownTimer(1, 1) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {

                    // The delay is from 5000 to 8000 ms inclusive, so rows change images at
                    // different moments.
                    int five_second = (new Random()).nextInt(3001) + 5000;
                    // The outer timer is captured so the image callback can restart it, which
                    // closes the loop.
                    CountDownTimer ct_res_call_next = this;

                    CountDownTimer other_ct_res = new CountDownTimer(five_second, 1) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            next_three_points_image(fposition, ct_res_call_next);
                        }
                    };

                    other_ct_res.start();
                }
            };
            image_ct_timers.put(fposition, ct);
            // Runs after the slider timer is stored, because the poll's success branch starts it
            // only if image_ct_timers has it.
            preload_phrases_images(fposition);
        }
    }

    public void preload_phrases_images( int fposition ){
         // The row is pending until each of its images has finished.
         images_counter.put(fposition,1-tasksList.get(fposition).get_phrase_ids().size());
         // Each request for the row gets a Callback_image_preloader; its callback adds one to the
         // row's counter. With 3 phrases the counter starts at −2 and reaches 1 after three
         // callbacks.
         for ( String phrase_id : tasksList.get(fposition).get_phrase_ids() ){

            String img_id_next = "lesson_img_" + phrase_id;
            String url_next = url_commander.compose_url(u5code, "i", phrase_id);
            Callback_image_preloader callb = new  Callback_image_preloader(fposition);
            new ImageLoadTaskWithCallback(this.context, url_next, img_id_next, u5code, null, callb).execute();
        }

        // The same field is reassigned on each call, so the map entry for fposition is what keeps
        // each row's poller reachable.
        countDownTimer_preload_phrases_images = new CountDownTimer(1, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Boolean allLoaded = true;
               // Every row's counter is checked, not only this row's, so one slow row holds back
               // the slider of every row.
               for (Map.Entry<Integer, Integer> entry : images_counter.entrySet()) {
                   if (entry.getValue()!=1){
                       allLoaded=false;
                   }
                }

                if ( allLoaded ) {
                    image_ct_preloader.get(fposition).cancel();
                    if (image_ct_timers.get(fposition) != null) {
                        //show 3 points
                        holder_list.get(fposition).three_points.setVisibility(View.VISIBLE);
                        holder_list.get(fposition).progressBarOne.setVisibility(View.GONE);
                        image_ct_timers.get(fposition).start();
                    }
                }
                else{
                    // Not all loaded: the poller restarts itself and checks again about 1 ms
                    // later.
                    image_ct_preloader.get(fposition).start();
                }
            }
        };
        image_ct_preloader.put(fposition, countDownTimer_preload_phrases_images);
        image_ct_preloader.get(fposition).start();
    }



    /**
     * Advances the row's image index, swaps the three-points drawable to match, and loads the
     * phrase image into the row's main image view. The callback restarts the slider timer when one
     * was passed.
     */
    private void next_three_points_image(int position, CountDownTimer callb){
                Task t = tasksList.get(position);
                if (t != null && t.get_phrase_ids() != null) {
                    int i_new_pos = 0;
                    if (images_pos.get(position) == null) {
                        images_pos.put(position, i_new_pos);
                    } else {
                        int old_i_new_pos = images_pos.get(position);
                        // Wraps around. For example, with 3 phrases a stored index of 2 gives 0
                        // and an index of 1 gives 2.
                        if (old_i_new_pos < t.get_phrase_ids().size() - 1) {
                            i_new_pos = old_i_new_pos + 1;
                        }
                        images_pos.put(position, i_new_pos);
                    }

                    // The drawable is picked by name from the one-based index, for example index 0
                    // gives "ic_ellipsis_h_solid_mod1". This needs one such drawable for each
                    // index a task can reach.
                    int new_res_img = context.getResources().getIdentifier("cim.kinomuza:drawable/ic_ellipsis_h_solid_mod" + Integer.toString(i_new_pos + 1), null, null);
                    holder_list.get(position).three_points.setImageResource(new_res_img);

                    String img_id =  "lesson_img_" + t.get_phrase_ids().get(i_new_pos);
                    String url =  url_commander.compose_url(u5code, "i", t.get_phrase_ids().get(i_new_pos));

                    Callback_image_loader call= new Callback_image_loader(callb, position, i_new_pos);

                    new ImageLoadTaskWithCallback(this.context, url, img_id , u5code, holder_list.get(position).profileImage1, call).execute();

                }
            }

        @Override
        public int getItemCount(){
            return tasksList == null ? 0 : tasksList.size();
        }


      public void getViewByPosition(int position) {
      }

    /**
     * Stops every row's slider and preload timer, for a list that is no longer shown.
     */
    public void cancel_timers() {
        // Clearing image_ct_timers makes the containsValue check in Callback_image_loader fail. A
        // slide already waiting on its random delay still shows one more image but does not
        // re-arm, and start_slider can arm these positions again.
        for (CountDownTimer ct : image_ct_timers.values()) ct.cancel();
        for (CountDownTimer ct : image_ct_preloader.values()) ct.cancel();
        image_ct_timers.clear();
    }

    // callback
    public class Callback_image_loader implements Myin_callback_interface {
        public int position;
        public int phraseIndex;
        public CountDownTimer ct;
        public  Callback_image_loader(CountDownTimer ct, int position, int phraseIndex){
            this.ct=ct;
            this.position=position ;
            this.phraseIndex=phraseIndex;
        }
        @Override
        public void callback(String... value_ids) {
            // The timer is null for manual taps, so those do not re-arm the cycle; nor does a
            // slider that cancel_timers stopped.
            if ( this.ct!=null && image_ct_timers.containsValue(this.ct) ) {
                this.ct.start();
            }
        }
    }

    // callback
    public class Callback_image_preloader implements Myin_callback_interface{
        public int position;
        public  CountDownTimer ct;
        public  Callback_image_preloader(int position){
            this.position=position ;
        }
        @Override
        public void callback(String... value_ids) {
            // Counts one more of the row's phrase images as finished.
            images_counter.put(position,images_counter.get(position)+1);
        }

    }
}
