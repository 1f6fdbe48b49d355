/*
 * Drives SplashActivity through the AppTest helpers. One test takes a first start all the way to a
 * main screen that lists phrases. One walks the back key through the language pick and the three
 * steps. One checks that a denied permission closes the splash and that its cnt timer is no longer
 * running after destroy.
 */
package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FirstStartTest extends AppTest {

    @Test
    public void firstStartReachesTheMainScreenWithPhrases() {
        // The Ukrainian button is chosen, so the stored row must say "uk".
        ActivityController<MainActivity> main = firstStart("first@example.com", "First", R.id.select_lang_uk);
        Mycl_authentication auth = new Mycl_authentication(app);
        assertTrue(auth.check());
        assertEquals("uk", auth.userRow.get("lang"));
        RecyclerView phrases = main.get().findViewById(R.id.my_recycler_view);
        assertNotNull(phrases);
        // The list fills asynchronously, so the adapter's item count is waited for.
        waitUntil(() -> phrases.getAdapter() != null && phrases.getAdapter().getItemCount() > 0);
    }

    @Test
    public void backKeyWalksTheStepsOneAtATimeAndClosesOnTheLanguagePick() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The second round starts again from the language pick with the other language. This shows
        // that going back fully resets the steps.
        for (int round = 0; round < 2; round++) {
            splash.findViewById(round == 0 ? R.id.select_lang_uk : R.id.select_lang_ru).performClick();
            splash.findViewById(R.id.step1_button_start).performClick();
            splash.findViewById(R.id.step2_button_start).performClick();
            // After steps 1 and 2, step 3 is the only one shown.
            assertShown(splash, R.id.step3_layout);
            for (int step : new int[]{R.id.step2_layout, R.id.step1_layout, R.id.select_lang_radiogroup}) {
                back(splash);
                assertShown(splash, step);
            }
            // Going back to the language pick does not close the screen.
            assertFalse(splash.isFinishing());
        }
        // Only a back press on the language pick itself closes the splash.
        back(splash);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aDeniedPermissionClosesTheSplashAndStopsItsPermissionMonitor() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity screen = splash.get();
        screen.findViewById(R.id.select_lang_uk).performClick();
        screen.findViewById(R.id.step1_button_start).performClick();
        screen.findViewById(R.id.step2_button_start).performClick();
        screen.findViewById(R.id.step3_button_start).performClick();
        // Denying the first permission request is enough to finish the screen.
        answerPermission(screen, false);
        assertTrue(screen.isFinishing());
        splash.pause().stop().destroy();
        // After the splash has been destroyed, cnt's shadow must report that it is not started.
        assertFalse(shadowOf(screen.cnt).hasStarted());
    }

    private static void back(SplashActivity splash) {
        // onKeyDown returns true when the splash handles the back press itself.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    /** That one of the language pick and the three steps is shown. */
    private static void assertShown(SplashActivity splash, int shown) {
        // isShown also checks parent visibility, so exactly one of the four views may be visible.
        for (int id : new int[]{R.id.select_lang_radiogroup, R.id.step1_layout, R.id.step2_layout, R.id.step3_layout}) {
            assertEquals(id == shown, splash.findViewById(id).isShown());
        }
    }
}
