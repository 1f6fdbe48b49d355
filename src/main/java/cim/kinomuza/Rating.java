/*
 * Data holder for one rating entry with a display name, a calculated rating, an id and a photo
 * URL, all stored as strings. Values are not checked or converted, and every field stays null
 * until it is set, either by the four-argument constructor or by a setter.
 */
package cim.kinomuza;

public class Rating {
    private String DisplayName;
    private String calculated_rating;
    private String id;
    private String photoUrl;

    public Rating() {
    }

    public Rating(String DisplayName, String calculated_rating, String id, String photoUrl) {
        this.DisplayName=DisplayName;
        this.calculated_rating = calculated_rating;
        this.id = id;
        this.photoUrl = photoUrl;

    }
    public String get_DisplayName() {
        return DisplayName;
    }

    public void set_DisplayName(String DisplayName) {
        this.DisplayName = DisplayName;
    }

    /**
     * The rating is kept as a string, so sorting or comparing it as a number requires parsing it
     * first.
     */
    public String get_calculated_rating() {
        return calculated_rating;
    }

    public void set_calculated_rating(String calculated_rating) {
        this.calculated_rating = calculated_rating;
    }

    public String get_id() {
        return id;
    }

    public void set_id(String id) {
        this.id = id;
    }

    public String get_photoUrl() {
        return photoUrl;
    }

    public void set_photoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

}
