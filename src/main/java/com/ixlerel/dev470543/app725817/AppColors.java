package com.ixlerel.dev470543.app725817;

import android.content.Context;

/**
 * The app's name as the screens show it in shared texts.
 */
public final class AppColors {

    private AppColors() {
    }

    /**
     * The string resource of the app's label (0 when the manifest gives the label as plain text).
     * The screens keep it and hand it to getLabel.
     */
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's label from its string resource, or as the package manager gives it when there is
     * no resource.
     */
    public static String getLabel(Context context, int labelRes) {
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
