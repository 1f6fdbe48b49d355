package cim.kinomuza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.facebook.internal.FacebookInitProvider;
import com.firebase.ui.auth.SignInActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * The host's part for the app's tests: the server stand-in runs, the Facebook SDK starts from its
 * init provider as on a device, and media are known to the media shadow. Helpers act as the user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void startHost() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FacebookInitProvider.class, "cim.kinomuza.FacebookInitProvider");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowView.setUseRealViewAnimations(true);
        BillingClient.testPurchaseResponder = null;
    }

    /** The billing stand-in, set to paid by the test: each purchase flow pays with a token of its own. */
    public static void billingPaid() {
        BillingClient.testPurchaseResponder = sku -> {
            try {
                return new Purchase(new JSONObject().put("productId", sku.getSku()).put("purchaseToken", UUID.randomUUID().toString()).toString(), "");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        };
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 3000) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity of that class that the app starts, skipping others. */
    public Intent nextStarted(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private ShadowActivity.PermissionsRequest answered;

    /** Answers the permission request the activity makes next, as the user does. */
    public void answerPermission(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest[] asked = new ShadowActivity.PermissionsRequest[1];
        waitUntil(() -> (asked[0] = shadowOf(activity).getLastRequestedPermission()) != null && asked[0] != answered);
        answered = asked[0];
        if (allow) shadowOf(activity.getApplication()).grantPermissions(answered.requestedPermissions);
        activity.onRequestPermissionsResult(answered.requestCode, answered.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Signs in on the stand-in sign-in screen that the activity opened, and hands the result back. */
    public void signIn(Activity opener, String email, String name) {
        Intent signInIntent = nextStarted(SignInActivity.class);
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup();
        ((EditText) signIn.get().findViewById(android.R.id.text1)).setText(email);
        ((EditText) signIn.get().findViewById(android.R.id.text2)).setText(name);
        signIn.get().findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn.get()).getResultCode());
        shadowOf(opener).receiveResult(signInIntent, Activity.RESULT_OK, shadowOf(signIn.get()).getResultIntent());
    }

    /**
     * A first start as the user makes it: language, the three steps, both permissions, sign-in,
     * then the preload; returns the main screen the splash opens.
     */
    public ActivityController<MainActivity> firstStart(String email, String name, int languageButton) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity screen = splash.get();
        screen.findViewById(languageButton).performClick();
        screen.findViewById(R.id.step1_button_start).performClick();
        screen.findViewById(R.id.step2_button_start).performClick();
        screen.findViewById(R.id.step3_button_start).performClick();
        answerPermission(screen, true);
        answerPermission(screen, true);
        signIn(screen, email, name);
        return Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
    }

    /**
     * A tap on a laid-out row as the finger makes it: down and up at the row's centre, a moment
     * after any earlier tap (two quick taps are a double tap, which the rows ignore).
     */
    public static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        waitUntil(() -> !list.isLayoutRequested() && list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The screen's video view, which the device plays. */
    public static VideoView video(View v) {
        if (v instanceof VideoView) return (VideoView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            VideoView found = video(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
