package ru.obvilia.marka.scan;

/**
 * Reads a marking code the way the queue and the camera latch need it: the text that is sent and
 * stored, and the identity of the mark, which stays the same whatever crypto tail was read.
 */
public final class MarkIdentity {
    /** Group separator (FNC1) between the variable-length parts of a marking code. */
    private static final char GS = '\u001D';
    /** 01 + 14-digit GTIN + 21 + a 13-character serial, the usual length of a mark's identity. */
    private static final int GTIN_SERIAL_LENGTH = 31;

    private MarkIdentity() {}

    /** The code as it is sent and stored: trimmed, inner group separators kept; null gives "". */
    public static String normalizedRaw(String code) {
        return code == null ? "" : code.trim();
    }

    /**
     * GTIN and serial of the mark. With separators the serial ends at the first one; without them
     * a 13-character serial is assumed, and a 29-character tobacco code keeps GTIN and its
     * 7-character serial. Any other code is its own key, without separators.
     */
    public static String key(String code) {
        String raw = normalizedRaw(code);
        if (raw.matches("01[0-9]{14}21.+")) {
            int gs = raw.indexOf(GS);
            if (gs > 0) return raw.substring(0, gs);
            return raw.substring(0, Math.min(raw.length(), GTIN_SERIAL_LENGTH));
        }
        if (raw.length() == 29 && raw.matches("[0-9]{14}.{15}")) return raw.substring(0, 21);
        return raw.replace(String.valueOf(GS), "");
    }

    /**
     * A complete marking code with its crypto tail: 01 GTIN 21 serial, then separated groups of
     * which one is the verification key (91), signature (92) or crypto code (93).
     */
    public static boolean isBatchableFullKm(String code) {
        String raw = normalizedRaw(code);
        if (!raw.matches("01[0-9]{14}21[^\u001D]+(\u001D[^\u001D]+)+")) return false;
        String[] groups = raw.split(String.valueOf(GS));
        for (int i = 1; i < groups.length; i++) {
            if (groups[i].matches("9[123].+")) return true;
        }
        return false;
    }
}
