/*
 * Runs once per process before any activity: stores itself and the default preferences for the
 * rest of the app, fills Util's label and version, applies the theme saved under sp_theme, and
 * registers AppManager.
 */
package com.zalvitia.fgv;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.comfreedomdoor.R;

/** The application: holds the settings and the activity stack, and applies the saved theme. */
public class MyApp extends Application {
    static MyApp s_app;
    public SharedPreferences m_sp;

    @Override
    public void onCreate() {
        super.onCreate();
        s_app = this;
        m_sp = PreferenceManager.getDefaultSharedPreferences(this);
        Util.m_sAppLabel = getString(R.string.app_label);
        try {
            // If the package cannot be read, the version keeps its previous value.
            Util.m_sAppVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // sp_theme is stored as a string and parsed here; a value that is not a number throws
        // NumberFormatException.
        Util.setTheme(Integer.parseInt(m_sp.getString("sp_theme", "0")));
        registerActivityLifecycleCallbacks(new AppManager());
    }
}
