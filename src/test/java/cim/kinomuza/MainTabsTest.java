/*
 * Robolectric tests of the main screen's tabs after a first start: the return start that skips
 * sign-in, the phrase list's paging, a cleared cache page being fetched again, the theme grid,
 * film ratings and the task list. open keeps the controller in shown so a test can destroy the
 * same activity at its end. Every gesture helper is followed by settle, which runs 100 ms of fake
 * main-looper time so posted layout and loads take effect. text and icon read laid-out rows,
 * cached parses cache files as JSON arrays, requestCodeOf drains the queue of screens started for
 * a result, and serverRate goes through the app's own films request to read ratings back.
 */
package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.ui.auth.SignInActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2–6: the return start and the main screen's phrases, themes, films and task list. */
public class MainTabsTest extends AppTest {

    @Test
    public void returnStartGoesFromTheSplashToTheMainScreenWithoutSignIn() {
        // The first start with Russian leaves a signed-in user, so a second splash built with no
        // intent must not ask for a language again.
        firstStart("tabs-return@example.com", "Return", R.id.select_lang_ru);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(View.GONE, splash.get().findViewById(R.id.select_lang_layout).getVisibility());
        List<String> opened = new ArrayList<>();
        Intent[] started = new Intent[1];
        // Drains started activities until MainActivity appears, recording each class so the assert
        // below can prove SignInActivity was never started.
        waitUntil(() -> {
            Intent next;
            while (started[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                opened.add(next.getComponent().getClassName());
                if (next.getComponent().getClassName().equals(MainActivity.class.getName())) started[0] = next;
            }
            return started[0] != null;
        });
        assertFalse(opened.contains(SignInActivity.class.getName()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
        waitUntil(() -> main.allready_start);
        assertTrue(splash.get().isFinishing());
        RecyclerView tasks = main.findViewById(R.id.my_recycler_view_tasks);
        waitUntil(() -> tasks.getChildCount() > 0);
        // the language picked at the first start is kept
        assertEquals("Задание #1", text(tasks, 0, R.id.themeNum));
        assertEquals(10, ((RecyclerView) main.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void phrasesTabPagesOnScrollUpToTheRowCountAndATapOpensThePhrase() {
        MainActivity main = open("tabs-phrases@example.com");
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        waitUntil(() -> list.getChildCount() > 0);
        // The first page holds 10 phrases.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Good morning, how are you?", text(list, 0, R.id.phraseText));
        tap(list, 0);
        assertEquals("1", nextStarted(OnePhraseActivity.class).getStringExtra("iid"));

        // One scroll to the end loads the rest, 14 rows in all; a second scroll changes nothing,
        // since the row count is reached.
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 14 && main.loading);
        assertEquals("14", main.mAdapter.phrasesList.get(13).get_phraseIdstr());
        // all 14 rows of the user are shown: a further scroll asks for nothing more
        scrollToEnd(list);
        assertEquals(14, list.getAdapter().getItemCount());
        assertTrue(main.loading);
        tap(list, 13);
        assertEquals("14", nextStarted(OnePhraseActivity.class).getStringExtra("iid"));
    }

    @Test
    public void aPhrasePageMissingFromTheCacheIsFetchedAndCachedUnderItsOwnIndex() throws Exception {
        MainActivity main = open("tabs-cleared@example.com");
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        waitUntil(() -> list.getChildCount() > 0);
        // Deleting page 1 from the cache forces the next scroll to fetch it from the server.
        assertTrue(new File(app.getCacheDir(), "phrases_page1").delete()); // the system cleared it
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 14 && main.loading);
        // The fetched rows land at 11 onward and are written back as phrases_page1, not as a later
        // page.
        assertEquals("11", main.mAdapter.phrasesList.get(10).get_phraseIdstr());
        assertEquals("11", cached("phrases_page1").getJSONObject(0).getString("id"));
        assertFalse(new File(app.getCacheDir(), "phrases_page2").exists());
    }

    @Test
    public void themesTabShowsTheThemeGridAndAThemeOpensTheSearchByTheme() {
        MainActivity main = open("tabs-themes@example.com");
        // Tab 1 shows the theme grid and hides the phrase list and the floating button.
        tapTab(main, 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.themes_layout_Wrap).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.my_recycler_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        LinearLayout grid = main.findViewById(R.id.themes_layout_inScrollView);
        waitUntil(() -> grid.getChildCount() == 3); // six themes, two a row
        // The grid's second row, first cell, is the food theme, id 3; its search returns 3 phrases
        // starting with 14.
        TextView food = (TextView) ((ViewGroup) grid.getChildAt(1)).getChildAt(0);
        assertEquals("Їжа", food.getText().toString());
        food.performClick();
        Intent byTheme = nextStarted(SearchActivity.class);
        assertEquals("3", byTheme.getStringExtra("get_phrses_by_theme"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, byTheme).setup().get();
        waitUntil(() -> search.mAdapter != null && search.mAdapter.getItemCount() == 3);
        assertEquals("14", search.mAdapter.phrasesList.get(0).get_phraseIdstr());
    }

    @Test
    public void filmsTabPagesRatingsAreSentAndCachedAndAFilmOpensItsPhrases() throws Exception {
        MainActivity main = open("tabs-films@example.com");
        // Tab 2 swaps the phrase list for the film list.
        tapTab(main, 2);
        RecyclerView films = main.findViewById(R.id.my_recycler_view_movies);
        assertEquals(View.VISIBLE, films.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.my_recycler_view).getVisibility());
        waitUntil(() -> films.getChildCount() > 0);
        assertEquals(10, films.getAdapter().getItemCount());
        assertEquals("The Long Road Home", text(films, 0, R.id.movieName));
        // While a page loads, a row the user scrolls to is bound; only the progress row is not.
        MovieAdapter adapter = (MovieAdapter) films.getAdapter();
        // With the loading footer on, row 0 is still bound as a film row; the footer is switched
        // off again before any layout.
        adapter.enableFooter(true);
        MovieAdapter.MyViewHolder bound = adapter.onCreateViewHolder(films, adapter.getItemViewType(0));
        adapter.onBindViewHolder(bound, 0);
        adapter.enableFooter(false);
        assertEquals("The Long Road Home", bound.movieName.getText().toString());
        View first = films.getLayoutManager().findViewByPosition(0);
        assertEquals(R.drawable.ic_eye_slash_solid, icon(first, R.id.movieEye));

        // A four-star rate marks the film seen, fills stars 1–4, leaves 5 empty and caches rate
        // "4".
        first.findViewById(R.id.movieStar4).performClick();
        assertEquals(R.drawable.ic_eye_solid, icon(first, R.id.movieEye));
        assertEquals(R.drawable.ic_star_solid, icon(first, R.id.movieStar4));
        assertEquals(R.drawable.ic_star_regular, icon(first, R.id.movieStar5));
        assertEquals("4", cached("movies_page0").getJSONObject(0).getString("rate"));
        // changed her mind: not seen
        first.findViewById(R.id.movieEye).performClick();
        assertEquals(R.drawable.ic_eye_slash_solid, icon(first, R.id.movieEye));
        assertEquals(R.drawable.ic_star_regular, icon(first, R.id.movieStar1));
        assertEquals("0", cached("movies_page0").getJSONObject(0).getString("rate"));

        scrollToEnd(films);
        // Films page in tens: a scroll adds rows 11 and 12, so position 11 is row 1 of
        // movies_page1.
        waitUntil(() -> films.getAdapter().getItemCount() == 12 && main.loading);
        scrollToEnd(films);
        View last = films.getLayoutManager().findViewByPosition(11);
        assertEquals("Steps in the Snow", text(films, 11, R.id.movieName));
        last.findViewById(R.id.movieStar2).performClick();
        assertEquals("2", cached("movies_page1").getJSONObject(1).getString("rate"));
        // the server got both ratings: the app's own films request reads them back
        assertEquals("0", serverRate(main, 0, 0));
        assertEquals("2", serverRate(main, 10, 1));

        last.findViewById(R.id.moviebody4click).performClick();
        Intent byFilm = nextStarted(SearchActivity.class);
        assertEquals("12", byFilm.getStringExtra("film_id"));
        // The film's phrases open for a result with request code 444 and show 2 phrases, the first
        // being 21.
        assertEquals(444, requestCodeOf(main, SearchActivity.class));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, byFilm).setup().get();
        waitUntil(() -> search.mAdapter != null && search.mAdapter.getItemCount() == 2);
        assertEquals("21", search.mAdapter.phrasesList.get(0).get_phraseIdstr());
    }

    @Test
    public void taskListShowsRowsWithImagesAndStatusAndARowOpensTheTask() {
        MainActivity main = open("tabs-tasks@example.com");
        RecyclerView tasks = main.findViewById(R.id.my_recycler_view_tasks);
        assertEquals(View.VISIBLE, tasks.getVisibility());
        // On tab 0 the task list and the phrase list are both visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_recycler_view).getVisibility());
        waitUntil(() -> tasks.getChildCount() > 0);
        assertEquals(10, tasks.getAdapter().getItemCount());
        View row = tasks.getLayoutManager().findViewByPosition(0);
        assertEquals("Завдання #1", text(tasks, 0, R.id.themeNum));
        assertEquals("Знайомство", text(tasks, 0, R.id.themeName));
        assertEquals("2 слів, 2 фраз", text(tasks, 0, R.id.themeParam));
        assertEquals(R.drawable.ic_circle_regular, icon(row, R.id.task_image_status));
        // the images load, then the slider's dots replace the wheel
        waitUntil(() -> row.findViewById(R.id.three_points).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.progressBarOne).getVisibility());
        assertTrue(((ImageView) row.findViewById(R.id.profileImage1)).getDrawable() != null);
        assertTrue(new File(app.getCacheDir(), "lesson_img_13").exists());

        row.findViewById(R.id.profileImage1).performClick();
        Intent task = nextStarted(TaskActivity.class);
        assertEquals("1", task.getStringExtra("task_id"));
        assertEquals("1", task.getStringExtra("task_num"));
        // A task opens for a result with request code 111, passing both its id and its number.
        assertEquals(111, requestCodeOf(main, TaskActivity.class));

        // the tab handler hides the task list once the user switches tabs
        tapTab(main, 2);
        tapTab(main, 0);
        assertEquals(View.GONE, tasks.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_recycler_view).getVisibility());

        // leaving the screen stops the rows' sliders
        List<CountDownTimer> sliders = new ArrayList<>(main.mAdapter_tasks.image_ct_timers.values());
        assertTrue(shadowOf(sliders.get(0)).hasStarted());
        // Destroying the activity must cancel every row's slider timer.
        shown.pause().stop().destroy();
        for (CountDownTimer slider : sliders) assertFalse(shadowOf(slider).hasStarted());
    }

    // ------------------------------------------------------------------ the user's hands

    private ActivityController<MainActivity> shown;

    private MainActivity open(String email) {
        shown = firstStart(email, "Tabs", R.id.select_lang_uk);
        // allready_start only is awaited; tests wait for their own lists to fill.
        MainActivity main = shown.get();
        waitUntil(() -> main.allready_start);
        return main;
    }

    private static void tapTab(MainActivity main, int index) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        settle();
    }

    private static void scrollToEnd(RecyclerView list) {
        // 100000 pixels is more than any list here, so one call reaches the end and triggers the
        // next page load.
        list.scrollBy(0, 100000);
        settle();
    }

    private static void settle() {
        // Runs 100 ms of fake time on the main looper, enough for posted layout passes and
        // callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(RecyclerView list, int position, int id) {
        // findViewByPosition returns null for a row not laid out, so callers wait or scroll first.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // getCreatedFromResId gives the drawable's resource id, so icons compare against
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private JSONArray cached(String file) throws Exception {
        // Decoded as UTF-8 so non-Latin text in the cache parses correctly.
        return new JSONArray(new String(Files.readAllBytes(new File(app.getCacheDir(), file).toPath()), StandardCharsets.UTF_8));
    }

    private static int requestCodeOf(MainActivity main, Class<?> type) {
        ShadowActivity.IntentForResult started;
        // Each call removes one entry; entries of other classes are discarded while searching.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (type.getName().equals(started.intent.getComponent().getClassName())) return started.requestCode;
        }
        // fail throws, so the return after it is never reached.
        fail("not started for a result: " + type.getSimpleName());
        return 0;
    }

    /** The rate the server now gives for a film, read through the app's own films page request. */
    private static String serverRate(MainActivity main, int pos, int row) {
        // One-element array so the callback can hand the page key out of the lambda.
        String[] page = new String[1];
        main.mycl_Data_v2.remote_MoviesPage(new CallbackHandler() {
            @Override public void before() {}
            // The callback's first argument is the key under which the page was stored in
            // pagesMoviesList.
            @Override public void callback(String... args) { page[0] = args[0]; }
        }, pos);
        // Blocks until the request has answered; pos is the offset of the page's first film.
        waitUntil(() -> page[0] != null);
        return main.mycl_Data_v2.pagesMoviesList.get(page[0]).get(row).get_rate();
    }
}
