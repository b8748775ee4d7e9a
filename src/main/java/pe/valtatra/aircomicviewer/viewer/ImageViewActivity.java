/*
 * Full-screen comic and image viewer. It reads the launching intent into a ViewerIntentParam and
 * creates one image loader: AcsLoader when a server id is present, ZipLoader or RarLoader for
 * local archives, and SdcardLoader for local folders. It then builds three pagers over that loader
 * and shows exactly one of them, curPager, chosen from the scrolling and page preferences. Loaders
 * and pagers report back through UiHandler messages that show a page, reload every page or display
 * a toast. currentImagePosition is the single index that the seek bar, the menu actions, the saved
 * instance state and the reading-history row in onPause all work from.
 */
package pe.valtatra.aircomicviewer.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.room.Room;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Locale;

import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.db.History;
import pe.valtatra.aircomicviewer.db.HistoryDao;
import pe.valtatra.aircomicviewer.db.HistoryDatabase;
import pe.valtatra.aircomicviewer.db.Server;
import pe.valtatra.aircomicviewer.db.ServerDatabase;
import pe.valtatra.aircomicviewer.list_items.FileItem;
import pe.valtatra.aircomicviewer.preference.ImageViewPreference;
import pe.valtatra.aircomicviewer.preference.ImageViewPreferenceActivity;
import pe.valtatra.aircomicviewer.viewer.loader.AcsLoader;
import pe.valtatra.aircomicviewer.viewer.loader.BaseImageLoader;
import pe.valtatra.aircomicviewer.viewer.loader.RarLoader;
import pe.valtatra.aircomicviewer.viewer.loader.SdcardLoader;
import pe.valtatra.aircomicviewer.viewer.loader.ZipLoader;
import pe.valtatra.aircomicviewer.viewer.pager.DoublePageComicPager;
import pe.valtatra.aircomicviewer.viewer.pager.IPager;
import pe.valtatra.aircomicviewer.viewer.pager.OnePageComicPager;
import pe.valtatra.aircomicviewer.viewer.pager.WebtoonPager;
import pe.valtatra.aircomicviewer.vo.AcsSetting;
import pe.valtatra.aircomicviewer.vo.ViewerIntentParam;

public class ImageViewActivity extends AppCompatActivity {
    /**
     * Message codes handled by UiHandler. MSG_SHOW_IMAGES carries the image index in arg1,
     * MSG_LOAD_IMAGE_ALL carries nothing, and MSG_TOAST carries the text in obj.
     */
    public static final int MSG_SHOW_IMAGES = 0;
    public static final int MSG_LOAD_IMAGE_ALL = 1;
    public static final int MSG_TOAST = 2;
    public static final int NUM_OF_NETWORK_NEXT_PAGE = 4;

    public static final int START_ACTIVITY_IMAGE = 0;
    public static final int START_ACTIVITY_COMPRESSED_IMAGE = 1;
    /**
     * Request code for the preference screen, matched in onActivityResult.
     */
    private static final int START_ACTIVITY_PREFERENCE = 2;
    /**
     * Result codes passed to setResult by finishIntent, so the calling screen can tell whether to
     * stay on this file or move to the next or previous one.
     */
    public static final int INTENT_RESULT_CURRENT_FILE = 0;
    public static final int INTENT_RESULT_NEXT_FILE = 1;
    public static final int INTENT_RESULT_PREVIOUS_FILE = 2;
    public static final int INTENT_RESULT_PREFERENCE = 3;

    private BaseImageLoader imageLoader;

    private ImageViewPreference imageViewPreference;
    private Toolbar toolbar;
    private ConstraintLayout menuLayout;

    /**
     * Zero-based index of the image in view. With 10 images it ranges over 0 to 9, and the seek
     * bar progress uses the same numbering.
     */
    private int currentImagePosition;
    private String imageTitle;
    private int displayWidth;
    /**
     * Includes the navigation bar height (see getDisplayWidthHeight) and is used as the fake-drag
     * distance in vertical scrolling mode.
     */
    private int displayHeight;
    private String appVersion;

    private TextView seekText;
    private SeekBar seekBar;

    private UiHandler uiHandler;

    /**
     * Armed by the first back press and cleared by a task posted two seconds later. A back press
     * while it is set finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce;

    /**
     * The pager in view. The other two stay hidden, and page clearing, loading, seeking and fake
     * drags all go through this reference, so it must be reassigned whenever the scrolling or page
     * mode changes.
     */
    private IPager curPager;
    private OnePageComicPager onePageComicPager;
    private DoublePageComicPager doublePageComicPager;
    private WebtoonPager webtoonPager;

    private ViewerIntentParam viewerIntentParam;

    private ProgressBar progressBar;

    public void setCurrentImagePosition(int currentImagePosition) {
        this.currentImagePosition = currentImagePosition;
    }

    public int getCurrentImagePosition() {
        return currentImagePosition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview_main);

        // Display size is read first because the AcsLoader constructor below receives it.
        getDisplayWidthHeight();
        getAppVersion();

        doubleBackToExitPressedOnce = false;
        menuLayout = findViewById(R.id.menu_layout);
        progressBar = findViewById(R.id.image_progress_bar);
        // Opened only to look up the server row for this session. It is closed again once the
        // loader exists, and main-thread queries are enabled because the lookup runs synchronously
        // here.
        ServerDatabase serverDatabase = Room.databaseBuilder(getApplicationContext(), ServerDatabase.class, "server")
                .allowMainThreadQueries()
                .build();

        uiHandler = new UiHandler();
        setViewerIntentParam();
        // Must follow setViewerIntentParam, because the start index comes from the intent.
        currentImagePosition = viewerIntentParam.getImageStartPosition();
        setImageTitle();

        imageViewPreference = new ImageViewPreference(this);
        // Saved preferences are loaded before the intent's direction override is applied, so the
        // override wins. savePreference in onPause then stores it along with everything else.
        imageViewPreference.loadPreference();
        //screen orientation
        setRequestedOrientation(imageViewPreference.getScreenOrientation());
        if(viewerIntentParam.getPageLtr() != null) imageViewPreference.setLtr(viewerIntentParam.getPageLtr());

        // image loader creating...
        if(viewerIntentParam.getServerId() != null) {
            Server server = serverDatabase.serverDao().findById(viewerIntentParam.getServerId());
            AcsSetting acsSetting = new AcsSetting(server.getAddress(), server.getPort(), server.getUser(), server.getPassword());
            imageLoader = new AcsLoader(this, uiHandler, imageViewPreference, viewerIntentParam, findViewById(R.id.imageFrame), viewerIntentParam.getImageType() == FileItem.TYPE_COMPRESSED, acsSetting, appVersion, displayWidth, displayHeight);
        } else {
            if(viewerIntentParam.getImageType() == FileItem.TYPE_COMPRESSED) {
                int fileFormat = FileItem.getCompressedType(viewerIntentParam.getImagePath());
                if (fileFormat == FileItem.TYPE_COMPRESSED_ZIP) {
                    imageLoader = new ZipLoader(this, uiHandler, imageViewPreference, viewerIntentParam, findViewById(R.id.imageFrame), viewerIntentParam.getImagePath());
                } else if (fileFormat == FileItem.TYPE_COMPRESSED_RAR) {
                    imageLoader = new RarLoader(this, uiHandler, imageViewPreference, viewerIntentParam, findViewById(R.id.imageFrame), viewerIntentParam.getImagePath());
                }
            } else {
                imageLoader = new SdcardLoader(this, uiHandler, imageViewPreference, viewerIntentParam, findViewById(R.id.imageFrame));
            }
        }
        // The loader has already copied the server settings into AcsSetting, so the database is no
        // longer needed.
        serverDatabase.close();

        // Pager creating
        onePageComicPager = new OnePageComicPager(this, findViewById(R.id.viewPager), viewerIntentParam.getImageTotalCount(), imageLoader, imageViewPreference, uiHandler);
        doublePageComicPager = new DoublePageComicPager(this, findViewById(R.id.doublePageViewPager), viewerIntentParam.getImageTotalCount(), imageLoader, imageViewPreference, uiHandler);
        webtoonPager = new WebtoonPager(this, findViewById(R.id.recycler_view), viewerIntentParam.getImageTotalCount(), imageLoader);

        // Scrolling value 2 is webtoon mode and takes priority over the page layout. Page values 2
        // and 3 are the two merging layouts and need the double-page pager, and every other value
        // uses the one-page pager. For example, scrolling 0 with page 3 selects
        // doublePageComicPager.
        if(imageViewPreference.getScrolling() == 2) {
            curPager = webtoonPager;
            onePageComicPager.hideView();
            doublePageComicPager.hideView();
            webtoonPager.showView();
        } else if(imageViewPreference.getPage() == 2 || imageViewPreference.getPage() == 3) {
            curPager = doublePageComicPager;
            webtoonPager.hideView();
            onePageComicPager.hideView();
            doublePageComicPager.showView();
        } else {
            curPager = onePageComicPager;
            webtoonPager.hideView();
            doublePageComicPager.hideView();
            onePageComicPager.showView();
        }

        // seekbar, seekText
        seekText = findViewById(R.id.seek_text);
        // The seek bar is set up before the seek text, because setSeekText also writes seekBar's
        // progress and would fail on a null field.
        setSeekBar();
        setSeekText();

        // toolbar setting
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(imageTitle);
        toolbar.setTitleMarginStart(32);
        setSupportActionBar(toolbar);
        // The viewer starts with the menu and toolbar hidden, and hides the system bars too when
        // the preference asks for it.
        hideMenuUI();

        //padding with window inset
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            menuLayout.setOnApplyWindowInsetsListener((v, insets) -> {
                v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
                return insets;
            });
        } else {
            //padding with space view
            findViewById(R.id.topSpace).setMinimumHeight(getStatusBarHeight());
            findViewById(R.id.bottomSpace).setMinimumHeight(getNavigationBarHeight());
        }
    }

    private void setSeekBar() {
        seekBar = findViewById(R.id.seekBar);
        // The maximum is count minus one, so progress equals the zero-based image index. With 10
        // images the range is 0 to 9, and the label shows progress plus one, giving 1 to 10.
        seekBar.setMax(viewerIntentParam.getImageTotalCount() - 1);
        seekBar.incrementProgressBy(1);
        seekBar.setProgress(currentImagePosition);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // State kept across one drag: the index when the touch began and the last progress
            // reported.
            int startImagePosition, finalImagePosition;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                finalImagePosition = progress;
                // While dragging, only the label follows the thumb. The pager does not move until
                // the touch ends.
                if(progress != currentImagePosition) {
                    seekText.setText(String.format(Locale.getDefault(),"%d / %d", progress + 1, viewerIntentParam.getImageTotalCount()));
                    seekBar.setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startImagePosition = currentImagePosition;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("hong", "onStopTrackingTouch start: "+startImagePosition+" final: "+finalImagePosition);
                // A drag that ends where it started does nothing, so touching the thumb without
                // moving it does not clear and reload the pages.
                if(finalImagePosition == startImagePosition) {
                    return;
                }
                // Pages are dropped before the index changes. imagePositionChanged then moves the
                // pager to the new index, and loadAllImageFile requests the images it needs.
                clearPages();
                currentImagePosition = finalImagePosition;
                curPager.imagePositionChanged();
                loadAllImageFile();
            }
        });
    }

    private void setViewerIntentParam() {
        Intent cIntent = getIntent();
        // FILE_TYPE, IMAGE_TOTAL_NUMBER and IMAGE_POSITION are unboxed to int, so the caller must
        // supply all three. SERVER_ID may be missing, in which case it is null and means local
        // storage.
        viewerIntentParam = new ViewerIntentParam((int)cIntent.getExtras().get("FILE_TYPE"),
                (String)cIntent.getExtras().get("IMAGE_PATH"),
                (int)cIntent.getExtras().get("IMAGE_TOTAL_NUMBER"),
                (int)cIntent.getExtras().get("IMAGE_POSITION"),
                (Long) cIntent.getExtras().get("SERVER_ID"));
        // One trailing '/' or '\' is removed, so "/sdcard/comics/vol1/" becomes
        // "/sdcard/comics/vol1". The title, the loaders and the history row then all see a path
        // without a trailing separator.
        if (viewerIntentParam.getImagePath().charAt(viewerIntentParam.getImagePath().length() - 1) == '/' || viewerIntentParam.getImagePath().charAt(viewerIntentParam.getImagePath().length() - 1) == '\\') {
            viewerIntentParam.setImagePath(viewerIntentParam.getImagePath().substring(0, viewerIntentParam.getImagePath().length() - 1));
        }
        // Direction is optional. When it is absent, pageLtr stays null and onCreate keeps the
        // saved preference.
        if(cIntent.getExtras().containsKey("DIRECTION_LTR")){
            viewerIntentParam.setPageLtr((Boolean) cIntent.getExtras().get("DIRECTION_LTR"));
        }
    }

    /**
     * If the lookup throws, appVersion stays null. It is only passed on to AcsLoader.
     */
    private void getAppVersion() {
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {}
    }

    private void getDisplayWidthHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayWidth = displayMetrics.widthPixels;
        // getMetrics can leave out the navigation bar, so its height is added back. The result is
        // the fake-drag distance for vertical paging.
        displayHeight = displayMetrics.heightPixels + getNavigationBarHeight();
    }

    private int getStatusBarHeight() {
        int result = 0;
        // The platform dimension is looked up by name. An identifier of 0 means it was not found,
        // and the method then returns 0 instead of reading a resource.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_actionbar, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_image_direction);
        menuItem.setIcon(imageViewPreference.isLtr() ? R.drawable.ic_arrow_forward_white_24dp : R.drawable.ic_arrow_back_white_24dp);
        menuItem = menu.findItem(R.id.menu_image_page);
        // Page values 0 to 3 each have their own title. Any other value shows the no-split,
        // no-merge label.
        switch (imageViewPreference.getPage()) {
            case 0:
                menuItem.setTitle(R.string.menu_page_no_split_merging);
                break;
            case 1:
                menuItem.setTitle(R.string.menu_page_splitting_double_wide_pages);
                break;
            case 2:
                menuItem.setTitle(R.string.menu_page_merging_two_pages_1_23);
                break;
            case 3:
                menuItem.setTitle(R.string.menu_page_merging_two_pages_12_34);
                break;
            default:
                menuItem.setTitle(R.string.menu_page_no_split_merging);
                break;
        }
        menuItem = menu.findItem(R.id.menu_image_scroll);
        int resourceId = -1;
        if(imageViewPreference.getScrolling() == 0){ resourceId = R.string.scrolling_page_horizontal;
        }else if(imageViewPreference.getScrolling() == 1){ resourceId = R.string.scrolling_page_vertical; }
        else if(imageViewPreference.getScrolling() == 2){ resourceId = R.string.scrolling_webtoon; }
        menuItem.setTitle(resourceId);

        // Direction, page layout and scaling have no effect in webtoon mode, so those items are
        // hidden there.
        hideMenuItemIfWebtoonScrolling(menu.findItem(R.id.menu_image_direction));
        hideMenuItemIfWebtoonScrolling(menu.findItem(R.id.menu_image_page));
        hideMenuItemIfWebtoonScrolling(menu.findItem(R.id.menu_image_scale));

        return super.onCreateOptionsMenu(menu);
    }

    private void hideMenuItemIfWebtoonScrolling(MenuItem item) {
        item.setVisible(imageViewPreference.getScrolling() != 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Flipping direction changes the layout direction of only the two ViewPager-based
            // pagers. It drops their pages and the loader's image cache, then reloads, so pages
            // are rebuilt in the new reading order.
            case R.id.menu_image_direction: {
                imageViewPreference.setLtr(!imageViewPreference.isLtr());
                if(imageViewPreference.isLtr()) {
                    setLtrOnComicPagers(View.LAYOUT_DIRECTION_LTR);
                } else {
                    setLtrOnComicPagers(View.LAYOUT_DIRECTION_RTL);
                }
                clearPages();
                imageLoader.clearImageCache();
                loadAllImageFile();
                supportInvalidateOptionsMenu();
                Toast toast = Toast.makeText(this, (imageViewPreference.isLtr()) ? R.string.direction_right : R.string.direction_left, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            }
            case R.id.menu_image_page:
                setPage();
                break;
            case R.id.menu_image_scale:
                setScaling();
                break;
            case R.id.menu_image_scroll:
                setScrolling();
                break;
            // Reload drops the pages and everything the loader has cached, so every image is
            // fetched again.
            case R.id.menu_image_reload:
                clearPages();
                imageLoader.clearCache();
                loadAllImageFile();
                break;
            case R.id.menu_image_setting:
                startActivityForResult(new Intent(getBaseContext(), ImageViewPreferenceActivity.class), START_ACTIVITY_PREFERENCE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The webtoon pager takes no layout direction, so only the two comic pagers are updated.
     */
    void setLtrOnComicPagers(int layoutDirection) {
        onePageComicPager.setLayoutDirection(layoutDirection);
        doublePageComicPager.setLayoutDirection(layoutDirection);
    }

    /**
     * Picking an item writes the preference at once. Cancel restores the value captured when the
     * dialog opened, and OK compares the current value with that original to decide whether
     * anything needs rebuilding.
     */
    private void setPage(){
        String items[] = {
                getString(R.string.menu_page_no_split_merging),
                getString(R.string.menu_page_splitting_double_wide_pages),
                getString(R.string.menu_page_merging_two_pages_1_23),
                getString(R.string.menu_page_merging_two_pages_12_34)};
        final int originalPage = imageViewPreference.getPage();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.menu_page))
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    if(imageViewPreference.getPage() != originalPage) {
                        imageLoader.clearCache();
                        curPager.clear();
                        curPager.hideView();
                        // Values 0 and 1 use the one-page pager and values 2 and 3 the double-page
                        // pager. A change between 0 and 1 keeps the same pager, but it is still
                        // cleared and repositioned for the new layout.
                        if(isOnePagePager(imageViewPreference.getPage())) {
                            curPager = onePageComicPager;
                        } else {
                            curPager = doublePageComicPager;
                        }
                        // The newly chosen pager drops the pages of its last layout and computes
                        // its page from currentImagePosition before it is shown.
                        clearPages();
                        curPager.setPagePositionFromImagePosition();
                        curPager.showView();
                        loadAllImageFile();
                        supportInvalidateOptionsMenu();
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> imageViewPreference.setPage(originalPage))
                .setSingleChoiceItems(items, originalPage, (dialog, which) -> imageViewPreference.setPage(which))
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The loader is closed and preferences are saved every time the activity pauses. onResume
        // asks the loader to load again afterwards.
        dismissLoadingDialog();
        imageLoader.close();
        imageViewPreference.savePreference();
        // History is written only when the loader holds at least one image name, because the row
        // stores the file name at the current index.
        if(imageLoader.getImageFilenameSize() > 0) {
            HistoryDatabase historyDatabase = Room.databaseBuilder(getApplicationContext(), HistoryDatabase.class, "history")
                    .allowMainThreadQueries()
                    .build();
            HistoryDao historyDao = historyDatabase.historyDao();

            History history;
            // The lookup is keyed on path, type and server. The same path read locally and read
            // from a server are therefore separate history entries.
            if(viewerIntentParam.getServerId() == null) {
                history = historyDao.findByPathTypeNullServerId(viewerIntentParam.getImagePath(), viewerIntentParam.getImageType());
            } else {
                history = historyDao.findByPathTypeServerId(viewerIntentParam.getImagePath(), viewerIntentParam.getImageType(), viewerIntentParam.getServerId());
            }

            // For a book not yet in history, reaching 20 rows reuses the oldest row instead of
            // adding one, which keeps the table at 20. For example, with 20 rows stored, opening a
            // new book overwrites the oldest row's fields, and that row keeps its id so it goes
            // through update.
            if(history == null) {
                if(historyDao.getAllCount() >= 20) {
                    history = historyDao.getOldest();
                } else {
                    history = new History();
                }
            }

            history.setCurPage(currentImagePosition);
            history.setFilename(imageLoader.getImageFilename(currentImagePosition));
            history.setPath(viewerIntentParam.getImagePath());
            history.setModifiedTime(System.currentTimeMillis());
            history.setLtr(imageViewPreference.isLtr());
            history.setServerId(viewerIntentParam.getServerId());
            history.setTotalPage(viewerIntentParam.getImageTotalCount());
            history.setType(viewerIntentParam.getImageType());

            // A newly created History is inserted. A row returned by the DAO is updated in place.
            if(history.getId() == null) {
                historyDao.insert(history);
            } else {
                historyDao.update(history);
            }
            historyDatabase.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Webtoon mode skips the loader's initial load request. The other modes send it again,
        // since onPause closed the loader.
        curPager.showLoadingDialogOnResume();
        if(imageViewPreference.getScrolling() == 2){    //webtoon scrolling
            return;
        }
        imageLoader.sendInitLoadImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pages and caches are cleared while the loader still exists, and only then is it
        // released.
        clearAll();
        imageLoader.release();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("hong" ,"onRestoreInstanceState");
        // This runs after onCreate, so curPager exists and can recompute its page from the
        // restored index and move there, over the item that the pager restored on its own.
        currentImagePosition = savedInstanceState.getInt("imagePosition");
        curPager.imagePositionChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("hong" ,"onSaveInstanceState");
        // Saving the index lets a recreated activity come back to the same image instead of the
        // intent's start position, which onCreate reads first.
        outState.putInt("imagePosition", currentImagePosition);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == START_ACTIVITY_PREFERENCE) {
            // After the preference screen closes, preferences and orientation are reread. When
            // that screen flagged a reload, pages and caches are cleared so onResume loads them
            // again, and the flag is reset so this happens only once.
            imageViewPreference.loadPreferenceInActivity();
            setRequestedOrientation(imageViewPreference.getScreenOrientation());
            if(imageViewPreference.isNeedReloadImages()) {
                clearAll();
                imageViewPreference.setNeedReloadImages(false);
            }
        }
    }

    /**
     * Scaling 0 fits the whole screen and 1 fits the width. Other choices are ignored, and OK
     * reloads only when the value differs from the one at opening.
     */
    private void setScaling() {
        final String items[] = {getString(R.string.dialog_scaling_fit_screen), getString(R.string.dialog_scaling_fit_width)};
        final int originalScaling = imageViewPreference.getScaling();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_scaling_title))
                .setPositiveButton("OK", (dialog, which) -> {
                    if(imageViewPreference.getScaling() != originalScaling) {
                        clearPages();
                        imageLoader.clearCache();
                        loadAllImageFile();
                    }
                    dialog.dismiss();
                })
                .setNegativeButton("Cancel", (dialog, which) -> imageViewPreference.setScaling(originalScaling))
                .setSingleChoiceItems(items, imageViewPreference.getScaling(), (dialog, which) -> {
                    if(which == 0) {
                        imageViewPreference.setScaling(0);
                    } else if(which == 1) {
                        imageViewPreference.setScaling(1);
                    }
                })
                .show();
    }

    /**
     * Only a change into or out of webtoon mode swaps the pager and reloads. A switch between
     * horizontal (0) and vertical (1) keeps the current pager and only changes orientation. For
     * example, moving from webtoon to horizontal with page 0 selects onePageComicPager, reloads
     * it, then sets both comic pagers to horizontal.
     */
    private void setScrolling() {
        final String[] items = {getString(R.string.scrolling_page_horizontal), getString(R.string.scrolling_page_vertical), getString(R.string.scrolling_webtoon)};
        final int originalScrolling = imageViewPreference.getScrolling();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.menu_scrolling))
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    if(imageViewPreference.getScrolling() == originalScrolling) {
                        return;
                    }
                    if(imageViewPreference.getScrolling() == 2 || originalScrolling == 2) {
                        imageLoader.clearCache();
                        curPager.clear();
                        curPager.hideView();
                        if(imageViewPreference.getScrolling() == 2) {
                            curPager = webtoonPager;
                        } else if(isOnePagePager(imageViewPreference.getPage())) {
                            curPager = onePageComicPager;
                        } else {
                            curPager = doublePageComicPager;
                        }
                        clearPages();
                        curPager.setPagePositionFromImagePosition();
                        curPager.showView();
                        loadAllImageFile();
                    }

                    // Both comic pagers receive the orientation, so a later page-layout switch to
                    // the other pager keeps it.
                    if(imageViewPreference.getScrolling() != 2) {
                        if (imageViewPreference.getScrolling() == 1) {
                            onePageComicPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
                            doublePageComicPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
                        } else if (imageViewPreference.getScrolling() == 0) {
                            onePageComicPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
                            doublePageComicPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
                        }
                    }
                    supportInvalidateOptionsMenu();
                })
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> imageViewPreference.setScrolling(originalScrolling))
                .setSingleChoiceItems(items, imageViewPreference.getScrolling(), (dialog, which) -> imageViewPreference.setScrolling(which))
                .show();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume key releases are consumed exactly when onKeyDown uses the volume keys for paging.
        return imageViewPreference.isUseVolumeForNavigationPages() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the loading indicator is visible, back only hides it and shows the menu. Otherwise
        // back goes through the double-press exit, and with volume navigation on, volume up acts
        // as a left tap and volume down as a right tap.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (dismissLoadingDialog()) {
                showMenuUI();
                return true;
            }
            doubleClickExit();
        }else if (imageViewPreference.isUseVolumeForNavigationPages()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                clickLeft();
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                clickRight();
            }
            return true;
        }
        return false;
    }

    /**
     * Drops the pages and the loader's caches, so the next resume loads the images again.
     */
    private void clearAll() {
        clearPages();
        imageLoader.clearCache();
    }

    /**
     * The launching intent is reused as the result, so its other extras go back along with the
     * updated IMAGE_POSITION and the trimmed IMAGE_PATH.
     */
    public void finishIntent(int imagePosition, int intentResultType) {
        Intent intent = getIntent();
        intent.putExtra("IMAGE_POSITION", imagePosition);
        intent.putExtra("IMAGE_PATH", viewerIntentParam.getImagePath());
        setResult(intentResultType, intent);
        finish();
    }

    public void toogleShowUI() {
        Log.d("hong" ,"toogleShowUI");
        if(menuLayout.getVisibility() == View.VISIBLE) {
            hideMenuUI();
        } else {
            showMenuUI();
        }
    }

    private void clearPages() {
        curPager.clearPages();
    }

    public void loadImage(int nextPos) {
        // Indices outside 0 to count minus one are ignored. A cached image is shown only when it
        // is within one of the current index: with the current index at 5, cached images 4, 5 and
        // 6 are shown and a cached 7 is left alone. An uncached index is always requested from the
        // loader.
        if(nextPos >= 0 && nextPos < viewerIntentParam.getImageTotalCount()) {
            if(imageLoader.containsImage(nextPos)) {
                Log.d("hong" ,"loadImage cache contains pos:" + nextPos);
                if(nextPos >= (currentImagePosition-1) && nextPos <= (currentImagePosition+1)) {
                    Log.d("hong", "loadImage MSG_SHOW_IMAGES 1 pos: " + nextPos);
                    Message msg = new Message();
                    msg.what = MSG_SHOW_IMAGES;
                    msg.arg1 = nextPos;
                    uiHandler.sendMessage(msg);
                }
            } else {
                Log.d("hong", "loadImage request pos:" + nextPos);
                imageLoader.requestImage(nextPos);
            }
        }
    }

    /**
     * The title is the text after the last '/', or after the last '\' when there is no '/'. If
     * neither exists, lastIndexOf returns -1 and the whole path becomes the title. For example,
     * "C:\books\a.zip" gives "a.zip".
     */
    private void setImageTitle() {
        int titleIndex = viewerIntentParam.getImagePath().lastIndexOf('/');
        if(titleIndex == -1) {
            titleIndex = viewerIntentParam.getImagePath().lastIndexOf('\\');
            imageTitle = viewerIntentParam.getImagePath().substring(titleIndex + 1);
        } else {
            imageTitle = viewerIntentParam.getImagePath().substring(titleIndex + 1);
        }
    }

    public void setSeekText() {
        // The page label comes from the current pager, and the seek bar is moved to
        // currentImagePosition so both stay in sync after a page change.
        String seekStr = curPager.getSeekBarPageText() + " / " + viewerIntentParam.getImageTotalCount();
        seekText.setText(seekStr);
        seekBar.setProgress(currentImagePosition);
    }

    private void loadAllImageFile() {
        Log.d("hong", "loadAllImageFile");
        curPager.loadAllImageFile();
    }

    /**
     * The first press arms the flag and shows a toast. A second press within two seconds finishes
     * with the current-file result.
     */
    private void doubleClickExit() {
        if(doubleBackToExitPressedOnce) {
            finishIntent(currentImagePosition, INTENT_RESULT_CURRENT_FILE);
        }
        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getText(R.string.back_press), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);

    }

    /**
     * The progress bar serves as the loading dialog, and its visibility is the only state that the
     * show, dismiss and query methods use.
     */
    public void showLoadingDialog() {
        if(!isShowingLoadingDialog()) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void clickNext() {
        // Confirms before leaving this file. Both this and clickPrev pass the webtoon wording of
        // the prompt.
        showReadNextFileDialog(this, currentImagePosition, R.string.dialog_webtoon_next_file);
    }

    public void clickPrev() {
        showReadPrevFileDialog(this, currentImagePosition, R.string.dialog_webtoon_previous_file);
    }

    /**
     * The dialog cannot be cancelled, so only Yes or No closes it. Yes finishes with
     * INTENT_RESULT_NEXT_FILE and the given index.
     */
    public void showReadNextFileDialog(Context context, int imagePosition, int dialogMessage){
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    finishIntent(imagePosition, INTENT_RESULT_NEXT_FILE);
                })
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Same as the next-file prompt, but Yes finishes with INTENT_RESULT_PREVIOUS_FILE.
     */
    public void showReadPrevFileDialog(Context context, int imagePosition, int dialogMessage){
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    finishIntent(imagePosition, INTENT_RESULT_PREVIOUS_FILE);
                })
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Returns whether the indicator was visible, which onKeyDown uses to decide whether back only
     * hides it.
     */
    public boolean dismissLoadingDialog() {
        if(isShowingLoadingDialog()) {
            progressBar.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public boolean isShowingLoadingDialog() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    private void hideMenuUI() {
        if(imageViewPreference.isHideStatusAndNavigationBar()) {
            hideStatusAndNavigationBar();
        }
        menuLayout.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
    }

    private void hideStatusAndNavigationBar() {
        // Immersive flags hide both system bars. The LAYOUT flags keep the content laid out under
        // them, so showing or hiding the bars does not resize the page. Below API 19 nothing
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void showMenuUI() {
        // Shows the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // The LAYOUT flags are kept so the content does not shift when the bars return.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        menuLayout.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
    }

    public void clickLeft() {
        Log.d("hong" ,"clickLeft");
        // Ignored while loading and in webtoon mode, which has no fake drag. The drag covers the
        // screen width, or the height in vertical mode, times the speed factor. For example, with
        // a width of 1080 and the default factor of 0.75, the drag is 810 pixels, and a positive
        // distance drags as a swipe toward the right or down.
        if (isShowingLoadingDialog() || imageViewPreference.getScrolling() == 2) {
            return;
        }
        curPager.beginFakeDrag();
        if(imageViewPreference.getScrolling() == 1) {
            curPager.fakeDragBy(displayHeight * getDragSpeedFactor());
        } else {
            curPager.fakeDragBy(displayWidth * getDragSpeedFactor());
        }
        curPager.endFakeDrag();
    }

    public void clickRight() {
        Log.d("hong" ,"clickRight");
        // Mirror of clickLeft with a negative distance, dragging toward the left or up.
        if (isShowingLoadingDialog() || imageViewPreference.getScrolling() == 2) {
            return;
        }
        curPager.beginFakeDrag();
        if(imageViewPreference.getScrolling() == 1) {
            curPager.fakeDragBy(-displayHeight * getDragSpeedFactor());
        } else {
            curPager.fakeDragBy(-displayWidth * getDragSpeedFactor());
        }
        curPager.endFakeDrag();
    }

    private float getDragSpeedFactor() {
        // Returns 1 when the scroll animation is turned off and 0.75 otherwise.
        return imageViewPreference.isRemoveScrollAnimation() ? 1 : 0.75f;
    }

    public void checkAndHideSystemBar() {
        // Hides the system bars again only when the menu is hidden, the preference asks for hidden
        // bars, and the hide-navigation flag is no longer set on the decor view.
        if(menuLayout.getVisibility() != View.VISIBLE &&
                imageViewPreference.isHideStatusAndNavigationBar() &&
                (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            hideStatusAndNavigationBar();
        }
    }

    public Boolean getPageMoveForward() {
        return curPager.getPageMoveForward();
    }

    /**
     * Created in onCreate on the main thread, so the default Handler constructor binds it to the
     * main looper. Messages posted from loaders therefore run on the UI thread, where views can be
     * changed.
     */
    public class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_IMAGE_ALL:
                    loadAllImageFile();
                    break;

                case MSG_SHOW_IMAGES:
                    int pos = msg.arg1;
                    Log.d("hong", "MSG_SHOW_IMAGES pos: "+pos);
                    // Lets the current pager place the image that has just become available at
                    // pos.
                    curPager.showImage(pos);
                    break;
                case MSG_TOAST:
                    String str = (String)msg.obj;
                    Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Log.e("hong", "Invalid message Type: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Lets other classes post a message without a payload, such as MSG_LOAD_IMAGE_ALL.
     */
    public void sendEmptyMessage(int msg) {
        uiHandler.sendEmptyMessage(msg);
    }

    /**
     * Page values 0 (no split or merge) and 1 (split wide pages) use the one-page pager. Every
     * other value, including 2 and 3 for merging, uses the double-page pager.
     */
    private boolean isOnePagePager(int pagePref) {
        return pagePref == 0 || pagePref == 1;
    }
}
