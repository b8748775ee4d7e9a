/*
 * Binds comic pages to TouchImageViews for paged viewing. Each holder's view gets the adapter's
 * context and ImageViewPreference when it is created. Drawables come from a 20-entry LruCache
 * keyed by position that callers fill through putImage. Binding a position that has nothing cached
 * leaves the view as it is.
 */
package pe.valtatra.aircomicviewer.viewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.diegocarloslima.byakugallery.lib.TileBitmapDrawable;
import com.diegocarloslima.byakugallery.lib.TouchImageView;

import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.preference.ImageViewPreference;

public class PageComicAdapter extends RecyclerView.Adapter<PageComicAdapter.ViewHolder> {
    private Context context;
    private LayoutInflater mInflater;
    private LruCache<Integer, Drawable> imageCache;
    private int imageTotalCount;
    private ImageViewPreference imageViewPreference;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TouchImageView touchImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            touchImageView = itemView.findViewById(R.id.touch_image_view);
            // These use the adapter's fields, so they hold the values passed to the constructor.
            touchImageView.setContext(context);
            touchImageView.setImageViewPreference(imageViewPreference);
        }
    }

    public PageComicAdapter(Context context, int imageTotalCount, ImageViewPreference imageViewPreference) {
        this.context = context;
        this.imageTotalCount = imageTotalCount;
        this.imageViewPreference = imageViewPreference;

        mInflater = LayoutInflater.from(context);
        // Up to 20 cached drawables, with the least recently used dropped first.
        imageCache = new LruCache<Integer, Drawable>(20);
    }

    public void putImage(int position, Drawable drawable) {
        imageCache.put(position, drawable);
    }

    public boolean containsImage(int position) {
        // An evicted position also reads as not contained.
        return imageCache.get(position) != null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d("hong", "onCreateViewHolder");
        View view = mInflater.inflate(R.layout.viewpager_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PageComicAdapter.ViewHolder holder, int position) {
        Log.d("hong", "onBindViewHolder pos: " + position + " cache: " + imageCache.get(position));
        Drawable drawable = imageCache.get(position);
        // With no cached drawable the view keeps whatever it had, which after recycling is the
        // state left by clear.
        if (drawable == null)
            return;

        // A tile drawable is first given the view it will be shown in.
        if (drawable instanceof TileBitmapDrawable) {
            ((TileBitmapDrawable)drawable).setImageView(holder.touchImageView);
        }
        holder.touchImageView.setImageBitmap(drawable);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Releases the view's image when its holder goes back to the pool.
        holder.touchImageView.clear();
    }

    @Override
    public int getItemCount() {
        // Twice the image count plus two, e.g. 10 images give 22 positions; any position without a
        // cached drawable binds to nothing.
        return (imageTotalCount * 2) + 1 + 1;
    }

    public void clear() {
        // Drops every cached drawable; views already bound keep what they show until rebound.
        imageCache.evictAll();
    }
}
