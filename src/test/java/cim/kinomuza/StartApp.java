/*
 * Runs the app once as a demo under Robolectric, against a StubServer process on the loopback
 * address, printing each screen's visible texts and saving a 1080×1920 PNG of it under
 * target/start. The cache and shared preferences saved for the chosen e-mail are restored before
 * the splash screen is built and saved again afterwards. That is why a repeated run with the same
 * e-mail takes the signed-in branch. The show overloads go from an activity to its decor view, lay
 * it out, gather texts through collect and draw it, and copy moves flat directories of files both
 * ways.
 */
package cim.kinomuza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.ui.auth.SignInActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The start command (see README): the server stand-in runs on its own, then the app starts from
 * its launcher activity and the user of a first start acts on each screen, which is printed and
 * drawn under target/start/. The app's files are kept per e-mail, so a second run is a return start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    /**
     * The e-mail and name come from the email and name system properties, with defaults.
     */
    private final String email = System.getProperty("email", "user@example.com");
    private final String name = System.getProperty("name", "User");
    /**
     * kept resolves to target/start-state followed by the e-mail, so each e-mail keeps its own
     * saved app state.
     */
    private final Path kept = Paths.get("target", "start-state", email);
    /**
     * Counts the pictures written so far, giving file names in order: the first is
     * 1-language-pick.png.
     */
    private int shown;

    @BeforeClass
    public static void startServer() {
        // A successful connection to port 443 on the loopback address means a server is already
        // running and nothing is started; an IOException, such as a refused connection, falls
        // through to start one.
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), 443)) {
            return;
        } catch (IOException notRunning) {
            // started below
        }
        try {
            // The server runs in its own JVM on the test class path (the surefire property when
            // present, else java.class.path), with stderr merged into the log file; the tests
            // never stop it.
            Process server = new ProcessBuilder("java", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "server.StubServer")
                    .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
            System.out.println("server stand-in started, pid " + server.pid() + ", log target/stub-server.log (it keeps running; stop it with kill)");
            // The three-second pause gives the new process time to begin listening before the app
            // connects.
            Thread.sleep(3000);
        } catch (IOException | InterruptedException e) {
            // A failed launch or an interrupted pause aborts the whole class.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void start() throws Exception {
        // Restoring before the splash is built lets the authentication check see the saved state;
        // on a first run there is no saved directory and copy does nothing.
        copy(kept.resolve("cache"), app.getCacheDir().toPath());
        copy(kept.resolve("shared_prefs"), app.getDataDir().toPath().resolve("shared_prefs"));
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity screen = splash.get();
        // With no signed-in user the whole first start is walked: language, three intro steps, two
        // permission prompts, then sign-in; a returning user only answers the two prompts.
        if (!new Mycl_authentication(app).check()) {
            show("language pick", screen);
            screen.findViewById(R.id.select_lang_uk).performClick();
            for (int step : new int[]{R.id.step1_button_start, R.id.step2_button_start, R.id.step3_button_start}) {
                show("step", screen);
                screen.findViewById(step).performClick();
            }
            answerPermission(screen, true);
            answerPermission(screen, true);
            Intent signInIntent = nextStarted(SignInActivity.class);
            SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
            ((EditText) signIn.findViewById(android.R.id.text1)).setText(email);
            ((EditText) signIn.findViewById(android.R.id.text2)).setText(name);
            show("sign-in", signIn);
            // The sign-in click does not return to the splash by itself, so RESULT_OK is delivered
            // by hand; both branches then take the main screen's started intent.
            signIn.findViewById(android.R.id.button1).performClick();
            shadowOf(screen).receiveResult(signInIntent, Activity.RESULT_OK, null);
        } else {
            answerPermission(screen, true);
            answerPermission(screen, true);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        // Waiting for a first row in the main list makes the printed screen show loaded content.
        waitUntil(() -> ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.my_recycler_view)).getChildCount() > 0);
        show("main", main);
        main.profileDrawer.openDrawer();
        // Only the drawer's slider view is printed and drawn, through the View overload of show.
        show("drawer", main.profileDrawer.getSlider());
        // Saving after the run keeps this e-mail's state for the next run; only top-level regular
        // files are kept.
        copy(app.getCacheDir().toPath(), kept.resolve("cache"));
        copy(app.getDataDir().toPath().resolve("shared_prefs"), kept.resolve("shared_prefs"));
    }

    private void show(String what, Activity activity) throws IOException {
        waitUntil(() -> true);
        System.out.println("== " + what + " (" + activity.getClass().getSimpleName() + ", title \"" + activity.getTitle() + "\")");
        show(what, activity.getWindow().getDecorView());
    }

    private void show(String what, View root) throws IOException {
        // Exact 1080×1920 specs give every screen the same size, so the layout and the bitmap it
        // is drawn into match.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        // At most the first 25 texts are printed, in depth-first tree order.
        for (String text : texts.subList(0, Math.min(25, texts.size()))) System.out.println("   " + text);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // Spaces in the label become dashes, and the counter is raised before use, so the first
        // picture is numbered 1.
        File file = new File("target/start", (++shown) + "-" + what.replace(' ', '-') + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // Edit fields print as hint, colon and typed text; other text views print their text
            // alone.
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint() + ": " + ((EditText) view).getText() : ((TextView) view).getText();
            // Blank texts are dropped and newlines flattened, so each text prints as one line.
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        // A missing source, as on a first run, is ignored.
        if (!Files.isDirectory(from)) return;
        Files.createDirectories(to);
        try (Stream<Path> files = Files.list(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Only regular files directly inside are copied, replacing older copies;
                // subdirectories are not followed.
                if (Files.isRegularFile(file)) Files.copy(file, to.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
