package com.ixlerel.dev470543.app725817;

/**
 * Makes Glide prefer ARGB_8888 decoding.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    /**
     * Sets the builder's default decode format to ARGB_8888.
     */
    @Override
    public final void a(com.bumptech.glide.f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
