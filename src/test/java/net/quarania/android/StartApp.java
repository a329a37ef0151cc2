/*
 * Runs as a JUnit test but serves as a start command. It manages its own StandInServer and stops
 * it in finally, even when a wait times out. It launches MainActivity and waits for the data the
 * screen needs. Then, after each settle, it prints the visible texts and writes a PNG, first of
 * the main screen, then with the drawer open.
 */
package net.quarania.android;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start command (see README): starts the stand-in server, launches MainActivity as the
 * launcher would, waits for its network answers, prints the screen's texts and writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started here because this class does not extend TestSupport, so neither its server setup
        // nor freshProcess runs.
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            // The launcher intent gives the activity the same intent a real launch would.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            final ExpandableListView drawer = activity.findViewById(R.id.left_drawer);
            // Both the drawer's adapter and the main list's rows come from network answers, so
            // both are awaited.
            TestSupport.waitUntil(() -> drawer.getExpandableListAdapter() != null
                    && ((ListView) activity.findViewById(android.R.id.list)).getCount() > 0);
            // settle advances the main looper 20 times by 100 ms, 2 seconds in all, so images and
            // layout finish before texts are read.
            TestSupport.settle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen: " + TestSupport.visibleTexts(screen));
            TestSupport.screenshot(screen, "target/start-main.png");

            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
            // Group 2 is expanded so its children appear in the drawer texts and the second
            // screenshot.
            drawer.expandGroup(2);
            TestSupport.settle();
            System.out.println("Drawer: " + TestSupport.visibleTexts(drawer));
            TestSupport.screenshot(screen, "target/start-drawer.png");
            System.out.println("Screenshots: target/start-main.png, target/start-drawer.png");
        } finally {
            server.stop();
        }
    }
}
