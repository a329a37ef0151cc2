/*
 * Application subclass that loads android.os.AsyncTask on the main thread at startup. It lazily
 * builds one Google Analytics tracker, caching it in a map under the key "UA" so every later
 * caller gets the same instance.
 */
package net.quarania.android;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GetAnalitycs extends Application {

    HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();

    @Override
    public void onCreate() {
        try {
            // Force the AsyncTask class to be loaded on the main thread
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            Log.w("Application", "android.os.AsyncTask");
        }
        super.onCreate();
    }
    /**
     * synchronized so two threads cannot both miss the key and each create a tracker. Hits are
     * dispatched every 300 seconds.
     */
    synchronized Tracker getTracker() {
        if (!trackers.containsKey("UA")) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setLocalDispatchPeriod(300);
            Tracker tracker = analytics.newTracker(R.xml.analitycs_tracker);
            trackers.put("UA", tracker);
        }
        return trackers.get("UA");
    }

}
