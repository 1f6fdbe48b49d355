/*
 * Drives the rating, messages, basket and about screens from a real MainActivity, starting each
 * screen from the intent the previous screen launched. AppTest supplies firstStart, nextStarted,
 * waitUntil and app. The private helpers here act as a user would: they scroll lists until rows
 * are bound, click tabs, drawer items and message buttons, and tap list rows with touch events.
 * Several checks depend on server state that the test itself creates, such as messages marked read
 * or a phrase bought. mail gives every test a fresh account so that runs do not share that state.
 */
package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 15, 16, 18 and 19: rating, messages, basket and about screens, opened as the app opens them. */
public class OtherScreensTest extends AppTest {

    /**
     * Accounts the server is expected to hold. Tests compare only their relative order, because
     * accounts made by other tests may rank among them.
     */
    private static final List<String> SEED_USERS = Arrays.asList("Anna", "Bohdan", "Olena", "Taras", "Iryna",
            "Maksym", "Sofia", "Dmytro", "Kateryna", "Andrii", "Oksana", "Yurii");

    @Test
    public void ratingTabsAndPaging() {
        ActivityController<MainActivity> main = firstStart(mail("rater"), "Rater", R.id.select_lang_uk);
        shadowOf(main.get()).clickMenuItem(R.id.rating_button);
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, nextStarted(RatingActivity.class)).setup().get();
        RecyclerView rows = rating.findViewById(R.id.my_recycler_view_ratings);

        // week: the first page, then the rest on scroll, nobody lost or repeated
        waitUntil(() -> rating.loading && rating.mAdapter_rating.getItemCount() == 10);
        // Scrolling starts only once the first page of 10 rows is shown and loading is set;
        // scrollToEnd waits on the same flag after each further page.
        List<String> week = scrollToEnd(rating, rows);
        // The list and its set being the same size means no name appears twice across the page
        // joins.
        assertEquals(week.size(), new HashSet<>(week).size());
        assertTrue(week.containsAll(SEED_USERS));
        assertEquals(Arrays.asList("Olena", "Iryna", "Anna"), seedsFirst(week));

        // month and all-time tabs reload from their first page
        selectTab(rating, 1);
        // Only the first page of the month tab is read, so all three seed users that seedsFirst
        // takes must rank in its top ten.
        waitUntil(() -> rating.loading && rating.mAdapter_rating.getItemCount() == 10);
        assertEquals(Arrays.asList("Olena", "Kateryna", "Andrii"), seedsFirst(names(rating)));
        selectTab(rating, 2);
        waitUntil(() -> rating.loading && rating.mAdapter_rating.getItemCount() == 10);
        // The all-time tab is scrolled to its end, so its seeds may come from any page.
        assertEquals(Arrays.asList("Kateryna", "Maksym", "Olena"), seedsFirst(scrollToEnd(rating, rows)));
    }

    @Test
    public void messagesFromTheCacheAreMarkedReadAndTheirButtonsAct() throws Exception {
        ActivityController<MainActivity> main = firstStart(mail("reader"), "Reader", R.id.select_lang_uk);
        Mycl_data_v2 cache = new Mycl_data_v2(app);
        // The main screen stores the first messages page in the cache file messages_page0, and the
        // messages screen below reads that page. The test waits until the file exists.
        waitUntil(() -> cache.read_from_cache_file("messages_page0") != null);
        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        // The bell item is polled for because the toolbar menu may not hold it yet right after
        // setup.
        waitUntil(() -> toolbar.getMenu().findItem(R.id.bell_button) != null);
        toolbar.getMenu().findItem(R.id.bell_button).getActionView().performClick();
        Intent messagesIntent = nextStarted(MessagesActivity.class);
        MessagesActivity messages = openMessages(messagesIntent);

        // newest first; unread rows are grey until the server confirms them read
        assertEquals(8, messages.mAdapter_messages.getItemCount());
        // holder_list is keyed by adapter position, so 0 is the newest message.
        MessageAdadpter.MyViewHolder first = messages.mAdapter_messages.holder_list.get(0);
        assertEquals("Гарного дня та приємного навчання!", first.messageText.getText().toString());
        // Row 0 still has its unread grey background, #eeeeee, when it is first bound.
        assertEquals(Color.parseColor("#eeeeee"), ((ColorDrawable) first.messageLinearLayout.getBackground()).getColor());
        bindAll(messages);
        // Read confirmation shows up as a white background tint; the background colour itself
        // stays grey. Every bound row must carry that tint before the buttons are counted.
        waitUntil(() -> {
            for (MessageAdadpter.MyViewHolder h : messages.mAdapter_messages.holder_list.values()) {
                if (h.messageLinearLayout.getBackgroundTintList() == null
                        || h.messageLinearLayout.getBackgroundTintList().getDefaultColor() != Color.WHITE) return false;
            }
            return true;
        });
        // The expected button count of each of the 8 rows, newest first.
        int[] buttons = {0, 1, 1, 1, 1, 2, 2, 2};
        for (int i = 0; i < 8; i++) assertEquals(buttons[i], button(messages, i, -1));

        // link opens the browser; points: balance opens the search, "to task" returns 11
        assertEquals("https://www.app-site.example/l/instruction.html", startedBy(() -> button(messages, 1, 0)).getDataString());
        // Row 5 is the points message: its second button opens the search screen.
        assertEquals(SearchActivity.class.getName(), startedBy(() -> button(messages, 5, 1)).getComponent().getClassName());
        // Its first button closes the screen with result code 11.
        button(messages, 5, 0);
        assertTrue(messages.isFinishing());
        assertEquals(11, shadowOf(messages).getResultCode());

        // back on the main screen the messages come again from the server, all read
        shadowOf(main.get()).receiveResult(messagesIntent, 11, shadowOf(messages).getResultIntent());
        waitUntil(() -> !cache.read_from_cache_file("messages_page0").contains("\"revised\":\"0\""));

        // reopened from the cache: read rows are white; welcome returns 10, expiring opens the purchase
        MessagesActivity again = openMessages(messagesIntent);
        // Read rows now start white from the cached page, without waiting for a tint.
        assertEquals(Color.WHITE, ((ColorDrawable) again.mAdapter_messages.holder_list.get(0).messageLinearLayout.getBackground()).getColor());
        bindAll(again);
        button(again, 7, 0);
        assertEquals(10, shadowOf(again).getResultCode());
        // a link message that names no address gets no button
        cache.save_to_cache_file("messages_page0", cache.read_from_cache_file("messages_page0").replaceFirst("link\\|[^\"]*", "link"));
        // Before this reopening, replaceFirst cut the first link message in the cached page down
        // to the bare word link, removing the bar and everything after it up to the closing quote.
        MessagesActivity third = openMessages(messagesIntent);
        bindAll(third);
        // Row 1 now has no button, where the first opening showed one.
        assertEquals(0, button(third, 1, -1));
        // Row 4's first button opens BuySubscription and also finishes the messages screen.
        assertEquals(BuySubscription.class.getName(), startedBy(() -> button(third, 4, 0)).getComponent().getClassName());
        assertTrue(third.isFinishing());
    }

    @Test
    public void basketShowsTheBalanceAndBuysAPhraseWithPoints() {
        ActivityController<MainActivity> main = firstStart(mail("buyer"), "Buyer", R.id.select_lang_uk);
        shadowOf(main.get()).clickMenuItem(R.id.search_button);
        Intent searchIntent = nextStarted(SearchActivity.class);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        // Waits for the initial search results before the search screen's buttons are used.
        waitUntil(() -> search.loading && search.mAdapter.getItemCount() > 0);

        // the search's basket button: the balance alone
        search.findViewById(R.id.fab).performClick();
        BasketActivity balance = Robolectric.buildActivity(BasketActivity.class, nextStarted(BasketActivity.class)).setup().get();
        // The basket is told through the iid extra that it was opened without a phrase.
        assertEquals("without_phrase", balance.getIntent().getStringExtra("iid"));
        // The new account's balance is 20 points, the amount that decides both purchases below.
        assertEquals("Баланс «20»", text(balance, R.id.basket_balance));
        assertEquals(View.GONE, balance.findViewById(R.id.basket_phrase_text).getVisibility());
        assertEquals(View.GONE, balance.findViewById(R.id.basket_buy).getVisibility());

        // phrases found by word: 23 costs 10 points, 25 costs 30
        ((EditText) search.findViewById(R.id.edit_searchtext)).setText("this");
        shadowOf(search).clickMenuItem(R.id.search_button);
        // Searching for this gives exactly two rows: row 0 costs 10 points and row 1 costs 30.
        waitUntil(() -> search.loading && search.mAdapter.getItemCount() == 2);
        RecyclerView rows = search.findViewById(R.id.my_recycler_view);

        // too dear: the balance is short and the screen stays
        BasketActivity dear = openBasket(rows, 1);
        // The tap on row 1 opened a basket showing that phrase and its price.
        assertEquals("Excuse me, is this seat free?", text(dear, R.id.basket_phrase_text));
        assertEquals("30 балів", text(dear, R.id.basket_buy));
        // 30 exceeds the balance of 20, so the click shows the short-balance notice, leaves the
        // buy button enabled and keeps the screen open.
        dear.findViewById(R.id.basket_buy).performClick();
        waitUntil(() -> dear.findViewById(R.id.basket_short_balance).getVisibility() == View.VISIBLE);
        assertTrue(dear.findViewById(R.id.basket_buy).isEnabled());
        assertFalse(dear.isFinishing());
        // Leaves through the toolbar's home item before the next row is tapped.
        shadowOf(dear).clickMenuItem(android.R.id.home);

        // affordable: bought, the basket returns 10 and the search passes it on
        Intent[] basketIntent = new Intent[1];
        // openBasket fills the one-element array with the intent it used, so the basket's result
        // can be delivered to the search screen against that request.
        BasketActivity cheap = openBasket(rows, 0, basketIntent);
        assertEquals("10 балів", text(cheap, R.id.basket_buy));
        // 10 is within the balance of 20, so the purchase goes through and the basket finishes
        // with result 10.
        cheap.findViewById(R.id.basket_buy).performClick();
        waitUntil(cheap::isFinishing);
        assertEquals(10, shadowOf(cheap).getResultCode());
        // Given result 10 from the basket, SearchActivity finishes with the same code.
        shadowOf(search).receiveResult(basketIntent[0], 10, null);
        assertTrue(search.isFinishing());
        assertEquals(10, shadowOf(search).getResultCode());

        // the phrase is now the user's own
        Mycl_data_v2 data = new Mycl_data_v2(app);
        boolean[] found = {false};
        // A fresh search for this through the data layer reports ownership: get_my is the string
        // true for the bought row 0 and false for row 1.
        data.remote_search_PhrasesPage("this", new CallbackHandler() {
            public void before() {}
            public void callback(String... page) { found[0] = true; }
        }, 0);
        waitUntil(() -> found[0]);
        assertEquals("true", data.pagesPhrasesList.get("0").get(0).get_my());
        assertEquals("false", data.pagesPhrasesList.get("0").get(1).get_my());
    }

    @Test
    public void aboutScreenFromTheDrawer() {
        ActivityController<MainActivity> main = firstStart(mail("about"), "Curious", R.id.select_lang_uk);
        // Drawer item 3 opens the about screen on its About tab.
        Intent aboutIntent = drawerItem(main.get(), 3, SimpleActivity.class);
        SimpleActivity about = Robolectric.buildActivity(SimpleActivity.class, aboutIntent).setup().get();
        assertEquals("Kinomuza #1.0", text(about, R.id.name_and_version_of_app));
        assertEquals(View.VISIBLE, about.Tab2AboutLayout.getVisibility());
        assertEquals(View.GONE, about.Tab2FAQLayout.getVisibility());
        assertEquals("https://www.app-site.example", startedBy(() -> about.findViewById(R.id.kinomuza_site).performClick()).getDataString());
        // The FAQ, terms and privacy WebViews have already loaded their pages before their tabs
        // are chosen.
        assertEquals("https://www.app-site.example/l/instruction.html", lastUrl(about, R.id.web_View_FAQ));
        assertEquals("https://www.app-site.example/l/TermsofService_uk.html", lastUrl(about, R.id.web_View_TermsofServiceLayout));
        assertEquals("https://www.app-site.example/l/PrivacyPolicy_uk.html", lastUrl(about, R.id.webView_Tab2PrivacyPolicyLayout));
        // Tab 3 shows the terms layout and hides About; tab 4 then swaps terms for privacy.
        selectTab(about.findViewById(R.id.tabs2), 3);
        assertEquals(View.VISIBLE, about.Tab2TermsofServiceLayout.getVisibility());
        assertEquals(View.GONE, about.Tab2AboutLayout.getVisibility());
        selectTab(about.findViewById(R.id.tabs2), 4);
        assertEquals(View.VISIBLE, about.Tab2PrivacyPolicyLayout.getVisibility());
        assertEquals(View.GONE, about.Tab2TermsofServiceLayout.getVisibility());
        // The back key is sent to onKeyDown directly, and that finishes the screen.
        about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(about.isFinishing());

        // how-to opens on the FAQ tab
        SimpleActivity faq = Robolectric.buildActivity(SimpleActivity.class, drawerItem(main.get(), 4, SimpleActivity.class)).setup().get();
        // Drawer item 4 opens the same activity with the FAQ layout shown instead of About.
        assertEquals(View.VISIBLE, faq.Tab2FAQLayout.getVisibility());
        assertEquals(View.GONE, faq.Tab2AboutLayout.getVisibility());

        // feedback: e-mail, Viber and Telegram
        SimpleActivity feedback = Robolectric.buildActivity(SimpleActivity.class, drawerItem(main.get(), 8, SimpleActivity.class)).setup().get();
        // Drawer item 8 opens the feedback layout. Each of its three buttons starts a chooser that
        // wraps the real intent, unwrapped by chosen.
        assertEquals(View.VISIBLE, feedback.Tab2Feedback.getVisibility());
        Intent mail = chosen(startedBy(() -> feedback.findViewById(R.id.btn_feedback_email).performClick()));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("info@app-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent viber = chosen(startedBy(() -> feedback.findViewById(R.id.btn_feedback_viber).performClick()));
        // One messaging intent is bound to its app through a component, the other through
        // setPackage.
        assertEquals("com.viber.voip", viber.getComponent().getPackageName());
        assertEquals("tel:%2B000000000000", viber.getDataString());
        Intent telegram = chosen(startedBy(() -> feedback.findViewById(R.id.btn_feedback_telegram).performClick()));
        assertEquals("org.telegram.messenger", telegram.getPackage());
        assertEquals("http://telegram.me/app_support", telegram.getDataString());
    }

    // ---------------------------------------------------------------- as the user does

    private Intent drawerItem(MainActivity main, int position, Class<? extends Activity> opens) {
        // The drawer's list binds only rows near the screen, so the item is scrolled to and its
        // holder waited for before its row view is clicked. The result is the next started intent
        // of the expected class.
        RecyclerView items = main.profileDrawer.getRecyclerView();
        main.profileDrawer.openDrawer();
        items.scrollToPosition(position);
        waitUntil(() -> items.findViewHolderForAdapterPosition(position) != null);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        return nextStarted(opens);
    }

    private static void selectTab(Activity activity, int position) {
        selectTab((ViewGroup) activity.findViewById(R.id.tabs), position);
    }

    /**
     * A tab layout keeps its tab views inside its first child, so the child at position there is
     * that tab; clicking it selects the tab.
     */
    private static void selectTab(ViewGroup tabs, int position) {
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
    }

    /** Scrolls the rating list down until no more rows come, and gives the names listed. */
    private static List<String> scrollToEnd(RatingActivity rating, RecyclerView rows) {
        // Each round scrolls far past the end, which asks for the next page, waits for loading,
        // and runs the main looper's queued work so that new rows reach the adapter. The loop
        // stops on the first round that adds no rows, so the last page costs one extra scroll.
        int before;
        do {
            before = rating.mAdapter_rating.getItemCount();
            rows.scrollBy(0, 100000);
            waitUntil(() -> rating.loading);
            shadowOf(Looper.getMainLooper()).idle();
        } while (rating.mAdapter_rating.getItemCount() != before);
        return names(rating);
    }

    private static List<String> names(RatingActivity rating) {
        List<String> names = new ArrayList<>();
        // Names come in the iteration order of ratingList.list, which is the order the tests
        // compare.
        for (Rating r : rating.mAdapter_rating.ratingList.list.values()) names.add(r.get_DisplayName());
        return names;
    }

    /** The first three seed users in the order shown (users made by other tests may rank among them). */
    private static List<String> seedsFirst(List<String> names) {
        List<String> seeds = new ArrayList<>(names);
        // retainAll drops every non-seed name and keeps the order. subList fails if fewer than
        // three seeds are present.
        seeds.retainAll(SEED_USERS);
        return seeds.subList(0, 3);
    }

    private MessagesActivity openMessages(Intent intent) {
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
        // Setup alone does not fill the list; the wait ends when row 0 is bound.
        waitUntil(() -> messages.mAdapter_messages.holder_list.get(0) != null);
        return messages;
    }

    /** Scrolls down the list so that every row is shown once. */
    private static void bindAll(MessagesActivity messages) {
        RecyclerView rows = messages.findViewById(R.id.my_recycler_view_messages);
        // Eight is the message count this account receives. Each row is scrolled into view and its
        // holder waited for, since only bound rows have an entry in holder_list.
        for (int i = 0; i < 8; i++) {
            rows.scrollToPosition(i);
            int row = i;
            waitUntil(() -> messages.mAdapter_messages.holder_list.get(row) != null);
        }
    }

    /** Clicks button b of message row i, or with b = -1 gives the row's button count. */
    private static int button(MessagesActivity messages, int i, int b) {
        ViewGroup row = messages.mAdapter_messages.holder_list.get(i).buttons_table_row;
        // The count is read after any click, so the method returns the row's button count whether
        // or not it clicked.
        if (b >= 0) row.getChildAt(b).performClick();
        return row.getChildCount();
    }

    private BasketActivity openBasket(RecyclerView rows, int position, Intent... opened) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a new tap, not a double tap
        rows.scrollToPosition(position);
        waitUntil(() -> rows.findViewHolderForAdapterPosition(position) != null);
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        // The touch point is the centre of the part of the row that lies inside the list: the top
        // is clamped to 0 and the bottom to the list height, so a partly scrolled row is still
        // hit.
        float x = row.getLeft() + row.getWidth() / 2f, y = (Math.max(row.getTop(), 0) + Math.min(row.getBottom(), rows.getHeight())) / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and place form a tap for the list's touch handling.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        Intent intent = nextStarted(BasketActivity.class);
        // The optional array hands the basket's intent back to the caller, which needs it to
        // deliver the result.
        if (opened.length > 0) opened[0] = intent;
        return Robolectric.buildActivity(BasketActivity.class, intent).setup().get();
    }

    /** The activity intent that the action starts. */
    private Intent startedBy(Runnable action) {
        // Empties the queue of started activities first, so the intent read afterwards can only
        // come from the action.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        action.run();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started != null);
        return started;
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real intent as its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String lastUrl(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    /** A new user each run: the server stand-in may outlive one test run. */
    private static String mail(String who) {
        // nanoTime makes each address unique, so each call signs up a new user.
        return who + System.nanoTime() + "@example.com";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

