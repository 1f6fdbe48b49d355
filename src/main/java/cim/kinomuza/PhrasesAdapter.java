/*
 * RecyclerView adapter that shows a PhrasesList as phrase cards, using each position directly as a
 * list key. Two marker entries get other views: a phrase with id "wheel" becomes a progress row
 * and one with id "admob" becomes a banner ad built in code. The constructor works out the image
 * and text sizes in pixels once from the screen width and density. Each bind of a real phrase
 * applies those sizes, fills in the text, ownership or price badge, new-phrase marker, score badge
 * and difficulty, and starts an ImageLoadTask for the picture.
 */
package cim.kinomuza;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class PhrasesAdapter extends  RecyclerView.Adapter<PhrasesAdapter.MyViewHolder> {
    /**
     * Positions are passed to PhrasesList.get as map keys, so a row has a phrase only where its
     * key equals its position.
     */
    public PhrasesList phrasesList;
    private Context this_context;
    private String u5code;
    public int phraseImageWidth_px;
    public int phraseImageHeight_px;
    public int phraseTextWidth_px;
    public float density;
    public float screenwidth;
    /**
     * One value is appended on every bind of a real phrase, so the list grows with each rebind and
     * does not follow positions.
     */
    public List<Integer> phrasesStatus;// 1=my , 0=not my (to sale)
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_PROGRESSBAR = 0;
    private final int VIEW_TYPE_ADMOB = 9999;
    private boolean isFooterEnabled = false;
    public String tag="test333";


    public class MyViewHolder extends  RecyclerView.ViewHolder{
        public ImageView phraseImage;
        public ImageView newPhraseIcon;
        public TextView phraseText;
        public TextView phraseDifficult;
        public TextView phraseRatingAttempt;
        public RelativeLayout phraseRelativeLayout;
        public TableLayout phraseTableLayout;
        public TableLayout phraseTableLayoutForParam;
        public ImageView image_by_status;
        public AdView mAdView;
        public TableRow tosale_image_wrap;
        public TableRow tosale_price_wrap;
        public TableRow tosale_triangle_wrap;
        public TextView tosale_price_text;





        public MyViewHolder(View view){
            super(view);

            phraseImage=view.findViewById(R.id.phraseImage);
            newPhraseIcon=view.findViewById(R.id.newPhraseIcon);
            phraseText=view.findViewById(R.id.phraseText);
            phraseRatingAttempt=view.findViewById(R.id.phraseRatingAttempt);
            phraseRelativeLayout=view.findViewById(R.id.phraseRelativeLayout);
            phraseTableLayout=view.findViewById(R.id.phraseTableLayout);
            phraseTableLayoutForParam=view.findViewById(R.id.phraseTableLayoutForParam);
            phraseDifficult=view.findViewById(R.id.phraseDifficult);
            tosale_image_wrap =view.findViewById(R.id.tosale_image_wrap);
            tosale_price_wrap=view.findViewById(R.id.tosale_price_wrap);
            tosale_triangle_wrap=view.findViewById(R.id.tosale_triangle_wrap) ;
            tosale_price_text=view.findViewById(R.id.tosale_price_text);
            image_by_status=view.findViewById(R.id.image_by_status);




        }
    }

    /**
     * A null list is replaced with an empty PhrasesList so later lookups never hit a null field.
     */
    public PhrasesAdapter(PhrasesList phrasesList,Context this_context,String u5code){
        if (phrasesList != null){
        this.phrasesList = phrasesList;}
        else{
        this.phrasesList =new PhrasesList();
        }


        this.this_context=this_context;
        this.u5code=u5code;
        enableFooter(false);

        // Reads the display through the static MainActivity.mainActivity, so that activity must
        // already exist when this adapter is created.
        Display display = MainActivity.mainActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        this.density = this.this_context.getResources().getDisplayMetrics().density;
        this.screenwidth=outMetrics.widthPixels+ 0.5f;
        phrasesStatus=new ArrayList<>();
        // Example: 1080 px wide at density 3 gives a screenwidth of 1080.5 and a width of
        // round(984.5) = 985. The height uses integer arithmetic, 985*3/5 = 591, and the text
        // width is round(985 - 15) = 970.
        this.phraseImageWidth_px=Math.round(screenwidth-32*density);
        this.phraseImageHeight_px=Math.round(phraseImageWidth_px*3/5);
        this.phraseTextWidth_px=Math.round(phraseImageWidth_px-5*density);


    }

    public void enableFooter (boolean isFooterEnabled){
        this.isFooterEnabled=isFooterEnabled;

    }

    @Override
    public int getItemViewType(int position) {
        Phrase phrase=phrasesList.get(position);

        // The id getter never returns null, so these equals calls are safe for every entry; any id
        // other than the two markers is a normal card.
        return ( phrase.get_phraseIdstr().equals("wheel") ) ? VIEW_TYPE_PROGRESSBAR : phrase.get_phraseIdstr().equals("admob") ? VIEW_TYPE_ADMOB : VIEW_TYPE_ITEM;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
            View v;

            // The holder looks up its child views in every layout, and the lookups that find
            // nothing are left null. That is harmless because binding skips both marker rows.
            if(viewType == VIEW_TYPE_PROGRESSBAR){


                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);

            }
            else if (viewType == VIEW_TYPE_ITEM) {

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.phrase_list_row2, parent, false);
            }
            else{
                // Each ad holder gets a new AdView that requests an ad as soon as it is created,
                // not when it is bound.
                AdView adView = new AdView(this_context);
                adView.setAdSize(AdSize.LARGE_BANNER);
                final String AdMobBannerId="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
                adView.setAdUnitId(AdMobBannerId);
                float scale = this_context.getResources().getDisplayMetrics().density;
                int heightAdPx = Math.round(AdSize.LARGE_BANNER.getHeight() * scale);
                final int heightTopPadding=Math.round(10 * scale);
                final int heightBottomPadding=Math.round(10 * scale);
                // The layout height is 120 dp: at density 3 that is 360 px, with 30 px of padding
                // above and below inside it.
                final int heightAdInLayout=Math.round(120 * scale);

                adView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightAdInLayout));
                adView.setPadding(0,heightTopPadding,0,heightBottomPadding);
                AdRequest mAdRequest = new AdRequest.Builder().build();
                adView.loadAd(mAdRequest);
                v=adView;
           }

            MyViewHolder vh=new MyViewHolder(v);
            return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {


        Phrase phrase = phrasesList.get(position);
        // Marker rows have nothing to bind.
        if (!(phrase.get_phraseIdstr().equals("wheel") || phrase.get_phraseIdstr().equals("admob") )) {
            if (position <phrasesList.size()) {
                // Holders are not reused, so each card starts from the layout's defaults; the
                // owned branch below relies on this, since it never hides the price rows itself.
                holder.setIsRecyclable(false);
                holder.phraseText.setText(phrase.get_phraseText());
                // Owned phrases show a half-transparent graduation-cap icon. All others show a
                // cart icon plus the price and triangle rows.
                if (phrase.get_my().equals("true")) {
                    phrasesStatus.add(1);
                    holder.tosale_image_wrap.setVisibility(View.VISIBLE);
                    holder.tosale_image_wrap.setAlpha(0.5f);
                    holder.image_by_status.setImageResource(R.drawable.ic_graduation_cap_solid);

                } else {
                    phrasesStatus.add(0);
                    holder.tosale_image_wrap.setVisibility(View.VISIBLE);
                    holder.image_by_status.setImageResource(R.drawable.ic_shopping_cart_solid_white);
                    holder.tosale_price_wrap.setVisibility(View.VISIBLE);
                    holder.tosale_triangle_wrap.setVisibility(View.VISIBLE) ;
                    // The unit word depends on the rounded price: 1 uses bal1, 2 to 4 use bal234,
                    // and 5 or more use bal5_. A price of 0 or -1 leaves the unit empty, so 3.4
                    // shows "3" over the bal234 text.
                    int priceInt_round = Math.round(phrase.get_price());
                    String walletValute ="";
                    if (priceInt_round == 1) {
                        walletValute = this_context.getResources().getString(R.string.bal1);
                    } else if (priceInt_round >= 2 && priceInt_round <= 4) {
                        walletValute = this_context.getResources().getString(R.string.bal234);
                    } else if (priceInt_round >= 5) {
                        walletValute = this_context.getResources().getString(R.string.bal5_);
                    }
                    holder.tosale_price_text.setText(Integer.toString(priceInt_round)+"\n"+walletValute);
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(phraseImageWidth_px, phraseImageHeight_px);

                holder.phraseImage.setLayoutParams(params);

                TableRow.LayoutParams params1 = new TableRow.LayoutParams(phraseTextWidth_px, TableRow.LayoutParams.WRAP_CONTENT);
                holder.phraseText.setLayoutParams(params1);

                // Phrases 0, 1 or 2 days old get the new marker.
                if (phrase.get_days_ago() < 3) {
                    holder.newPhraseIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.newPhraseIcon.setVisibility(View.GONE);
                }
                // The badge appears only when both the average and the attempt count are positive.
                // 85/3 is yellow because the score is high but there are under 5 attempts, 85/7 is
                // green, and 70/10 is red. The text reads average/attempts, for example "85/3".
                if (phrase.get_average_result() > 0 && phrase.get_number_of_attempts() > 0) {
                    String color_of_text="";
                  if (phrase.get_average_result()>=80 && phrase.get_number_of_attempts()<5) {
                      color_of_text = "#fdd924";
                  } else if (phrase.get_average_result()>=80)
                  {
                      color_of_text = "#025d09";
                  }
                  else{
                      color_of_text = "#cc0000";
                  }

                    holder.phraseRatingAttempt.setBackgroundColor(Color.parseColor(color_of_text));
                    holder.phraseRatingAttempt.setText(Integer.toString(phrase.get_average_result()) + "/" + Integer.toString(phrase.get_number_of_attempts()));
                    holder.phraseRatingAttempt.setVisibility(View.VISIBLE);
                } else {
                    holder.phraseRatingAttempt.setText("");
                    holder.phraseRatingAttempt.setVisibility(View.GONE);
                }
                holder.phraseDifficult.setText(this_context.getResources().getString(R.string.difficult)+": "+phrase.get_difficult());
                // Each bind starts a new image task that receives the URL, an image id built from
                // the phrase id, u5code and the target view.
                String img_id = "lesson_img_" + phrase.get_phraseIdstr();



                ImageLoadTask imageLoadTask = new ImageLoadTask(
                        this_context,
                        phrase.get_phraseImageUrl(),
                        img_id,
                        u5code,
                        holder.phraseImage);
                imageLoadTask.execute();
            }
        }


    }



    @Override
    public int getItemCount() {

        // Guards against a null list, which the constructor already prevents unless the public
        // field is later set to null.
        if (phrasesList==null){return 0;}
        else {return phrasesList.size();}
    }

    public void getViewByPosition(int pos) {
    }

}
