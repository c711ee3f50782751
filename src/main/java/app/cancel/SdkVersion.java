/*
 * Reports whether the device runs API level 30 or newer.
 */
package app.cancel;

import android.os.Build;

public class SdkVersion {

    @Deprecated
    public static boolean isAtLeastApi30() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
