/*
 * Opens with the session that Mycl_authentication loads and applies its language, then fills the
 * balance and the phrase from the starting intent. A tap on the buy button sends a
 * Mycl_remoteRequestsPost whose reply comes back to Callback_buy_phrase. The fields basket_buy,
 * basket_short_balance, iid and mauth are set in onCreate and read later by the click listener and
 * by the callback, so onCreate has to run first.
 */
package cim.kinomuza;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the user's points balance and, unless "iid" is "without_phrase", one phrase ("phrase_en")
 * with its price ("price") and a button that buys it with points. The server's "1" means bought:
 * the screen closes with result 10. Any other reply shows that the balance is short.
 */
public class BasketActivity extends AppCompatActivity {
    public String tag = "test333";
    public Context this_context;
    public Mycl_authentication mauth;
    public String iid;
    public Button basket_buy;
    public TextView basket_short_balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this_context = this;
        mauth = new Mycl_authentication(this);
        // This runs before setContentView, so whatever it changes about the language is in place
        // when the layout and its strings are read.
        new Mycl_lang_locale(this).setApplicationLocale(mauth.userRow.get("lang"), null, null);

        setContentView(R.layout.activity_basket);
        // For the balance label below, a stored "12.5" parses to 12.5 and rounds to 13. A missing
        // or unparsable value shows 0.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.basket_balance)).setText(
                getResources().getString(R.string.User_bals) + " «" + Math.round(parse(mauth.userRow.get("balance"))) + "»");

        TextView basket_phrase_text = findViewById(R.id.basket_phrase_text);
        basket_buy = findViewById(R.id.basket_buy);
        basket_short_balance = findViewById(R.id.basket_short_balance);

        Bundle extras = getIntent().getExtras();
        // If the intent has no extras or no "iid", the screen takes the same balance-only path as
        // "without_phrase".
        iid = extras != null ? extras.getString("iid") : null;
        if (iid == null || iid.equals("without_phrase")) {
            basket_phrase_text.setVisibility(View.GONE);
            basket_buy.setVisibility(View.GONE);
            // Returning here leaves the buy button without a listener, so no request can be sent.
            return;
        }
        // extras is non-null here because iid was read from it.
        basket_phrase_text.setText(extras.getString("phrase_en"));
        // A price of "3" gives "3 " plus bal234, and "5.6" rounds to 6 and gets bal5_. A missing
        // price gives 0, which also gets bal5_.
        int price = Math.round(parse(extras.getString("price")));
        basket_buy.setText(price + " " + points_word(price));
        basket_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(tag, "BasketActivity buy_phrase " + iid);
                // The button stays disabled until the failure branch of the callback, so repeated
                // taps cannot send a second purchase. Hiding the notice clears any earlier
                // shortfall message.
                basket_buy.setEnabled(false);
                basket_short_balance.setVisibility(View.GONE);
                new Mycl_remoteRequestsPost(this_context, mauth.u5code, new Callback_buy_phrase(), iid)
                        .execute(new Mycl_url_commander().compose_url(mauth.u5code, "buy_phrase", iid), mauth.u5code);
            }
        });
    }

    /**
     * params[0] is the server's reply: "1" when the points covered the price.
     */
    public class Callback_buy_phrase implements Myin_callback_interface {
        @Override
        public void callback(String... params) {
            Log.d(tag, "buy_phrase reply = " + params[0]);
            // The reply is trimmed, so "1" followed by a newline also counts as bought. A null
            // reply falls through to the shortfall branch.
            if (params[0] != null && params[0].trim().equals("1")) {
                setResult(10);
                finish();
            } else {
                basket_short_balance.setVisibility(View.VISIBLE);
                basket_buy.setEnabled(true);
            }
        }
    }

    /**
     * Returns 0 for null or non-numeric text, because Float.parseFloat throws on both and every
     * exception is caught.
     */
    private static float parse(String value) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The unit word as the phrase list uses it: 1, 2 to 4, 5 and more.
     */
    private String points_word(int n) {
        // Only n itself is checked, not its last digit. So 0, negative prices and 22 all get
        // bal5_.
        if (n == 1) return getResources().getString(R.string.bal1);
        if (n >= 2 && n <= 4) return getResources().getString(R.string.bal234);
        return getResources().getString(R.string.bal5_);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home. Finishing here sets no
        // result, unlike a successful purchase.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
