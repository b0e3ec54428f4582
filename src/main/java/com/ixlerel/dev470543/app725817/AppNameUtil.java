package com.ixlerel.dev470543.app725817;

import android.content.Context;

/**
 * The app's name as the screens show it in shared texts.
 */
public final class AppNameUtil {

    private AppNameUtil() {
    }

    /**
     * The string resource of the app's label (0 when the manifest gives the label as plain text).
     * The screens keep it and hand it to getAppName.
     */
    public static int getAppNameResId(Context context) {
        // Zero when the manifest's label is plain text or missing.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's label from its string resource, or as the package manager gives it when there is
     * no resource.
     */
    public static String getAppName(Context context, int labelRes) {
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        // loadLabel gives the plain label text, or the package name when there is no label at all.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
