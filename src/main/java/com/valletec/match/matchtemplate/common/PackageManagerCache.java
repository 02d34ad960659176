/*
 * Caches, in public static fields shared across the whole process, whether the YouTube app is
 * installed, so the package manager is queried once unless those flags are reset.
 */
package com.valletec.match.matchtemplate.common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageManagerCache {

    public static final String youTubePackageName = "com.google.android.youtube";
    public static boolean youTubeInstalled = false;
    public static boolean hasChecked = false;

    public static boolean isYouTubeInstalled(PackageManager packageManager) {

        // hasChecked is set after the first lookup whatever its result, so later calls return the
        // cached answer even if YouTube is installed or removed in the meantime.
        if (!youTubeInstalled && !hasChecked) {
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(youTubePackageName, 0);
                if (info != null) {
                    youTubeInstalled = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                youTubeInstalled = false;
            }

            hasChecked = true;
        }

        return youTubeInstalled;

    }
}
