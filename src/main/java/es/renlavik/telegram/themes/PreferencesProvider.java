/*
 * Returns the app's default SharedPreferences for any context, so callers share one preferences
 * file.
 */
package es.renlavik.telegram.themes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesProvider {

    public static SharedPreferences getPreferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
