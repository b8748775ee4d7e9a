/*
 * Lays out a comic one page at a time in a ViewPager2, where each image fills one page or, when
 * the cache holds two drawables for it, two half pages. pageInfoMap records which image and which
 * half sits at each adapter position. showImage fills that map in around the current page as
 * images arrive from the cache. The page-change callback moves the current page, extends
 * preloading and posts MSG_SHOW_IMAGES to the UI handler for cached neighbours. Image k starts at
 * page 2k+1, and stepping past the first or last page hands over to the previous or next file
 * instead of moving.
 */
package pe.valtatra.aircomicviewer.viewer.pager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.preference.ImageViewPreference;
import pe.valtatra.aircomicviewer.viewer.ImageViewActivity;
import pe.valtatra.aircomicviewer.viewer.PageComicAdapter;
import pe.valtatra.aircomicviewer.viewer.loader.AcsLoader;
import pe.valtatra.aircomicviewer.viewer.loader.BaseImageLoader;
import pe.valtatra.aircomicviewer.vo.PageInfo;
import pe.valtatra.aircomicviewer.vo.PageStatus;

public class OnePageComicPager implements IPager {

    private ViewPager2 viewPager;
    private PageComicAdapter onePageAdapter;
    private BaseImageLoader imageLoader;
    /**
     * Maps adapter page position to the image and half shown there. A NULL status marks a slot
     * whose image is not laid out yet. It is a concurrent map.
     */
    private Map<Integer, PageInfo> pageInfoMap;

    /**
     * Adapter position of the page on screen; every lookup of the current PageInfo keys on it.
     */
    private int currentPagePosition;
    /**
     * Number of images on each side of the current one that are loaded ahead.
     */
    private int preloadImageCount;

    private ImageViewActivity imageViewActivity;
    private ImageViewPreference imageViewPreference;
    private int imageTotalCount;
    private ImageViewActivity.UiHandler uiHandler;
    /**
     * True after the last page change went to a higher position and false after a lower one; it
     * starts true.
     */
    private Boolean pageMoveForward = true;

    public OnePageComicPager(ImageViewActivity imageViewActivity,
                             ViewPager2 viewPager2,
                             int totalImageCount,
                             BaseImageLoader imageLoader,
                             ImageViewPreference imageViewPreference,
                             ImageViewActivity.UiHandler uiHandler) {
        this.imageViewActivity = imageViewActivity;
        this.viewPager = viewPager2;
        this.imageLoader = imageLoader;
        this.imageTotalCount = totalImageCount;
        this.imageViewPreference = imageViewPreference;
        this.uiHandler = uiHandler;

        // An AcsLoader preloads three images on each side, and any other loader preloads one.
        if ((imageLoader instanceof AcsLoader)) {
            preloadImageCount = 3;
        }
        else {
            preloadImageCount = 1;
        }

        pageInfoMap = new ConcurrentHashMap<>();

        // Sets the starting page from the activity's current image, for example image 3 gives page
        // 7.
        setPagePositionFromImagePosition();

        onePageAdapter = new PageComicAdapter(imageViewActivity, totalImageCount, imageViewPreference);
        if (imageViewPreference.isLtr() == false) {
            viewPager2.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        // scrolling value 1 means vertical scrolling
        if(imageViewPreference.getScrolling() == 1) {
            viewPager2.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        }
        viewPager2.setAdapter(onePageAdapter);
        // The callback is registered only after the adapter is set, so its lookups run against the
        // pages built here.
        viewPager2.registerOnPageChangeCallback(new ViewPageChangeCallback(imageViewActivity));
    }

    public Boolean getPageMoveForward() {
        return pageMoveForward;
    }

    public void loadAllImageFile() {
        imageViewActivity.showLoadingDialog();
        // This placeholder lets showImage recognise the first arriving image as the one to lay out
        // around the current page.
        pageInfoMap.put(currentPagePosition, new PageInfo(imageViewActivity.getCurrentImagePosition(), PageStatus.NULL));
        imageViewActivity.loadImage(imageViewActivity.getCurrentImagePosition());

        // Requests the window around the current image, nearest first: with preload 1 and image 5
        // that is 5, 6, then 4. No bounds are checked here.
        for (int i = 1; i <= preloadImageCount; i++) {
            imageViewActivity.loadImage(imageViewActivity.getCurrentImagePosition() + i);
            imageViewActivity.loadImage(imageViewActivity.getCurrentImagePosition() - i);
        }
    }

    public void showView() {
        viewPager.setVisibility(View.VISIBLE);
        // Jumps without animation. The placeholder below resets the current slot, so the next
        // showImage for this image lays its pages out again.
        viewPager.setCurrentItem(currentPagePosition, false);
        PageInfo pageInfo = new PageInfo(imageViewActivity.getCurrentImagePosition(), PageStatus.NULL);
        pageInfoMap.put(currentPagePosition, pageInfo);
    }

    public void hideView() {
        viewPager.setVisibility(View.GONE);
    }

    public void showLoadingDialogOnResume() {
        // Shows the loading dialog while the current page has no entry or is still a NULL
        // placeholder.
        if (pageInfoMap.get(currentPagePosition) == null ||
                pageInfoMap.get(currentPagePosition).getPageStatus() == PageStatus.NULL) {
            imageViewActivity.showLoadingDialog();
        }
    }

    public void clear() {
        onePageAdapter.clear();
    }

    public void imagePositionChanged() {
        // Only recomputes the position and jumps to it; pageInfoMap is left as it is.
        setPagePositionFromImagePosition();
        viewPager.setCurrentItem(currentPagePosition, false);
    }

    public void setLayoutDirection(int layoutDirectionValue) {
        viewPager.setLayoutDirection(layoutDirectionValue);
    }

    public void clearPages() {
        // The map and the adapter are cleared together so that no slot keeps a drawable without
        // its PageInfo, and then every item is redrawn.
        pageInfoMap.clear();
        onePageAdapter.clear();
        onePageAdapter.notifyDataSetChanged();
    }

    public void setPagePositionFromImagePosition() {
        // Leaves a spare slot before every image so a split image can start one page earlier:
        // image 0 gives page 1, and image 4 gives page 9.
        currentPagePosition = imageViewActivity.getCurrentImagePosition()*2 + 1;
    }

    public void setOrientation(int orientation) {
        viewPager.setOrientation(orientation);
    }

    public void showImage(int imagePosition) {
        // Nothing is laid out until the current page has an entry.
        final PageInfo curPageInfo = pageInfoMap.get(currentPagePosition);
        Log.d("alder", "MSG_SHOW_IMAGES imagePos: " + imagePosition + " curPageInfo: " + curPageInfo);
        if (curPageInfo == null)
            return;

        List<Drawable> images = imageLoader.getDrawablesFromCache(imagePosition);
        // In the first case the current placeholder's image has arrived, so that image and both
        // neighbours are laid out around currentPagePosition.
        if (imagePosition == curPageInfo.getImagePosition() &&
                curPageInfo.getPageStatus() == PageStatus.NULL) {
            // First page after the current image: one further for a single page, two for a split
            // image. A split image whose next image already follows the current page was reached
            // backwards, so it starts one page earlier and ends on the current page.
            int nextPagePos = currentPagePosition;
            int firstPagePos = currentPagePosition;
            if (images.size() == 1) {
                Log.d("alder", "putPageInfo image_pos:" + imagePosition + " type: ONE_PAGE"
                        + "currentPagePos: " + this.currentPagePosition);
                putPageInfo(imagePosition, PageStatus.ONE_PAGE, this.currentPagePosition, images.get(0));
                nextPagePos++;
            }
            else {
                PageInfo followingPageInfo = pageInfoMap.get(currentPagePosition + 1);
                // For example, image 3 at page 7, reached backwards with image 4 already at page
                // 8, puts its halves at 6 and 7. Otherwise the halves go to 7 and 8, and the next
                // image starts at 9.
                if (followingPageInfo != null && followingPageInfo.getImagePosition() == imagePosition + 1)
                    firstPagePos--;
                putPageInfo(imagePosition, PageStatus.FIRST_HALF, firstPagePos, images.get(0));
                putPageInfo(imagePosition, PageStatus.SECOND_HALF, firstPagePos + 1, images.get(1));
                nextPagePos = firstPagePos + 2;
            }
            // The seek text is refreshed after the current slot is filled, so it can show the half
            // suffix.
            imageViewActivity.setSeekText();

            // The next image goes at nextPagePos if it is already cached; otherwise a NULL
            // placeholder marks where it will go.
            List<Drawable> nextPages = imageLoader.getDrawablesFromCache(imagePosition+1);
            if (nextPages != null) {
                if (nextPages.size() == 1)
                    putPageInfo(imagePosition+1, PageStatus.ONE_PAGE, nextPagePos, nextPages.get(0));
                else {
                    putPageInfo(imagePosition + 1, PageStatus.FIRST_HALF, nextPagePos, nextPages.get(0));
                    putPageInfo(imagePosition + 1, PageStatus.SECOND_HALF, nextPagePos + 1, nextPages.get(1));
                }
            }
            else {
                putPageInfo(imagePosition+1, PageStatus.NULL, nextPagePos);
            }

            List<Drawable> prevPages = null;
            // For image 0 the cache is not queried for a predecessor, so only a NULL entry is
            // written before the first page.
            if (imagePosition > 0) {
                prevPages = imageLoader.getDrawablesFromCache(imagePosition - 1);
            }

            if (prevPages != null) {
                if (prevPages.size() == 1) {
                    putPageInfo(imagePosition - 1, PageStatus.ONE_PAGE, firstPagePos - 1, prevPages.get(0));
                }
                else {
                    // A split previous image is placed backwards, with its second half right
                    // before the current image: firstPagePos 7 puts the halves at 6 and 5.
                    putPageInfo(imagePosition - 1, PageStatus.SECOND_HALF, firstPagePos - 1, prevPages.get(1));
                    putPageInfo(imagePosition - 1, PageStatus.FIRST_HALF, firstPagePos - 2, prevPages.get(0));
                }
            }
            else {
                putPageInfo(imagePosition-1, PageStatus.NULL, firstPagePos-1);
            }
            imageViewActivity.dismissLoadingDialog();
        }
        else if (curPageInfo.getPageStatus() != PageStatus.NULL) {
            if (imagePosition == curPageInfo.getImagePosition() - 1) {
                int pagePosition = this.currentPagePosition;
                // When the current page is a second half, its first half sits just before it.
                // Current page 7 as SECOND_HALF puts a single previous image at 5, or a split one
                // at 4 and 5.
                if (curPageInfo.getPageStatus() == PageStatus.SECOND_HALF)
                    pagePosition -= 2;
                else
                    pagePosition -= 1;

                if (images.size() == 1)
                    putPageInfo(imagePosition, PageStatus.ONE_PAGE, pagePosition, images.get(0));
                else {
                    putPageInfo(imagePosition, PageStatus.SECOND_HALF, pagePosition, images.get(1));
                    putPageInfo(imagePosition, PageStatus.FIRST_HALF, pagePosition - 1, images.get(0));
                }
            }
            else if (imagePosition == curPageInfo.getImagePosition() + 1) {
                int pagePosition = this.currentPagePosition;
                // A first half has its second half on the next page. Current page 7 as FIRST_HALF
                // puts the next image at 9, or at 9 and 10 if it is split.
                if (curPageInfo.getPageStatus() == PageStatus.FIRST_HALF)
                    pagePosition += 2;
                else
                    pagePosition += 1;

                if (images.size() == 1)
                    putPageInfo(imagePosition, PageStatus.ONE_PAGE, pagePosition, images.get(0));
                else {
                    putPageInfo(imagePosition, PageStatus.FIRST_HALF, pagePosition, images.get(0));
                    putPageInfo(imagePosition, PageStatus.SECOND_HALF, pagePosition + 1, images.get(1));
                }
            }
        }
    }

    /**
     * Gives the 1-based image number, with _1 or _2 for a half: image position 4 shown as its
     * second half gives "5_2".
     */
    public String getSeekBarPageText() {
        String pageText = Integer.toString(imageViewActivity.getCurrentImagePosition() + 1);
        final PageInfo curPageInfo = pageInfoMap.get(currentPagePosition);
        if (curPageInfo != null) {
            if (curPageInfo.getPageStatus() == PageStatus.FIRST_HALF) {
                pageText += "_1";
            }
            else if (curPageInfo.getPageStatus() == PageStatus.SECOND_HALF) {
                pageText += "_2";
            }
        }
        return pageText;
    }

    /**
     * These three calls delegate to ViewPager2's programmatic drag; beginFakeDrag must come before
     * fakeDragBy and endFakeDrag.
     */
    public void beginFakeDrag() {
        viewPager.beginFakeDrag();
    }

    public void endFakeDrag() {
        viewPager.endFakeDrag();
    }

    public void fakeDragBy(float offset) {
        viewPager.fakeDragBy(offset);
    }


    /**
     * Handles each page selection. It checks for file ends, extends the preload window and posts
     * MSG_SHOW_IMAGES for cached neighbours. It then commits currentPagePosition, or snaps back
     * while the old page is still loading.
     */
    public class ViewPageChangeCallback extends ViewPager2.OnPageChangeCallback {
        private Context context;

        ViewPageChangeCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onPageSelected(int pageNo) {
            super.onPageSelected(pageNo);
            Log.d("alder", "onPageSeleted: new: " + pageNo + " cur: " + currentPagePosition);
            // Selecting the page that is already current, for example after a snap back, does
            // nothing.
            if (pageNo == currentPagePosition) {
                return;
            }

            imageViewActivity.checkAndHideSystemBar();
            PageInfo oldPageInfo = pageInfoMap.get(currentPagePosition);
            PageInfo newPageInfo = pageInfoMap.get(pageNo);

            if (pageNo > currentPagePosition) {
                // Leaving the last page of the last image hands over to the next file
                // (finishIntent, or a dialog). The pager stays on the current page.
                if (oldPageInfo.getImagePosition() >= imageTotalCount - 1 &&
                        ( (oldPageInfo.getPageStatus() == PageStatus.ONE_PAGE) ||
                                (oldPageInfo.getPageStatus() == PageStatus.SECOND_HALF) ) ) {
                    if (imageViewPreference.isAutoReadNext()) {
                        imageViewActivity.finishIntent(oldPageInfo.getImagePosition(), ImageViewActivity.INTENT_RESULT_NEXT_FILE);
                    }
                    else {
                        imageViewActivity.showReadNextFileDialog(context, oldPageInfo.getImagePosition(), R.string.dialog_next_file);
                    }
                    // Snaps back to the current page, animated unless the preference removes
                    // scroll animation.
                    viewPager.setCurrentItem(currentPagePosition, !imageViewPreference.isRemoveScrollAnimation());
                    return;
                }
                else if (oldPageInfo.getPageStatus() == PageStatus.ONE_PAGE ||
                        oldPageInfo.getPageStatus() == PageStatus.SECOND_HALF) {
                    // Leaving the end of an image asks the loader for the image just past the
                    // preload window: old image 5 with preload 1 requests 7.
                    Log.d("alder", "onPageSelected requestImage next");
                    imageLoader.requestImage(oldPageInfo.getImagePosition() + preloadImageCount + 1);
                    int newImagePosition = oldPageInfo.getImagePosition() + 1;
                    // An unmapped new page gets a NULL placeholder for the next image, and a
                    // message for that image is posted if it is cached.
                    if (newPageInfo == null) {
                        newPageInfo = new PageInfo(newImagePosition, PageStatus.NULL);
                        pageInfoMap.put(pageNo, newPageInfo);

                        if (imageLoader.containsImage(newImagePosition)) {
                            Log.d("alder", "onPageSelected MSG_SHOW_IMAGES 1 pos: " + newImagePosition);
                            Message msg = new Message();
                            msg.what = ImageViewActivity.MSG_SHOW_IMAGES;
                            msg.arg1 = newImagePosition;
                            uiHandler.sendMessage(msg);
                        }
                    }
                }

                // If the new page ends its image and nothing is mapped after it, the following
                // image is posted when cached, so the next page is ready.
                if (newPageInfo != null &&
                        (
                                newPageInfo.getPageStatus() == PageStatus.ONE_PAGE ||
                                        newPageInfo.getPageStatus() == PageStatus.SECOND_HALF
                        ) && pageInfoMap.get(pageNo + 1) == null) {
                    if (imageLoader.containsImage(newPageInfo.getImagePosition() + 1)) {
                        Log.d("alder", "onPageSelected MSG_SHOW_IMAGES 2 pos: " + (newPageInfo.getImagePosition() + 1));
                        Message msg = new Message();
                        msg.what = ImageViewActivity.MSG_SHOW_IMAGES;
                        msg.arg1 = newPageInfo.getImagePosition() + 1;
                        uiHandler.sendMessage(msg);
                    }
                }

                pageMoveForward = true;
            }
            if (pageNo < currentPagePosition) {
                // Mirror of the forward end check, for the previous file.
                if (oldPageInfo.getImagePosition() == 0 &&
                        (oldPageInfo.getPageStatus() == PageStatus.ONE_PAGE ||
                                oldPageInfo.getPageStatus() == PageStatus.FIRST_HALF)) {
                    if (imageViewPreference.isAutoReadNext()) {
                        imageViewActivity.finishIntent(oldPageInfo.getImagePosition(), ImageViewActivity.INTENT_RESULT_PREVIOUS_FILE);
                    }
                    else {
                        imageViewActivity.showReadPrevFileDialog(context, oldPageInfo.getImagePosition(), R.string.dialog_previous_file);
                    }
                    viewPager.setCurrentItem(currentPagePosition, !imageViewPreference.isRemoveScrollAnimation());
                    return;
                }
                else if (oldPageInfo.getPageStatus() == PageStatus.ONE_PAGE ||
                        oldPageInfo.getPageStatus() == PageStatus.FIRST_HALF) {
                    Log.d("alder", "onPageSelected requestImage prev");
                    // Leaving the start of an image requests the image two before the old one: old
                    // image 5 requests 3. The new page maps to image 4.
                    imageLoader.requestImage(oldPageInfo.getImagePosition() - 2);
                    int newImagePosition = oldPageInfo.getImagePosition() - 1;
                    if (newPageInfo == null) {
                        Log.d("alder", "put new PageInfo with NULL pos: " + pageNo);
                        newPageInfo = new PageInfo(newImagePosition, PageStatus.NULL);
                        pageInfoMap.put(pageNo, newPageInfo);
                        if (imageLoader.containsImage(newImagePosition)) {
                            Log.d("alder", "onPageSelected MSG_SHOW_IMAGES 3 pos: " + newImagePosition);
                            Message msg = new Message();
                            msg.what = ImageViewActivity.MSG_SHOW_IMAGES;
                            msg.arg1 = newImagePosition;
                            uiHandler.sendMessage(msg);
                        }
                    }
                }
                // Mirrors the forward check: if the new page starts its image and nothing is
                // mapped before it, the preceding image is posted when cached.
                if (newPageInfo != null &&
                        (
                                newPageInfo.getPageStatus() == PageStatus.ONE_PAGE ||
                                        newPageInfo.getPageStatus() == PageStatus.FIRST_HALF
                        ) && pageInfoMap.get(pageNo - 1) == null) {
                    if (imageLoader.containsImage(newPageInfo.getImagePosition() - 1)) {
                        Log.d("alder", "onPageSelected MSG_SHOW_IMAGES 4 pos: " + (newPageInfo.getImagePosition() - 1));
                        Message msg = new Message();
                        msg.what = ImageViewActivity.MSG_SHOW_IMAGES;
                        msg.arg1 = newPageInfo.getImagePosition() - 1;
                        uiHandler.sendMessage(msg);
                    }
                }
                pageMoveForward = false;
            }
            // Reads the selected slot again, so it includes any placeholder put above.
            PageInfo selectedPageInfo = pageInfoMap.get(pageNo);
            // When the target has no entry and the old page is still loading, the pager is sent
            // back and the loading dialog is shown.
            if (selectedPageInfo == null && oldPageInfo.getPageStatus() == PageStatus.NULL) {
                viewPager.setCurrentItem(currentPagePosition, false);
                imageViewActivity.showLoadingDialog();
                return;
            }

            // Commits the move, and the activity's image position follows the image mapped at the
            // new page.
            currentPagePosition = pageNo;
            imageViewActivity.setCurrentImagePosition(selectedPageInfo.getImagePosition());

            // A placeholder page keeps the dialog up, and its image is posted at once if the
            // loader already holds it.
            if (selectedPageInfo.getPageStatus() == PageStatus.NULL) {
                imageViewActivity.showLoadingDialog();

                if (imageLoader.containsImage(selectedPageInfo.getImagePosition())) {
                    Log.d("alder", "onPageSelected MSG_SHOW_IMAGES 5 pos: " + selectedPageInfo.getImagePosition());
                    Message msg = new Message();
                    msg.what = ImageViewActivity.MSG_SHOW_IMAGES;
                    msg.arg1 = selectedPageInfo.getImagePosition();
                    uiHandler.sendMessage(msg);
                }
            }
            imageViewActivity.setSeekText();
        }
    }

    /**
     * Records a slot without a drawable; this is used for NULL placeholders.
     */
    private void putPageInfo(int imagePosition, PageStatus pageStatus, int pagePosition) {
        putPageInfo(imagePosition, pageStatus, pagePosition, null);
    }

    /**
     * Always replaces the map entry at pagePosition, but the adapter item is updated and redrawn
     * only when a drawable is given.
     */
    private void putPageInfo(int imagePosition, PageStatus pageStatus, int pagePosition, Drawable drawable) {
        Log.d("alder", "putPageInfo imagePos: " + imagePosition
                + " pageStatus: " + pageStatus
                + " targetPagePos: " + pagePosition
                + " drawable: " + drawable);
        PageInfo pageInfo = new PageInfo(imagePosition, pageStatus);
        pageInfoMap.put(pagePosition, pageInfo);
        if (drawable != null) {
            onePageAdapter.putImage(pagePosition, drawable);
            onePageAdapter.notifyItemChanged(pagePosition);
        }
    }
}
