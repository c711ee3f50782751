/*
 * Drives the app's start-up under Robolectric against a loopback Origin and checks what each
 * outcome of the start check leads to: how often the portal is asked, the saved CF_CACHE, the
 * token file, the public proxy port and the VPN switch. Each test opens its own Origin in
 * try-with-resources, so its servers close even when an assertion fails. Preferences are committed
 * before the host starts, because the tests rely on the start reading them.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import com.comfreedomdoor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;

/** Start-up: the proxy stand-in, the VPN service's status and what LaunchPad does with it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowVpnBuilder.class)
public class StartFlowTest {
    /**
     * Written in the form Origin.requests records, "METHOD host/path"; a ranged request would
     * carry a " bytes=N-" suffix and would not match.
     */
    private static final String PORTAL = "GET portal.example/loc/mobile/";

    @Test
    public void readyBuildsUiAndKeepsProxyState() throws Exception {
        try (Origin origin = AppHost.origin()) {
            AppHost host = new AppHost(origin).startUi();
            // Exactly one portal request means the start check passed on its first try; the
            // refused-origin test below sees two.
            assertEquals(1, Collections.frequency(origin.requests, PORTAL));
            // A positive port shows the local proxy got bound during start-up.
            assertTrue(ProxyUtils.LOCAL_PROXY_PORT > 0);
            // the CF cache is saved once the start check passed
            assertEquals(origin.address(), PreferenceManager.getDefaultSharedPreferences(host.app).getString("CF_CACHE", null));
            // the month token file is written at the proxy service's start
            assertTrue(new File(host.app.getFilesDir(), "feedback.o").exists());
            // the automatic update check went through the proxy
            AppHost.runUntil(() -> origin.requests.contains("GET update-host.example/loc/admin/up/fgvpn.php"), 10);
        }
    }

    @Test
    public void cfCacheNamesTheOriginAtTheNextStart() throws Exception {
        try (Origin origin = AppHost.origin()) {
            PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                    .putString("CF_CACHE", origin.address()).commit();
            AppHost host = new AppHost(origin);
            System.clearProperty("fg.origin");      // only the saved cache names the origin
            // Only the status of the VPN service is checked here, not the browser screen; that
            // screen comes later, as the next steps show.
            assertEquals("READY", host.start().vpn.getLiveStatus().getValue());
            // Back before the delayed browser screen has a tab leaves the screen
            assertTrue(LaunchPad.m_alWebView.isEmpty());
            // With no tab open, Back is expected to finish the activity rather than go back in a
            // page history.
            host.pad.onBackPressed();
            assertTrue(host.pad.isFinishing());
        }
    }

    @Test
    public void failedWhenOriginRefusesAfterOneRestart() throws Exception {
        // A 503 with an empty body on the portal route makes every start check fail.
        try (Origin origin = new Origin().on("portal.example/loc/mobile/", new Origin.Reply(503, new byte[0]))) {
            AppHost host = new AppHost(origin).start();
            assertEquals("FAILED", host.vpn.getLiveStatus().getValue());
            // Two requests: the first attempt plus the single restart.
            assertEquals(2, Collections.frequency(origin.requests, PORTAL));
            // no fallback reply either: the connection failure is shown
            String failed = host.app.getString(R.string.conn_failed);
            // waitDialog looks up the dialog by its message; the assertion then compares that
            // message with the resource text.
            assertEquals(failed, shadowOf(AppHost.waitDialog(failed)).getMessage().toString());
        }
    }

    @Test
    public void publicPortSettingOffersTheProxy() throws Exception {
        try (Origin origin = AppHost.origin()) {
            PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("sp_proxyserver", true).putString("sp_proxyport", "18590").commit();
            new AppHost(origin).start();
            // The request goes straight to port 18590, bypassing the app, so a 200 proves the
            // proxy is listening there and forwarding to Origin.
            HttpURLConnection c = (HttpURLConnection)new URL("http://portal.example/loc/mobile/")
                    .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 18590)));
            assertEquals(200, c.getResponseCode());
            c.disconnect();
        }
    }

    @Test
    public void vpnSwitchesOnAndOffAfterConfirming() throws Exception {
        try (Origin origin = AppHost.origin()) {
            PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("alert", true).commit();
            AppHost host = new AppHost(origin).start();
            // the user allows the VPN; the screen is built once it is on
            android.content.Intent consent = shadowOf(host.pad).getNextStartedActivityForResult().intent;
            // Returning RESULT_OK stands in for the user accepting the system VPN prompt.
            shadowOf(host.pad).receiveResult(consent, android.app.Activity.RESULT_OK, null);
            AppHost.runUntil(() -> host.pad.findViewById(R.id.tbVpnSwitch) != null, 10);
            ToggleButton tb = host.pad.findViewById(R.id.tbVpnSwitch);
            assertTrue(host.vpn.isVPNEnabled());
            assertTrue(tb.isChecked());
            tb.performClick();
            // A click alone does not turn the VPN off; the switch is put back until the dialog is
            // confirmed.
            assertTrue(tb.isChecked());     // reverted until confirmed
            // Only after the positive button do the switch and the service both report off.
            AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
            assertFalse(tb.isChecked());
            assertFalse(host.vpn.isVPNEnabled());
        }
    }
}
