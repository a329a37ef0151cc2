package net.quarania.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.quarania.android.utils.FavoritesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * Base of the tests: each test runs against a fresh stand-in server. The static helpers, shared with
 * the start command, wait for the app's network answers and read and draw the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    protected StandInServer server;
    private HttpServer brokenHost;
    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        freshProcess();
        server = StandInServer.start(StandInServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
        if (brokenHost != null) {
            brokenHost.stop(0);
        }
    }

    /** Puts a host that answers every request with this body, as a broken one would, in the stand-in server's place. */
    protected void serveOnly(String body) throws IOException {
        stopServer();
        brokenHost = HttpServer.create(new InetSocketAddress("127.0.0.1", StandInServer.PORT), 0);
        brokenHost.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        brokenHost.start();
    }

    /** Clears what the app keeps in statics between the tests of one JVM, as a new process would. */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(FavoritesManager.class, "prefs", null);
        MainActivity.selectedFilter = "4";
    }

    /** Settings of a user past the first start, with the given subtitle language. */
    public static void returningUser(String language) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FIRST_TIME", false).putInt("APP_THEME", 5)
                .putString("SUBS_LANGUAGE", language).commit();
    }

    /** Runs the main looper until the condition holds; the app's HTTP answers arrive on other threads. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Lets animations, Picasso's image loads and other posted work finish. */
    public static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            // the root itself may be a drawer that DrawerLayout keeps INVISIBLE under Robolectric
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Picks an item of the popup menu that the app showed last. */
    public static void clickPopupItem(String title) throws Exception {
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    public static void screenshot(View view, String file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
