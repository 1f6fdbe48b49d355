/*
 * Plain holder for one movie's details. Every field is a string, including the year and the
 * rating. Values are set either through the seven-argument constructor or one by one through the
 * setters, and read back through the matching getters.
 */
package cim.kinomuza;

public class Movie {
    private String name;
    private String photoUrl;
    /**
     * Kept as an opaque string; nothing here parses it.
     */
    private String IMDB;
    private String tag;
    private String id;
    private String description;
    /**
     * Stored as text, so comparing or sorting years needs parsing by the caller.
     */
    private String year;
    private String producing_country;
    private String rate;
    public Movie() {
    }
    /**
     * Parameters follow the order id, name, IMDB, description, year, producing_country, rate,
     * which differs from the field order. photoUrl and tag are not among them and remain null.
     */
    public Movie(String in_id, String in_name, String in_IMDB, String in_description, String in_year, String in_producing_country, String in_rate) {
        id = in_id;
        name = in_name;
        IMDB = in_IMDB;
        description = in_description;
        year = in_year;
        producing_country = in_producing_country;
        rate = in_rate;
    }
    public String get_id() {
        return id;
    }
    public void set_id(String in_id) {
        id = in_id;
    }

    public String get_name() {
        return name;
    }
    public void set_name(String in_name) {
        name = in_name;
    }

    public String get_IMDB() {
        return IMDB;
    }
    public void set_IMDB(String in_IMDB) {
        IMDB = in_IMDB;
    }

    public String get_description() {
        return description;
    }
    public void set_description(String in_description) {
        description = in_description;
    }

    public String get_year() {
        return year;
    }
    public void set_year(String in_year) {
        year = in_year;
    }

    public String get_producing_country() {
        return producing_country;
    }
    public void set_producing_country(String in_producing_country) {
        producing_country = in_producing_country;
    }

    public String get_rate() {
        return rate;
    }
    /**
     * Stored as given, with no range check or numeric parsing.
     */
    public void set_rate(String in_rate) {
        rate = in_rate;
    }
}
