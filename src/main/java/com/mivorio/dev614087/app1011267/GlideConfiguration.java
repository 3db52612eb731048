package com.mivorio.dev614087.app1011267;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decode images as 32-bit ARGB, trading memory for quality over lower-depth formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
