/*
 * Shows all images as one continuous scrolling list in a ZoomRecyclerView, one adapter item per
 * image. A scroll listener makes the first visible item the activity's current image and shows the
 * loading dialog while that item has no image yet. showImage hands each cached image to the
 * adapter and dismisses the dialog once the first visible item has one. Layout direction,
 * orientation and the move-direction query throw UnsupportedOperationException, and the preload
 * and fake-drag calls do nothing.
 */
package pe.valtatra.aircomicviewer.viewer.pager;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import pe.valtatra.aircomicviewer.viewer.ImageViewActivity;
import pe.valtatra.aircomicviewer.viewer.MyRecyclerAdapter;
import pe.valtatra.aircomicviewer.viewer.ZoomRecyclerView;
import pe.valtatra.aircomicviewer.viewer.loader.BaseImageLoader;

public class WebtoonPager implements IPager {

    private ZoomRecyclerView recyclerView;
    private MyRecyclerAdapter myRecyclerAdapter;
    private ImageViewActivity imageViewActivity;
    private BaseImageLoader imageLoader;

    public WebtoonPager(ImageViewActivity imageViewActivity,
                        ZoomRecyclerView recyclerView,
                        int totalImageCount,
                        BaseImageLoader imageLoader) {
        this.imageViewActivity = imageViewActivity;
        this.recyclerView = recyclerView;
        this.imageLoader = imageLoader;

        RecyclerView.OnScrollListener recyclerViewScrollListener = new RecyclerView.OnScrollListener() {
            // The value -999 matches no item position, so the first scroll callback always counts
            // as a change.
            private int prevImagePosition = -999;
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
                int curImagePosition = linearLayoutManager.findFirstVisibleItemPosition();

                // This runs on every scroll event, even when the first visible item is unchanged;
                // the rest runs only when it changes.
                imageViewActivity.setCurrentImagePosition(curImagePosition);

                if (curImagePosition == prevImagePosition) {
                    return;
                }
                Log.d("alder", "recycle onScrolled pos: " + curImagePosition);
                imageViewActivity.setSeekText();
                imageViewActivity.checkAndHideSystemBar();

                prevImagePosition = curImagePosition;
                if (hasFirstImageForWebtoonView()== false)
                    imageViewActivity.showLoadingDialog();
            }
        };
        recyclerView.addOnScrollListener(recyclerViewScrollListener);

        myRecyclerAdapter = new MyRecyclerAdapter(imageViewActivity, totalImageCount, imageLoader);
        // The default LinearLayoutManager lays items out vertically, and both the listener and
        // hasFirstImageForWebtoonView cast to it.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(imageViewActivity));
        this.recyclerView.setAdapter(myRecyclerAdapter);
    }

    public void showView() {
        recyclerView.setVisibility(View.VISIBLE);
        // Scrolls so that the activity's current image is in view.
        recyclerView.getLayoutManager().scrollToPosition(imageViewActivity.getCurrentImagePosition());
    }

    public void hideView() {
        recyclerView.setVisibility(View.GONE);
    }

    public void showLoadingDialogOnResume() {
        if (hasFirstImageForWebtoonView()== false)
            imageViewActivity.showLoadingDialog();
    }

    public void clear() {
        myRecyclerAdapter.clear();
    }

    public void imagePositionChanged() {
        recyclerView.getLayoutManager().scrollToPosition(imageViewActivity.getCurrentImagePosition());
    }

    public void setLayoutDirection(int layoutDirectionValue) {
        throw new UnsupportedOperationException();
    }

    public void clearPages() {
        myRecyclerAdapter.clear();
        myRecyclerAdapter.notifyDataSetChanged();
    }

    public void setOrientation(int orientation) {
        throw new UnsupportedOperationException();
    }

    public void showImage(int imagePosition) {
        Log.d("alder", "webtoon show pos: " + imagePosition);
        // Uses only the first cached drawable for the image. The whole list is rebound afterwards.
        myRecyclerAdapter.putImage(imagePosition, imageLoader.getDrawablesFromCache(imagePosition).get(0));
        myRecyclerAdapter.notifyDataSetChanged();
        if (hasFirstImageForWebtoonView()) {
            imageViewActivity.dismissLoadingDialog();
        }
    }

    public String getSeekBarPageText() {
        return Integer.toString(imageViewActivity.getCurrentImagePosition() + 1);
    }

    public Boolean getPageMoveForward() {
        throw new UnsupportedOperationException();
    }

    private boolean hasFirstImageForWebtoonView() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION when nothing is visible,
        // and that value is passed on to hasImage.
        int curImagePosition = linearLayoutManager.findFirstVisibleItemPosition();
        if (myRecyclerAdapter.hasImage(curImagePosition)) {
            return true;
        }
        return false;
    }

    /**
     * This pager takes no part in preloading, page positions or fake dragging.
     */
    public void loadAllImageFile() { }
    public void setPagePositionFromImagePosition() { }
    public void beginFakeDrag() {}
    public void endFakeDrag() {}
    public void fakeDragBy(float offset) {}
}
