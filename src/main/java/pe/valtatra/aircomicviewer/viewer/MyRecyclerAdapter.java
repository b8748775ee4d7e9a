/*
 * Binds positions 0 to imageTotalCount-1 of a scrolling list to SimpleImageViews. Each image is
 * drawn from a position-keyed LruCache that callers fill through putImage. On a cache miss the
 * adapter shows a shared loading bitmap and asks the IImageLoader for that position and a few
 * after it. Once a drawable is cached, a later rebind of that position shows it.
 */
package pe.valtatra.aircomicviewer.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.diegocarloslima.byakugallery.lib.SimpleImageView;
import com.diegocarloslima.byakugallery.lib.TileBitmapDrawable;

import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.viewer.loader.IImageLoader;

public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.ViewHolder> {
    private Context context;
    private LayoutInflater mInflater;
    private LruCache<Integer, Drawable> imageCache;
    private int imageTotalCount;
    private Bitmap loadingBitmap;
    private IImageLoader imageLoader;
    /**
     * LruCache counts one unit per entry here, so at most 12 drawables are kept and the least
     * recently used is dropped first.
     */
    private static final int LRU_MAX_CACHE_NUMBER = 12;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private SimpleImageView simpleImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            simpleImageView = itemView.findViewById(R.id.simple_image_view);
        }
    }

    public MyRecyclerAdapter(Context context, int imageTotalCount, IImageLoader imageLoader) {
        this.context = context;
        this.imageTotalCount = imageTotalCount;
        this.imageLoader = imageLoader;

        mInflater = LayoutInflater.from(context);
        imageCache = new LruCache<>(LRU_MAX_CACHE_NUMBER);
        // Decoded once and shared by every holder that is still waiting for its image.
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
    }

    public boolean hasImage(int position) {
        // An evicted position also reads as missing, so false does not mean the image was never
        // loaded.
        return imageCache.get(position) != null;
    }

    public void putImage(int position, Drawable drawable) {
        imageCache.put(position, drawable);
    }

    public void clear() {
        imageCache.evictAll();
    }

    @Override
    public MyRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.webtoon_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyRecyclerAdapter.ViewHolder holder, int position) {
        Drawable drawable = imageCache.get(position);
        Log.d("hong", "Recycle onBindViewHolder pos: " + position + " drawable: " + drawable);
        if (drawable == null) {
            // Requests the missing position plus up to three following ones, capped at the item
            // count, e.g. position 8 of 10 requests 8 and 9.
            for (int i = position; i < (position + 4) && i < imageTotalCount; i++) {
                imageLoader.requestImage(i);
            }
            holder.simpleImageView.setImageBitmap(loadingBitmap);
            return;
        }

        // A tile drawable is given the view it will be shown in before it is set on it.
        if (drawable instanceof TileBitmapDrawable) {
            ((TileBitmapDrawable)drawable).setImageView(holder.simpleImageView);
        }
        holder.simpleImageView.setImageDrawable(drawable);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Releases the view's current image when its holder goes back to the pool.
        holder.simpleImageView.clear();
    }

    @Override
    public int getItemCount() {
        return imageTotalCount;
    }
}
