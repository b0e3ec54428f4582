/*
 * Applies one decode option to Glide's builder and registers no components of its own.
 */
package com.ixlerel.dev470543.app725817;

import android.content.Context;

/**
 * Makes Glide prefer ARGB_8888 decoding.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide) {
    }
}
