package unnamed;

import android.util.Log;

/**
 * Logs a warning for a refused request or value; the caller then gives up on it.
 */
public final class Warnings {
    /**
     * Logs at warning level under the tag "VXM" and does nothing else.
     */
    public static void warn(String message) {
        Log.w("VXM", message);
    }
}
