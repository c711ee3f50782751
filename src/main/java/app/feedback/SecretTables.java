package app.feedback;

final class SecretTables {

    // Tables for the payload key; the key bytes are placeholders.
    static final int[] seedA = {316364998, -326927399, 91522285};
    static final byte[] seedB = new byte[5];
    /**
     * Each index 0..15 appears exactly once, as unscramble requires for a 16-byte table.
     */
    static final byte[] shuffleMap = {3, 5, 12, 14, 10, 15, 6, 2, 13, 7, 4, 8, 0, 11, 1, 9};
    static final byte[] xorTable = new byte[16];

    // Tables for the HMAC key; the key bytes are placeholders.
    static final int[] seedC = {-648053364, 1495385993, -1992671115};
    static final byte[] seedD = new byte[5];
    /**
     * Each index 0..23 appears exactly once, matching the 24-byte encodedTail.
     */
    static final byte[] permutation = {15, 8, 0, 23, 13, 18, 3, 22, 12, 2, 21, 1, 11, 20, 7, 9, 17, 19, 6, 4, 14, 10, 5, 16};
    static final byte[] encodedTail = new byte[24];
}
