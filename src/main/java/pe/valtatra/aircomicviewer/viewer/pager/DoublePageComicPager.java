/*
 * Shows a comic as two images per ViewPager2 page. It maps between image positions and page
 * positions, and builds each page by merging an image with its sibling once both are in the
 * loader's cache. Loaded images reach showImage, which keeps only pages within one of the current
 * page and defers merging until the sibling is cached. Swipes go through ViewPageChangeCallback,
 * which prefetches two pages ahead or behind, posts show messages for missing pages and, at either
 * end of the book, hands off to the next or previous file. currentPagePosition is the shared state
 * that all these paths read.
 */
package pe.valtatra.aircomicviewer.viewer.pager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.preference.ImageViewPreference;
import pe.valtatra.aircomicviewer.viewer.ImageUtil;
import pe.valtatra.aircomicviewer.viewer.ImageViewActivity;
import pe.valtatra.aircomicviewer.viewer.PageComicAdapter;
import pe.valtatra.aircomicviewer.viewer.loader.BaseImageLoader;

public class DoublePageComicPager implements IPager {
    private ImageViewActivity imageViewActivity;
    private ViewPager2 viewPager;
    private BaseImageLoader imageLoader;
    private PageComicAdapter doublePagesAdapter;
    private int currentPagePosition;
    private int imageTotalCount;
    private ImageViewPreference imageViewPreference;
    /**
     * Set true on each forward page change and false on each backward one; it starts true before
     * any swipe.
     */
    private Boolean pageMoveForward = true;
    private ImageViewActivity.UiHandler uiHandler;

    public DoublePageComicPager(ImageViewActivity imageViewActivity, ViewPager2 viewPager, int imageTotalCount, BaseImageLoader imageLoader , ImageViewPreference imageViewPreference, ImageViewActivity.UiHandler uiHandler) {
        this.imageViewActivity = imageViewActivity;
        this.viewPager = viewPager;
        this.imageLoader = imageLoader;
        this.imageTotalCount=imageTotalCount;
        this.imageViewPreference=imageViewPreference;
        this.uiHandler=uiHandler;

        // The page is derived from the activity's current image before the adapter exists, so
        // showView and loadAllImageFile later open on the matching page.
        setPagePositionFromImagePosition();

        doublePagesAdapter = new PageComicAdapter(imageViewActivity, imageTotalCount, imageViewPreference);
        if(!imageViewPreference.isLtr())viewPager.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // A scrolling value of 1 switches to vertical paging; any other value keeps ViewPager2's
        // default horizontal orientation.
        if(imageViewPreference.getScrolling()== 1){
            viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        }
        viewPager.setAdapter(doublePagesAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPageChangeCallback(imageViewActivity));
    }

    @Override
    public Boolean getPageMoveForward() {
        return pageMoveForward;
    }

    @Override
    public void loadAllImageFile() {
        imageViewActivity.showLoadingDialog();
        // Requests every image on the current page and on the two pages to each side. Pages
        // outside 1..max map to an empty list, so near the ends fewer images are requested.
        // Example in mode 2 on page 2: pages 0..4 request nothing, then 0, then 1 and 2, then 3
        // and 4, then 5 and 6.
        for (int pos = currentPagePosition - 2; pos <= currentPagePosition + 2; pos++) {
            for (int i : getImagePositionFromPagePosition(pos)) {
                imageViewActivity.loadImage(i);
            }
        }
    }

    @Override
    public void showView() {
        viewPager.setVisibility(View.VISIBLE);
        // Jumps without animation, so no intermediate pages get selected.
        viewPager.setCurrentItem(currentPagePosition, false);
    }

    @Override
    public void hideView() {
        viewPager.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingDialogOnResume() {
        // The dialog is raised only when the current page's built drawable isn't in the adapter
        // yet; samplingPage dismisses it once that page is built.
        if (!doublePagesAdapter.containsImage(currentPagePosition)) {
            Log.d("hong","doublePageComigPager showLoadingDialogOnResume. imagePos:"+imageViewActivity.getCurrentImagePosition()+" pagePos:"+currentPagePosition);
            imageViewActivity.showLoadingDialog();
        }
    }

    @Override
    public void clear() {
        doublePagesAdapter.clear();
    }

    @Override
    public void imagePositionChanged() {
        setPagePositionFromImagePosition();
        // Jumps to the recomputed page without animation; onPageSelected then sees a position
        // equal to currentPagePosition and returns early.
        viewPager.setCurrentItem(currentPagePosition, false);
    }

    @Override
    public void setLayoutDirection(int layoutDirection) {
        viewPager.setLayoutDirection(layoutDirection);
    }

    @Override
    public void clearPages() {
        doublePagesAdapter.clear();
        // Unlike clear, this also notifies the adapter, so pages already on screen are rebound
        // against the emptied store.
        doublePagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void setPagePositionFromImagePosition() {
        this.currentPagePosition=getPagePositionFromImagePosition(imageViewActivity.getCurrentImagePosition());
    }
    /**
     * In mode 2, image 0 stands alone on page 1 and later images pair as (1,2), (3,4) and so on.
     * So image 3 gives (3+1)/2+1 = 3, and image 4 gives 4/2+1 = 3. In mode 3, images pair from the
     * start as (0,1), (2,3), so image 3 gives 3/2+1 = 2. Any other page setting returns 0.
     */
    public int getPagePositionFromImagePosition(int imagePosition){
        int result=0;
        if (imageViewPreference.getPage()==2) {
            if (imagePosition==0){
                return 1;
            }else if (imagePosition%2==1)
                result=(imagePosition+1)/2;
            else
                result=imagePosition/2;
            result++;
        } else if (imageViewPreference.getPage()==3) {
            result=imagePosition/2;
            result++;
        }
        return result;
    }
    /**
     * Returns the other image on the same page, or the image itself when it stands alone. That
     * covers image 0 in mode 2, and a final image with no partner, which is odd in mode 2 and even
     * in mode 3. Example in mode 3 with 5 images: image 4 returns 4, image 2 returns 3 and image 3
     * returns 2.
     */
    public int getSiblingImagePositionFromImagePosition(int imagePosition){
        int result=0;
        if (imageViewPreference.getPage()==2) {
            if(imagePosition==0){
                result=0;
            }else if(imagePosition==imageTotalCount-1 && imagePosition%2==1){
                result=imagePosition;
            }else if (imagePosition%2==1) {
                result=imagePosition+1;
            }else {
                result=imagePosition-1;
            }
        }else if (imageViewPreference.getPage()==3) {
            if(imagePosition==imageTotalCount-1 && imagePosition%2==0){
                result=imagePosition;
            }else if (imagePosition%2==0) {
                result=imagePosition+1;
            }else {
                result=imagePosition-1;
            }
        }

        return result;
    }

    @Override
    public void setOrientation(int orientation) {
        viewPager.setOrientation(orientation);
    }

    @Override
    public void showImage(int imagePos) {
        Log.d("hong", "MSG_SHOW_IMAGES imagePos: " + imagePos);

        // Only a cache entry holding exactly one drawable is accepted; pairing with the sibling
        // happens in samplingPage.
        List<Drawable> drawable = imageLoader.getDrawablesFromCache(imagePos);
        if (drawable == null || drawable.size() != 1) {
            Log.d("hong", "drawables is invalid. " + drawable);
            return;
        }

        int pagePos = getPagePositionFromImagePosition(imagePos);
        // Images whose page is more than one away from the current page are dropped here and never
        // reach the adapter.
        if (pagePos > currentPagePosition + 1 || pagePos < currentPagePosition - 1) {
            Log.d("hong", "showImage imagePos:" + imagePos + " curPagePos:" + currentPagePosition + " ignored");
            return;
        }
        // An already built page is left as it is, but if it is the current page the loading dialog
        // raised for it is still dismissed.
        if ( doublePagesAdapter.containsImage(pagePos)) {
            Log.d("hong", "showImage imagePos:" + imagePos + " already adapter contains ignored");
            if(currentPagePosition==pagePos){
                imageViewActivity.dismissLoadingDialog();
            }
            return;
        }

        samplingPage(imagePos, drawable, pagePos);
    }

    private void samplingPage(int imagePos, List<Drawable> drawables, int pagePos) {
        Drawable resultDrawable;
        int siblingImagePos = getSiblingImagePositionFromImagePosition(imagePos);
        Log.d("hong", "MSG_SHOW_IMAGES imagePos: " + imagePos + " pagePos: " + pagePos + " siblingImagePos: " + siblingImagePos);
        // A lone image becomes the page directly. Otherwise the page waits until the sibling is
        // cached; the sibling's own showImage call will then find this image and build the merged
        // page.
        if (imagePos == siblingImagePos) {
            resultDrawable = drawables.get(0);
            Log.d("hong", "MSG_SHOW_IMAGES only one image");
        } else {
            if(!imageLoader.containsImage(siblingImagePos)){
                Log.d("hong", "MSG_SHOW_IMAGES siblingImagePos not loaded");
                return;
            }
            List<Drawable> list = new ArrayList<>();
            // List order follows the reading direction. Left-to-right puts the lower image first
            // and right-to-left puts the higher one first, so images 3 and 4 merge as [3,4] or
            // [4,3].
            if (imageViewPreference.isLtr()) {
                if (imagePos < siblingImagePos) {
                    list.add(drawables.get(0));
                    list.add(imageLoader.getDrawablesFromCache(siblingImagePos).get(0));
                } else {
                    list.add(imageLoader.getDrawablesFromCache(siblingImagePos).get(0));
                    list.add(drawables.get(0));
                }
            } else {
                if (imagePos < siblingImagePos) {
                    list.add(imageLoader.getDrawablesFromCache(siblingImagePos).get(0));
                    list.add(drawables.get(0));
                } else {
                    list.add(drawables.get(0));
                    list.add(imageLoader.getDrawablesFromCache(siblingImagePos).get(0));
                }
            }

            resultDrawable = ImageUtil.mergeDrawables(list, imageViewActivity);
        }
        doublePagesAdapter.putImage(pagePos, resultDrawable);
        doublePagesAdapter.notifyItemChanged(pagePos);
        // Seek text and the dialog change only when the built page is the one on screen;
        // neighbouring pages are filled silently.
        if (currentPagePosition == pagePos) {
            imageViewActivity.setSeekText();
            imageViewActivity.dismissLoadingDialog();
        }
    }

    @Override
    public String getSeekBarPageText() {
        StringBuilder seekTextBuilder = new StringBuilder();
        // Lists the current page's images, 1-based and comma separated: page 2 in mode 2 gives
        // "2,3", and page 1 gives "1".
        for (Iterator<Integer> i = getImagePositionFromPagePosition(currentPagePosition).iterator(); i.hasNext(); ) {
            seekTextBuilder.append(i.next() + 1);
            if (i.hasNext()) seekTextBuilder.append(",");
        }
        Log.d("hong", "seekText: " + seekTextBuilder.toString());
        return seekTextBuilder.toString();
    }

    private int getMaxPagePos() {
        // The page holding the last image is the highest page; with 5 images in mode 2 that is
        // 4/2+1 = 3.
        return getPagePositionFromImagePosition(imageTotalCount - 1);
    }

    /**
     * Inverse of getPagePositionFromImagePosition, returning an empty list for pages below 1 or
     * past the last page so callers can loop over neighbours without bounds checks. In mode 2,
     * page p holds 2p-3 and 2p-2, dropping the second past the end; with 4 images, page 3 gives
     * (3-1)*2 = 4 > 3, so only image 3. In mode 3, page p holds 2p-2 and 2p-1, or just 2p-2 when
     * that is the last image.
     */
    private List<Integer> getImagePositionFromPagePosition(int pagePos) {
        if(pagePos<1 || pagePos>getMaxPagePos()){
            return new ArrayList<>();
        }
        if (imageViewPreference.getPage() == 2){
            if (pagePos == 1){
                return Arrays.asList(0);
            }else if ((pagePos - 1) * 2 > imageTotalCount - 1){
                return Arrays.asList(2 * pagePos - 3);
            }
            else{
                return Arrays.asList(2 * pagePos - 3, 2 * pagePos - 2);
            }
        }else if (imageViewPreference.getPage() == 3) {
            if (pagePos * 2 - 2 == imageTotalCount - 1){
                return Arrays.asList(pagePos * 2 - 2);
            }
            else{
                return Arrays.asList(pagePos * 2 - 2, pagePos * 2 - 1);
            }
        }
        Log.d("hong", "getImagePositionFromPagePosition invalid page: imageViewPreference.getPage()");
        return new ArrayList<>();
    }
    @Override
    public void beginFakeDrag(){
        viewPager.beginFakeDrag();
    }
    @Override
    public void endFakeDrag(){
        viewPager.endFakeDrag();
    }
    @Override
    public void fakeDragBy(float offset){
        viewPager.fakeDragBy(offset);
    }

    /**
     * Handles each page the ViewPager2 settles on. It compares the page against
     * currentPagePosition to find the direction, handles the book ends and queues neighbouring
     * images, and only then advances the shared page state.
     */
    public class ViewPageChangeCallback extends ViewPager2.OnPageChangeCallback{
        private Context context;

        ViewPageChangeCallback(Context context){
            this.context=context;
        }
        @Override
        public void onPageSelected(int pos) {
            super.onPageSelected(pos);
            Log.d("hong", "onPageSeleted: new: " + pos + " cur: " + currentPagePosition);
            // This early return also absorbs the snap-back setCurrentItem calls below, so they
            // aren't handled as a second move.
            if (pos == currentPagePosition) {
                return;
            }
            imageViewActivity.checkAndHideSystemBar();
            int curPagePos=currentPagePosition;
            List<Integer> curPageImgSet = getImagePositionFromPagePosition(curPagePos);
            List<Integer> posPageImgSet = getImagePositionFromPagePosition(pos);

            if (pos > curPagePos) {
                // Moving forward from a page that already holds the last image leaves this file.
                // It either finishes at once with the next-file result or asks first, then snaps
                // the pager back so the current page stays selected.
                if (curPageImgSet.get(curPageImgSet.size() - 1) >= imageTotalCount - 1) {
                    if (imageViewPreference.isAutoReadNext()) {
                        imageViewActivity.finishIntent(imageTotalCount - 1, ImageViewActivity.INTENT_RESULT_NEXT_FILE);
                    } else {
                        imageViewActivity.showReadNextFileDialog(context, imageTotalCount - 1, R.string.dialog_next_file);
                    }
                    viewPager.setCurrentItem(currentPagePosition, !imageViewPreference.isRemoveScrollAnimation());
                    return;
                }
                Log.d("hong", "onPageSelected requestImage next");

                // Prefetch runs two pages ahead, one beyond the neighbour that could become
                // visible next; pages past the end give empty lists.
                for (int i : getImagePositionFromPagePosition(pos + 2)) {
                    imageLoader.requestImage(i);
                }
                if(!doublePagesAdapter.containsImage(pos))
                    sendShowImages(posPageImgSet);
                if(!doublePagesAdapter.containsImage(pos + 1)){
                    sendShowImages(getImagePositionFromPagePosition(pos + 1));
                }
                pageMoveForward = true;
            }

            if (pos < curPagePos) {
                // Moving backward from page 1 mirrors the forward end case, using image 0 and the
                // previous-file result.
                if (curPagePos == 1) {
                    if (imageViewPreference.isAutoReadNext()) {
                        imageViewActivity.finishIntent(0, ImageViewActivity.INTENT_RESULT_PREVIOUS_FILE);
                    } else {
                        imageViewActivity.showReadPrevFileDialog(context, 0, R.string.dialog_previous_file);
                    }
                    viewPager.setCurrentItem(currentPagePosition, !imageViewPreference.isRemoveScrollAnimation());
                    return;
                } else {
                    Log.d("hong", "onPageSelected requestImage prev");

                    for (int i : getImagePositionFromPagePosition(pos - 2)) {
                        imageLoader.requestImage(i);
                    }
                    if(!doublePagesAdapter.containsImage(pos) )
                        sendShowImages(posPageImgSet);
                    if(!doublePagesAdapter.containsImage(pos - 1) )
                        sendShowImages(getImagePositionFromPagePosition(pos - 1));
                    pageMoveForward = false;
                }
            }

            // The show messages are only queued, so the page may still be missing here; the dialog
            // covers it until samplingPage dismisses it.
            if (!doublePagesAdapter.containsImage(pos))
                imageViewActivity.showLoadingDialog();

            // The neighbour requests above still used the old page. The activity's image position
            // becomes the new page's first image; page 3 in mode 2 gives image 3.
            currentPagePosition = pos;
            imageViewActivity.setCurrentImagePosition(getImagePositionFromPagePosition(pos).get(0));
            imageViewActivity.setSeekText();
        }

        /**
         * Posts MSG_SHOW_IMAGES with only the page's first image, since samplingPage finds the
         * sibling itself. An empty list from an out-of-range page posts nothing.
         */
        private void sendShowImages(List<Integer> showImagePositions) {
            if(showImagePositions.isEmpty()){
                return;
            }
            Message msg=new Message();
            msg.what = ImageViewActivity.MSG_SHOW_IMAGES;
            msg.arg1 = showImagePositions.get(0);
            uiHandler.sendMessage(msg);
        }

    }
}
