/*
 * Builds request URLs from a fixed prefix, an action and parameters.
 */
package cim.kinomuza;

public class Mycl_url_commander {

    private String tag = "test333";
    public String urlPrefix = "https://www.filmapp.example/app/?";


    public String compose_url(String u5code, String urlaction, String... post_params) {

        String get_params = "";

        if (post_params != null) {
            for (String s : post_params) {
                // For example, the action films with q=a b gives prefix + films&q=a%20b; only
                // spaces are escaped.
                get_params += "&" + s.replaceAll(" ", "%20");
            }
        }

        return this.urlPrefix + urlaction + get_params;
    }

}
