/*
 * Static helpers that look up the default SharedPreferences again on every call, so all callers
 * share one preference file and this class holds no state; values are written only as strings,
 * while booleans can only be read.
 */
package teldabex.volumelock;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in its default SharedPreferences. A missing key gives the
 * default passed in.
 */
public class PrefUtils
{
  public static void saveToPrefs(Context context, String key, String value)
  {
    // apply() writes to disk in the background, but a read made right after already sees the new
    // value.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
  }

  public static String getFromPrefs(Context context, String key, String defaultValue)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
  }

  public static boolean getFromPrefs(Context context, String key, boolean defaultValue)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
  }
}
