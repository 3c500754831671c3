/*
 * Turns the stored color preference into a theme style and three cached colors, and applies them,
 * along with the stored night mode, to an activity. The preference is a string holding an index: 1
 * to 9 choose a named palette, and any other number falls back to the default theme. loadColors
 * fills the static color fields that the getters and applyTaskDescription read, so applyTheme
 * calls it first. setTheme and applyStyle affect only views inflated afterwards, so applyTheme has
 * to run before the activity builds its views.
 */
package es.renlavik.telegram.themes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import es.renlavik.telegram.themes.activities.MainActivity;

public class ThemeHelper {
    /**
     * Cached colors from the last loadColors call; they stay 0 until it runs, and every caller in
     * the process reads the same values.
     */
    private static int primaryColor;
    private static int primaryDarkColor;
    private static int accentColor;

    /**
     * On Lollipop and later, sets the recents-screen entry to the app name, launcher bitmap and
     * primary color, so primaryColor must already be loaded. On Honeycomb up to Lollipop, it
     * instead colors the action bar. From Ice Cream Sandwich on, that path also shows the launcher
     * icon only on MainActivity and a transparent icon elsewhere.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void applyTaskDescription(Activity context){
        String label = context.getResources().getString(R.string.app_name);
        int colorPrimary = primaryColor;

        Bitmap bm = getAppIconBitmap(context);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(label, bm, colorPrimary);
            context.setTaskDescription(taskDescription);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (context.getActionBar() != null) {
                context.getActionBar().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getPrimaryColor()));
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if(!context.getClass().equals(MainActivity.class)) {
                        context.getActionBar().setIcon(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
                    } else {
                        context.getActionBar().setIcon(getLauncherIcon(context));
                    }

                }
            }
        }
    }

    public static int getAccentColor() {
        return accentColor;
    }

    /**
     * Decodes the launcher drawable into a bitmap, which the task description needs instead of a
     * resource id.
     */
    public static Bitmap getAppIconBitmap(Context context){
        int icon = getLauncherIcon(context);
        return BitmapFactory.decodeResource(context.getResources(), icon);
    }

    public static int getLauncherIcon(Context context){
        SharedPreferences sharedPreferences = PreferencesProvider.getPreferences(context);
        Integer.parseInt(sharedPreferences.getString(context.getString(R.string.PRIMARY_COLOR), "0"));
        return R.drawable.ic_launcher;
    }

    /**
     * Return the selected Theme Night Mode.
     */
    public static int getNightMode(Context context) {
        SharedPreferences sharedPreferences = PreferencesProvider.getPreferences(context);
        // The parsed value goes straight to AppCompatDelegate.setDefaultNightMode, so it must be
        // one of that class's mode values; a non-numeric stored string throws
        // NumberFormatException.
        int nightMode = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.NIGHT_MODE), "2"));
        return nightMode;
    }

    public static int getPrimaryColor() {
        return primaryColor;
    }

    public static int getPrimaryDarkColor() {
        return primaryDarkColor;
    }

    public static int getThemeStyle(Context context) {
        SharedPreferences sharedPreferences = PreferencesProvider.getPreferences(context);
        // Uses the same index scheme as loadColors; for example, "6" gives MyTheme_Blue, while "0"
        // or "10" gives MyTheme.
        int primary_color = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.PRIMARY_COLOR), "0"));
        int theme;
        switch(primary_color) {
            case 1:
                theme = R.style.MyTheme_Black;
                break;
            case 2:
                theme = R.style.MyTheme_Red;
                break;
            case 3:
                theme = R.style.MyTheme_Orange;
                break;
            case 4:
                theme = R.style.MyTheme_Yellow;
                break;
            case 5:
                theme = R.style.MyTheme_Green;
                break;
            case 6:
                theme = R.style.MyTheme_Blue;
                break;
            case 7:
                theme = R.style.MyTheme_Purple;
                break;
            case 8:
                theme = R.style.MyTheme_Teal;
                break;
            case 9:
                theme = R.style.MyTheme_Pink;
                break;
            default:
                theme = R.style.MyTheme;
                break;
        }
        return theme;
    }

    public static void applyTheme(final AppCompatActivity context) {
        loadColors(context);
        // Setting the default mode and applying it before setTheme keeps the activity's
        // configuration in step with the stored mode when the DayNight base theme is set.
        AppCompatDelegate.setDefaultNightMode(getNightMode(context));
        context.getDelegate().applyDayNight();
        context.setTheme(R.style.AppTheme_DayNight);
        int theme = getThemeStyle(context);
        // The color style is layered over the DayNight base; force=true lets its attributes
        // replace values the base already set.
        context.getTheme().applyStyle(theme, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyTaskDescription(context);
        }
    }

    /**
     * Reads the same index as getThemeStyle and stores the matching primary, dark and accent
     * colors. For example, "2" picks the red trio, while anything outside 1–9 picks the default
     * colorPrimary set. Callers that read the getters must run this first, or they get 0.
     */
    public static void loadColors(Context context) {
        SharedPreferences sharedPreferences = PreferencesProvider.getPreferences(context);
        int primary = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.PRIMARY_COLOR), "0"));
        Resources r = context.getResources();
        switch(primary){
            case 1:
                primaryColor = r.getColor(R.color.primary_grey);
                primaryDarkColor = r.getColor(R.color.primary_dark_grey);
                accentColor = r.getColor(R.color.accent_grey);
                break;

            case 2:
                primaryColor = r.getColor(R.color.primary_red);
                primaryDarkColor = r.getColor(R.color.primary_dark_red);
                accentColor = r.getColor(R.color.accent_red);
                break;

            case 3:
                primaryColor = r.getColor(R.color.primary_orange);
                primaryDarkColor = r.getColor(R.color.primary_dark_orange);
                accentColor = r.getColor(R.color.accent_orange);
                break;

            case 4:
                primaryColor = r.getColor(R.color.primary_yellow);
                primaryDarkColor = r.getColor(R.color.primary_dark_yellow);
                accentColor = r.getColor(R.color.accent_yellow);
                break;

            case 5:
                primaryColor = r.getColor(R.color.primary_green);
                primaryDarkColor = r.getColor(R.color.primary_dark_green);
                accentColor = r.getColor(R.color.accent_green);
                break;

            case 6:
                primaryColor = r.getColor(R.color.primary_blue);
                primaryDarkColor = r.getColor(R.color.primary_dark_blue);
                accentColor = r.getColor(R.color.accent_blue);
                break;

            case 7:
                primaryColor = r.getColor(R.color.primary_purple);
                primaryDarkColor = r.getColor(R.color.primary_dark_purple);
                accentColor = r.getColor(R.color.accent_purple);
                break;

            case 8:
                primaryColor = r.getColor(R.color.primary_teal);
                primaryDarkColor = r.getColor(R.color.primary_dark_teal);
                accentColor = r.getColor(R.color.accent_teal);
                break;

            case 9:
                primaryColor = r.getColor(R.color.primary_pink);
                primaryDarkColor = r.getColor(R.color.primary_dark_pink);
                accentColor = r.getColor(R.color.accent_pink);
                break;

            default:
                primaryColor = r.getColor(R.color.colorPrimary);
                primaryDarkColor = r.getColor(R.color.colorPrimaryDark);
                accentColor = r.getColor(R.color.colorAccent);
        }
    }
}
