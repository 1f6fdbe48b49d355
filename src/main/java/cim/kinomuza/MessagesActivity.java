/*
 * Shows the user's messages in a RecyclerView. onCreate builds the authentication object first
 * because the locale comes from its user row. The locale is applied before the layout is inflated
 * and the title string is read, and then page 0 of the messages is loaded and handed to
 * MessageAdadpter. The up arrow in the action bar closes the screen.
 */
package cim.kinomuza;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;

public class MessagesActivity extends AppCompatActivity {
    public Context this_context;
    public Mycl_data_v2 mycl_Data_v2;
    public RecyclerView recyclerView_messages;
    public MessageAdadpter mAdapter_messages;
    public String tag = "test333";
    public Mycl_lang_locale mycl_lang_locale;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this_context = this;
        mauth = new Mycl_authentication(this);
        mycl_lang_locale = new Mycl_lang_locale(this);
        // Must run before setContentView and getResources().getString so that both use the chosen
        // language.
        mycl_lang_locale.setApplicationLocale(mauth.userRow.get("lang"), null, null);

        setContentView(R.layout.activity_messages);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.Messages));

        mycl_Data_v2 = new Mycl_data_v2(this);
        // Runs before prepare_recyclerView_Messages, which reads the result under key "0".
        mycl_Data_v2.load_MessagesPage(null, 0);
        prepare_recyclerView_Messages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId(); //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public void prepare_recyclerView_Messages() {
        try {
            // If no page is stored under "0", the adapter receives null and reports zero rows.
            MessagesList messagesList = mycl_Data_v2.pagesMessagesList.get("0");

            recyclerView_messages = findViewById(R.id.my_recycler_view_messages);
            // Passes this Activity as the context; the adapter's buttons cast it to Activity to
            // finish it or set a result.
            mAdapter_messages = new MessageAdadpter(messagesList, this_context, mauth.u5code);
            MyDividerItemDecoration divider = new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 16);
            recyclerView_messages.addItemDecoration(divider);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView_messages.setLayoutManager(mLayoutManager);
            recyclerView_messages.setItemAnimator(new DefaultItemAnimator());
            recyclerView_messages.setAdapter(mAdapter_messages);

            mAdapter_messages.notifyDataSetChanged();
        } catch (Exception e) {
            // Any setup exception is only logged, which can leave the RecyclerView without an
            // adapter.
            Log.e(tag, e.getLocalizedMessage());
        }
    }
    /**
     * Set at the very start of onCreate and read for the language and for the u5code passed to the
     * adapter.
     */
    public Mycl_authentication mauth;
}
