package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (not served here). It sends nothing: it only records the
 * events logged, so that a test can read them.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Logged events, oldest first: the name and a copy of the parameters. */
    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
    }

    public List<Pair<String, Bundle>> getLoggedEvents() {
        // This gives the live list, not a copy; the real FirebaseAnalytics has no such method.
        return events;
    }

    /** Names of event parameters. */
    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";

        private Param() {
        }
    }

    /** Names of events. */
    public static final class Event {
        public static final String SIGN_UP = "sign_up";

        private Event() {
        }
    }
}
