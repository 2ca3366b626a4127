package unnamed;

import android.util.Log;

/**
 * Reports a refused request; the caller then gives up on it.
 */
public final class c8 {
    public static void k(String message) {
        Log.w("VXM", message);
    }
}
