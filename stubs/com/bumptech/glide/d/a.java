// Stand-in: the image library's configuration hook under its shipped (obfuscated) name, which no
// package serves. GlideConfiguration implements it.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    /** Applies options to the image library's builder before it is built. */
    void a(f_2 builder);
}
