package com.brivirix.hd3.domain.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/** Shrinks contact photos with Android's bitmap codecs. */
public class BitmapManager {
    private static final int MIN_QUALITY = 50;
    private static final int MIN_SIDE = 16;

    /** Re-encodes the photo as JPEG, lowering quality then size until it fits in maxBytes. */
    public byte[] resizePhotoData(byte[] photo, int maxBytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("photo data is not a decodable image");
        }
        int quality = 90;
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            if (out.size() <= maxBytes) {
                return out.toByteArray();
            }
            if (quality > MIN_QUALITY) {
                quality -= 10;
                continue;
            }
            int width = bitmap.getWidth() * 3 / 4;
            int height = bitmap.getHeight() * 3 / 4;
            if (width < MIN_SIDE || height < MIN_SIDE) {
                throw new IllegalStateException("photo can't be shrunk below " + maxBytes + " bytes");
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
    }
}
