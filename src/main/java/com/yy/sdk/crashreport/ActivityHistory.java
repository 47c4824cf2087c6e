package com.yy.sdk.crashreport;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.LinkedList;

/**
 * Keeps the latest activity lifecycle events, oldest first, for the reports.
 */
public enum ActivityHistory implements Application.ActivityLifecycleCallbacks {
    INSTANCE;

    private static final int MAX_EVENTS = 50;
    private final LinkedList<String> mEvents = new LinkedList<>();

    public synchronized String getHistory() {
        return TextUtils.join("\n", this.mEvents);
    }

    private synchronized void record(Activity activity, String event) {
        this.mEvents.add(activity.getClass().getName() + " " + event);
        if (this.mEvents.size() > MAX_EVENTS) {
            this.mEvents.removeFirst();
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        record(activity, "onCreate");
    }

    public void onActivityStarted(Activity activity) {
        record(activity, "onStart");
    }

    public void onActivityResumed(Activity activity) {
        record(activity, "onResume");
    }

    public void onActivityPaused(Activity activity) {
        record(activity, "onPause");
    }

    public void onActivityStopped(Activity activity) {
        record(activity, "onStop");
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        record(activity, "onSaveInstanceState");
    }

    public void onActivityDestroyed(Activity activity) {
        record(activity, "onDestroy");
    }
}
