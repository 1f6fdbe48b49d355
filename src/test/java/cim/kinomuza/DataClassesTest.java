package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.ArrayMap;
import android.widget.EditText;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataClassesTest extends AppTest {

    /** The server stand-in may be one another JVM started, so e-mails differ in every run. */
    private static final long RUN = System.currentTimeMillis();

    /** Replies a data class hands its handler, in order. */
    private final List<String> replies = new ArrayList<>();
    /**
     * The reply's fields are joined with "|", so a reply of ("", "12") is recorded as "|12".
     */
    private final CallbackHandler handler = new CallbackHandler() {
        public void before() { }
        public void callback(String... array) { replies.add(String.join("|", array)); }
    };

    /** The user signs in on the sign-in screen; then the session starts as the splash starts it. */
    private Mycl_authentication signedIn(String email, String lang) {
        // Only the e-mail field is filled in. The name is left empty.
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) screen.findViewById(android.R.id.text1)).setText(email);
        screen.findViewById(android.R.id.button1).performClick();
        Mycl_authentication auth = new Mycl_authentication(app);
        boolean[] started = {false};
        // waitUntil below runs the main looper until this callback has fired.
        auth.start_ifAuth(null, lang, params -> started[0] = true);
        waitUntil(() -> started[0]);
        return auth;
    }

    /**
     * Returns null for a missing file, so deletions can be checked with assertNull.
     */
    private String file(String name) {
        File f = new File(app.getCacheDir(), name);
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(app.getCacheDir(), name).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void signInKeepsTheSessionRewritesRatingOnlyOnChangeAndABrokenRowLogsOut() throws Exception {
        String email = "auth21-" + RUN + "@example.com";
        Mycl_authentication auth = signedIn(email, "ru");
        // The expected u5code is the MD5 of Uid, e-mail and TempRandomNumber, written as hex
        // zero-padded to 32 digits by %032x, followed by the Uid.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((auth.Uid + email + auth.TempRandomNumber).getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, md5)) + auth.Uid, file("u5code"));
        // The server took the code (newlogin answered) and the row is kept with the chosen language.
        Mycl_authentication again = new Mycl_authentication(app);
        assertTrue(again.check());
        assertEquals(email, again.userRow.get("Email"));
        assertEquals("ru", again.userRow.get("lang"));
        assertEquals("20.0", again.userRow.get("balance"));

        File row = new File(app.getCacheDir(), "userrow");
        // Setting the modification time to 1000 marks the file. If the rating and the 20.0 balance
        // are unchanged, the marker must survive. New values must replace it.
        row.setLastModified(1000);
        again.calculated_rating_update(Integer.parseInt(again.userRow.get("calculated_rating")), 20f);
        assertEquals(1000, row.lastModified());
        again.calculated_rating_update(7, 12.5f);
        assertNotEquals(1000, row.lastModified());
        // Fresh instances read the rewritten row from the cache, and the balance is stored as
        // "12.5".
        assertEquals("7", new Mycl_authentication(app).userRow.get("calculated_rating"));
        assertEquals("12.5", new Mycl_authentication(app).userRow.get("balance"));

        write("tasks_page0", "[]");
        write("tasks_num_rows", "2");
        // The anchored pattern matches tasks_page0 but not tasks_num_rows.
        assertTrue(again.deleteFrom_cach_by_regex("^tasks_page\\d+$"));
        assertNull(file("tasks_page0"));
        assertEquals("2", file("tasks_num_rows"));

        // A newlogin reply whose row does not parse logs the user out, whatever language was picked.
        again.recived_langlocale = "uk";
        // The callback is an inner class, so it is built on the instance again. A row with only
        // "id" does not parse.
        again.new StartLessoonCallback().callback("{\"user_row\":{\"id\":\"1\"}}");
        assertNull(again.userRow);
        assertFalse(new Mycl_authentication(app).check());
        // The previous step logged the user out. The next step needs a cached row again.
        signedIn(email, "ru");

        // A cached row missing a key logs the user out and clears the cache.
        write("userrow", file("userrow").replace("\"studying_time\"", "\"x\""));
        assertNull(new Mycl_authentication(app).userRow);
        // The whole cache directory is emptied, u5code included.
        assertEquals(0, app.getCacheDir().listFiles().length);
        assertFalse(new Mycl_authentication(app).check());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void pagesComeFromStartv4TheServerAndTheCacheUnderZeroBasedFileNames() throws Exception {
        signedIn("data21-" + RUN + "@example.com", "uk");
        Mycl_data_v2 data = new Mycl_data_v2(app);
        data.load_startv3(handler);
        // The test also waits for messages_page0, which can be written after the reply arrives.
        waitUntil(() -> replies.size() == 1 && file("messages_page0") != null);
        assertEquals("", replies.get(0));
        assertEquals(Arrays.asList(14, 12, 12, 12), Arrays.asList(data.phrasesList_num_rows,
                data.moviesList_num_rows, data.tasksList_num_rows, data.tasksList_towork_num_rows));
        assertEquals("14", file("phrases_num_rows"));
        // With 10 rows a page, page 0 holds 10 of the 14 phrases.
        assertEquals(10, new JSONArray(file("phrases_page0")).length());
        assertEquals(10, new JSONArray(file("movies_page0")).length());
        assertTrue(new JSONArray(file("ratings_page0")).length() > 0);
        // A cached task page is a two-element array: the rows, then the total of 12.
        assertEquals(12, new JSONArray(file("tasks_page0")).getInt(1));
        // With every first page and count cached, the next start is served from the cache.
        replies.clear();
        new Mycl_data_v2(app).load_startv3(handler);
        // The reply "0" arrives without any waiting, so this start never reached the server.
        assertEquals(Arrays.asList("0"), replies);

        data.load_MessagesPage(null, 0);
        assertEquals(8, data.pagesMessagesList.get("0").size());
        assertEquals(8, data.revised_messages);

        // 14 phrases and 12 movies and tasks fill pages 0 and 1, so no page 2 is written.
        data.remote_load_and_save_phrases();
        data.remote_load_and_save_movies();
        data.remote_load_and_save_tasks();
        waitUntil(() -> file("phrases_page1") != null && file("movies_page1") != null && file("tasks_page1") != null);
        assertNull(file("phrases_page2"));

        // Rows 10.. are page 1: get_page_num is 1-based, the cache index one less.
        assertEquals(2, data.get_page_num(10));
        assertEquals(1, data.get_page_num(9));
        replies.clear();
        // Row 10 gives get_page_num 2, so the page is read from cache page "1".
        data.load_PhrasesPage(handler, 10);
        data.load_MoviesPage(handler, 10);
        data.load_TasksPage(handler, 10);
        assertEquals(Arrays.asList("1", "1", "1"), replies);
        assertEquals("11", data.pagesPhrasesList.get("1").get(0).get_phraseIdstr());
        // Of 12 movies, 10 are on page 0 and 2 on page 1.
        assertEquals(2, data.pagesMoviesList.get("1").size());
        assertEquals(2, data.pagesTasksList.get("1").size());

        replies.clear();
        data.find_current_num_ById(handler, 1, 13);
        data.find_current_num_ById(handler, 1, 3);
        // For id 13 the second field is 12 and the first is empty. For id 3 the first field is 2
        // and the second is empty.
        assertEquals(Arrays.asList("|12", "2|"), replies);

        // A finished task is marked in its cached page and the to-do count drops.
        data.save_tasks_status("3");
        // Task "3" is the third row of page 0. Its result becomes 100 both in the file and in
        // memory, and the to-do count goes from 12 to 11.
        assertEquals(100, new JSONArray(file("tasks_page0")).getJSONArray(0).getJSONObject(2).getInt("result"));
        assertEquals(100, data.pagesTasksList.get("0").get(2).get_result());
        assertEquals("11", file("tasks_towork_num_rows"));

        // Wrong shapes are refused: a page row missing a key, a task page without its total; the
        // pages already read stay.
        assertFalse(data.inputTasks(new JSONArray(file("tasks_page1")).getJSONArray(0), "1", false));
        assertFalse(data.inputMovies(new JSONArray(file("movies_page1").replace("\"rate\"", "\"x\"")), "1", false));
        assertEquals(10, data.pagesMoviesList.get("0").size());
        // Corrupting the cached page makes the next load fetch it again from the server. That is
        // asynchronous, so the reply is waited for.
        write("phrases_page1", file("phrases_page1").replace("\"my\"", "\"x\""));
        replies.clear();
        data.load_PhrasesPage(handler, 10);
        waitUntil(() -> replies.size() == 1);
        assertEquals("1", replies.get(0));
        // 14 − 10 leaves 4 phrases on page 1, and the refreshed file has "my" back.
        assertEquals(4, data.pagesPhrasesList.get("1").size());
        assertTrue(file("phrases_page1").contains("\"my\""));
        assertNull(file("phrases_page2"));
    }

    @Test
    public void listsKeepEveryEntryAfterARemovalAndATaskKeepsItsPhraseIds() {
        MessagesList messages = new MessagesList();
        MoviesList movies = new MoviesList();
        TasksList tasks = new TasksList();
        PhrasesList phrases = new PhrasesList();
        RatingsList ratings = new RatingsList();
        for (int i = 0; i < 3; i++) {
            messages.add(new Message());
            movies.add(new Movie());
            tasks.add(new Task());
            phrases.add(new Phrase());
            ratings.add(new Rating());
        }
        Message lastMessage = messages.get(2);
        Movie lastMovie = movies.get(2);
        Task lastTask = tasks.get(2);
        Phrase lastPhrase = phrases.get(2);
        Rating lastRating = ratings.get(2);
        // remove(0) returns a boolean and does not shift the others: afterwards get(2) is still
        // the former third entry.
        assertTrue(messages.remove(0) && movies.remove(0) && tasks.remove(0) && phrases.remove(0) && ratings.remove(0));
        assertEquals(lastMessage, messages.get(2));
        assertEquals(lastMovie, movies.get(2));
        assertEquals(lastTask, tasks.get(2));
        assertEquals(lastPhrase, phrases.get(2));
        assertEquals(lastRating, ratings.get(2));
        messages.add(new Message());
        movies.add(new Movie());
        tasks.add(new Task());
        phrases.add(new Phrase());
        ratings.add(new Rating());
        // The add does not take over index 2, and size is back to 3.
        assertEquals(lastMessage, messages.get(2));
        assertEquals(lastMovie, movies.get(2));
        assertEquals(lastTask, tasks.get(2));
        assertEquals(lastPhrase, phrases.get(2));
        assertEquals(lastRating, ratings.get(2));
        assertEquals(3, messages.size());

        Task task = new Task("1", "t", new ArrayMap<>(), new ArrayMap<>(), new ArrayMap<>(), 0, "1", "th");
        Map<Integer, String> taskPhrases = new ArrayMap<>();
        taskPhrases.put(0, "Hi");
        taskPhrases.put(7, "Go");
        task.set_phrases(taskPhrases);
        // Setting the same map twice leaves it at 2 entries. The ids come back as strings in key
        // order, without repeats.
        task.set_phrases(taskPhrases);
        assertEquals(2, taskPhrases.size());
        assertEquals(Arrays.asList("0", "7"), task.get_phrase_ids());
    }

    @Test
    public void onlyUkrainianAndRussianAreAppliedAndTheCallbackRunsEitherWay() {
        Mycl_lang_locale locale = new Mycl_lang_locale(app);
        int[] calls = {0};
        // "ru" is applied and reported as true. "en" is refused but still runs the callback, and
        // the language stays ru.
        assertTrue(locale.setApplicationLocale("ru", null, params -> calls[0]++));
        assertEquals(1, calls[0]);
        assertEquals("ru", app.getResources().getConfiguration().locale.getLanguage());
        assertFalse(locale.setApplicationLocale("en", null, params -> calls[0]++));
        assertEquals(2, calls[0]);
        assertEquals("ru", locale.getCurrentLangLocale());
        assertEquals(new Locale("ru"), Locale.getDefault());
        assertEquals("Ваша подписка:", app.getString(R.string.You_have));

        // With a session the server is told first, then the callback runs.
        Mycl_authentication auth = signedIn("lang21-" + RUN + "@example.com", "ru");
        // With a u5code the server is told before the callback runs. A new load_startv3 then
        // brings the row back with lang "uk".
        assertTrue(locale.setApplicationLocale("uk", auth.u5code, params -> calls[0]++));
        waitUntil(() -> calls[0] == 3);
        Mycl_data_v2 data = new Mycl_data_v2(app);
        data.load_startv3(handler);
        waitUntil(() -> replies.size() == 1);
        assertEquals("uk", new Mycl_authentication(app).userRow.get("lang"));
    }
}
