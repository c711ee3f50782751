package com.zalvitia.fgv;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

/** Tells which WebView engine the system provides. */
public class WebViewVersionChecker {
    /** The engine's package and version, or null when it is unknown. */
    public static String getWebViewVer() {
        if (!Util.V8P) {
            return null;
        }
        PackageInfo pi = WebView.getCurrentWebViewPackage();
        return pi == null ? null : pi.packageName + " " + pi.versionName;
    }
}
