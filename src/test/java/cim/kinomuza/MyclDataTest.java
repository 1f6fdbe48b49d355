/*
 * Checks how Mycl_data parses a server JSON reply into lesson, user, film and rating lists, how it
 * splits lessons into New and Work, and how it round-trips through its cache files; it also checks
 * how Mycl_url_commander builds URLs. Each test feeds in strings built by lesson and remote. It
 * then checks the parsed lists directly, or through a second Mycl_data that holds nothing in
 * memory and so sees only what the first one wrote to files.
 */
package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyclDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String lesson(int days, int attempts, double avg, String en) {
        // Every value is a JSON string, the average included, so 70 arrives as "70.0". The uk
        // phrase is the en phrase with "uk " in front, which lets phrase_lang be checked against
        // it.
        return "{\"number_of_attempts\":\"" + attempts + "\",\"average_result\":\"" + avg + "\",\"days_ago\":\"" + days
                + "\",\"json\":{\"phrases\":{\"en\":\"" + en + "\",\"uk\":\"uk " + en + "\"},\"description\":{\"uk\":\"d\"}}}";
    }

    private static final String TOP = "{\"top\":[{\"DisplayName\":\"Ann\",\"calculated_rating\":\"12\",\"id\":\"3\",\"photoUrl\":\"\"}]}";

    private static String remote(boolean withRating) {
        // Three lessons keyed 11, 12 and 13: 5 days ago with no attempts, 1 day ago with 3
        // attempts averaging 70, and 9 days ago with 4 attempts averaging 40. When withRating is
        // false, rating_info is left out, and inputData then rejects the whole reply.
        return "{\"user_row\":{\"id\":7,\"Email\":\"a@b.c\"},"
                + "\"lesson_lists\":{\"lessons\":[],\"num_start\":0,\"num_rows\":3,\"stat_new\":1,\"stat_work\":1,\"stat_all\":3,"
                + "\"lessonsrows\":{\"11\":" + lesson(5, 0, 0, "Hi") + ",\"12\":" + lesson(1, 3, 70, "Go") + ",\"13\":" + lesson(9, 4, 40, "No") + "}},"
                + "\"films_list\":[{\"id\":\"5\",\"IMDB\":\"7.1\",\"year\":\"1999\",\"rate\":\"4\",\"uk\":{\"name\":\"F\",\"description\":\"D\",\"producing_country\":\"UA\"}}]"
                + (withRating ? ",\"rating_info\":" + TOP : "") + "}";
    }

    @Test
    public void inputDataSortsLessonsIntoNewAndWorkAndCachesBothFiles() {
        Mycl_data data = new Mycl_data(context);
        assertTrue(data.inputData(remote(true), true));

        assertEquals(3, data.lessons_array_rows_All.size());
        // New: seen within two days or never tried; Work: 1..20 attempts with an average over 50.
        assertEquals("11", data.lessons_array_rows_New.get(0).get("id"));
        // Lesson 13 is in neither list: it was seen 9 days ago, it has been tried, and its average
        // of 40 is not over 50.
        assertEquals("12", data.lessons_array_rows_New.get(1).get("id"));
        assertEquals(1, data.lessons_array_rows_Work.size());
        assertEquals("12", data.lessons_array_rows_Work.get(0).get("id"));
        assertEquals("uk Go", data.lessons_array_rows_Work.get(0).get("phrase_lang"));
        // The numeric id 7 in user_row is read back as the string "7".
        assertEquals("7", data.user_row.get("id"));
        assertEquals("F", data.films_array_rows.get(0).get("name"));
        assertEquals("Ann", data.users_rating.get(0).get("DisplayName"));

        // A fresh object has nothing in memory, so everything it holds below came from the files
        // written by the call above.
        Mycl_data cached = new Mycl_data(context);
        assertTrue(cached.loadDataFromFile());
        assertEquals(3, cached.lessons_array_rows.size());
        assertEquals("Go", cached.lessons_array_rows.get(1).get("phrase_en"));
        // From the cache, Work is built by the same rule.
        assertEquals(1, cached.lessons_array_rows_Work.size());
        assertEquals("12", cached.lessons_array_rows_Work.get(0).get("id"));
        assertEquals("1999", cached.films_array_rows.get(0).get("year"));
    }

    @Test
    public void inputDataWithoutRatingInfoIsRejectedAndWritesNothing() {
        Mycl_data data = new Mycl_data(context);
        assertFalse(data.inputData(remote(false), true));
        // The rejected reply leaves the lesson list unset rather than half filled.
        assertNull(data.lessons_array_rows);
        assertNull(data.readFromFile("kinall"));
        assertFalse(new Mycl_data(context).loadDataFromFile());
        // A reply without lesson_lists fails as well.
        assertFalse(data.inputData("{\"user_row\":{}}", false));
    }

    @Test
    public void savedListsRoundTripThroughTheCacheFiles() {
        Mycl_data data = new Mycl_data(context);
        assertTrue(data.inputData(remote(true), false));
        // Lesson 11 now has 2 attempts but an average of 0.0, so it still stays out of Work after
        // the reload.
        data.lessons_array_rows.get(0).put("number_of_attempts", "2");
        assertTrue(data.saveDataToFile());

        Mycl_data cached = new Mycl_data(context);
        assertTrue(cached.loadDataFromFile());
        assertEquals("2", cached.lessons_array_rows.get(0).get("number_of_attempts"));
        assertEquals(1, cached.lessons_array_rows_Work.size());

        // A lessons file without its films file is not loaded.
        new java.io.File(context.getCacheDir(), "kinfilms").delete();
        // Deleting only the films file is enough to make the whole load fail.
        assertFalse(new Mycl_data(context).loadDataFromFile());
    }

    @Test
    public void ratingKeepsEntriesBeforeABadOne() {
        Mycl_data data = new Mycl_data(context);
        assertTrue(data.inputDataRating(TOP, false));
        assertEquals("12", data.users_rating.get(0).get("calculated_rating"));

        String bad = "{\"top\":[{\"DisplayName\":\"A\",\"calculated_rating\":\"1\",\"id\":\"1\",\"photoUrl\":\"\"},{\"DisplayName\":\"B\"}]}";
        // The second entry lacks calculated_rating, id and photoUrl. The call fails, and the list
        // afterwards holds a single entry.
        assertFalse(data.inputDataRating(bad, false));
        assertEquals(1, data.users_rating.size());
        // A top-level array instead of an object is rejected.
        assertFalse(data.inputDataRating("[]", false));
    }

    @Test
    public void composeUrlEncodesSpacesAndJoinsParams() {
        Mycl_url_commander commander = new Mycl_url_commander();
        // The first argument does not appear in the result. The command follows the question mark,
        // and each further argument is appended after an ampersand.
        assertEquals("https://www.filmapp.example/app/?setlanglocale&uk", commander.compose_url("u", "setlanglocale", "uk"));
        // Only the space inside the keyword is encoded, as %20; the colons stay as they are.
        assertEquals("https://www.filmapp.example/app/?phrases_search&pos:0&num:10&keyword:good%20day",
                commander.compose_url("u", "phrases_search", "pos:0", "num:10", "keyword:good day"));
        assertEquals("https://www.filmapp.example/app/?get_all_themes", commander.compose_url("u", "get_all_themes"));
    }
}
