/*
 * Robolectric tests that start ImageViewActivity directly with intents shaped like the SDcard
 * tab's, and check page labels, navigation, menu modes, loading, lifecycle and results. setUp
 * writes three PNGs into a vol1 folder under the files directory and keeps the default preferences
 * so tests can switch options before opening. viewerIntent writes the filename list that the
 * viewer reads and then sets matching extras, so names and total always agree. Some tests pause
 * the "imageLoadRequestThread" loopers to hold the loader at a chosen point. Labels read "n /
 * total", with "_1" or "_2" for halves of a split wide page and "a,b" for a double page.
 */
package pe.valtatra.aircomicviewer.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.valtatra.aircomicviewer.TestSupport.imageFolder;
import static pe.valtatra.aircomicviewer.TestSupport.rar;
import static pe.valtatra.aircomicviewer.TestSupport.shownPage;
import static pe.valtatra.aircomicviewer.TestSupport.startViewer;
import static pe.valtatra.aircomicviewer.TestSupport.waitFor;
import static pe.valtatra.aircomicviewer.TestSupport.zip;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.diegocarloslima.byakugallery.lib.TileBitmapDrawable;

import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.TestSupport;
import pe.valtatra.aircomicviewer.common.Util;
import pe.valtatra.aircomicviewer.preference.ImageViewPreferenceActivity;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {
    private File folder;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws IOException {
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vol1");
        imageFolder(folder, "a.png", "b.png", "c.png");
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The intent that opens the viewer on a folder (type 3) or an archive (type 2), as the SDcard tab makes it. */
    private static Intent viewerIntent(int type, File path, int position, String... names) {
        // Written before the intent is built, because the viewer reads the names from this list
        // while the extras give only the folder, count and position.
        Util.writeFilenameList(RuntimeEnvironment.getApplication(), Arrays.asList(names));
        // The intent targets the alias that the SDcard tab uses, so tests go through the same
        // resolution.
        return Util.getImageViewActivityIntent(RuntimeEnvironment.getApplication())
                .putExtra("FILE_TYPE", type)
                .putExtra("IMAGE_PATH", path.getAbsolutePath())
                .putExtra("IMAGE_TOTAL_NUMBER", names.length)
                .putExtra("IMAGE_POSITION", position);
    }

    private ActivityController<ImageViewActivity> open(int type, File path, int position, String... names) {
        return startViewer(viewerIntent(type, path, position, names));
    }

    private static String pageLabel(ImageViewActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.seek_text)).getText().toString();
    }

    /**
     * A down and an up 10 ms apart at y 10 form a tap at the given x; idle then runs the handlers
     * it posts.
     */
    private static void tap(ImageView page, float x) {
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 10, 0));
        idle();
    }

    private static void idle() {
        // Runs main-looper work due within one second, including delayed posts, and leaves later
        // work queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Picks list item choice in the dialog that the menu item opens, confirms it, and waits for
     * the reload that the choice starts.
     */
    private static void choose(ImageViewActivity viewer, int menuId, int choice) {
        viewer.onOptionsItemSelected(new RoboMenuItem(menuId));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(choice);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !viewer.isShowingLoadingDialog());
    }

    @Test
    public void showsTheImagesOfAFolderAZipAndARar() throws IOException {
        ImageViewActivity viewer = open(3, folder, 1, "a.png", "b.png", "c.png").get();
        // Position 1 of 3 is labelled "2 / 3".
        assertEquals("2 / 3", pageLabel(viewer));
        assertNotNull(shownPage(viewer, R.id.viewPager).getDrawable());

        File cbz = zip(new File(folder.getParentFile(), "book.cbz"), "p1.png", "p2.png");
        viewer = open(2, cbz, 1, "p1.png", "p2.png").get();
        assertEquals("2 / 2", pageLabel(viewer));
        assertNotNull(shownPage(viewer, R.id.viewPager).getDrawable());

        File cbr = rar(new File(folder.getParentFile(), "book.cbr"), "r1.png", "r2.png");
        ActivityController<ImageViewActivity> rarViewer = open(2, cbr, 0, "r1.png", "r2.png");
        viewer = rarViewer.get();
        assertEquals("1 / 2", pageLabel(viewer));
        assertNotNull(shownPage(viewer, R.id.viewPager).getDrawable());
        // The archive stays open while the viewer lives, and is let go when it ends.
        Path archive = cbr.toPath().toRealPath();
        assertTrue(openFiles().contains(archive));
        rarViewer.pause().stop().destroy();
        assertFalse(openFiles().contains(archive));
    }

    /** The files that this process holds open, as Linux lists them. */
    private static List<Path> openFiles() throws IOException {
        List<Path> files = new ArrayList<>();
        // The listing itself uses a descriptor, so one entry may point at the directory stream.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    files.add(Files.readSymbolicLink(descriptor));
                } catch (IOException closedMeanwhile) {
                    // the descriptor of the listing itself, or one closed since
                }
            }
        }
        return files;
    }

    @Test
    public void swipesTapZonesVolumeKeysAndTheSeekBarTurnPages() {
        // Volume-key paging is off unless this preference is set before the viewer starts.
        preferences.edit().putBoolean("useVolumeForNavigationPages", true).commit();
        ImageViewActivity viewer = open(3, folder, 0, "a.png", "b.png", "c.png").get();
        ViewPager2 pager = viewer.findViewById(R.id.viewPager);

        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        assertEquals("2 / 3", pageLabel(viewer));

        ImageView page = shownPage(viewer, R.id.viewPager);
        // A tap in the left tenth turns back: 2 to 1.
        tap(page, page.getWidth() * 0.1f);
        assertEquals("1 / 3", pageLabel(viewer));
        page = shownPage(viewer, R.id.viewPager);
        // A tap in the right tenth turns forward again: 1 to 2.
        tap(page, page.getWidth() * 0.9f);
        assertEquals("2 / 3", pageLabel(viewer));
        assertEquals(View.GONE, viewer.findViewById(R.id.menu_layout).getVisibility());
        // A tap in the middle turns no page; it shows the menu layout and the toolbar.
        tap(shownPage(viewer, R.id.viewPager), page.getWidth() * 0.5f);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.menu_layout).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.toolbar).getVisibility());

        // Volume down is consumed and turns forward: 2 to 3.
        assertTrue(viewer.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        idle();
        assertEquals("3 / 3", pageLabel(viewer));

        SeekBar seekBar = viewer.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // Seek progress 0 maps to the first page once tracking stops.
        listener.onProgressChanged(seekBar, 0, true);
        listener.onStopTrackingTouch(seekBar);
        waitFor(() -> !viewer.isShowingLoadingDialog());
        assertEquals("1 / 3", pageLabel(viewer));
        assertEquals(0, viewer.getCurrentImagePosition());
    }

    @Test
    public void menuChangesDirectionPageModeScalingScrollingAndReloads() throws IOException {
        imageFolder(folder, "d.png");
        ImageViewActivity viewer = open(3, folder, 0, "a.png", "b.png", "c.png", "d.png").get();
        ViewPager2 pager = viewer.findViewById(R.id.viewPager);

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_direction));
        idle();
        assertEquals(viewer.getString(R.string.direction_left), ShadowToast.getTextOfLatestToast());
        // Switching direction lays the pager out right to left and changes the menu icon to the
        // back arrow.
        assertEquals(View.LAYOUT_DIRECTION_RTL, pager.getLayoutDirection());
        Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
        assertEquals(R.drawable.ic_arrow_back_white_24dp,
                shadowOf(menu.findItem(R.id.menu_image_direction).getIcon()).getCreatedFromResId());

        // Page-mode choice 2 swaps the single pager for the double-page pager, which begins on
        // page 1 alone.
        choose(viewer, R.id.menu_image_page, 2);
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.doublePageViewPager).getVisibility());
        assertEquals("1 / 4", pageLabel(viewer));
        ViewPager2 doublePager = viewer.findViewById(R.id.doublePageViewPager);
        doublePager.setCurrentItem(doublePager.getCurrentItem() + 1);
        waitFor(() -> "2,3 / 4".equals(pageLabel(viewer)));
        // 20 pixels, double the 10 asserted for a single page in the strip below.
        assertEquals(20, shownPage(viewer, R.id.doublePageViewPager).getDrawable().getIntrinsicWidth());

        choose(viewer, R.id.menu_image_page, 0);
        // Back in single mode, scale choice 1 gives the page a MATRIX scale type.
        choose(viewer, R.id.menu_image_scale, 1);
        assertEquals(ImageView.ScaleType.MATRIX, shownPage(viewer, R.id.viewPager).getScaleType());

        choose(viewer, R.id.menu_image_scroll, 1);
        assertEquals(ViewPager2.ORIENTATION_VERTICAL, pager.getOrientation());
        // Scroll choice 1 turns the pager vertical; choice 2 hides it and shows the RecyclerView
        // strip.
        choose(viewer, R.id.menu_image_scroll, 2);
        assertEquals(View.GONE, pager.getVisibility());
        RecyclerView strip = viewer.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, strip.getVisibility());
        int shown = viewer.getCurrentImagePosition();
        // Waits for the strip row at the current position to get its drawable.
        waitFor(() -> ((ImageView) strip.findViewHolderForAdapterPosition(shown).itemView).getDrawable().getIntrinsicWidth() == 10);

        choose(viewer, R.id.menu_image_scroll, 0);
        for (String name : new String[]{"a.png", "b.png", "c.png", "d.png"}) {
            // Every page is rewritten at 10 by 40, so the height after reload shows the files were
            // read again rather than served from memory.
            TestSupport.write(new File(folder, name), TestSupport.png(10, 40));
        }
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_reload));
        waitFor(() -> !viewer.isShowingLoadingDialog());
        assertEquals(40, shownPage(viewer, R.id.viewPager).getDrawable().getIntrinsicHeight());
    }

    @Test
    public void aWideImageReachedBackwardsBeforeItLoadsEndsOnThePageTurnedTo() throws IOException {
        // a.png becomes 40 wide and 20 high, a wide page.
        TestSupport.write(new File(folder, "a.png"), TestSupport.png(40, 20));
        ImageViewActivity viewer = open(3, folder, 2, "a.png", "b.png", "c.png").get();
        List<ShadowLooper> loaders = TestSupport.loopers("imageLoadRequestThread");
        // Lets the loader finish the pages around position 2 before it is held.
        loaders.forEach(ShadowLooper::idle);
        idle();
        // The loader is held, so the first image is still loading when its page is reached.
        loaders.forEach(ShadowLooper::pause);
        ViewPager2 pager = viewer.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        idle();
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        idle();
        loaders.forEach(ShadowLooper::unPause);
        waitFor(() -> !viewer.isShowingLoadingDialog());
        // Reaching the wide page backwards (2 to 1 to 0) ends on its second half, "1_2", even
        // though it loaded only after the turn.
        assertEquals("1_2 / 3", pageLabel(viewer));

        // One page forward from the second half goes to b.png, not to the first half.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        assertEquals("2 / 3", pageLabel(viewer));
    }

    @Test
    public void splittingWidePagesAtAWideImageStartsOnItsFirstHalf() throws IOException {
        imageFolder(folder, "d.png", "e.png");
        TestSupport.write(new File(folder, "c.png"), TestSupport.png(40, 20));
        ImageViewActivity viewer = open(3, folder, 2, "a.png", "b.png", "c.png", "d.png", "e.png").get();
        choose(viewer, R.id.menu_image_page, 0);
        // Single mode keeps the wide c.png as one page at position 2.
        assertEquals("3 / 5", pageLabel(viewer));

        choose(viewer, R.id.menu_image_page, 1);
        // Choice 1 splits wide pages, and the view starts on the first half of c.png.
        assertEquals("3_1 / 5", pageLabel(viewer));
        // ImageUtil.splitBitmapHalf cuts the 40 pixels into a left half of 20 and a right half of 19.
        assertEquals(20, shownPage(viewer, R.id.viewPager).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void reloadingWhileAPageWaitsToBeDecodedKeepsTheLoaderWorking() {
        ImageViewActivity viewer = open(3, folder, 0, "a.png", "b.png", "c.png").get();
        List<ShadowLooper> loaders = TestSupport.loopers("imageLoadRequestThread");
        loaders.forEach(ShadowLooper::idle);
        idle();
        loaders.forEach(ShadowLooper::pause);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_reload));
        // Both pages are read, and the first one's bytes are cached with its decoding queued.
        for (int i = 0; i < 3; i++) {
            loaders.forEach(ShadowLooper::runOneTask);
        }
        // The second reload comes while a decode is still queued from the first one.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_reload));
        loaders.forEach(ShadowLooper::unPause);
        waitFor(() -> !viewer.isShowingLoadingDialog());
        // A drawable shows the loader kept working after both reloads.
        assertNotNull(shownPage(viewer, R.id.viewPager).getDrawable());
    }

    @Test
    public void withoutItsFilenameListTheViewerLoadsNothingAndKeepsNoHistory() {
        // Set to the activity class itself so buildActivity can create it.
        Intent intent = viewerIntent(3, folder, 0, "a.png").setClass(RuntimeEnvironment.getApplication(), ImageViewActivity.class);
        // Removes the stored filename list that viewerIntent just wrote.
        RuntimeEnvironment.getApplication().deleteFile("imageFiles.dat");
        ActivityController<ImageViewActivity> controller = Robolectric.buildActivity(ImageViewActivity.class, intent).setup();
        TestSupport.loopers("imageLoadRequestThread").forEach(ShadowLooper::idle);
        idle();
        // With no names to load, the loading dialog never goes away.
        assertTrue(controller.get().isShowingLoadingDialog());
        controller.pause();
        // Pausing such a viewer leaves the history empty.
        assertEquals(0, TestSupport.historyDao(controller.get()).getAllCount());
    }

    @Test
    public void aRecreatedViewerShowsTheLabelledPage() throws IOException {
        String[] names = {"a.png", "b.png", "c.png", "d.png", "e.png"};
        for (int i = 0; i < names.length; i++) {
            // Heights 20 to 24 tell the pages apart: a is 20, d is 23.
            TestSupport.write(new File(folder, names[i]), TestSupport.png(10, 20 + i));
        }
        ActivityController<ImageViewActivity> controller = open(3, folder, 0, names);
        ViewPager2 pager = controller.get().findViewById(R.id.viewPager);
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            idle();
        }

        // Three turns from position 0 reach position 3, d.png, before the activity is recreated.
        ImageViewActivity viewer = controller.recreate().get();
        waitFor(() -> !viewer.isShowingLoadingDialog());
        assertEquals("4 / 5", pageLabel(viewer));
        // Height 23 shows that d.png itself was reloaded, not an earlier page.
        assertEquals(23, shownPage(viewer, R.id.viewPager).getDrawable().getIntrinsicHeight());
    }

    @Test
    public void settingsAreReadBackOnReturnAndAChangedResizeSettingReloadsTheImages() throws IOException {
        ActivityController<ImageViewActivity> controller = open(3, folder, 0, "a.png", "b.png", "c.png");
        ImageViewActivity viewer = controller.get();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_setting));
        Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(ImageViewPreferenceActivity.class.getName(), intent.getComponent().getClassName());

        controller.pause();
        // The settings screen is run on the same intent so its preferences are written as from the
        // menu.
        ImageViewPreferenceActivity settings = Robolectric.buildActivity(ImageViewPreferenceActivity.class, intent).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        screen.findPreference("noResizeOnServer").performClick();
        ((ListPreference) screen.findPreference("screenOrientation")).setValue("0");
        settings.finish();

        // Rewritten before the result arrives, so only a reload can show the new height of 40.
        TestSupport.write(new File(folder, "a.png"), TestSupport.png(10, 40));
        // Settings are read back even on a cancelled result with no data.
        shadowOf(viewer).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
        // The reload triggered by the changed setting runs on resume.
        controller.resume();
        waitFor(() -> !viewer.isShowingLoadingDialog());
        assertEquals(40, shownPage(viewer, R.id.viewPager).getDrawable().getIntrinsicHeight());
    }

    @Test
    public void pastTheLastPageAsksForTheNextFileAndBeforeTheFirstReturnsAtOnceWithAutoReadNext() {
        ImageViewActivity viewer = open(3, folder, 2, "a.png", "b.png", "c.png").get();
        ViewPager2 pager = viewer.findViewById(R.id.viewPager);
        // Going past the last page (position 2 of 3) asks about the next file.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.dialog_next_file),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        TestSupport.confirmDialog();
        assertTrue(viewer.isFinishing());
        assertEquals(ImageViewActivity.INTENT_RESULT_NEXT_FILE, shadowOf(viewer).getResultCode());
        // The result carries position 2, the last page reached.
        assertEquals(2, shadowOf(viewer).getResultIntent().getIntExtra("IMAGE_POSITION", -1));

        // With autoReadNext set, going before the first page finishes at once, with no dialog.
        preferences.edit().putBoolean("autoReadNext", true).commit();
        ImageViewActivity second = open(3, folder, 0, "a.png", "b.png", "c.png").get();
        ViewPager2 secondPager = second.findViewById(R.id.viewPager);
        secondPager.setCurrentItem(secondPager.getCurrentItem() - 1);
        idle();
        assertTrue(second.isFinishing());
        assertEquals(ImageViewActivity.INTENT_RESULT_PREVIOUS_FILE, shadowOf(second).getResultCode());
    }

    @Test
    public void backTwiceReturnsWithTheCurrentPosition() {
        ImageViewActivity viewer = open(3, folder, 1, "a.png", "b.png", "c.png").get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back only warns with a toast.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(viewer.isFinishing());
        assertEquals(viewer.getString(R.string.back_press), ShadowToast.getTextOfLatestToast());
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(viewer.isFinishing());
        assertEquals(ImageViewActivity.INTENT_RESULT_CURRENT_FILE, shadowOf(viewer).getResultCode());
        // The second back finishes with the current-file code and position 1.
        assertEquals(1, shadowOf(viewer).getResultIntent().getIntExtra("IMAGE_POSITION", -1));
    }

    @Test
    public void hugePagesBecomeTileDrawablesAndBrokenOrMissingFilesShowTheBrokenImage() throws IOException {
        // 4000 by 4001 pixels, large enough for the viewer to show it as tiles.
        TestSupport.write(new File(folder, "huge.png"), TestSupport.png(4000, 4001));
        TestSupport.write(new File(folder, "broken.png"), new byte[]{1, 2, 3, 4});
        // The shadow BitmapFactory now fails on the four invalid bytes instead of producing a
        // bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        ImageViewActivity viewer = open(3, folder, 0, "huge.png", "broken.png").get();
        assertTrue(shownPage(viewer, R.id.viewPager).getDrawable() instanceof TileBitmapDrawable);

        ViewPager2 pager = viewer.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        waitFor(() -> !viewer.isShowingLoadingDialog());
        assertEquals(R.drawable.ic_broken_image_white_256dp,
                shadowOf(((BitmapDrawable) shownPage(viewer, R.id.viewPager).getDrawable()).getBitmap()).getCreatedFromResId());

        // A name with no file behind it is shown with the same broken-image drawable.
        ImageViewActivity missing = open(3, folder, 0, "gone.png").get();
        assertEquals(R.drawable.ic_broken_image_white_256dp,
                shadowOf(((BitmapDrawable) shownPage(missing, R.id.viewPager).getDrawable()).getBitmap()).getCreatedFromResId());
    }
}
