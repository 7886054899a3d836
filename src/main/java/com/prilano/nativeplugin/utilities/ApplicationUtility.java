package com.prilano.nativeplugin.utilities;

import android.content.Context;
import android.content.Intent;

public class ApplicationUtility {
    /**
     * The class of the package's launcher activity, or null when the package has none.
     */
    public static Class<?> GetMainLauncherActivity(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            return Class.forName(launchIntent.getComponent().getClassName());
        } catch (Throwable e) {
            return null;
        }
    }
}
