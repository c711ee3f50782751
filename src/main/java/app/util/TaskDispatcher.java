package app.util;

import android.os.Handler;
import android.os.Looper;

/** Runs tasks on a handler's thread. */
public final class TaskDispatcher {

    private TaskDispatcher() {
    }

    /** Runs the task at once when called on the handler's own thread, and posts it otherwise. */
    public static void postOrRun(Handler handler, Runnable runnable) {
        if (handler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
