/*
 * Activities are recorded through the lifecycle callbacks that MyApp registers at start-up:
 * creation appends to a static list and destruction removes from it, so the static lookups see the
 * activities reported to any instance. Only creation and destruction matter here; the other
 * callbacks do nothing.
 */
package com.zalvitia.fgv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/** Keeps the app's live activities in the order they were created; the last is the current one. */
public class AppManager implements Application.ActivityLifecycleCallbacks {
    private static final ArrayList<Activity> s_alActivity = new ArrayList<>();

    /**
     * Null when no activity is alive; otherwise the most recently created one, which is not always
     * the one in the foreground.
     */
    public static Activity currentActivity() {
        return s_alActivity.isEmpty() ? null : s_alActivity.get(s_alActivity.size() - 1);
    }

    /**
     * Scans from the oldest, so with several LaunchPad instances alive the first created is
     * returned; null when none is.
     */
    public static LaunchPad launchPad() {
        for (Activity a : s_alActivity) {
            if (a instanceof LaunchPad) {
                return (LaunchPad)a;
            }
        }
        return null;
    }

    public static int size() {
        return s_alActivity.size();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        s_alActivity.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        s_alActivity.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
