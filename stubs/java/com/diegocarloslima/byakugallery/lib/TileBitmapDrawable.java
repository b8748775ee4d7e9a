/*
 * Stand-in for byakugallery's TileBitmapDrawable, which no registry serves: a drawable for a page
 * too large to decode whole. It decodes the page, or one half of it, subsampled so that at most
 * MAX_PIXELS pixels are held.
 */
package com.diegocarloslima.byakugallery.lib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class TileBitmapDrawable extends BitmapDrawable {
    private static final long MAX_PIXELS = 4_000_000;

    private TileBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    /**
     * With split, only the left or the right half of the page is kept. A broken image throws.
     */
    public static TileBitmapDrawable getTileBitmapDrawable(View view, byte[] image, boolean split, boolean left) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        int sampleSize = 1;
        while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > MAX_PIXELS) {
            sampleSize *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image");
        }
        if (split) {
            int half = bitmap.getWidth() / 2;
            bitmap = Bitmap.createBitmap(bitmap, left ? 0 : half, 0, half, bitmap.getHeight());
        }

        TileBitmapDrawable drawable = new TileBitmapDrawable(view.getResources(), bitmap);
        drawable.setImageView(view);
        return drawable;
    }

    public void setImageView(View imageView) {
        imageView.invalidate();
    }
}
