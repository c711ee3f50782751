package com.zalvitia.fgv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.comfreedomdoor.R;
import com.zalvitia.fgv.service.FgVpnService;
import com.zalvitia.fgv.service.ProxyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the app's host: creates the services that the app binds, as the system would on
 * bind, points the stand-in proxy at a local origin, starts the launcher and runs the main looper
 * while the app's own threads work.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ProxyService proxy;
    public FgVpnService vpn;
    public UpdateService update;
    public LaunchPad pad;
    private static org.robolectric.android.controller.ServiceController<ProxyService> s_proxy;
    private static org.robolectric.android.controller.ServiceController<UpdateService> s_update;

    /** Answers the proxy's start check and the home page. */
    public static Origin origin() throws Exception {
        return new Origin()
                .on("portal.example/loc/mobile/", "ok")
                .on("m.homepage.example/", "<html><title>Home</title></html>");
    }

    public AppHost(Origin origin) {
        System.setProperty("fg.origin", origin.address());
    }

    private <T extends Service> T bindable(org.robolectric.android.controller.ServiceController<T> controller) {
        T service = controller.get();
        Class<?> cls = service.getClass();
        Intent it = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(it, new ComponentName(app, cls), service.onBind(it));
        return service;
    }

    /**
     * Starts the launcher and returns once the status reached LaunchPad (the proxy is ready or
     * failed). The VPN service is created when LaunchPad binds it, after its settings were read,
     * as the system would.
     */
    public AppHost start() {
        // The native proxy outlives a test's sandbox: the previous test's proxy is stopped first,
        // and its update check, which would reach this test's origin through the proxy, is ended.
        if (s_proxy != null) {
            s_update.unbind().destroy();
            s_proxy.destroy();
        }
        // A new process: LaunchPad's static tab list and database are not yet made.
        LaunchPad.m_db = null;
        LaunchPad.m_alWebView.clear();
        LaunchPad.m_nCurWebView = -1;
        s_proxy = Robolectric.buildService(ProxyService.class).create();
        proxy = bindable(s_proxy);
        s_update = Robolectric.buildService(UpdateService.class).create();
        update = bindable(s_update);
        org.robolectric.android.controller.ServiceController<FgVpnService> vc = Robolectric.buildService(FgVpnService.class);
        vpn = bindable(vc);
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<LaunchPad> lc = Robolectric.buildActivity(LaunchPad.class, next);
        pad = lc.create().get();
        vc.create();
        lc.start().postCreate(null).resume().visible();
        runUntil(() -> vpn.getLiveStatus().getValue() != null, 30);
        return this;
    }

    /** Starts the app and runs until the browser screen is built, closing the first-run VPN notice. */
    public AppHost startUi() {
        start();
        runUntil(() -> {
            android.app.AlertDialog ad = dialog();
            android.widget.Button close = ad == null ? null : ad.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
            if (close != null && ad.isShowing() && app.getString(R.string.close).contentEquals(close.getText())) {
                close.performClick();
            }
            return pad.findViewById(R.id.metUrl) != null;
        }, 30);
        return this;
    }

    /** Runs the main looper, 50 ms of its clock at a time, while real time passes for the app's threads. */
    public static void runUntil(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static android.app.AlertDialog dialog() {
        return (android.app.AlertDialog)org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs until the latest dialog shows a message containing the text, and returns it. */
    public static android.app.AlertDialog waitDialog(String message) {
        runUntil(() -> {
            CharSequence m = dialog() == null ? null : shadowOf(dialog()).getMessage();
            return m != null && dialog().isShowing() && m.toString().contains(message);
        }, 30);
        return dialog();
    }

    /** Clicks a button of a dialog; the click is delivered through the main looper. */
    public static void click(android.app.AlertDialog ad, int which) {
        ad.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(int millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() > end, millis / 1000 + 5);
    }
}
