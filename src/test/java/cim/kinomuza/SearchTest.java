/*
 * Drives the search screen under Robolectric against the server's data: each test makes a new user
 * with firstStart, opens search from the main screen's menu and checks paging, query, film and
 * theme modes. The helpers run in a set order. openSearch clicks the menu item, shown builds the
 * started activity from its intent and waits for the loading flag and the menu, and search types a
 * query, fires the search item and waits again. Results are read straight from the activity's
 * adapters and its header text view.
 */
package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Job 11: the search screen, opened and left as the app does. */
public class SearchTest extends AppTest {

    /** The server stand-in may outlive this run (another run's JVM can host it): e-mails are new per run. */
    static String email(String name) {
        // A base-36 timestamp suffix makes each address unique to this run, so a server process
        // left from an earlier run never meets a repeated user; "search1" becomes "search1-", then
        // the suffix, then the domain.
        return name + "-" + RUN + "@example.com";
    }

    /**
     * Static, so every test in one JVM shares the suffix; the different name prefixes keep the
     * tests' users apart.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    private SearchActivity openSearch(MainActivity main) {
        // Clicking through the shadow runs the activity's own menu handler, which starts the
        // search activity; that started intent is then built into a live activity.
        shadowOf(main).clickMenuItem(R.id.search_button);
        return shown(nextStarted(SearchActivity.class));
    }

    private SearchActivity shown(Intent intent) {
        // setup() runs the lifecycle through resume, so the options menu and the first page
        // request exist before the wait.
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // search_menu is null until the options menu is created, and the later helpers look items
        // up in it, so both conditions are awaited.
        waitUntil(() -> s.loading && s.search_menu != null);
        return s;
    }

    private void search(SearchActivity s, String text) {
        s.edit_searchtext.setText(text);
        MenuItem button = s.search_menu.findItem(R.id.search_button);
        // A query of enough letters enables the item; the two-letter case in the first test shows
        // it disabled.
        assertTrue(button.isEnabled());
        // Calling onOptionsItemSelected directly runs the same handler a tap on the item would.
        s.onOptionsItemSelected(button);
        waitUntil(() -> s.loading);
    }

    private String header(SearchActivity s) {
        return s.search_result_comment.getText().toString();
    }

    @Test
    public void allPhrasesPageOnScrollThenByWord() {
        SearchActivity s = openSearch(firstStart(email("search1"), "Sam", R.id.select_lang_uk).get());
        // The first page holds 10 phrases; each deep scroll in the loop loads the next page,
        // giving 20 and then 26, and a further scroll adds nothing, so 26 is the end of the list.
        assertEquals(10, s.mAdapter.getItemCount());
        assertEquals(s.getString(R.string.search_all_phrases), header(s).trim());
        for (int rows : new int[]{20, 26, 26}) {
            // 100000 pixels is far past any page's height, so every scroll reaches the bottom and
            // asks for the next page.
            s.recyclerView.scrollBy(0, 100000);
            waitUntil(() -> s.loading);
            assertEquals(rows, s.mAdapter.getItemCount());
        }

        s.edit_searchtext.setText("yo");
        // Two letters leave the search item disabled.
        assertFalse(s.search_menu.findItem(R.id.search_button).isEnabled());
        search(s, "you");
        assertEquals(6, s.mAdapter.getItemCount());
        assertEquals("Good morning, how are you?", s.mAdapter.phrasesList.get(0).get_phraseText());
        // A query result's header holds the by-query label and the query wrapped in «».
        assertTrue(header(s).contains(s.getString(R.string.search_phrases_by_query)) && header(s).contains("«you»"));

        search(s, "xyz");
        // An unmatched query empties the list, and the header becomes exactly the nothing-found
        // string, with no trim needed.
        assertEquals(0, s.mAdapter.getItemCount());
        assertEquals(s.getString(R.string.search_nothing), header(s));
    }

    @Test
    public void filmsByWordAFilmsPhrasesAndThemesRadioReturns444() {
        ActivityController<MainActivity> main = firstStart(email("search2"), "Sol", R.id.select_lang_uk);
        SearchActivity s = openSearch(main.get());
        s.radio_search_movies.performClick();
        // The radio switch reloads the list; the wait needs both the loading flag and the first 10
        // films.
        waitUntil(() -> s.loading && s.mAdapter_movies.getItemCount() == 10);
        assertEquals(View.VISIBLE, s.recyclerView_movies.getVisibility());
        assertEquals(View.GONE, s.recyclerView.getVisibility());
        assertEquals(s.getString(R.string.search_all_movies), header(s).trim());
        // Scrolling pages in the rest; past the end the 12 films stay.
        for (int rows : new int[]{12, 12}) {
            s.recyclerView_movies.scrollBy(0, 100000);
            waitUntil(() -> s.loading);
            assertEquals(rows, s.mAdapter_movies.getItemCount());
        }
        assertEquals(s.getString(R.string.search_all_movies), header(s).trim());

        search(s, "train");
        assertEquals(1, s.mAdapter_movies.getItemCount());
        assertTrue(header(s).contains("«train»"));
        // Tapping the found film's clickable body starts a second search screen listing that
        // film's 3 phrases, with the phrases radio checked.
        s.recyclerView_movies.getLayoutManager().findViewByPosition(0).findViewById(R.id.moviebody4click).performClick();
        SearchActivity byFilm = shown(nextStarted(SearchActivity.class));
        assertEquals(3, byFilm.mAdapter.getItemCount());
        assertEquals("When does the train leave?", byFilm.mAdapter.phrasesList.get(0).get_phraseText());
        assertTrue(byFilm.radio_search_phrases.isChecked());

        s.radio_search_themes.performClick();
        // Picking themes here does not switch lists in place: it finishes this screen with result
        // code 444 for its caller.
        assertTrue(s.isFinishing());
        assertEquals(444, shadowOf(s).getResultCode());
    }

    @Test
    public void byThemeFromTheMainScreenKeepsTheThemesRadio() {
        MainActivity main = firstStart(email("search3"), "Sue", R.id.select_lang_uk).get();
        // The main screen adds its theme buttons at run time, so the view with id 2 is awaited
        // until it is a Button before it is clicked.
        waitUntil(() -> main.findViewById(2) instanceof Button);
        main.findViewById(2).performClick();
        SearchActivity s = shown(nextStarted(SearchActivity.class));
        // Opened from a theme, the screen lists that theme's 4 phrases with the themes radio
        // checked and stays open.
        assertEquals(4, s.mAdapter.getItemCount());
        assertTrue(s.radio_search_themes.isChecked());
        assertFalse(s.isFinishing());
        assertEquals("I am finally back home.", s.mAdapter.phrasesList.get(0).get_phraseText());

        // Phrases picked after the theme page by the phrase search, not by the theme.
        s.radio_search_phrases.performClick();
        waitUntil(() -> s.loading && s.mAdapter.getItemCount() == 10);
        s.recyclerView.scrollBy(0, 100000);
        waitUntil(() -> s.loading);
        // After the switch, paging goes 10 then 20 per scroll, as in the all-phrases list.
        assertEquals(20, s.mAdapter.getItemCount());
    }

    @Test
    public void ownPhraseOpensItAndOtherPhraseIsBoughtInTheBasket() {
        SearchActivity s = openSearch(firstStart(email("search4"), "Stan", R.id.select_lang_uk).get());
        // tap clicks row 0; the user's own first phrase opens the phrase screen with iid 1 and
        // inum holding the string "null".
        tap(s.recyclerView, 0);
        Intent phrase = nextStarted(OnePhraseActivity.class);
        assertEquals("1", phrase.getStringExtra("iid"));
        assertEquals("null", phrase.getStringExtra("inum"));

        search(s, "menu");
        // get_my returns a string; "false" marks a phrase the user does not own, and tapping it
        // starts the basket with iid 15.
        assertEquals("false", s.mAdapter.phrasesList.get(0).get_my());
        tap(s.recyclerView, 0);
        Intent basketIntent = nextStarted(BasketActivity.class);
        assertEquals("15", basketIntent.getStringExtra("iid"));
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class, basketIntent).setup().get();
        basket.basket_buy.performClick();
        waitUntil(basket::isFinishing);
        // Robolectric passes no result between separately built activities, so the basket's code
        // and intent are delivered by hand; the search screen then finishes with code 10.
        shadowOf(s).receiveResult(basketIntent, shadowOf(basket).getResultCode(), shadowOf(basket).getResultIntent());
        assertTrue(s.isFinishing());
        assertEquals(10, shadowOf(s).getResultCode());
    }
}
