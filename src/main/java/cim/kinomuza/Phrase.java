/*
 * Data holder for one phrase: its id, text, translation, image URL, age in days, attempt count,
 * average score, difficulty, ownership flag, price, and film and announcement ids. Every field has
 * a non-null default, so a Phrase made with the no-argument constructor is usable at once. The
 * full constructor copies its arguments as given and only converts the price. The getters for id,
 * translated description, film id and announcement id return "empty" in place of null.
 */
package cim.kinomuza;

public class Phrase {
    private String phraseIdstr = "";
    private String phraseText = "";
    private String phraseText_trans = "";
    private String phraseImageUrl = "";
    private int days_ago = 0;
    private int number_of_attempts = 0;
    private int average_result = 0;
    private String difficult = "";
    private String my = "";
    /**
     * This default of 5 applies only to the no-argument constructor; the full constructor always
     * replaces it.
     */
    private float price = 5;
    private String description_trans="";
    private String film_id ="";
    private String anounce_id="";
    private String phraseRatingAttempt="";

    public Phrase() {
    }

    /**
     * Price arrives as text and is parsed here. The other arguments are stored unchanged and may
     * be null.
     */
    public Phrase(
            String phraseIdstr,
            String phraseText,
            String phraseText_trans,
            String phraseImageUrl,
            int days_ago,
            int number_of_attempts,
            int average_result,
            String difficult,
            String my,
            String price,
            String description_trans,
            String film_id ,
            String anounce_id) {

        this.phraseIdstr = phraseIdstr;
        this.phraseText = phraseText;
        this.phraseText_trans = phraseText_trans;
        this.phraseImageUrl = phraseImageUrl;
        this.days_ago = days_ago;
        this.number_of_attempts = number_of_attempts;
        this.average_result = average_result;
        this.difficult = difficult;
        this.my = my;
        this.description_trans=description_trans;
        this.film_id=film_id;
        this.anounce_id=anounce_id;
        // For example, "12.5" becomes 12.5f. Text that cannot be parsed, or null (parseFloat
        // throws on null), is caught and gives -1.
        try {
            this.price = Float.parseFloat(price);
        } catch (Exception e){
            this.price=-1;
        }
    }



    /**
     * Returning "empty" instead of null lets callers call equals directly; PhrasesAdapter compares
     * the id with "wheel" and "admob".
     */
    public String get_phraseIdstr() {
        if (phraseIdstr != null) {
            return phraseIdstr;
        }
        else {
            return "empty";
        }
    }

    public void set_phraseIdstr(String phraseIdstr) {
        this.phraseIdstr = phraseIdstr;
    }

    public String get_phraseText() {
        return phraseText;
    }

    public void set_phraseText(String phraseText) {
        this.phraseText = phraseText;
    }

    public String get_phraseText_trans() {
        return phraseText_trans;
    }

    public void set_phraseText_trans(String phraseText_trans) {
        this.phraseText_trans = phraseText_trans;
    }

    public String get_phraseImageUrl() {
        return phraseImageUrl;
    }

    public void set_phraseImageUrl(String phraseImageUrl) {
        this.phraseImageUrl = phraseImageUrl;
    }

    public int get_days_ago() {
        return days_ago;
    }

    public void set_days_ago(int days_ago) {
        this.days_ago = days_ago;
    }

    public int get_number_of_attempts() {
        return number_of_attempts;
    }

    public void set_number_of_attempts(int number_of_attempts) {
        this.number_of_attempts = number_of_attempts;
    }

    public int get_average_result() {
        return average_result;
    }

    public void set_average_result(int average_result) {
        this.average_result = average_result;
    }

    public String get_difficult() {
        return difficult;
    }

    public void set_difficult(String difficult) {
        this.difficult = difficult;
    }

    /**
     * PhrasesAdapter treats only the exact string "true" as owned; any other value shows the
     * phrase for sale.
     */
    public String get_my() {
        return my;
    }

    public void set_my(String my) {
        this.my = my;
    }

    /**
     * Returns -1 when the constructor could not parse the price text.
     */
    public float get_price() {
        return price;
    }

    public void set_price(float price) {
        this.price = price;
    }

    public String get_description_trans() {
        if (description_trans != null) {
            return description_trans;
        }
        else {
            return "empty";
        }
    }

    public void set_description_trans(String description_trans) {
        this.description_trans = description_trans;
    }

    public String get_film_id() {
        if (film_id != null) {
            return film_id;
        }
        else {
            return "empty";
        }
    }

    public void set_film_id(String film_id) {
        this.film_id = film_id;
    }

    public String get_anounce_id() {
        if (anounce_id != null) {
            return anounce_id;
        }
        else {
            return "empty";
        }
    }

    public void set_anounce_id(String anounce_id) {
        this.anounce_id = anounce_id;
    }
}
