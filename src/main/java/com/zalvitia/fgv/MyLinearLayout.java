/*
 * Catches page up and page down before any child sees them once a listener is set, and reports
 * each press, with up true for page up and false for page down.
 */
package com.zalvitia.fgv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/** A list screen's root that hands the page up and page down keys to a listener. */
public class MyLinearLayout extends LinearLayout {
    public interface OnDispatchKeyListener {
        void onKey(boolean up);
    }

    private OnDispatchKeyListener m_listener;

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDispatchKeyListener(OnDispatchKeyListener listener) {
        m_listener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Both actions of these keys are consumed but only the down action reaches the listener,
        // so one press calls onKey once; without a listener they pass on as usual.
        if ((m_listener != null) && ((code == KeyEvent.KEYCODE_PAGE_UP) || (code == KeyEvent.KEYCODE_PAGE_DOWN))) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                m_listener.onKey(code == KeyEvent.KEYCODE_PAGE_UP);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
