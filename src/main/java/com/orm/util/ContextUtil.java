/*
 * Keeps one process-wide Context, set by init and cleared by terminate. Every getter dereferences
 * that Context, so calling any of them before init or after terminate throws a
 * NullPointerException.
 */
package com.orm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

public final class ContextUtil {

    /**
     * Static and shared by every caller, so the last init call wins for everyone.
     */
    private static Context ctx;

    private ContextUtil() {
    }

    public static AssetManager getAssets() {
        return ContextUtil.getContext().getAssets();
    }

    public static Context getContext() {
        return ctx;
    }

    public static PackageManager getPackageManager() {
        return ContextUtil.getContext().getPackageManager();
    }

    public static String getPackageName() {
        return ContextUtil.getContext().getPackageName();
    }

    public static SharedPreferences getSharedPreferences(final String name,
            final int mode) {
        return ContextUtil.getContext().getSharedPreferences(name, mode);
    }

    public static void init(final Context context) {
        // Rejecting null here means the getters can fail only when init was never called or
        // terminate has run.
        if (context == null) {
            throw new IllegalArgumentException(
                    "context shouldn't be null!");
        }
        ContextUtil.ctx = context;
    }

    public static void terminate() {
        // After this, the app must call init again before any getter or any code that depends on
        // them is used.
        ContextUtil.ctx = null;
    }
}
