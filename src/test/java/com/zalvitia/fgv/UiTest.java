package com.zalvitia.fgv;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;

/** Tests that start the app up to its browser screen first, against the local origin that origin() makes. */
public abstract class UiTest {
    protected Origin origin;
    protected AppHost host;
    protected LaunchPad pad;

    /** The start check and the home page. */
    protected Origin origin() throws Exception {
        return AppHost.origin();
    }

    @Before
    public void setUp() throws Exception {
        origin = origin();
        host = new AppHost(origin).startUi();
        pad = host.pad;
    }

    @After
    public void tearDown() {
        origin.close();
    }

    protected void back() {
        pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
