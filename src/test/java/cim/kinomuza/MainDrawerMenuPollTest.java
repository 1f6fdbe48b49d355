/*
 * Robolectric tests that start the main screen through AppTest's first-start flow and then drive
 * its drawer, its options menu and bell, its 30-second poll and the results that child screens
 * hand back. started keeps the controller in shown, so a test can later pause, stop and destroy
 * the same activity. drawerRow, drawerText and clickDrawer scroll the drawer's list to an adapter
 * position and wait until that row is laid out before reading or clicking it. poll moves the main
 * looper's fake clock on and waits for the activity's loading flag. Child screens are built from
 * the intent the main screen started, and their results go back through receiveResult.
 */
package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.firebase.ui.auth.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** Jobs 7–10: the main screen's drawer, menu, 30-second poll and the results it gets back. */
public class MainDrawerMenuPollTest extends AppTest {

    /** The server stand-in may outlive this run (it keeps its users), so each run has its own e-mails. */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    private static String mail(String who) {
        return "tb-" + who + "-" + RUN + "@example.com";
    }

    /**
     * Resource id of the drawer library's name text view inside each item row; drawerText reads
     * the label from it.
     */
    private static final int NAME = com.mikepenz.materialdrawer.R.id.material_drawer_name;

    /**
     * Set by started; tests that need lifecycle steps after asserting (pause, stop, destroy) use
     * this controller rather than building a new one.
     */
    private ActivityController<MainActivity> shown;

    /**
     * First start with the Ukrainian pick, so drawer labels compare against Ukrainian text.
     */
    private MainActivity started(String email, String name) {
        shown = firstStart(email, name, R.id.select_lang_uk);
        MainActivity m = shown.get();
        // Blocks until the start has finished, a load has completed and at least one phrase row
        // exists, so later asserts never see a half-built screen.
        waitUntil(() -> m.allready_start && m.loading && m.mAdapter.getItemCount() > 0);
        return m;
    }

    /** The drawer row at an adapter position (the account header is position 0), laid out. */
    private static View drawerRow(MainActivity m, int position) {
        // The account header counts as adapter position 0, so item rows begin at 1.
        RecyclerView list = m.profileDrawer.getRecyclerView();
        // scrollToPosition only requests a layout; the row's view holder exists only after that
        // pass runs.
        list.scrollToPosition(position);
        // One-element array so the lambda below can hand out the view, since a lambda may capture
        // only effectively final locals.
        View[] row = new View[1];
        // Waits until no layout is pending, no adapter change is pending and a holder exists; the
        // assignment inside the condition stores itemView at the moment every check passes.
        waitUntil(() -> !list.isLayoutRequested() && !list.hasPendingAdapterUpdates()
                && list.findViewHolderForAdapterPosition(position) != null
                && (row[0] = list.findViewHolderForAdapterPosition(position).itemView) != null);
        return row[0];
    }

    private static String drawerText(MainActivity m, int position) {
        return ((TextView) drawerRow(m, position).findViewById(NAME)).getText().toString();
    }

    private static void clickDrawer(MainActivity m, int position) {
        // The drawer is opened before the click, as a user would have to.
        m.profileDrawer.openDrawer();
        drawerRow(m, position).performClick();
    }

    /** Lets the fake clock run past the 30-second poll and waits for its answer. */
    private static void poll(MainActivity m) {
        // idleFor runs every main-looper task due within 30 seconds of fake time, which includes
        // the poll's timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Waits for the poll's network answer to arrive and loading to read true.
        waitUntil(() -> m.loading);
        // A further half second runs the tasks the answer posted, and loading is checked again
        // after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil(() -> m.loading);
    }

    private String cache(String file) {
        // Reads through the app's own data class, so asserts see exactly what the app stored under
        // that cache name.
        return new Mycl_data_v2(app).read_from_cache_file(file);
    }

    @Test
    public void drawerShowsTheProfileAndOpensEachScreenThenExits() {
        MainActivity m = started(mail("drawer"), "Daryna");
        View header = m.profileDrawer.getHeader();
        assertEquals("Daryna", ((TextView) header.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_name)).getText().toString());
        assertEquals(mail("drawer"), ((TextView) header.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_email)).getText().toString());
        // A fresh user's level row, with the level score 0.
        assertEquals("Ваш рівень «Новачок / 0»", drawerText(m, 1));
        assertEquals(m.getString(R.string.Order_subscription), drawerText(m, 2));
        // A zero rating is not shown.
        assertEquals(m.getString(R.string.User_rating), drawerText(m, 5));
        // A fresh user shows 20 points in square brackets; after a poll the same row uses «»
        // instead, as the subscription test checks.
        assertEquals(m.getString(R.string.User_bals) + " [20]", drawerText(m, 6));

        // The level row starts nothing; the idle runs any posted work first, so peek would catch a
        // late start.
        clickDrawer(m, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
        clickDrawer(m, 2);
        assertNotNull(nextStarted(BuySubscription.class));
        clickDrawer(m, 3);
        assertEquals("About_Application", nextStarted(SimpleActivity.class).getStringExtra("tab"));
        clickDrawer(m, 4);
        assertEquals("FAQ", nextStarted(SimpleActivity.class).getStringExtra("tab"));
        clickDrawer(m, 5);
        assertNotNull(nextStarted(RatingActivity.class));
        clickDrawer(m, 6);
        assertEquals("without_phrase", nextStarted(BasketActivity.class).getStringExtra("iid"));
        clickDrawer(m, 7);
        assertNotNull(nextStarted(SearchActivity.class));
        clickDrawer(m, 8);
        assertEquals("feedback", nextStarted(SimpleActivity.class).getStringExtra("tab"));
        // Every item up to 8 opens a screen and leaves the main screen running; only the exit row
        // at 11 finishes it.
        assertFalse(m.isFinishing());
        clickDrawer(m, 11);
        assertTrue(m.isFinishing());
    }

    @Test
    public void drawerChangesLanguageBackToThePickThenLogsOutBackToSignIn() {
        MainActivity m = started(mail("lang"), "Lev");
        // Position 9 is the language item: it signs the user out, finishes the main screen and
        // sends the splash back to the language pick.
        clickDrawer(m, 9);
        Intent pick = nextStarted(SplashActivity.class);
        assertEquals("RESULT_CHANGE_LANGUAGE", pick.getStringExtra("requestCode"));
        assertTrue(m.isFinishing());
        assertFalse(new Mycl_authentication(app).check());

        // The splash is built from the very intent the drawer sent, so it sees
        // RESULT_CHANGE_LANGUAGE and shows the picker again.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, pick).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.select_lang_layout).getVisibility());
        splash.findViewById(R.id.select_lang_ru).performClick();
        // The three intro steps must be clicked in order before sign-in is reached.
        splash.findViewById(R.id.step1_button_start).performClick();
        splash.findViewById(R.id.step2_button_start).performClick();
        splash.findViewById(R.id.step3_button_start).performClick();
        signIn(splash, mail("lang"), "Lev");
        MainActivity ru = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        waitUntil(() -> ru.allready_start && ru.loading);
        // The new pick is stored on the user row and the drawer now shows its labels in Russian.
        assertEquals("ru", new Mycl_authentication(app).userRow.get("lang"));
        assertEquals("О приложении", drawerText(ru, 3));

        // Position 10 is log-out: a new session skips the language pick and goes straight to
        // SignInActivity.
        clickDrawer(ru, 10);
        Intent session = nextStarted(SplashActivity.class);
        assertEquals("RESULT_NEW_SESSION", session.getStringExtra("requestCode"));
        assertTrue(ru.isFinishing());
        assertFalse(new Mycl_authentication(app).check());
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, session).setup().get();
        assertNotNull(nextStarted(SignInActivity.class));
        assertEquals(View.GONE, again.findViewById(R.id.select_lang_layout).getVisibility());
    }

    /** The device's launcher takes badge broadcasts, so ShortcutBadger has a receiver to send to. */
    private void launcherTakesBadges() {
        // One ResolveInfo is registered for both badge actions so either broadcast finds a
        // receiver.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        for (String action : new String[]{"android.intent.action.BADGE_COUNT_UPDATE", "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"}) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), launcher);
        }
    }

    /**
     * Walks the sent broadcasts newest first and returns the count of the last one carrying
     * badge_count; -1 means no badge was ever sent.
     */
    private int lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("badge_count")) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }

    @Test
    public void menuOpensSearchAndRatingAndTheBellCountsUnreadMessages() {
        // Must run before the main screen starts, so the receivers exist when the first badge is
        // sent.
        launcherTakesBadges();
        MainActivity m = started(mail("menu"), "Marta");
        shadowOf(m).clickMenuItem(R.id.search_button);
        assertNotNull(nextStarted(SearchActivity.class));
        shadowOf(m).clickMenuItem(R.id.rating_button);
        assertNotNull(nextStarted(RatingActivity.class));

        TextView bell = m.findViewById(R.id.bell_solid_number);
        // The bell's number stays hidden until a poll reports unread messages.
        assertEquals(View.GONE, bell.getVisibility());
        // The poll reports 8 unread messages: the bell shows "8" and the launcher badge is set to
        // 8.
        poll(m);
        assertEquals(View.VISIBLE, bell.getVisibility());
        assertEquals("8", bell.getText().toString());
        assertEquals(8, lastBadge());

        ((View) bell.getParent()).performClick();
        Intent open = nextStarted(MessagesActivity.class);
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, open).setup().get();
        assertEquals(8, messages.mAdapter_messages.getItemCount());
        // Scrolls each of the 8 rows into view and waits until its holder is bound.
        for (int i = 0; i < 8; i++) {
            int row = i;
            messages.recyclerView_messages.scrollToPosition(row);
            waitUntil(() -> messages.recyclerView_messages.findViewHolderForAdapterPosition(row) != null);
        }
        messages.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(messages.isFinishing());
        // The messages screen ends with RESULT_CANCELED and no data; the main screen then selects
        // tab 1.
        shadowOf(m).receiveResult(open, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(1, m.tabs.getSelectedTabPosition());
        waitUntil(() -> m.loading);
        // After the messages were opened, the next poll finds none unread: the bell hides and a
        // badge of 0 is broadcast.
        poll(m);
        assertEquals(View.GONE, bell.getVisibility());
        assertEquals(0, lastBadge());
    }

    @Test
    public void pollShowsTheNewSubscriptionAndNewPhrasesRaiseTheReloadDialog() {
        MainActivity m = started(mail("poll"), "Petro");
        // Kept to prove a purchase leaves the level row unchanged.
        String level = drawerText(m, 1);
        clickDrawer(m, 2);
        BuySubscription buy = Robolectric.buildActivity(BuySubscription.class, nextStarted(BuySubscription.class)).setup().get();
        waitUntil(() -> buy.pakage_main != null && !buy.pakage_promo_list.isEmpty());
        // Billing is set to succeed before the price is chosen and the subscription row is
        // clicked.
        billingPaid();
        buy.priceRadioGroup.getChildAt(0).performClick();
        buy.main_subscription_row.performClick();
        waitUntil(buy::isFinishing);

        // The poll picks up the purchase: row 2 names the yearly plan, the points row switches to
        // «» and the banner hides.
        poll(m);
        assertEquals(level, drawerText(m, 1));
        assertEquals(m.getString(R.string.You_have) + " «Річна підписка»", drawerText(m, 2));
        assertEquals(m.getString(R.string.User_rating), drawerText(m, 5));
        assertEquals(m.getString(R.string.User_bals) + " «20»", drawerText(m, 6));
        assertEquals(View.GONE, m.banner_wrap.getVisibility());
        AlertDialog dialog = m.dialog_new_Object;
        assertTrue(dialog.isShowing());
        assertEquals(m.getString(R.string.Text_Reload_Data1), shadowOf(dialog).getTitle().toString());
        // Back does not dismiss the reload dialog; only its buttons do.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // Accepting starts a reload that shows the blank cover and disables the tabs and list
        // until the new data is in.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, m.blank_layout_Wrap.getVisibility());
        assertFalse(m.tabs.isEnabled());
        assertFalse(m.recyclerView.isEnabled());
        waitUntil(() -> m.blank_layout_Wrap.getVisibility() == View.GONE);
        assertTrue(m.tabs.isEnabled() && m.recyclerView.isEnabled());
        // The reload stores the new row count (26) and a third page holding phrase 26.
        assertEquals("26", cache("phrases_num_rows"));
        assertTrue(cache("phrases_page2").contains("\"id\":\"26\""));
        // Pages arrive one per scroll to the end: 10 rows become 20, then 26.
        for (int rows : new int[]{20, 26}) {
            m.recyclerView.scrollBy(0, 100000);
            waitUntil(() -> m.loading && m.mAdapter.getItemCount() == rows);
        }

        // leaving the screen stops the poll
        shown.pause().stop().destroy();
        assertFalse(shadowOf(m.update_monitoring2).hasStarted());
    }

    @Test
    public void aPhraseBoughtFromSearchAddsARowAndAFinishedTaskIsMarkedDone() {
        MainActivity m = started(mail("results"), "Roman");
        // A search left with Home and no purchase hands back a result that causes no reload: the
        // blank cover stays hidden and the count stays 14.
        m.fab.performClick();
        Intent left = nextStarted(SearchActivity.class);
        SearchActivity back = Robolectric.buildActivity(SearchActivity.class, left).setup().get();
        waitUntil(() -> back.loading);
        back.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(m).receiveResult(left, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        assertEquals(View.GONE, m.blank_layout_Wrap.getVisibility());
        assertEquals("14", cache("phrases_num_rows"));

        m.fab.performClick();
        Intent searchIntent = nextStarted(SearchActivity.class);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        waitUntil(() -> search.loading && search.search_menu != null);
        // The search for "menu" returns exactly one phrase, which is tapped into the basket.
        search.edit_searchtext.setText("menu");
        search.onOptionsItemSelected(search.search_menu.findItem(R.id.search_button));
        waitUntil(() -> search.loading && search.mAdapter.getItemCount() == 1);
        tap(search.recyclerView, 0);
        Intent basketIntent = nextStarted(BasketActivity.class);
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class, basketIntent).setup().get();
        basket.basket_buy.performClick();
        waitUntil(basket::isFinishing);
        // Results are handed back in order: basket to search, then search to main, as the stacked
        // screens would receive them.
        shadowOf(search).receiveResult(basketIntent, shadowOf(basket).getResultCode(), shadowOf(basket).getResultIntent());
        shadowOf(m).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        // The purchase reaches the main screen, which covers itself and reloads; the count becomes
        // 15.
        assertEquals(View.VISIBLE, m.blank_layout_Wrap.getVisibility());
        waitUntil(() -> m.blank_layout_Wrap.getVisibility() == View.GONE && m.loading);
        assertEquals("15", cache("phrases_num_rows"));
        // The reload draws the themes and the lists' dividers once, as the first start did.
        waitUntil(() -> m.themes_layout_progressbar.getVisibility() == View.GONE);
        // Six themes two a row give three grid rows; exactly one divider per list shows the reload
        // added none.
        assertEquals(3, m.themes_layout_inScrollView.getChildCount());
        for (RecyclerView list : new RecyclerView[]{m.recyclerView, m.recyclerView_movies, m.recyclerView_ratings}) {
            assertEquals(1, list.getItemDecorationCount());
        }
        m.recyclerView.scrollBy(0, 100000);
        waitUntil(() -> m.loading && m.mAdapter.getItemCount() == 15);
        // Row 15 appears after one scroll, holding the bought phrase.
        assertEquals("15", m.mAdapter.phrasesList.get(14).get_phraseIdstr());
        poll(m);
        assertEquals(m.getString(R.string.User_bals) + " «15»", drawerText(m, 6));
        // After the reload the poll leaves dialog_new_Object null, so no reload dialog is raised
        // for the phrase the user already got.
        assertNull(m.dialog_new_Object);

        // Row 0 of the task list opens task 1 through its theme name.
        View row = m.recyclerView_tasks.getLayoutManager().findViewByPosition(0);
        row.findViewById(R.id.themeName).performClick();
        Intent taskIntent = nextStarted(TaskActivity.class);
        assertEquals("1", taskIntent.getStringExtra("task_id"));
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, taskIntent).setup().get();
        waitUntil(() -> task.current_task != null);
        // dialog_task_ok shows the finish dialog; its positive button ends the task with a result.
        task.dialog_task_ok();
        task.dialog1.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(m).receiveResult(taskIntent, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
        // Handing the result back updates the cached page (result 100), the to-do count (11) and
        // the bound row, whose status icon becomes a check.
        assertTrue(cache("tasks_page0").contains("\"result\":\"100\""));
        assertEquals("11", cache("tasks_towork_num_rows"));
        assertEquals(100, m.mAdapter_tasks.tasksList.get(0).get_result());
        RecyclerView tasks = m.recyclerView_tasks;
        waitUntil(() -> !tasks.isLayoutRequested() && tasks.findViewHolderForAdapterPosition(0) != null);
        ImageView status = tasks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.task_image_status);
        assertEquals(R.drawable.ic_check_circle_solid, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aResumeReadsTheStatisticsSavedOnThePhraseScreen() throws IOException {
        ActivityController<MainActivity> main = firstStart(mail("resume"), "Yana", R.id.select_lang_uk);
        MainActivity m = main.get();
        waitUntil(() -> m.allready_start && m.loading && m.mAdapter.getItemCount() > 0);
        // A phrase never tried starts with 0 attempts.
        assertEquals(0, m.mAdapter.phrasesList.get(0).get_number_of_attempts());
        tap(m.recyclerView, 0);
        // The main screen is paused while the phrase screen runs, as it would be behind it.
        main.pause();
        OnePhraseActivity p = Robolectric.buildActivity(OnePhraseActivity.class, nextStarted(OnePhraseActivity.class)).setup().get();
        waitUntil(() -> p.one_phrase_navigation != null && p.current_phrase != null);
        // the device prepares the one-second video, then the user records a take of the phrase
        ShadowVideoView v = shadowOf(video(p.getWindow().getDecorView()));
        // The video view is given a 1000 ms length and its prepared callback is fired by hand,
        // which enables the record button.
        v.setDuration(1000);
        v.getOnPreparedListener().onPrepared(new MediaPlayer());
        waitUntil(p.myFab::isEnabled);
        p.myFab.performClick();
        // The file current_voice is given the same words as phrase 0's text; the result shown for
        // this take is asserted as 100 below.
        try (FileWriter mic = new FileWriter(new File(p.getCacheDir(), "current_voice"))) {
            mic.write("Good morning, how are you?");
        }
        // Firing completion ends playback and brings up the result layout.
        v.getOnCompletionListener().onCompletion(null);
        waitUntil(() -> p.RelativeLayout_arecord_result.getVisibility() == View.VISIBLE);
        p.finish();

        // On resume the main screen reads the saved statistics: one attempt, average 100, shown on
        // the row as "100/1".
        main.resume();
        assertEquals(1, m.mAdapter.phrasesList.get(0).get_number_of_attempts());
        assertEquals(100, m.mAdapter.phrasesList.get(0).get_average_result());
        m.recyclerView.scrollToPosition(0);
        waitUntil(() -> !m.recyclerView.isLayoutRequested() && m.recyclerView.findViewHolderForAdapterPosition(0) != null);
        TextView badge = m.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.phraseRatingAttempt);
        assertEquals("100/1", badge.getText().toString());
    }

    @Test
    public void aResumeMayShowTheFullScreenBannerWhichCloses() {
        ActivityController<MainActivity> main = firstStart(mail("banner"), "Bohdana", R.id.select_lang_uk);
        MainActivity m = main.get();
        waitUntil(() -> m.allready_start && m.loading);
        // The banner shows on some resumes only; the loop stops as soon as it appears and gives up
        // after 80 tries, leaving the assert to fail.
        for (int i = 0; i < 80 && m.big_banner_wrap.getVisibility() != View.VISIBLE; i++) {
            main.pause().resume();
        }
        assertEquals(View.VISIBLE, m.big_banner_wrap.getVisibility());
        // While the full-screen banner shows, the main content and the floating button are hidden;
        // closing it restores both.
        assertEquals(View.GONE, m.kinomuza_main_screen.getVisibility());
        assertEquals(View.GONE, m.fab.getVisibility());
        m.findViewById(R.id.banner_2close2).performClick();
        assertEquals(View.GONE, m.big_banner_wrap.getVisibility());
        assertEquals(View.VISIBLE, m.kinomuza_main_screen.getVisibility());
        assertEquals(View.VISIBLE, m.fab.getVisibility());
    }
}
