/*
 * Static helpers for preparing comic page bitmaps: splitting a wide spread into two halves,
 * drawing two drawables side by side, and shrinking images to a reference size chosen by the
 * scaling and page preferences. calculateScaledSize is the shared core. resizeBitmap uses it to
 * build the final bitmap. The three bitmapScaleFactor overloads read only the image bounds and
 * pass them through calculateScaleFactor, which turns the fitted width into an integer ratio.
 * Scaling mode 0 fits both height and width, mode 1 fits width only, and any other mode leaves the
 * size unchanged.
 */
package pe.valtatra.aircomicviewer.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import pe.valtatra.aircomicviewer.preference.ImageViewPreference;

public class ImageUtil {
    public static List<Bitmap> splitBitmapHalf(Bitmap orig) {
        List<Bitmap> bitmapList = new ArrayList<>();
        // A null input gives an empty list, not null.
        if (orig == null) {
            return bitmapList;
        }

        int origWidth = orig.getWidth();
        int origHeight = orig.getHeight();
        // Only images wider than tall are split, e.g. 1000 wide gives a left half covering x 0 to
        // 499; square and portrait images come back as the only list element.
        if (origWidth > origHeight) {
            Bitmap left = Bitmap.createBitmap(orig, 0, 0, origWidth/2, origHeight);
            bitmapList.add(left);
            Bitmap right = Bitmap.createBitmap(orig, origWidth/2+1, 0, origWidth - (origWidth/2+1), origHeight);
            bitmapList.add(right);
        } else {
            bitmapList.add(orig);
        }

        return bitmapList;
    }

    /**
     * Precondition: the list holds at least two BitmapDrawables; only the first two are read, and
     * the first is placed on the left.
     */
    public static Drawable mergeDrawables(List<Drawable> drawableList, Context context) {
        Bitmap firstBitmap = ((BitmapDrawable)drawableList.get(0)).getBitmap();
        Bitmap secondBitmap = ((BitmapDrawable)drawableList.get(1)).getBitmap();
        int width = firstBitmap.getWidth() + secondBitmap.getWidth();
        // The canvas is as wide as both images together and as tall as the taller one.
        int height = Math.max(firstBitmap.getHeight(), secondBitmap.getHeight());

        // RGB_565 has no alpha channel, so any transparency in the source pages is not kept.
        Bitmap mergedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(mergedBitmap);
        // Each image is centred vertically, e.g. with heights 1200 and 1000 the second is drawn at
        // y 100; the integer division happens before the float conversion.
        canvas.drawBitmap(firstBitmap, 0f, (height - firstBitmap.getHeight()) / 2, null);
        canvas.drawBitmap(secondBitmap, firstBitmap.getWidth(), (height - secondBitmap.getHeight()) / 2, null);

        return new BitmapDrawable(context.getResources(), mergedBitmap);
    }

    /**
     * Returns {width, height}, shrinking with the aspect ratio kept (up to int truncation) and
     * never enlarging. Mode 0 example with a 1080x1920 standard: 2000x3000 first becomes 1280x1920
     * by the height cap, then 1080x1620 by the width cap.
     */
    private static int[] calculateScaledSize(ImageViewPreference preference, int width, int height, int standardWidth, int standardHeight) {
        if (preference.getScaling() == 0) {
            // Fit to screen
            if (height > standardHeight) {
                width = (int) (width * ((float) standardHeight / height));
                height = standardHeight;
            }
            if (width > height) {
                // Page setting 1 lets a landscape image use two standard widths, since it holds
                // two pages.
                if (preference.getPage() == 1) {
                    // width is the width of two images
                    if (width > standardWidth * 2) {
                        height = (int) (height * ((float) (standardWidth * 2) / width));
                        width = standardWidth * 2;
                    }
                } else {
                    if (width > standardWidth) {
                        height = (int) (height * ((float) standardWidth / width));
                        width = standardWidth;
                    }
                }
            } else {
                if (width > standardWidth) {
                    height = (int) (height * ((float) standardWidth / width));
                    width = standardWidth;
                }
            }
        } else if (preference.getScaling() == 1) {
            // Fit to width
            if (width > height) {
                if (preference.getPage() == 1) {
                    // width is the width of two images
                    if (width/2 > standardWidth) {
                        height = (int) (height * ((float) (standardWidth * 2) / width));
                        width = standardWidth * 2;
                    }
                } else {
                    if (width > standardWidth) {
                        height = (int) (height * ((float) standardWidth / width));
                        width = standardWidth;
                    }
                }
            } else {
                if (width > standardWidth) {
                    height = (int) (height * ((float) standardWidth / width));
                    width = standardWidth;
                }
            }
        }

        return new int[]{width, height};
    }

    /**
     * A null bitmap gives null; otherwise the input is sized through calculateScaledSize.
     */
    public static Bitmap resizeBitmap(ImageViewPreference preference, Bitmap bitmap, int standardWidth, int standardHeight) {
        if (bitmap == null)
            return null;

        int scaledWidth = bitmap.getWidth();
        int scaledHeight = bitmap.getHeight();
        int[] scaledSize = ImageUtil.calculateScaledSize(preference, scaledWidth, scaledHeight, standardWidth, standardHeight);
        scaledWidth = scaledSize[0];
        scaledHeight = scaledSize[1];

        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        // createScaledBitmap can return the same object when the size is unchanged, so the source
        // is recycled only when a new bitmap came back; after that the caller must not draw the
        // passed bitmap.
        if (newBitmap != bitmap) {
            bitmap.recycle();
        }

        return newBitmap;
    }

    /**
     * inJustDecodeBounds fills outWidth and outHeight without allocating pixels; any exception
     * gives factor 1, meaning no subsampling.
     */
    public static int bitmapScaleFactor(ImageViewPreference preference, String path, int standardWidth, int standardHeight) {
        int scaleFactor;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            scaleFactor = calculateScaleFactor(preference, opts.outWidth, opts.outHeight, standardWidth, standardHeight);
        } catch (Exception e) {
            scaleFactor = 1;
        }

        return scaleFactor;
    }

    public static int bitmapScaleFactor(ImageViewPreference preference, byte[] data, int standardWidth, int standardHeight) {
        int scaleFactor;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // A null array throws on data.length, which the catch turns into factor 1.
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            scaleFactor = calculateScaleFactor(preference, opts.outWidth, opts.outHeight, standardWidth, standardHeight);
        } catch (Exception e) {
            scaleFactor = 1;
        }

        return scaleFactor;
    }

    public static int bitmapScaleFactor(ImageViewPreference preference, InputStream is, int standardWidth, int standardHeight) {
        int scaleFactor;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // Reading the bounds advances the stream, so the full decode needs a fresh or reset
            // stream.
            BitmapFactory.decodeStream(is, null, opts);
            scaleFactor = calculateScaleFactor(preference, opts.outWidth, opts.outHeight, standardWidth, standardHeight);
        } catch (Exception e) {
            scaleFactor = 1;
        }

        return scaleFactor;
    }

    /**
     * Integer ratio of the original width to the fitted width, e.g. 3000 wide fitted to 1080 gives
     * 2. A fitted width of 0 throws ArithmeticException, which every caller catches and turns into
     * 1.
     */
    private static int calculateScaleFactor(ImageViewPreference preference, int width, int height, int standardWidth, int standardHeight) {
        // Ratio of the original width to the scaled width
        width = width / calculateScaledSize(preference, width, height, standardWidth, standardHeight)[0];

        return width;
    }
}
