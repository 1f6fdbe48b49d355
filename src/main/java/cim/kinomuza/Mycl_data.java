/*
 * Parses server JSON into lists of string maps for lessons, films, the user row and the user
 * rating, and caches lessons and films as JSON arrays in the app cache directory. inputData fills
 * every list from one response and, when asked, writes the two cache files through writeToFile.
 * saveDataToFile rebuilds the same files from the current lists, and loadDataFromFile reads them
 * back through readFromFile. Lesson maps are shared between lessons_array_rows, the All list and
 * the New and Work subsets, so a change to one map shows in every list that holds it. Callers read
 * the public fields after a call returns true.
 */
package cim.kinomuza;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mycl_data {
    /**
     * Lesson ids and the lesson rows keyed by id, as taken from lesson_lists by inputData; the
     * lesson lists are built from the rows object.
     */
    public JSONArray lessonsIds;
    public JSONObject lessonsrows;
    /**
     * num_start, num_rows and the stat_ counts are copied from lesson_lists by inputData and not
     * read again in this class.
     */
    public int num_start;
    public int num_rows;
    public int stat_new;
    public int stat_work;
    public int stat_all;

    /**
     * user_row_json is the raw user_row object; user_row holds each of its values in string form.
     */
    public JSONObject user_row_json;
    public Map<String, String> user_row;

    public String tag = "test333";
    private Context this_context;
    /**
     * Names of the two cache files under getCacheDir, one for lessons and one for films.
     */
    public String kinoall_file_name;
    public String kinofilms_file_name;

    /**
     * lessons_array_rows and lessons_array_rows_All get the same maps in the same order; New and
     * Work hold subsets of those same maps.
     */
    public List<Map<String, String>> lessons_array_rows;
    public List<Map<String, String>> lessons_array_rows_All;
    public List<Map<String, String>> lessons_array_rows_New;
    public List<Map<String, String>> lessons_array_rows_Work;
    public List<Map<String, String>> films_array_rows;
    public List<Map<String, String>> users_rating;

    /**
     * The top array from the last parsed rating, set by either inputDataRating or inputData.
     */
    public JSONArray user_rating_json;

    public Mycl_data(Context caller) {
        this.this_context = caller;
        this.kinoall_file_name = "kinall";
        this.kinofilms_file_name = "kinfilms";
    }

    /**
     * Builds users_rating from the top array at the root of remData, keeping DisplayName,
     * calculated_rating, id and photoUrl of each entry as strings. The list is replaced before
     * parsing, so after a JSON error it holds the entries read so far and false is returned.
     */
    public Boolean inputDataRating(String remData, Boolean write_file) {
        users_rating = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(remData);
            user_rating_json = jsonObject.getJSONArray("top");
            for (int i = 0; i < user_rating_json.length(); i++) {
                Map<String, String> user_m = new ArrayMap<String, String>();
                user_m.put("DisplayName", user_rating_json.getJSONObject(i).getString("DisplayName"));
                user_m.put("calculated_rating", user_rating_json.getJSONObject(i).getString("calculated_rating"));
                user_m.put("id", user_rating_json.getJSONObject(i).getString("id"));
                user_m.put("photoUrl", user_rating_json.getJSONObject(i).getString("photoUrl"));
                users_rating.add(user_m);
            }

            return true;

        } catch (JSONException e) {

            Log.e(tag, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Parses a full response with user_row, lesson_lists, films_list and rating_info. A missing
     * top-level key fails in the outer try, and a bad row fails in the inner try. Either way false
     * is returned, and fields assigned before the failure keep their new values.
     */
    public Boolean inputData(String remData, Boolean write_file) {
        try {
            JSONObject jsonObject = new JSONObject(remData);

            user_row_json = jsonObject.getJSONObject("user_row");

            JSONObject jsonObjectLessons = jsonObject.getJSONObject("lesson_lists");
            lessonsIds = jsonObjectLessons.getJSONArray("lessons");
            lessonsrows = jsonObjectLessons.getJSONObject("lessonsrows");
            num_start = jsonObjectLessons.getInt("num_start");
            num_rows = jsonObjectLessons.getInt("num_rows");
            stat_new = jsonObjectLessons.getInt("stat_new");
            stat_work = jsonObjectLessons.getInt("stat_work");
            stat_all = jsonObjectLessons.getInt("stat_all");

            JSONArray jsonArrayFilms = jsonObject.getJSONArray("films_list");

            lessons_array_rows = new ArrayList<>();
            lessons_array_rows_All = new ArrayList<>();
            lessons_array_rows_New = new ArrayList<>();
            lessons_array_rows_Work = new ArrayList<>();

            // jsonArray and jsonArrayKinFilm collect flat copies of each lesson and film, using
            // the same keys that loadDataFromFile reads back.
            JSONArray jsonArray = new JSONArray();
            films_array_rows = new ArrayList<>();
            JSONArray jsonArrayKinFilm = new JSONArray();

            // Any parse error below stops processing and marks the data as invalid
            try {

                String lessrowkey;
                Iterator<String> lessrowkeys = lessonsrows.keys();
                JSONObject jsonLessonRow;

                while (lessrowkeys.hasNext()) {

                    // Each lesson row needs number_of_attempts, average_result, days_ago,
                    // json.phrases.en, json.phrases.uk and json.description.uk. If one is missing,
                    // getString throws and the whole call fails.
                    lessrowkey = lessrowkeys.next();

                    jsonLessonRow = lessonsrows.getJSONObject(lessrowkey);

                    Map<String, String> datum = new ArrayMap<String, String>();

                    JSONObject kinolesson = new JSONObject();

                    datum.put("id", lessrowkey);
                    datum.put("number_of_attempts", jsonLessonRow.getString("number_of_attempts"));
                    datum.put("average_result", jsonLessonRow.getString("average_result"));
                    datum.put("days_ago", jsonLessonRow.getString("days_ago"));

                    datum.put("phrase_en", jsonLessonRow.getJSONObject("json").getJSONObject("phrases").getString("en"));
                    // phrase_lang and description_lang always take the uk text; no other language
                    // key is read.
                    datum.put("phrase_lang", jsonLessonRow.getJSONObject("json").getJSONObject("phrases").getString("uk"));
                    datum.put("description_lang", jsonLessonRow.getJSONObject("json").getJSONObject("description").getString("uk"));

                    kinolesson.put("id", lessrowkey);
                    kinolesson.put("number_of_attempts", jsonLessonRow.getString("number_of_attempts"));
                    kinolesson.put("average_result", jsonLessonRow.getString("average_result"));
                    kinolesson.put("days_ago", jsonLessonRow.getString("days_ago"));

                    kinolesson.put("phrase_en", jsonLessonRow.getJSONObject("json").getJSONObject("phrases").getString("en"));
                    kinolesson.put("phrase_lang", jsonLessonRow.getJSONObject("json").getJSONObject("phrases").getString("uk"));
                    kinolesson.put("description_lang", jsonLessonRow.getJSONObject("json").getJSONObject("description").getString("uk"));

                    lessons_array_rows.add(datum);
                    lessons_array_rows_All.add(datum);

                    // New means seen at most 2 days ago or never attempted, and getInt also
                    // accepts numeric strings. Example: days_ago 10 with 0 attempts is New;
                    // days_ago 5 with 3 attempts is not.
                    if (jsonLessonRow.getInt("days_ago") <= 2 || jsonLessonRow.getInt("number_of_attempts") == 0) {
                        lessons_array_rows_New.add(datum);
                    }

                    // Work means 1 to 20 attempts and an average above 50.0. Example: 5 attempts
                    // at 60.5 is Work; 0 attempts, 21 attempts or an average of exactly 50 is not.
                    // A lesson can be both New and Work.
                    if (jsonLessonRow.getInt("number_of_attempts") > 0 && jsonLessonRow.getInt("number_of_attempts") <= 20
                            && jsonLessonRow.getDouble("average_result") > 50.0) {

                        lessons_array_rows_Work.add(datum);

                    }

                    jsonArray.put(kinolesson);

                }

                for (int i = 0; i < jsonArrayFilms.length(); i++) {

                    JSONObject jfilmrow = jsonArrayFilms.getJSONObject(i);

                    // The film's name, description and producing_country come from the uk
                    // sub-object; id, IMDB, year and rate come from the film row itself.
                    JSONObject jsonfilmrow = jfilmrow.getJSONObject("uk");

                    Map<String, String> datum_film = new ArrayMap<String, String>();
                    datum_film.put("id", jfilmrow.getString("id"));
                    datum_film.put("name", jsonfilmrow.getString("name"));
                    datum_film.put("IMDB", jfilmrow.getString("IMDB"));
                    datum_film.put("description", jsonfilmrow.getString("description"));
                    datum_film.put("year", jfilmrow.getString("year"));
                    datum_film.put("producing_country", jsonfilmrow.getString("producing_country"));
                    datum_film.put("rate", jfilmrow.getString("rate"));

                    JSONObject kinfilm = new JSONObject();

                    kinfilm.put("id", jfilmrow.getString("id"));
                    kinfilm.put("name", jsonfilmrow.getString("name"));
                    kinfilm.put("IMDB", jfilmrow.getString("IMDB"));
                    kinfilm.put("description", jsonfilmrow.getString("description"));
                    kinfilm.put("year", jfilmrow.getString("year"));
                    kinfilm.put("producing_country", jsonfilmrow.getString("producing_country"));
                    kinfilm.put("rate", jfilmrow.getString("rate"));

                    films_array_rows.add(datum_film);

                    jsonArrayKinFilm.put(kinfilm);

                }

                // Each user_row value is stored as its string form, so numbers and nested objects
                // become their text.
                user_row = new ArrayMap<String, String>();
                String jkey;
                String jvalue;

                Iterator<String> ur_keys = user_row_json.keys();

                while (ur_keys.hasNext()) {

                    jkey = ur_keys.next();

                    jvalue = user_row_json.getString(jkey);

                    user_row.put(jkey, jvalue);

                }

                // The rating list is built as in inputDataRating, but from rating_info.top instead
                // of a top array at the root.
                JSONObject jsonObjectRatInfo = jsonObject.getJSONObject("rating_info");
                user_rating_json = jsonObjectRatInfo.getJSONArray("top");

                users_rating = new ArrayList<>();

                for (int i = 0; i < user_rating_json.length(); i++) {
                    Map<String, String> user_m = new ArrayMap<String, String>();
                    user_m.put("DisplayName", user_rating_json.getJSONObject(i).getString("DisplayName"));
                    user_m.put("calculated_rating", user_rating_json.getJSONObject(i).getString("calculated_rating"));
                    user_m.put("id", user_rating_json.getJSONObject(i).getString("id"));
                    user_m.put("photoUrl", user_rating_json.getJSONObject(i).getString("photoUrl"));
                    users_rating.add(user_m);
                }

            } catch (JSONException e) {
                Log.e(tag, e.getLocalizedMessage());
                // Null marks the failure for the check below; callers that read lessons_array_rows
                // after a false return get null.
                lessons_array_rows = null;
            }

            if (lessons_array_rows == null) {
                return false;
            }

            // Both cache files are written only when write_file is true, and the films file is
            // skipped if the lessons write fails. Either write failure turns the result into false
            // even though the lists are already filled.
            if (write_file != false) {

                Boolean lessons_written = writeToFile(jsonArray.toString(), kinoall_file_name);

                if (lessons_written == false || writeToFile(jsonArrayKinFilm.toString(), kinofilms_file_name) == false) {
                    return false;
                }
            }

            return true;

        } catch (JSONException e) {

            Log.e(tag, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Rebuilds both cache files from lessons_array_rows and films_array_rows with the keys
     * inputData writes, so loadDataFromFile can read them back. An exception while building an
     * array, a null list included, stops that loop, and whatever was collected is still written.
     * The result is true whatever writeToFile returns.
     */
    public Boolean saveDataToFile() {

        JSONArray jsonArrayDataToSave = new JSONArray();

        try {

            for (Map<String, String> m : lessons_array_rows) {

                JSONObject ltorow = new JSONObject();

                ltorow.put("id", m.get("id"));
                ltorow.put("number_of_attempts", m.get("number_of_attempts"));
                ltorow.put("average_result", m.get("average_result"));
                ltorow.put("days_ago", m.get("days_ago"));

                ltorow.put("phrase_en", m.get("phrase_en"));
                ltorow.put("phrase_lang", m.get("phrase_lang"));
                ltorow.put("description_lang", m.get("description_lang"));

                jsonArrayDataToSave.put(ltorow);

            }

        } catch (Exception e) {
        }

        writeToFile(jsonArrayDataToSave.toString(), kinoall_file_name);

        JSONArray jsonArrayDataToSave_f = new JSONArray();

        try {

            for (Map<String, String> m_f : films_array_rows) {

                JSONObject ltofrow = new JSONObject();

                ltofrow.put("id", m_f.get("id"));
                ltofrow.put("name", m_f.get("name"));
                ltofrow.put("IMDB", m_f.get("IMDB"));
                ltofrow.put("description", m_f.get("description"));
                ltofrow.put("year", m_f.get("year"));
                ltofrow.put("producing_country", m_f.get("producing_country"));
                ltofrow.put("rate", m_f.get("rate"));

                jsonArrayDataToSave_f.put(ltofrow);

            }

        } catch (Exception e) {
        }

        writeToFile(jsonArrayDataToSave_f.toString(), kinofilms_file_name);

        return true;
    }

    /**
     * Returns true only when both files exist and parse. Otherwise the method returns false and
     * leaves the lists as they were.
     */
    public Boolean loadDataFromFile() {

        // Each file holds one JSON array on one line, as written by writeToFile; readFromFile
        // returns null when a file is missing or unreadable.
        String file_lessons = readFromFile(kinoall_file_name);
        String file_films = readFromFile(kinofilms_file_name);

        if (file_lessons != null && file_films != null) {

            // All five lists are replaced before parsing starts, so a parse error leaves them
            // partly filled, with lessons_array_rows then set to null. users_rating and user_row
            // are not touched here.
            lessons_array_rows = new ArrayList<>();
            lessons_array_rows_All = new ArrayList<>();
            lessons_array_rows_New = new ArrayList<>();
            lessons_array_rows_Work = new ArrayList<>();
            films_array_rows = new ArrayList<>();

            try {

                JSONArray jsonArrayLessons = new JSONArray(file_lessons);

                for (int i = 0; i < jsonArrayLessons.length(); i++) {

                    JSONObject lessonrow = jsonArrayLessons.getJSONObject(i);

                    Map<String, String> datum = new ArrayMap<String, String>();
                    datum.put("id", lessonrow.getString("id"));
                    datum.put("number_of_attempts", lessonrow.getString("number_of_attempts"));
                    datum.put("average_result", lessonrow.getString("average_result"));
                    datum.put("days_ago", lessonrow.getString("days_ago"));

                    datum.put("phrase_en", lessonrow.getString("phrase_en"));
                    datum.put("phrase_lang", lessonrow.getString("phrase_lang"));
                    datum.put("description_lang", lessonrow.getString("description_lang"));

                    lessons_array_rows.add(datum);
                    lessons_array_rows_All.add(datum);

                    if (lessonrow.getInt("days_ago") <= 2 || lessonrow.getInt("number_of_attempts") == 0) {
                        lessons_array_rows_New.add(datum);
                    }

                    // Work means 1 to 20 attempts and an average above 50.0, as in inputData.
                    if (lessonrow.getInt("number_of_attempts") > 0 && lessonrow.getInt("number_of_attempts") <= 20
                            && lessonrow.getDouble("average_result") > 50.0) {
                        lessons_array_rows_Work.add(datum);
                    }

                }

                // Film rows here are flat, with name, description and producing_country at the top
                // level rather than under uk.
                JSONArray jsonArrayFilms = new JSONArray(file_films);

                for (int i = 0; i < jsonArrayFilms.length(); i++) {

                    JSONObject filmrow = jsonArrayFilms.getJSONObject(i);

                    Map<String, String> datum_film = new ArrayMap<String, String>();
                    datum_film.put("id", filmrow.getString("id"));
                    datum_film.put("name", filmrow.getString("name"));
                    datum_film.put("IMDB", filmrow.getString("IMDB"));
                    datum_film.put("description", filmrow.getString("description"));
                    datum_film.put("year", filmrow.getString("year"));
                    datum_film.put("producing_country", filmrow.getString("producing_country"));
                    datum_film.put("rate", filmrow.getString("rate"));

                    films_array_rows.add(datum_film);

                }

                return true;

            } catch (JSONException e) {

                Log.e(tag, e.getLocalizedMessage());
                lessons_array_rows = null;
            }

        }

        return false;
    }

    /**
     * Writes data as the whole content of filename in the cache directory, replacing any earlier
     * content. Returns false and logs on an IOException.
     */
    public Boolean writeToFile(String data, String filename) {

        File path = this_context.getCacheDir();
        File file = new File(path, filename);
        try {

            FileWriter writer = new FileWriter(file);

            writer.append(data);
            writer.flush();
            writer.close();

            return true;

        } catch (IOException e) {
            Log.e(tag, "File create failed: " + e.toString());
            return false;
        }
    }

    public String readFromFile(String filename) {

        File path = this_context.getCacheDir();
        File file = new File(path, filename);

        if (file.exists()) {

            try {

                // Only the first line is read. JSONArray.toString escapes line breaks inside
                // strings, so the arrays written by writeToFile fit on one line.
                BufferedReader br = new BufferedReader(new FileReader(file));
                String tempstr = br.readLine();
                br.close();

                return tempstr;

            } catch (IOException e) {

                Log.e(tag, "BufferedReader failed: " + e.toString());
            }

        } else {
            Log.e(tag, "File does not exist: " + filename);

        }

        // Null covers both a missing file and a read error.
        return null;
    }

}
