package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class FirstStartTest extends AppTest {

    @Test
    public void firstStartReachesTheMainScreenWithPhrases() {
        ActivityController<MainActivity> main = firstStart("first@example.com", "First", R.id.select_lang_uk);
        Mycl_authentication auth = new Mycl_authentication(app);
        assertTrue(auth.check());
        assertEquals("uk", auth.userRow.get("lang"));
        RecyclerView phrases = main.get().findViewById(R.id.my_recycler_view);
        assertNotNull(phrases);
        waitUntil(() -> phrases.getAdapter() != null && phrases.getAdapter().getItemCount() > 0);
    }
}
