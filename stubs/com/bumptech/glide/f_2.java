// Stand-in: the image library's builder under its shipped (obfuscated) name, which no package
// serves; it holds the option that GlideConfiguration sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    /** The bitmap format to decode images in. */
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
