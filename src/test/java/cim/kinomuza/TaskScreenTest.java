/*
 * Walks one learning task from start to finish: the word cards, the word test, the phrases opened
 * one by one, the saved statuses and the final report to the server. The phrase screen is built
 * only once, to press its right arrow. Its other results are fed back to the task activity with
 * receiveResult, and each next phrase is read from the intent the task starts. open builds a task
 * activity and waits for its menu, and score returns a similarity and gives the next phrase
 * intent. pickTile and assertCard read the word-test and card views, and background reads a view's
 * color.
 */
package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 14: the task screen, opened from the main screen's task list. */
public class TaskScreenTest extends AppTest {

    @Test
    public void wordsThenPhrasesCompleteTheTask() throws Exception {
        // mail gives a new user, so the task starts with no progress on the server.
        ActivityController<MainActivity> main = firstStart(mail("tasker"), "Tasker", R.id.select_lang_uk);
        RecyclerView list = main.get().findViewById(R.id.my_recycler_view_tasks);
        // The task list fills asynchronously; a row's holder exists only once it is bound.
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        ((TaskAdapter.MyViewHolder) list.findViewHolderForAdapterPosition(0)).themeName.performClick();
        Intent taskIntent = nextStarted(TaskActivity.class);
        TaskActivity task = open(taskIntent);

        // overview: task name, word tiles, one row per phrase
        assertEquals("Знайомство", text(task, R.id.TaskName));
        assertTrue(((TextView) task.findViewById(R.id.TaskName)).getMaxWidth() > 0);
        ViewGroup words = task.findViewById(R.id.flexbox_layout);
        assertEquals("morning", ((TextView) words.getChildAt(0)).getText().toString());
        assertEquals("saw", ((TextView) words.getChildAt(1)).getText().toString());
        ViewGroup phrases = task.findViewById(R.id.tablePhrasesLayout);
        // Two words appear as tiles in order, and the phrases table holds one row per phrase, its
        // text in cell 1.
        assertEquals(2, phrases.getChildCount());
        assertEquals("Good morning, how are you?", ((TextView) ((TableRow) phrases.getChildAt(0)).getChildAt(1)).getText().toString());

        // word card: listen, then "next" passes it over
        task.findViewById(R.id.fab_starttask).performClick();
        // The counter reads position over word count: 1/2 for the first of two words.
        assertCard(task, "morning", "1/2", "ранок");
        assertEquals("[ˈmɔːnɪŋ]", text(task, R.id.word_trancription));
        assertTrue(task.findViewById(R.id.word_trancription).isShown());
        ImageView play = task.findViewById(R.id.play_word_btn);
        waitUntil(() -> play.getImageAlpha() != 30);
        play.performClick();
        // The click is made only once the play image's alpha leaves 30, and it must start the
        // word's media player.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(task.mp3player_word).getState());
        // Next moves from morning to saw; save on saw goes back to morning, and save there starts
        // the test, asking saw first.
        task.findViewById(R.id.task_bottom_btn_next1).performClick();
        assertCard(task, "saw", "2/2", "бачив");
        task.findViewById(R.id.task_bottom_btn_save1).performClick();
        assertCard(task, "morning", "1/2", "ранок");
        task.findViewById(R.id.task_bottom_btn_save1).performClick();

        // word test: a wrong tile sends the word back to its card
        assertEquals("saw", text(task, R.id.word_english_for_test));
        // Each test word is offered four answer tiles.
        assertEquals(4, ((ViewGroup) task.findViewById(R.id.flexboxLayout_for_test)).getChildCount());
        // A wrong tile shows the word's card again; saving it resumes the test, which then asks
        // morning and after that saw.
        pickTile(task, "чув");
        waitUntil(() -> task.findViewById(R.id.LayoutWordAcquaintance).getVisibility() == View.VISIBLE);
        assertCard(task, "saw", "2/2", "бачив");
        task.findViewById(R.id.task_bottom_btn_save1).performClick();
        assertEquals("morning", text(task, R.id.word_english_for_test));
        pickTile(task, "ранок");
        waitUntil(() -> "saw".equals(text(task, R.id.word_english_for_test)));
        pickTile(task, "бачив");

        // all words known: the first phrase opens for the test
        Intent phrase1 = nextStarted(OnePhraseActivityForTask.class);
        assertEquals("1", phrase1.getStringExtra("iid"));
        assertEquals("1/2", phrase1.getStringExtra("ph"));
        // Statuses are kept in a cache file as JSON keyed by task id "1": words 1 and 13 are
        // tested, and phrase 1 is not_enough before any phrase has a score.
        JSONObject kept = new JSONObject(new Mycl_data_v2(app).read_from_cache_file("save_task_statuses")).getJSONObject("1");
        assertEquals("tested", kept.getJSONObject("result_words").getString("1"));
        assertEquals("tested", kept.getJSONObject("result_words").getString("13"));
        assertEquals("not_enough", kept.getJSONObject("result_phrases").getString("1"));

        // statuses are kept, also when another task was opened in between: the reopened task shows
        // known words and goes straight to the phrases
        shadowOf(task).clickMenuItem(android.R.id.home);
        assertTrue(task.isFinishing());
        // Scrolling lays out and binds the second row before its holder is read.
        list.scrollToPosition(1);
        waitUntil(() -> !list.isLayoutRequested() && list.findViewHolderForAdapterPosition(1) != null);
        ((TaskAdapter.MyViewHolder) list.findViewHolderForAdapterPosition(1)).themeName.performClick();
        // The second task is opened in between to show the first task's statuses survive it.
        open(nextStarted(TaskActivity.class));
        // The kept intent reopens task 1; its known word tile now has the #E7FFE7 background.
        TaskActivity again = open(taskIntent);
        assertEquals(Color.parseColor("#E7FFE7"), background(((ViewGroup) again.findViewById(R.id.flexbox_layout)).getChildAt(0)));
        // Start now skips the words and opens phrase 1 directly.
        again.findViewById(R.id.fab_starttask).performClick();
        phrase1 = nextStarted(OnePhraseActivityForTask.class);
        assertEquals("1", phrase1.getStringExtra("iid"));

        // phrases: the phrase screen's right arrow, then its scores
        ActivityController<OnePhraseActivityForTask> phraseScreen = Robolectric.buildActivity(OnePhraseActivityForTask.class, phrase1).setup();
        // The video view is found by walking the decor tree, and its prepared callback is fired by
        // hand with a new MediaPlayer, after which the right arrow is enabled.
        VideoView video = videoOf(phraseScreen.get().getWindow().getDecorView());
        waitUntil(() -> shadowOf(video).getOnPreparedListener() != null);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        waitUntil(() -> phraseScreen.get().one_phrase_navigation.findItem(R.id.one_phrase_arrow_right).isEnabled());
        shadowOf(phraseScreen.get()).clickMenuItem(R.id.one_phrase_arrow_right);
        // The phrase screen's own result intent is passed on with RESULT_OK, and the task then
        // opens phrase 13 as 2/2.
        shadowOf(again).receiveResult(phrase1, Activity.RESULT_OK, shadowOf(phraseScreen.get()).getResultIntent());
        Intent phrase13 = nextStarted(OnePhraseActivityForTask.class);
        assertEquals("13", phrase13.getStringExtra("iid"));
        assertEquals("2/2", phrase13.getStringExtra("ph"));
        // a good score marks the phrase done and moves on to the one left
        phrase1 = score(again, phrase13, "85");
        assertEquals("1", phrase1.getStringExtra("iid"));
        // Cell 1 of row 1 holds phrase 13's text, now with the same background as the known word.
        View lastPhraseRow = ((TableRow) ((ViewGroup) again.findViewById(R.id.tablePhrasesLayout)).getChildAt(1)).getChildAt(1);
        assertEquals(Color.parseColor("#E7FFE7"), background(lastPhraseRow));
        // that phrase left with back, the last phrase's tile tapped and left too: start offers the
        // first phrase still to do, and a low score keeps it to do
        shadowOf(again).receiveResult(phrase1, Activity.RESULT_CANCELED, null);
        lastPhraseRow.performClick();
        // Tapping that row opens phrase 13 again; cancelling it changes nothing.
        shadowOf(again).receiveResult(nextStarted(OnePhraseActivityForTask.class), Activity.RESULT_CANCELED, null);
        again.findViewById(R.id.fab_starttask).performClick();
        phrase1 = nextStarted(OnePhraseActivityForTask.class);
        assertEquals("1", phrase1.getStringExtra("iid"));
        // A score of 45 keeps phrase 1 to do and reopens it, while 85 passed, so the pass mark
        // lies between the two.
        phrase1 = score(again, phrase1, "45");
        assertEquals("1", phrase1.getStringExtra("iid"));

        // the last phrase done: the server hears of it and the done dialog returns 111
        shadowOf(again).receiveResult(phrase1, Activity.RESULT_OK, new Intent().putExtra("similarity", "90"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(again::isFinishing);
        assertEquals(111, shadowOf(again).getResultCode());
        // The task returns 111, with its id in the result_task_id extra.
        assertEquals("1", shadowOf(again).getResultIntent().getStringExtra("result_task_id"));
        Mycl_data_v2 data = new Mycl_data_v2(app);
        boolean[] fetched = {false};
        // Fetching page 0 anew shows task 1 at result 100 and the second task below 100.
        data.remote_TaskPage(new CallbackHandler() {
            public void before() {}
            public void callback(String... page) { fetched[0] = true; }
        }, 0);
        waitUntil(() -> fetched[0]);
        assertEquals(100, data.pagesTasksList.get("0").get(0).get_result());
        assertFalse(data.pagesTasksList.get("0").get(1).get_result() == 100);
    }

    private TaskActivity open(Intent intent) {
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        // one_phrase_navigation is null until the menu is built, so open returns only once menu
        // items can be used.
        waitUntil(() -> task.one_phrase_navigation != null);
        return task;
    }

    /** Returns a score from the phrase screen as it does (the "similarity" extra); gives the next phrase opened. */
    private Intent score(TaskActivity task, Intent phrase, String similarity) {
        // RESULT_OK with a similarity extra is what the task screen reads as a score; it then
        // starts the next phrase, whose intent is returned.
        shadowOf(task).receiveResult(phrase, Activity.RESULT_OK, new Intent().putExtra("similarity", similarity));
        return nextStarted(OnePhraseActivityForTask.class);
    }

    private void assertCard(TaskActivity task, String word, String counter, String translation) {
        assertEquals(View.VISIBLE, task.findViewById(R.id.LayoutWordAcquaintance).getVisibility());
        assertEquals(word, text(task, R.id.word_english));
        assertEquals(counter, text(task, R.id.slashcounter));
        assertEquals(translation, text(task, R.id.word_translate));
    }

    private void pickTile(TaskActivity task, String answer) {
        ViewGroup tiles = task.findViewById(R.id.flexboxLayout_for_test);
        assertEquals(View.VISIBLE, task.findViewById(R.id.LayoutWordForTest).getVisibility());
        // Tiles are matched by exact text; when none matches, the test fails naming the missing
        // answer.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView tile = (TextView) tiles.getChildAt(i);
            if (tile.getText().toString().equals(answer)) {
                tile.performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + answer);
    }

    /** The phrase screen's video: the device prepares it, as it does the other media. */
    private static VideoView videoOf(View view) {
        // Depth-first search through the tree; null means no VideoView was found.
        if (view instanceof VideoView) return (VideoView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = videoOf(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A new user each run: the server stand-in may outlive one test run. */
    private static String mail(String who) {
        // nanoTime gives each call a different suffix.
        return who + System.nanoTime() + "@example.com";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(View view) {
        // Only views whose background is a ColorDrawable work here; any other background throws
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
