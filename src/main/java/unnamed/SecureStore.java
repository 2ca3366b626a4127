/*
 * Wraps one private SharedPreferences file as a string store: each write and remove commits
 * synchronously, and reading a name that is not stored gives an empty string.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Licence values kept in the app's private preferences.
 */
public final class SecureStore {
    public final SharedPreferences prefs;

    public SecureStore(Context context) {
        this.prefs = context.getSharedPreferences("vxm_secure", Context.MODE_PRIVATE);
    }

    public String read(String name) {
        return prefs.getString(name, "");
    }

    public void write(String name, String value) {
        prefs.edit().putString(name, value).commit();
    }

    public void remove(String name) {
        prefs.edit().remove(name).commit();
    }
}
