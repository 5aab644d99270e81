package com.tencent.tac.social.share;

import android.graphics.Bitmap;

/**
 * The bitmap object, wrapped for android.graphics.Bitmap class
 *
 */
public final class BitmapObject extends ShareObject {

    private Bitmap bitmap;

    /**
     * Creates a new bitmap object
     *
     * @param photo The underlying {@link Bitmap} instance to share
     */
    public BitmapObject(Bitmap photo) {
        // The bitmap is kept as given; IntentChannel compresses it into a temporary JPEG file only
        // when it is shared.
        this.bitmap = photo;
    }

    /**
     * Gets underlying bitmap which to share.
     *
     * @return the underlying bitmap of this {@link BitmapObject}
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
