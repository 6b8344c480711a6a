/*
 * Turns a screen index into a display label. It returns the activity's manifest label, the app
 * name when the index is out of range, or the raw array entry when no such activity is found.
 */
package com.dalrovik.rayvnny;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Labels of the app's screens, by their index in the activity class array. */
public final class ActivityNames {
    private ActivityNames() {
    }

    public static String getLabel(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= names.length) {
            return context.getString(R.string.app_name);
        }
        PackageManager pm = context.getPackageManager();
        try {
            // The array holds names relative to the app package, so the package name and a dot are
            // prepended to form the full class name.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + names[index]);
            return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return names[index];
        }
    }
}
