/*
 * Drives the single-phrase screen and its task variant. Video and audio preparation and the end of
 * playback are fired by hand through Robolectric's shadow listeners. A phrase screen is reached
 * the way a user reaches it, from the main list or from a task's table, and open then waits for
 * the phrase and navigation menu, which load asynchronously. ready prepares the video and waits
 * for the floating button, which also needs the audio. speak performs one take: it clicks a
 * button, writes the words into the recorder's file and completes the video, after which the
 * result panel shows. Cache files written by the screen, such as phrase pages and the hint flag
 * file, are read back to check what was stored.
 */
package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Jobs 12 and 13: the phrase screen and the task's phrase screen, with the device's media. */
public class PhraseScreenTest extends AppTest {

    private <T extends OnePhraseActivity> T open(Class<T> type) {
        T p = Robolectric.buildActivity(type, nextStarted(type)).setup().get();
        // Both the navigation menu and current_phrase are set after setup returns, so they are
        // polled before any view is read.
        waitUntil(() -> p.one_phrase_navigation != null && p.current_phrase != null);
        return p;
    }

    private OnePhraseActivity openFromMainList(String email) {
        MainActivity main = firstStart(email, "Pat", R.id.select_lang_uk).get();
        // Row 0 is tapped only after the adapter has rows.
        waitUntil(() -> main.recyclerView.getAdapter() != null && main.recyclerView.getAdapter().getItemCount() > 0);
        tap(main.recyclerView, 0);
        return open(OnePhraseActivity.class);
    }

    /** The device prepares the phrase's one-second video; its audio prepares through the media shadow. */
    private ShadowVideoView ready(OnePhraseActivity p) {
        ShadowVideoView v = shadowOf(video(p.getWindow().getDecorView()));
        // The duration is set before onPrepared is fired by hand.
        v.setDuration(1000);
        v.getOnPreparedListener().onPrepared(new MediaPlayer());
        // myFab is enabled only when the phrase's audio is prepared as well as its video.
        waitUntil(() -> p.myFab.isEnabled());
        return v;
    }

    /** A take: the microphone fills the recorder's file while the muted video plays to its end. */
    private void speak(OnePhraseActivity p, ShadowVideoView v, View button, String spoken) throws IOException {
        button.performClick();
        // The take is scored on the words written into current_voice in the cache directory. The
        // file is filled after the click starts the take and before completion ends it.
        try (FileWriter mic = new FileWriter(new File(p.getCacheDir(), "current_voice"))) {
            mic.write(spoken);
        }
        // Completion of the muted video ends the take, and the wait ends when the result layout is
        // visible.
        v.getOnCompletionListener().onCompletion(null);
        waitUntil(() -> p.RelativeLayout_arecord_result.getVisibility() == View.VISIBLE);
    }

    private static String text(OnePhraseActivity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    private MenuItem arrow(OnePhraseActivity p, int id) {
        return p.one_phrase_navigation.findItem(id);
    }

    @Test
    public void phraseShowsPlaysListensAndMovesByNumber() throws Exception {
        // The first phrase's audio takes five seconds to prepare.
        DataSource audio = DataSource.toDataSource("https://www.filmapp.example/app/?a&1");
        // Every source reports a 1000 ms duration, but only the first phrase's audio takes 5000 ms
        // to prepare, so the fab is still disabled right after opening.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, source.equals(audio) ? 5000 : 0));
        OnePhraseActivity p = openFromMainList(SearchTest.email("phrase1"));
        assertEquals("Good morning, how are you?", text(p, R.id.Phrase_En));
        assertEquals("Доброго ранку, як справи?", text(p, R.id.Phrase_Uk));
        // 1/14 means index 0 of 14 phrases, counted from 1 on screen.
        assertEquals("1/14", text(p, R.id.one_phrase_number_text));
        assertEquals(p.getString(R.string.difficult) + ": 1", text(p, R.id.one_phrase_dificult));
        assertEquals("«The Long Road Home»", text(p, R.id.film_name_row_text));
        // Statistics stay hidden until a take has been counted.
        assertEquals(View.GONE, p.one_phrase_statistict.getVisibility());
        // The first phrase has no left arrow.
        assertFalse(arrow(p, R.id.one_phrase_arrow_left).isVisible());
        // The lesson image is written to the cache as lesson_img_1 before the checks go on.
        waitUntil(() -> new File(p.getCacheDir(), "lesson_img_1").exists());
        assertFalse(p.myFab.isEnabled());
        // The video alone does not make the phrase ready.
        shadowOf(video(p.getWindow().getDecorView())).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Firing only the video's prepared callback, as just above, leaves is_all_Loadeded false
        // while the audio is still preparing.
        assertFalse(p.is_all_Loadeded());

        ShadowVideoView v = ready(p);
        // The first click plays and disables the fab while the video runs; the second pauses and
        // enables it again.
        p.videoBigButton.performClick();
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
        assertFalse(p.myFab.isEnabled());
        p.videoBigButton.performClick();
        assertEquals(ShadowVideoView.PAUSE, v.getCurrentVideoState());
        assertTrue(p.myFab.isEnabled());

        MenuItem listen = p.navigation.getMenu().findItem(R.id.one_phrase_btn_phrase_listen);
        // The listen item is disabled while the phrase plays and enabled again when it ends.
        p.navigation.findViewById(R.id.one_phrase_btn_phrase_listen).performClick();
        assertFalse(listen.isEnabled());
        waitUntil(listen::isEnabled);

        // The right arrow finishes this screen and starts another for index 1, shown as 2/14.
        p.onOptionsItemSelected(arrow(p, R.id.one_phrase_arrow_right));
        assertTrue(p.isFinishing());
        OnePhraseActivity next = open(OnePhraseActivity.class);
        assertEquals("1", next.getIntent().getStringExtra("inum"));
        assertEquals("I am finally back home.", text(next, R.id.Phrase_En));
        assertEquals("2/14", text(next, R.id.one_phrase_number_text));
        assertTrue(arrow(next, R.id.one_phrase_arrow_left).isVisible());
        // The second phrase is prepared before its left arrow is used.
        ready(next);
        next.onOptionsItemSelected(arrow(next, R.id.one_phrase_arrow_left));
        assertEquals("Good morning, how are you?", text(open(OnePhraseActivity.class), R.id.Phrase_En));

        // A number whose page is not cached: the page is fetched from its start and kept under its own key.
        File page1 = new File(app.getCacheDir(), "phrases_page1");
        // With 14 phrases and 4 rows in page1, page0 holds 10, so index 12 lies in page1 at
        // position 2. The page is fetched again from its first row, id 11, not from the requested
        // phrase, and stored as phrases_page1.
        assertTrue(page1.delete());
        // Built directly with the inum extra 12 rather than from a started intent.
        OnePhraseActivity thirteenth = Robolectric.buildActivity(OnePhraseActivity.class, new Intent(app, OnePhraseActivity.class).putExtra("inum", "12")).setup().get();
        waitUntil(() -> thirteenth.current_phrase != null);
        assertEquals("Tell me what you saw.", text(thirteenth, R.id.Phrase_En));
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(page1.toPath())));
        assertEquals(4, rows.length());
        assertEquals("11", rows.getJSONObject(0).getString("id"));
    }

    @Test
    public void savedTakeScoresAndCountsButATestTakeDoesNot() throws Exception {
        OnePhraseActivity p = openFromMainList(SearchTest.email("phrase2"));
        ShadowVideoView v = ready(p);
        // A test take first: the saved take after it counts alone.
        speak(p, v, p.navigation.findViewById(R.id.one_phrase_btn_phrase_test), "Good evening");
        speak(p, v, p.myFab, "Good morning, how are you?");
        // Saying the phrase exactly scores 100. The statistic reads average/attempts, here 100/1.
        assertEquals("100", text(p, R.id.arecord_result_number));
        assertEquals("100/1", text(p, R.id.one_phrase_statistic_text));
        assertEquals(View.VISIBLE, p.one_phrase_statistict.getVisibility());
        JSONArray page = new JSONArray(new String(Files.readAllBytes(new File(p.getCacheDir(), "phrases_page0").toPath())));
        // The cached page now records one attempt for phrase 0.
        assertEquals("1", page.getJSONObject(0).getString("number_of_attempts"));

        // A hint dialog follows the first saved take.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        ((CheckBox) hint.findViewById(R.id.dialog1CheckBox)).setChecked(true);
        // With the check box ticked, the of_course button writes one_phrase_dialog1_filename and
        // closes the hint.
        hint.findViewById(R.id.of_course).performClick();
        assertFalse(hint.isShowing());
        assertTrue(new File(p.getCacheDir(), "one_phrase_dialog1_filename").exists());

        speak(p, v, p.navigation.findViewById(R.id.one_phrase_btn_phrase_test), "Good evening");
        // A mismatching test take scores below 100 and shows the try-again comment. The latest
        // dialog is still the old hint, so no new one appeared.
        assertNotEquals("100", text(p, R.id.arecord_result_number));
        assertEquals(p.getString(R.string.bad_try_again), text(p, R.id.arecord_result_comment));
        assertEquals("100/1", text(p, R.id.one_phrase_statistic_text));
        assertEquals(hint, ShadowDialog.getLatestDialog());

        // A saved take that gets no answer (the server refuses it here) is not counted.
        Field session = OnePhraseActivity.class.getDeclaredField("u5code");
        // u5code is private. Setting it to lost makes the server refuse the saved take, and the
        // original value is put back right after the take.
        session.setAccessible(true);
        Object u5code = session.get(p);
        session.set(p, "lost");
        speak(p, v, p.myFab, "Good morning, how are you?");
        session.set(p, u5code);
        // The refused take leaves the statistic at 100/1.
        assertEquals("100/1", text(p, R.id.one_phrase_statistic_text));

        // The film row's search button: the server counted only the saved take.
        p.findViewById(R.id.film_earch_regular).performClick();
        // The film row's search button passes film id 1. The search lists two phrases, and phrase
        // 0 shows 1 attempt averaging 100, so only the first saved take reached the server.
        Intent byFilm = nextStarted(SearchActivity.class);
        assertEquals("1", byFilm.getStringExtra("film_id"));
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, byFilm).setup().get();
        waitUntil(() -> s.loading && s.mAdapter.getItemCount() == 2);
        assertEquals(1, s.mAdapter.phrasesList.get(0).get_number_of_attempts());
        assertEquals(100, s.mAdapter.phrasesList.get(0).get_average_result());

        // The info icon opens a search that lists the film itself in its movie adapter.
        p.findViewById(R.id.film_info_circle_solid).performClick();
        SearchActivity announce = Robolectric.buildActivity(SearchActivity.class, nextStarted(SearchActivity.class)).setup().get();
        waitUntil(() -> announce.loading && announce.mAdapter_movies.getItemCount() == 1);
        assertEquals("The Long Road Home", announce.mAdapter_movies.movieList.get(0).get_name());
    }

    /**
     * Kept so that a finished phrase screen's result can be passed back to the task screen that
     * started it.
     */
    private TaskActivity task;

    /** Main task list → task → its first phrase, as the task screen opens it. */
    private OnePhraseActivityForTask openTaskPhrase(String email, Runnable beforeOpening) {
        MainActivity main = firstStart(email, "Tom", R.id.select_lang_uk).get();
        // Waits until the task list has a row view, since the click goes to that child's themeName
        // view.
        waitUntil(() -> main.recyclerView_tasks.getAdapter() != null && main.recyclerView_tasks.getChildCount() > 0);
        main.recyclerView_tasks.getChildAt(0).findViewById(R.id.themeName).performClick();
        task = Robolectric.buildActivity(TaskActivity.class, nextStarted(TaskActivity.class)).setup().get();
        TableLayout phrases = task.findViewById(R.id.tablePhrasesLayout);
        waitUntil(() -> phrases.getChildCount() == 2);
        // The task lists two phrases. beforeOpening runs after they are shown and before the first
        // one opens, so it can change cached data the phrase screen reads. The second cell of the
        // first row is the one clicked.
        beforeOpening.run();
        ((TableRow) phrases.getChildAt(0)).getChildAt(1).performClick();
        return open(OnePhraseActivityForTask.class);
    }

    @Test
    public void taskPhraseReturnsSimilarityOrDirection() throws Exception {
        OnePhraseActivityForTask f = openTaskPhrase(SearchTest.email("taskphrase1"), () -> {});
        // The title shows the phrase's place among the task's two.
        assertEquals(f.getString(R.string.title_activity_one_phrase) + " 1/2", f.getTitle().toString());
        speak(f, ready(f), f.myFab, "Good morning, how are you?");
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // An exact take ends in a dialog whose message ends with the score 100.
        assertTrue(shadowOf(done).getMessage().toString().endsWith(" 100!"));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(f::isFinishing);
        assertEquals("100", shadowOf(f).getResultIntent().getStringExtra("similarity"));
        // Passing the result back to the task screen makes it open the second phrase, which open
        // picks up.
        shadowOf(task).receiveResult(f.getIntent(), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());

        OnePhraseActivityForTask second = open(OnePhraseActivityForTask.class);
        assertEquals("Tell me what you saw.", text(second, R.id.Phrase_En));
        // Hello is far from the phrase, so the not-enough dialog appears; its negative button only
        // dismisses it, and the screen stays.
        speak(second, ready(second), second.myFab, "Hello");
        AlertDialog tooLow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.dialog_not_enough_start_title), shadowOf(tooLow).getTitle().toString());
        tooLow.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !tooLow.isShowing());
        assertFalse(second.isFinishing());
        // Moving on with the right arrow instead returns RESULT_OK with left_right set to right.
        second.onOptionsItemSelected(arrow(second, R.id.one_phrase_arrow_right));
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        assertEquals("right", shadowOf(second).getResultIntent().getStringExtra("left_right"));
    }

    @Test
    public void taskPhraseWithoutAFilmGetsReady() {
        OnePhraseActivityForTask f = openTaskPhrase(SearchTest.email("taskphrase3"), () -> {
            Mycl_data_v2 data = new Mycl_data_v2(app);
            try {
                JSONArray page = new JSONArray(data.read_from_cache_file("phrases_page0"));
                // An empty description_trans on the cached first phrase hides the film row, yet
                // the phrase still gets ready and the test button is enabled.
                page.getJSONObject(0).put("description_trans", "");
                data.save_to_cache_file("phrases_page0", page.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(View.GONE, f.findViewById(R.id.film_name_row).getVisibility());
        ready(f);
        assertTrue(f.navigation.getMenu().findItem(R.id.one_phrase_btn_phrase_test).isEnabled());
    }
}
