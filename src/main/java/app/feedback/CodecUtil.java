/*
 * Helpers for the feedback package: normalizing ABI and locale strings, folding a hex UUID into 8
 * bytes, building a size-capped flat JSON object, computing a truncated HMAC-SHA256 and formatting
 * a UTC year-month. The key tables in SecretTables are decoded by one shared routine, unscramble,
 * used for both keys.
 */
package app.feedback;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CodecUtil {

    /**
     * Any ABI starting with "armeabi" becomes "arm", only the exact "arm64-v8a" becomes "arm64",
     * null stays null and all else passes through.
     */
    static String normalizeAbi(String abi) {
        if (abi == null) {
            return null;
        }
        if (abi.startsWith("armeabi")) {
            return "arm";
        } else if (abi.equals("arm64-v8a")) {
            return "arm64";
        }
        return abi;
    }

    /** Parses a 32-digit hex UUID and folds its 16 bytes into 8 by XOR-ing the halves, in reverse order. */
    static byte[] parseHexUuidToBytes(String uuidStr) {
        if (uuidStr == null) {
            return null;
        }
        // Hyphens anywhere are dropped, so a dashed 36-character UUID and a bare 32-character one
        // both pass the length check.
        String hex = uuidStr.replace("-", "");
        if (hex.length() != 32) {
            return null;
        }
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Byte i is XORed with byte i+8 and written mirrored, so result[7] comes from bytes 0
            // and 8 and result[0] from bytes 7 and 15.
            result[7 - i] = (byte) (bytes[i] ^ bytes[i + 8]);
        }
        return result;
    }

    static byte[] toUtf8Bytes(String content) {
        return content.getBytes(StandardCharsets.UTF_8);
    }

    /** Builds a flat JSON object, dropping trailing entries until its UTF-8 form fits in maxBytes. */
    static String toJsonObject(String[] keys, Object[] values, int maxBytes) {
        // Example: keys {a,b}, values {1,"x"}, maxBytes 8 first gives {"a":1,"b":"x"} at 15 bytes,
        // too long; count 1 then gives {"a":1} at 7 bytes, which is returned.
        int count = keys.length;
        while (true) {
            StringBuilder sb = new StringBuilder().append('{');
            for (int i = 0; i < count; i++) {
                // Null values are skipped but still count as entries, so dropping one may leave
                // the text unchanged.
                if (values[i] == null) {
                    continue;
                }
                if (sb.length() > 1) {
                    sb.append(',');
                }
                appendJsonString(sb, keys[i]);
                sb.append(':');
                Object value = values[i];
                // Only Integer and Long are written bare; other numbers and booleans become quoted
                // strings.
                if (value instanceof Integer || value instanceof Long) {
                    sb.append(value);
                } else {
                    appendJsonString(sb, value.toString());
                }
            }
            sb.append('}');
            String result = sb.toString();
            // At count zero "{}" is returned even if maxBytes is below 2, which ends the loop.
            if (count == 0 || toUtf8Bytes(result).length <= maxBytes) {
                return result;
            }
            count--;
        }
    }

    private static void appendJsonString(StringBuilder sb, String str) {
        sb.append('"');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    /**
     * Replaces legacy codes iw, ji and in with he, yi and id and uses und for a missing language;
     * ("iw", "IL") gives "he-IL".
     */
    static String toLanguageTag(String language, String country) {
        if (language == null || language.isEmpty()) {
            language = "und";
        }
        switch (language) {
            case "iw":
                language = "he";
                break;
            case "ji":
                language = "yi";
                break;
            case "in":
                language = "id";
                break;
        }
        if (country == null || country.isEmpty()) {
            return language;
        }
        return language + "-" + country;
    }

    static String getHmacKey() {
        return new String(
                unscramble(
                        SecretTables.seedC,
                        SecretTables.seedD,
                        SecretTables.permutation,
                        SecretTables.encodedTail
                ),
                StandardCharsets.US_ASCII
        );
    }

    static String hmacSha256Hex(String key, String data, byte[] text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            mac.update(data.getBytes(StandardCharsets.US_ASCII));
            byte[] hash = mac.doFinal(text);
            // Only the first 8 of the 32 hash bytes are encoded, giving 16 lowercase hex
            // characters.
            StringBuilder sb = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                sb.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a table: subtracts a key stream from a linear congruential generator, rotates each
     * byte right, XORs it with a 5-byte key and stores it at the permuted position.
     */
    static byte[] unscramble(int[] lcg, byte[] xorKey, byte[] permuteMap, byte[] encoded) {
        byte[] result = new byte[encoded.length];
        // lcg holds seed, multiplier and increment; int overflow wraps, so each step keeps the low
        // 32 bits.
        int state = lcg[0];
        for (int i = 0; i < encoded.length; i++) {
            state = state * lcg[1] + lcg[2];
            int r = ((state >>> 11) ^ (state >>> 23)) & 0xFF;
            int v = (encoded[i] & 0xFF) - r;
            v &= 0xFF;
            int shift = i % 7 + 1;
            // Rotates right by 1 to 7 bits depending on i; v 0x01 with shift 1 gives 0x80.
            v = ((v << (8 - shift)) | (v >>> shift)) & 0xFF;
            // permuteMap needs a distinct slot below encoded.length for each index, and xorKey at
            // least 5 bytes, or the array access throws.
            result[permuteMap[i] & 0xFF] = (byte) (v ^ xorKey[i % 5]);
        }
        return result;
    }

    static String formatYearMonthUtc(long timestampMs) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        cal.setTimeInMillis(timestampMs);
        // Calendar months start at 0, hence the +1 so January prints as 01.
        return String.format(Locale.ROOT, "%04d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
    }

    static byte[] getPayloadKey() {
        return unscramble(SecretTables.seedA, SecretTables.seedB, SecretTables.shuffleMap, SecretTables.xorTable);
    }
}
