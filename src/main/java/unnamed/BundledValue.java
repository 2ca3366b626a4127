package unnamed;

import androidx.media3.common.util.Util;

/**
 * Base of the bundle-backed value types; fieldKeys gives the field keys.
 */
public abstract class BundledValue {
    /**
     * Keeps order and length. Each int is written in radix 36, so 10 gives "a" and 36 gives "10".
     */
    public static String[] fieldKeys(int... fields) {
        String[] keys = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            keys[i] = Util.intToStringMaxRadix(fields[i]);
        }
        return keys;
    }
}
