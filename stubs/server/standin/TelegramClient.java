// Stand-in for the Telegram client (package org.telegram.plus), a host program: its theme content
// provider, guarded by the read permission the downloaders look for. It records the path each
// "content://<authority>/theme:<path>" update hands it and answers 10, which the app reads as applied.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;

public class TelegramClient extends ContentProvider {

    public static final String PACKAGE = "org.telegram.plus";
    public static final String AUTHORITY = "org.telegram.plus.themes";

    /** The path of the last theme handed over, or null. */
    public static volatile String appliedPath;

    /**
     * Installs the client under Robolectric: its package (version 31000, above the versions the
     * app asks to update) with the provider and a launcher activity, and the provider itself.
     */
    public static void install(Context context) {
        appliedPath = null;
        PackageInfo pack = new PackageInfo();
        pack.packageName = PACKAGE;
        pack.versionName = "10.0";
        pack.setLongVersionCode(31000);
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = PACKAGE;
        ProviderInfo provider = new ProviderInfo();
        provider.name = TelegramClient.class.getName();
        provider.packageName = PACKAGE;
        provider.authority = AUTHORITY;
        provider.exported = true;
        provider.readPermission = PACKAGE + ".android.provider.ACCESS";
        provider.applicationInfo = pack.applicationInfo;
        pack.providers = new ProviderInfo[] {provider};
        shadowOf(context.getPackageManager()).installPackage(pack);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".LaunchActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        Robolectric.buildContentProvider(TelegramClient.class).create(provider);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String path = uri.getPath();
        if (path == null || !path.startsWith("/theme:")) return 0;
        appliedPath = path.substring("/theme:".length());
        return 10;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
