/*
 * Covers the subscription screen and push messages. The purchase test goes from the main screen's
 * banner to BuySubscription and answers purchases through the BillingClient.testPurchaseResponder
 * hook, which records each product asked for. It checks prices, promo and affiliate codes and
 * reads the user's package back from the server through packageOnServer. The push test feeds two
 * intents straight to the messaging service, then checks the single notification posted and where
 * tapping it leads.
 */
package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubscriptionPushTest extends AppTest {

    /** The server stand-in may be one another JVM started, so e-mails differ in every run. */
    private static final long RUN = System.currentTimeMillis();

    private BuySubscription openFromBanner(MainActivity main) {
        main.findViewById(R.id.banner_2buy).performClick();
        BuySubscription screen = Robolectric.buildActivity(BuySubscription.class, nextStarted(BuySubscription.class)).setup().get();
        RadioGroup products = screen.findViewById(R.id.priceRadioGroup);
        // The products arrive asynchronously; two radio buttons mean both prices are filled in.
        waitUntil(() -> products.getChildCount() == 2);
        return screen;
    }

    private String text(BuySubscription screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void enterPromo(BuySubscription screen, String code) {
        ((EditText) screen.findViewById(R.id.EditText_subscription_PromoCode)).setText(code);
        screen.findViewById(R.id.main_subscription_PromoCode_Button).performClick();
    }

    @Test
    public void subscriptionShowsPackageAndProductsStaysOnUnpaidPurchaseAndTakesPromoCodes() throws Exception {
        ActivityController<MainActivity> main = firstStart("buy17-" + RUN + "@example.com", "Buyer", R.id.select_lang_uk);
        BuySubscription screen = openFromBanner(main.get());
        // A new user starts on the package named in the title, with two products offered at 499
        // and 699 hryvnia.
        assertTrue(text(screen, R.id.current_subscription_Title).contains("«Стартовий»"));
        RadioGroup products = screen.findViewById(R.id.priceRadioGroup);
        assertTrue(((RadioButton) products.getChildAt(0)).getText().toString().contains("₴499.00"));
        assertTrue(((RadioButton) products.getChildAt(1)).getText().toString().contains("₴699.00"));

        // Pick and buy: billing is asked for the picked product; it answers unpaid, so the screen stays.
        List<String> asked = new ArrayList<>();
        // The hook records each asked product id and returns null, the unpaid answer under which
        // the screen stays open.
        BillingClient.testPurchaseResponder = sku -> {
            asked.add(sku.getSku());
            return null;
        };
        View buy = screen.findViewById(R.id.main_subscription_row);
        // The buy row stays disabled until a product is picked.
        assertFalse(buy.isEnabled());
        products.getChildAt(0).performClick();
        assertTrue(buy.isEnabled());
        buy.performClick();
        // Idling the main looper runs the posted billing work before the finishing check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());

        // An unknown code is only reported; a promo code shows its price beside the struck-out one,
        // and buy then asks for the promo product, until another product is picked.
        enterPromo(screen, "NOSUCHCODE");
        waitUntil(() -> screen.findViewById(R.id.PromoCode_not_find).getVisibility() == View.VISIBLE);
        assertEquals("Промокод не знайдено", text(screen, R.id.PromoCode_not_find));
        enterPromo(screen, "SPRING");
        // SPRING lowers the first product from 499.00 to 349.00, keeps the old price in its own
        // view and hides both the promo input and the not-found message.
        waitUntil(() -> text(screen, R.id.main_subscription_Price).equals("₴349.00"));
        assertEquals("₴499.00", text(screen, R.id.main_subscription_Price_Old));
        assertEquals(View.GONE, screen.findViewById(R.id.PromoCode_not_find).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.main_subscription_PromoCode_Wrap).getVisibility());
        buy.performClick();
        products.getChildAt(1).performClick();
        buy.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The three buys record, in order, the first product, the promo product while the code
        // holds, and the second product once it is picked.
        assertEquals(Arrays.asList("kinomuza_1year", "kinomuza_1year_promo", "kinomuza_1daily_1year"), asked);

        // An affiliate code is ordered on the server, which answers it unpaid: the screen stays and
        // the package too. A purchase that billing reports paid gives the subscription.
        BuySubscription again = openFromBanner(main.get());
        enterPromo(again, "friend");
        // The affiliate outcome shows only in the screen's log, so the test waits for that message
        // under the screen's tag.
        waitUntil(() -> ShadowLog.getLogsForTag(again.tag).stream().anyMatch(log -> log.msg.startsWith("Сталася помилка")));
        assertFalse(again.isFinishing());
        // After the unpaid affiliate order the package id is still 100; the paid purchase below
        // changes it to 1.
        assertEquals("100", packageOnServer(main.get()));
        // billingPaid, from the base class, makes billing report paid, so buying now finishes the
        // screen.
        billingPaid();
        ((RadioGroup) again.findViewById(R.id.priceRadioGroup)).getChildAt(0).performClick();
        again.findViewById(R.id.main_subscription_row).performClick();
        waitUntil(again::isFinishing);
        assertEquals("1", packageOnServer(main.get()));
    }

    /** The user row of the poll's startv4 reply, as the server keeps it. */
    private String packageOnServer(MainActivity main) throws Exception {
        // A one-element array lets the anonymous callback hand its reply out to the waiting code.
        String[] reply = {null};
        // The first callback argument is the JSON reply; its userrow object goes through
        // parse_User_Row, and package_id is read from the result.
        new Mycl_data_v2(main).update_startv3(new CallbackHandler() {
            public void before() { }
            public void callback(String... array) { reply[0] = array[0]; }
        });
        waitUntil(() -> reply[0] != null);
        return new Mycl_authentication(app).parse_User_Row(new JSONObject(reply[0]).getJSONObject("userrow").toString()).get("package_id");
    }

    @Test
    public void pushWithATitlePostsOnChannelOneAndOpensTheMainScreen() throws Exception {
        Intent push = new Intent(app, MyFirebaseMessagingService.class).putExtra("title", "Нове завдання").putExtra("body", "Завдання 3 чекає");
        // Each intent is delivered by building the service and calling startCommand, with start
        // ids 1 and 2.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // A data-only push is logged and posts nothing.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("id", "9")).create().startCommand(0, 2);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel "1" exists, and only one notification, with id 1, is posted, so the data-only
        // message added none.
        assertNotNull(manager.getNotificationChannel("1"));
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("1", shown.getChannelId());
        assertEquals("Нове завдання", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Завдання 3 чекає", shown.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent starts the main screen.
        shown.contentIntent.send();
        assertEquals(MainActivity.class.getName(), nextStarted(MainActivity.class).getComponent().getClassName());
    }
}
