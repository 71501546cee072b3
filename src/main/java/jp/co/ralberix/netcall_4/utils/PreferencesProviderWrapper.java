/*
 * Looks up the app's own PackageInfo, asking for no extra flags.
 */
package jp.co.ralberix.netcall_4.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

public final class PreferencesProviderWrapper {
    private PreferencesProviderWrapper() {}

    public static PackageInfo getCurrentPackageInfos(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            Log.e("PreferencesProviderWrapper", "Own package not found: " + e);
            // Callers get null here after an error line is logged, so they must check for it.
            return null;
        }
    }
}
