/*
 * Gathers build, settings, locale and app properties into a size-capped JSON payload, exposes the
 * decoded payload key, and stores a monthly HMAC of a UUID in app storage. Each lookup that can
 * fail goes through getOrNull, so a failure leaves its value null and CodecUtil.toJsonObject omits
 * that key. The hash file is written under a temporary name, synced, then renamed.
 */
package app.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;

import app.packages.AppPackageInfo;

public final class DeviceInfoCollector {

    private interface ThrowingSupplier<T> {
        T get() throws Settings.SettingNotFoundException;
    }

    /**
     * Catches Throwable, not only the declared exception, so security exceptions or a missing
     * service also become null.
     */
    private static <T> T getOrNull(ThrowingSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Integer getSettingInt(Context context, String name) {
        Integer value = getOrNull(() -> readGlobalSetting(context, name));
        // An unreadable setting is reported as -1 rather than omitted.
        return value != null ? value : -1;
    }

    /** Collects device properties as a UTF-8 JSON object of at most 512 bytes. */
    public static byte[] collectDeviceInfo(Context context) {
        // Keys and values are parallel arrays; oversized output drops trailing entries first, so
        // fp goes first, then wv, and so on.
        String[] keys = {
                "sdk",
                "abi",
                "mfr",
                "model",
                "dev",
                "hw",
                "soc",
                "adb",
                "devopt",
                "inst",
                "nc",
                "loc",
                "tz",
                "spl",
                "wv",
                "fp"
        };

        Object[] values = new Object[16];
        int sdkInt = Build.VERSION.SDK_INT;
        values[0] = sdkInt;
        // Before API 21 the normalized CPU_ABI is used; later, the last path segment of the app's
        // native library directory.
        values[1] = sdkInt < Build.VERSION_CODES.LOLLIPOP
                ? CodecUtil.normalizeAbi(Build.CPU_ABI)
                : getOrNull(() -> getNativeLibraryName(context));
        values[2] = Build.MANUFACTURER;
        values[3] = Build.MODEL;
        values[4] = Build.DEVICE;
        values[5] = Build.HARDWARE;
        // SOC_MODEL exists from API 31 and SECURITY_PATCH from API 23; below those the keys are
        // omitted.
        values[6] = sdkInt >= Build.VERSION_CODES.S ? Build.SOC_MODEL : null;
        values[7] = getSettingInt(context, Settings.Global.ADB_ENABLED);
        values[8] = getSettingInt(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
        values[9] = getOrNull(() -> getInstallerPackageName(context));
        values[10] = getOrNull(() -> getNetworkCountryIso(context));
        // Locale.toLanguageTag needs API 21, so older devices build the tag through
        // CodecUtil.toLanguageTag.
        values[11] = sdkInt >= Build.VERSION_CODES.LOLLIPOP
                ? Locale.getDefault().toLanguageTag()
                : CodecUtil.toLanguageTag(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        values[12] = TimeZone.getDefault().getID();
        values[13] = sdkInt >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : null;
        values[14] = getOrNull(() -> getAppVersionName(context));
        values[15] = Build.FINGERPRINT;

        String json = CodecUtil.toJsonObject(keys, values, 512);
        return CodecUtil.toUtf8Bytes(json);
    }

    private static Integer readGlobalSetting(Context context, String name) throws Settings.SettingNotFoundException {
        return Settings.Global.getInt(context.getContentResolver(), name);
    }

    private static String getNativeLibraryName(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir).getName();
    }

    private static String getInstallerPackageName(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer becomes an empty string, so inst stays in the JSON as "" instead of
        // being dropped.
        return installer != null ? installer : "";
    }

    private static String getNetworkCountryIso(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
    }

    private static String getAppVersionName(Context context) {
        PackageInfo info = AppPackageInfo.getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static byte[] getKeyBytes() {
        // Decodes the tables again on each call.
        return CodecUtil.getPayloadKey();
    }

    /**
     * Writes a truncated HMAC of the folded UUID and the current UTC year-month to "feedback.o"
     * through a temporary file. Returns the year-month, or null on failure.
     */
    public static String saveFeedbackFile(Context context, String uuidStr) {
        byte[] uuidBytes = CodecUtil.parseHexUuidToBytes(uuidStr);
        if (uuidBytes == null) {
            return null;
        }
        // The year-month is the HMAC data and the folded UUID its message, so the stored value
        // changes each UTC month.
        String yearMonth = CodecUtil.formatYearMonthUtc(System.currentTimeMillis());
        String key = CodecUtil.getHmacKey();
        String hmacHex = CodecUtil.hmacSha256Hex(key, yearMonth, uuidBytes);
        if (hmacHex == null) {
            return null;
        }
        File dir = context.getFilesDir();
        File temp = new File(dir, "feedback.o.tmp");
        try (FileOutputStream fos = new FileOutputStream(temp)) {
            fos.write(hmacHex.getBytes(StandardCharsets.US_ASCII));
            // Syncs to storage before the rename so the renamed file holds the complete hash.
            fos.getFD().sync();
        } catch (Exception ignored) {
            return null;
        }
        // A failed rename returns null and leaves the temporary file behind.
        return temp.renameTo(new File(dir, "feedback.o")) ? yearMonth : null;
    }
}
