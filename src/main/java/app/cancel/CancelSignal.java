/*
 * Keeps a one-shot cancelled flag guarded by this object's monitor and runs the current listener
 * on the first cancel(). Callbacks run outside the lock while waitingForCancel is set.
 * setOnCancelListener() waits for that flag to clear, so the listener cannot be swapped
 * mid-callback, and a listener set after cancellation is called at once.
 */
package app.cancel;

import android.os.CancellationSignal;

public final class CancelSignal {
    private boolean cancelled;
    private boolean waitingForCancel;
    private Object cancellationSignal;
    private OnCancelListener onCancelListener;

    private void waitForCancelComplete() {
        // Loops because wait() can return before cancel() clears the flag; the caller must hold
        // this monitor.
        while (waitingForCancel) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    /** Marks this signal cancelled and notifies the listener and the platform signal outside the lock. */
    public void cancel() {
        OnCancelListener listener;
        Object signal;
        synchronized (this) {
            if (cancelled) {
                return;
            }

            cancelled = true;
            // Set before the lock is released so a concurrent setter blocks until the callbacks
            // finish.
            waitingForCancel = true;

            listener = onCancelListener;
            signal = cancellationSignal;
        }

        try {
            if (listener != null) {
                listener.onCancel();
            }
            if (signal != null) {
                ((CancellationSignal) signal).cancel();
            }
        } finally {
            synchronized (this) {
                waitingForCancel = false;
                notifyAll();
            }
        }
    }

    public boolean isCanceled() {
        synchronized (this) {
            return cancelled;
        }
    }

    public void setOnCancelListener(OnCancelListener listener) {
        synchronized (this) {
            waitForCancelComplete();

            if (onCancelListener == listener) {
                return;
            }
            onCancelListener = listener;

            if (!cancelled || listener == null) {
                return;
            }
        }
        listener.onCancel();
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
