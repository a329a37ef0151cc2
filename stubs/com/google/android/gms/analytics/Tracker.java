// Stand-in for Google Analytics' Tracker: keeps hits, sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        copy.put("&cd", screenName);
        sentHits.add(copy);
    }

    /** Not real API: the hits sent so far, for tests. */
    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}
