/*
 * Configures Glide when it starts up: bitmaps decode in 32-bit ARGB_8888 rather than Glide's
 * default format, and no extra components are registered.
 */
package com.lantevel.sholawatsedih;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(android.content.Context context, Glide glide) {
        // Glide's default components serve; nothing to register.
    }
}
