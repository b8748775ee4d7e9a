/*
 * Loads, caches and decodes page images for the viewer, while subclasses supply how the raw bytes
 * are fetched. Callers ask for a position through requestImage, which answers from the drawable
 * cache or the byte cache, or queues a load on a private HandlerThread. loadImage runs on that
 * thread, and a subclass can hand bytes back through sendResponseImage. The bytes go into a byte
 * cache and are decoded into one or two drawables for that position, and the UI handler then
 * receives MSG_SHOW_IMAGES with the position. A set of in-flight positions skips a new request
 * while one for the same position is pending.
 */
package pe.valtatra.aircomicviewer.viewer.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.diegocarloslima.byakugallery.lib.TileBitmapDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.preference.ImageViewPreference;
import pe.valtatra.aircomicviewer.viewer.ImageRequestParameter;
import pe.valtatra.aircomicviewer.viewer.ImageUtil;
import pe.valtatra.aircomicviewer.viewer.ImageViewActivity;
import pe.valtatra.aircomicviewer.vo.ViewerIntentParam;

public abstract class BaseImageLoader implements IImageLoader {

    /**
     * This is a pixel count, not bytes. A 5000x4000 image (20,000,000 pixels) takes the tile path,
     * while 4000x4000 (exactly 16,000,000) does not, because the test is strictly greater.
     */
    private static final long TILE_DRAWABLE_SIZE = 16_000_000; // 16M
    /**
     * This is public so code outside the class can post errors to imageLoadRequestHandler;
     * messages whose what is 403 share the same handling.
     */
    public static final int ERROR_RESPONSE = 4;

    private static final int CONVERT_BYTE_DRAWABLE = 3;
    /**
     * These are the what codes of imageLoadRequestHandler. They must stay distinct from each
     * other, from ERROR_RESPONSE and from 403, because handleMessage dispatches on them in one
     * switch.
     */
    public static final int INIT_LOAD_IMAGE = 0;
    public static final int REQUEST_LOAD_IMAGE = 1;
    public static final int RESPONSE_IMAGE = 2;

    private Context context;
    private Handler uiHandler;
    protected ImageViewPreference imageViewPreference;
    protected ViewerIntentParam viewerIntentParam;
    private View view;

    /**
     * This is protected so subclasses can pass it on. All messages on it run one at a time on a
     * single thread, so loads, responses and conversions never overlap.
     */
    protected ImageLoadRequestHandler imageLoadRequestHandler;
    private Set<Integer> requestInFlightImagePositionSet;
    /**
     * Holds the encoded bytes for each page position, kept so a drawable evicted from imageCache
     * can be rebuilt without fetching again.
     */
    private LruCache<Integer, byte[]> byteCache;
    /**
     * Holds the decoded drawables for each position. A list has two entries when a wide page is
     * split, and one otherwise.
     */
    private LruCache<Integer, List<Drawable>> imageCache;
    /**
     * Set by the loadFilenames thread. The index is the page position and the value is the name
     * passed to loadImage.
     */
    private List<String> imageFilenames;
    private Drawable brokenImageDrawable;
    private Drawable syncFailDrawable;
    private Gson gson;
    private Thread loadFilenames;
    /**
     * Shared by every full decode. RGB_565 uses two bytes per pixel instead of four.
     */
    private BitmapFactory.Options convertOptions;


    public BaseImageLoader(Context context,
                           Handler uiHandler,
                           ImageViewPreference imageViewPreference,
                           ViewerIntentParam viewerIntentParam,
                           View view) {
        this.context = context;
        this.uiHandler = uiHandler;
        this.imageViewPreference = imageViewPreference;
        this.viewerIntentParam = viewerIntentParam;
        this.view = view;

        // The thread must be started before getLooper(), which waits for the looper to be ready.
        HandlerThread imageLoadRequestThread = new HandlerThread("imageLoadRequestThread");
        imageLoadRequestThread.start();
        imageLoadRequestHandler = new ImageLoadRequestHandler(imageLoadRequestThread.getLooper());
        gson = new Gson();
        // Reads the position-to-filename list from private storage. If the read fails,
        // imageFilenames is left empty, so no image is requested and no history is written.
        loadFilenames = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            context.openFileInput("imageFiles.dat")))) {
                Type fileNameType = new TypeToken<List<String>>() {}.getType();
                imageFilenames = gson.fromJson(reader, fileNameType);
            } catch (IOException e) {
                Log.e("hong", "Failed to load filenames", e);
                imageFilenames = new ArrayList<>();
            }
        });
        // The UI thread adds and clears positions while the handler thread removes them.
        requestInFlightImagePositionSet = Collections.synchronizedSet(new HashSet<>());

        // This is one eighth of the heap limit, in bytes, because sizeOf counts array length. For
        // example, a 268,435,456-byte heap gives 33,554,432 bytes of page data.
        int byteMaxSize = (int) Runtime.getRuntime().maxMemory() / 8;
        Log.d("hong", "max bytecache size: "+byteMaxSize);

        byteCache = new LruCache<Integer, byte[]>(byteMaxSize) {

            @Override
            protected int sizeOf(Integer key, byte[] value) {
                return value.length;
            }

            @Override
            protected void entryRemoved(boolean evicted, Integer key, byte[] oldValue, byte[] newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                Log.d("hong", "bytecache removed key: " + key
                        + " evicted: " + evicted);
            }

        };
        // sizeOf returns 1, so this cache holds at most 10 positions, whatever their pixel size.
        imageCache = new LruCache<Integer, List<Drawable>>(10) {

            @Override
            protected int sizeOf(Integer key, List<Drawable> value) {
                return 1;
            }

        };
        // Loaded once and reused for every failed position instead of decoding a new copy.
        brokenImageDrawable = ContextCompat.getDrawable(context, R.drawable.ic_broken_image_white_256dp);
        syncFailDrawable = ContextCompat.getDrawable(context, R.drawable.ic_sync_problem_white_256dp);
        convertOptions = new BitmapFactory.Options();
        convertOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // The thread is started last, so the filename list is read while the constructor's caller
        // goes on; handleInitLoadImage waits for it.
        loadFilenames.start();
    }

    @Override
    public void getImage(int pos) {
        // Only looks up the byte cache, which moves the entry to most recently used; nothing is
        // returned.
        byteCache.get(pos);
    }


    /**
     * This reflects the file list only after loadFilenames has finished.
     */
    public int getImageFilenameSize() {
        return imageFilenames.size();
    }

    public String getImageFilename(int pos) {
        return this.imageFilenames.get(pos);
    }

    /**
     * Both caches are emptied, so the next request for any position fetches its bytes again.
     */
    public void clearCache() {
        clearImageCache();
        clearByteCache();
    }

    /**
     * The init step is queued on the handler thread, so the join on loadFilenames blocks that
     * thread and not the caller.
     */
    public void sendInitLoadImage() {
        Log.d("hong", "sendInitLoadImage");
        imageLoadRequestHandler.sendEmptyMessage(INIT_LOAD_IMAGE);
    }


    public boolean containsImage(int pos) {
        return imageCache.get(pos) != null;
    }


    /**
     * Checks run in order: range, in-flight, decoded cache, byte cache, then a new load. For
     * position 3 with bytes cached but no drawable, only a conversion is queued and nothing is
     * fetched.
     */
    @Override
    public void requestImage(int pos) {
        Log.d("hong", "requestImage pos: " + pos);
        // Positions are zero-based. Out-of-range requests, and those with no filename, send
        // nothing.
        if (pos < 0 || pos >= viewerIntentParam.getImageTotalCount() || pos >= imageFilenames.size()) {
            Log.d("hong", "requestImage skip for out of range");
            return;
        }
        if (this.requestInFlightImagePositionSet.contains(pos)) {
            Log.d("hong", "requestImage pos: " + pos + " inflight skip");
            return;
        }

        List<Drawable> cache = imageCache.get(pos);
        if (cache != null) {
            responseShowImage(pos);
        } else if (byteCache.get(pos) != null) {
            sendMsgConvertDrawable(pos);
        } else {
            // The position is marked before the message is sent, so a repeat call made before the
            // load finishes is skipped.
            requestInFlightImagePositionSet.add(pos);
            ImageRequestParameter param = new ImageRequestParameter(pos, imageFilenames.get(pos));
            Message loadImageMsg = new Message();
            loadImageMsg.what = REQUEST_LOAD_IMAGE;
            loadImageMsg.obj = param;
            imageLoadRequestHandler.sendMessage(loadImageMsg);
            Log.d("hong", "requestImage message sent. pos: " + pos);
        }
    }


    /**
     * Subclasses call this from loadImage with the fetched bytes. Decoding then happens in a later
     * message on the same thread.
     */
    public void sendResponseImage(int pos, byte[] image) {
        Message response = new Message();
        response.what = RESPONSE_IMAGE;
        response.arg1 = pos;
        response.obj = image;
        imageLoadRequestHandler.sendMessage(response);
    }

    /**
     * Clearing the in-flight set as well lets positions that were pending be requested again after
     * the reset.
     */
    public void clearImageCache() {
        this.requestInFlightImagePositionSet.clear();
        imageCache.evictAll();
    }

    public List<Drawable> getDrawablesFromCache(int pos) {
        return imageCache.get(pos);
    }

    public void clearByteCache() {
        byteCache.evictAll();
    }

    /**
     * Ends the handler thread once the viewer is gone. Subclasses also let go of their files.
     */
    public void release() {
        // quitSafely runs the messages already due and drops those scheduled later.
        imageLoadRequestHandler.getLooper().quitSafely();
    }


    /**
     * arg1 carries the position; by now imageCache holds its drawables.
     */
    private void responseShowImage(int pos) {
        Message showImage = new Message();
        showImage.what = ImageViewActivity.MSG_SHOW_IMAGES;
        showImage.arg1 = pos;
        uiHandler.sendMessage(showImage);
    }

    private void sendMsgConvertDrawable(int pos) {
        Message msgConvertDrawable = new Message();
        msgConvertDrawable.what = CONVERT_BYTE_DRAWABLE;
        msgConvertDrawable.arg1 = pos;
        imageLoadRequestHandler.sendMessage(msgConvertDrawable);
    }

    /**
     * A one-byte array acts as the failure marker, which convertByteDrawable turns into
     * brokenImageDrawable.
     */
    protected byte[] getErrorImageByte() {
        return new byte[1];
    }

    /**
     * Every handler below runs on imageLoadRequestThread, so the caches are only filled here, one
     * message at a time.
     */
    class ImageLoadRequestHandler extends Handler {
        ImageLoadRequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_LOAD_IMAGE:
                    handleInitLoadImage();
                    break;
                case ERROR_RESPONSE:
                // Messages with what 403 are handled the same way as ERROR_RESPONSE.
                case 403:
                    handleErrorResponse(msg);
                    break;
                case RESPONSE_IMAGE:
                    handleResponseImage(msg);
                    break;
                case REQUEST_LOAD_IMAGE:
                    handleRequestLoadImage(msg);
                    break;
                case CONVERT_BYTE_DRAWABLE:
                    convertByteDrawable(msg);
                    break;
                default:
                    break;
            }
        }

        /**
         * arg1 is the position and arg2 the error code. A negative position is not tied to any
         * image, so only the toast is sent. Code 309 shows the broken-image drawable, and every
         * other code shows the sync-fail drawable.
         */
        private void handleErrorResponse(Message msg) {
            int pos = msg.arg1;
            int errorCode = msg.arg2;
            String errorMessage;
            Drawable imageDrawable = BaseImageLoader.this.syncFailDrawable;
            switch (errorCode) {
                case 308:
                    errorMessage = context.getString(R.string.error_network_address_fail);
                    break;
                case 307:
                    errorMessage = context.getString(R.string.error_network_connection_failed);
                    break;
                case 305:
                    errorMessage = context.getString(R.string.error_file_not_found);
                    break;
                case 302:
                    errorMessage = context.getString(R.string.error_wrong_password);
                    break;
                case 309:
                    imageDrawable = brokenImageDrawable;
                    errorMessage = context.getString(R.string.error_invalid_image_file);
                    break;
                default:
                    if (pos >= 0) {
                        errorMessage = context.getString(R.string.error_network_fail_image);
                    } else {
                        errorMessage = context.getString(R.string.error_network_fail);
                    }
            }
            if (pos >= 0) {
                // The error drawable is cached, so later requests for this position show it from
                // the cache instead of loading again until the cache is cleared.
                imageCache.put(pos, Collections.singletonList(imageDrawable));
                Log.d("hong", "imageCache put pos: " + pos + " inflight remove");
                requestInFlightImagePositionSet.remove(pos);
                Log.d("hong", "handleErrorResponse MSG_SHOW_IMAGES 1 pos: " + pos);
                Message showImage = new Message();
                showImage.what = ImageViewActivity.MSG_SHOW_IMAGES;
                showImage.arg1 = pos;
                uiHandler.sendMessage(showImage);
            }
            Message errorMsg = new Message();
            // MSG_TOAST carries the error text in obj.
            errorMsg.what = ImageViewActivity.MSG_TOAST;
            errorMsg.obj = errorMessage;
            uiHandler.sendMessage(errorMsg);
        }

        private void handleResponseImage(Message msg) {
            Log.d("hong", "RESPONSE_IMAGE pos:" + msg.arg1);
            int pos = msg.arg1;
            byte[] imageByte = (byte[]) msg.obj;
            // The bytes are stored before conversion is queued, because convertByteDrawable reads
            // them from the cache and not from the message.
            byteCache.put(pos, imageByte);
            Log.d("hong", "putCache pos: " + pos + " size:" + imageByte.length);

            sendMsgConvertDrawable(pos);
        }

        private void handleInitLoadImage() {
            // Waits for the filename list, so the UI is told to start loading only once positions
            // can be mapped to names. If interrupted, the flag is restored and the UI is still
            // notified.
            if (loadFilenames.isAlive()) {
                try {
                    loadFilenames.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Log.e("hong", "handleInitLoadImage error", e);
                }
            }

            uiHandler.sendEmptyMessage(ImageViewActivity.MSG_LOAD_IMAGE_ALL);
        }

        private void handleRequestLoadImage(Message msg) {
            ImageRequestParameter param = (ImageRequestParameter) msg.obj;
            Log.d("hong", "handleRequestLoadImage pos: " + param.getPos());

            loadImage(param);
        }

        private void convertByteDrawable(Message msg) {
            // The value is boxed once because both caches are keyed by Integer.
            Integer pos = msg.arg1;
            byte[] imageByte = byteCache.get(pos);
            // clearCache dropped the bytes after this message was queued; the reload asks again.
            if (imageByte == null)
                return;
            if (imageByte.length == 1) { // broken or skipped READING file.
                imageCache.put(pos, Collections.singletonList(brokenImageDrawable));
                requestInFlightImagePositionSet.remove(pos);
                responseShowImage(pos);
                return;
            }

            // Reads only the width and height, without allocating pixels, to choose between the
            // tile path and the bitmap path.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, options);
            } catch (Exception e) {
                Log.e("hong", "convertByteDrawable decode error pos: " + pos, e);
                requestInFlightImagePositionSet.remove(pos);
                return;
            }
            // Only images over the pixel limit try tiling, and never when the page setting is 2 or
            // 3.
            if (options.outWidth * options.outHeight > TILE_DRAWABLE_SIZE
                    && imageViewPreference.getPage() != 2
                    && imageViewPreference.getPage() != 3) {
                try {
                    if (imageViewPreference.getScrolling() != 2
                            && imageViewPreference.getPage() == 1
                            && options.outWidth > options.outHeight) { // wide image in two-page mode: two tiles
                        // Both tiles are built from the same bytes and differ only in the last
                        // flag. isLtr then decides which one comes first in the list.
                        TileBitmapDrawable leftTile = TileBitmapDrawable.getTileBitmapDrawable(view, imageByte, true, true);
                        TileBitmapDrawable rightTile = TileBitmapDrawable.getTileBitmapDrawable(view, imageByte, true, false);
                        Log.d("hong", "TileDrawable 2pages pos: " + pos);
                        if (imageViewPreference.isLtr()) {
                            imageCache.put(pos, Arrays.asList(leftTile, rightTile));
                        } else {
                            imageCache.put(pos, Arrays.asList(rightTile, leftTile));
                        }
                    } else {
                        TileBitmapDrawable leftTile = TileBitmapDrawable.getTileBitmapDrawable(view, imageByte, false, false);
                        Log.d("hong", "TileDrawable pos: " + pos);
                        imageCache.put(pos, Collections.singletonList(leftTile));
                    }
                } catch (Exception e) {
                    // falls back to plain bitmap decoding below
                }
            }
            // This is reached both when tiling was not tried and when it threw, so either way the
            // image is decoded as a plain bitmap.
            if (imageCache.get(pos) == null) {
                Log.d("hong", "convertByteDrawable no cache for image pos: " + pos);
                // Uses the same wide-page test as the tile branch: scrolling is not 2, page is 1,
                // and width is greater than height.
                if (imageViewPreference.getScrolling() != 2 && imageViewPreference.getPage() == 1
                        && options.outWidth > options.outHeight) {
                    final Bitmap imageBitmap = BitmapFactory.decodeByteArray(
                            imageByte, 0, imageByte.length, convertOptions);
                    if (imageBitmap == null) {
                        Log.d("hong", "broken pos: " + pos);
                        imageCache.put(pos, Collections.singletonList(brokenImageDrawable));
                    } else {
                        // The bitmap is split into halves. When isLtr is false the two halves are
                        // swapped, so reading order runs right to left.
                        List<Bitmap> slicedPages = ImageUtil.splitBitmapHalf(imageBitmap);
                        List<Drawable> drawables = new ArrayList<>();
                        for (Bitmap slicedPage : slicedPages) {
                            drawables.add(new BitmapDrawable(context.getResources(), slicedPage));
                        }
                        Log.d("hong", "bitmap splitted pages pos: " + pos);
                        if (imageViewPreference.isLtr()) {
                            imageCache.put(pos, drawables);
                        } else {
                            final List<Drawable> reversePage = new ArrayList<>();
                            reversePage.add(drawables.get(1));
                            reversePage.add(drawables.get(0));
                            imageCache.put(pos, reversePage);
                        }
                    }
                } else {
                    final Bitmap imageBitmap = BitmapFactory.decodeByteArray(
                            imageByte, 0, imageByte.length, convertOptions);
                    // decodeByteArray returns null for data it cannot decode, and that position
                    // then shows the broken-image drawable.
                    if (imageBitmap == null) {
                        Log.d("hong", "broken pos: " + pos);
                        imageCache.put(pos, Collections.singletonList(brokenImageDrawable));
                    } else {
                        Log.d("hong", "bitmap pos: " + pos);
                        imageCache.put(pos, Collections.singletonList(new BitmapDrawable(context.getResources(), imageBitmap)));
                    }
                }
            }

            // The in-flight mark is removed only after the cache is filled, so a request that
            // arrives after the mark is gone finds the drawables.
            requestInFlightImagePositionSet.remove(pos);
            Log.d("hong", "imageCache put pos: " + pos + " inflight remove. contain: " + (imageCache.get(pos) != null));
            responseShowImage(pos);
        }
    }
}
