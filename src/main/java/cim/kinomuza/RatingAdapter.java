/*
 * Binds rating rows to a RecyclerView and shows a progress row in place of the last entry while
 * the footer is enabled. The RatingsList is shared with RatingActivity, which adds and removes
 * entries and calls notifyDataSetChanged; the adapter only reads it. The width of the name view is
 * computed once in the constructor from the screen width and density, and applied to every bound
 * row.
 */
package cim.kinomuza;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class RatingAdapter extends RecyclerView.Adapter<RatingAdapter.MyViewHolder> {
    /**
     * View type codes: 1 for a rating row, 0 for the progress row; getItemViewType picks one and
     * onCreateViewHolder inflates the matching layout.
     */
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_PROGRESSBAR = 0;
    private Context this_context;
    public RatingsList ratingList;
    private boolean isFooterEnabled = false;


    public String tag = "test333";

    public float density, screenwidth;
    public int rating_row_width, name_Width_px;
    public TabLayout tabs;


    public class MyViewHolder extends RecyclerView.ViewHolder{
        public TextView displayName, ratingNum;
        public ImageView profileImage;
        public RelativeLayout phraseRelativeLayout;

        public MyViewHolder(View view) {
            super(view);
            profileImage = view.findViewById(R.id.profileImage);
            displayName = view.findViewById(R.id.displayName);
            ratingNum = view.findViewById(R.id.ratingNum);
            phraseRelativeLayout = view.findViewById(R.id.phraseRelativeLayout);
        }
    }

    public void getViewByPosition(int position) {

    }

    /**
     * Reads the display through the static MainActivity.mainActivity, which must be set before any
     * RatingAdapter is built.
     */
    public RatingAdapter(RatingsList ratingList, Context context, String u5code) {
        this.ratingList = ratingList;
        this_context = context;

        // Starts with no footer, so every position is a rating row until RatingActivity enables
        // it.
        enableFooter(false);
        Display display = MainActivity.mainActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        density  = this_context.getResources().getDisplayMetrics().density;
        screenwidth = outMetrics.widthPixels + 0.5f;

        // Row width is the screen width less 32dp, and the name width is 100dp less again.
        // Example: 1080 px at density 3 gives screenwidth 1080.5, a row of round(984.5) = 985 px
        // and a name of 685 px.
        rating_row_width = Math.round(screenwidth - 32*density);
        name_Width_px = Math.round(rating_row_width - 100*density);
    }


    public void enableFooter(boolean isEnabled){
        this.isFooterEnabled = isEnabled;
    }


    @Override
    public int getItemViewType(int position) {
        // With the footer on, only the last position is a progress row; once it is off, the same
        // position binds as a normal row.
        if (isFooterEnabled && position == ratingList.size() - 1) {
            return VIEW_TYPE_PROGRESSBAR;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_ITEM) {
            MyViewHolder vh = new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rating_list_row, parent, false));
            return vh;
        }else {
            MyViewHolder vh = new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false));
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // Every row but the progress row is bound.
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            if(position < ratingList.size()){
                // Item holders are taken out of recycling, so each bound row keeps its own views
                // while ImageLoadTask fills profileImage.
                holder.setIsRecyclable(false);

                final Rating rating=ratingList.get(position);
                if(rating!=null) {
                    // users photo image
                    String imgTag =  "rating_img_"+rating.get_id();
                    new ImageLoadTask(this_context,rating.get_photoUrl(), imgTag, "", holder.profileImage).execute();
                    holder.displayName.setText(rating.get_DisplayName());
                    holder.ratingNum.setText(rating.get_calculated_rating());

                    // Every name view gets the same fixed width of name_Width_px, with its height
                    // wrapping the text.
                    TableRow.LayoutParams params = new TableRow.LayoutParams(name_Width_px, ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.displayName.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if(ratingList==null){
            return 0;
        }
        else{
            return ratingList.size();
        }

    }
}
