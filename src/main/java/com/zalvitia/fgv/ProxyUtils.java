package com.zalvitia.fgv;

import android.os.Handler;
import android.os.Looper;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.net.InetSocketAddress;
import java.net.Proxy;

/** The local proxy's ports and flags, and the ways the app's connections are pointed at it. */
public final class ProxyUtils {
    public static int     LOCAL_PROXY_PORT;          // the local proxy, set once the VPN service is bound
    public static int     PREFER_PROXY_PORT = 8590;  // the public port offered to other devices
    public static boolean PROXY_SERVER;              // offer the proxy to other devices
    public static boolean PROXY_OVERRIDE = true;     // point the WebView at the proxy before building the UI

    private ProxyUtils() {
    }

    public static Proxy getProxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", LOCAL_PROXY_PORT));
    }

    /**
     * Points every WebView of the app at the local proxy, then runs r on the main thread. A WebView
     * without proxy override support keeps the system route, the VPN, and r runs at once.
     */
    public static void setProxy(Runnable r) {
        boolean supported;
        try {
            supported = WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE);
        } catch (RuntimeException | LinkageError e) {
            supported = false;
        }
        if (!supported) {
            r.run();
            return;
        }
        Handler h = new Handler(Looper.getMainLooper());
        ProxyConfig config = new ProxyConfig.Builder().addProxyRule("127.0.0.1:" + LOCAL_PROXY_PORT).build();
        ProxyController.getInstance().setProxyOverride(config, h::post, r);
    }
}
