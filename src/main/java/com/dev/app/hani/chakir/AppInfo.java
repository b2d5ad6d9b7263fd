package com.dev.app.hani.chakir;

import android.content.Context;

/**
 * The app's name.
 */
final class AppInfo {

    private AppInfo() {
    }

    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        return resId != 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
