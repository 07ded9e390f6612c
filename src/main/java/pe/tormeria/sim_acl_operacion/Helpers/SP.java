/*
 * Keeps single string values in a named private SharedPreferences file, which the screens use as
 * their key-value store for login data and catalogs.
 */
package pe.tormeria.sim_acl_operacion.Helpers;

import android.content.Context;

/**
 * Reads and writes one string in a private SharedPreferences file.
 */
public class SP {

    public static void putStringData(Context context, String file, String key, String value) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value in memory.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getStringData(Context context, String file, String key, String defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
