// Stand-in for Firebase Analytics (com.google.firebase.analytics): the Firebase service can't be reached or
// run here, so this records the screens and events BBCAnalytics reports, for tests to read.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    /** One logged event: its name and parameters (null when none were given). */
    public static final class Event {
        public final String name;
        public final Bundle params;
        Event(String name, Bundle params) { this.name = name; this.params = params; }
        @Override public String toString() { return name; }
    }

    /** One screen view: its name and class (the activity's simple name when none was given). */
    public static final class Screen {
        public final String name;
        public final String screenClass;
        Screen(String name, String screenClass) { this.name = name; this.screenClass = screenClass; }
        @Override public String toString() { return name + " (" + screenClass + ")"; }
    }

    public static final List<Event> events = new CopyOnWriteArrayList<>();
    public static final List<Screen> screens = new CopyOnWriteArrayList<>();
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        screens.add(new Screen(screenName, screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName()));
    }

    public void logEvent(String name, Bundle params) { events.add(new Event(name, params)); }
}
