/*
 * Robolectric tests that drive the SDcard tab of the main screen through its list view. setUp
 * builds a storage tree of image folders, a zip, a rar and a text file, switches to the tab and
 * waits for the one-row storage list. Listings and the path label are filled asynchronously, so
 * the helpers click rows by name and then wait on the label before the next click. Viewer starts
 * are taken from the shadow activity, and returnFromViewer plays a viewer result back into the
 * paused main screen so tests can check where the cursor lands and which sibling opens next.
 */
package pe.valtatra.aircomicviewer.tab_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.valtatra.aircomicviewer.TestSupport.imageFolder;
import static pe.valtatra.aircomicviewer.TestSupport.rar;
import static pe.valtatra.aircomicviewer.TestSupport.waitFor;
import static pe.valtatra.aircomicviewer.TestSupport.write;
import static pe.valtatra.aircomicviewer.TestSupport.zip;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pe.valtatra.aircomicviewer.MainActivity;
import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.TabFragment;
import pe.valtatra.aircomicviewer.TestSupport;
import pe.valtatra.aircomicviewer.list_items.FileItem;
import pe.valtatra.aircomicviewer.viewer.ImageViewActivity;

@RunWith(RobolectricTestRunner.class)
public class SdcardFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SdcardFragment fragment;
    private ListView list;
    private TextView pathLabel;
    /**
     * Storage root as TestSupport reports it for this activity; the single row of the storage list
     * opens here.
     */
    private File root;
    private File comics;

    @Before
    public void setUp() throws IOException {
        controller = TestSupport.startMain();
        activity = controller.get();
        root = TestSupport.storageRoot(activity);
        comics = new File(root, "comics");
        imageFolder(new File(comics, "vol1"), "a.png", "b.png");
        // Three images, so b.png gives IMAGE_POSITION 1 with IMAGE_TOTAL_NUMBER 3, because the
        // subfolder and the archive below are not counted.
        imageFolder(new File(comics, "vol2"), "a.png", "b.png", "c.png");
        // A subfolder and an archive are listed before the images of vol2.
        imageFolder(new File(comics, "vol2/extra"), "x.png");
        zip(new File(comics, "vol2/pack.cbz"), "z.png");
        // vol10 checks natural ordering: it is expected after vol2, where a plain string sort
        // would put it before.
        imageFolder(new File(comics, "vol10"), "a.png", "b.png");
        // Entries are written p2 then p1, so the expected p1, p2 listing shows that archive rows
        // are sorted rather than kept in entry order.
        zip(new File(comics, "book.cbz"), "p2.png", "p1.png");
        rar(new File(comics, "book.cbr"), "r1.png", "r2.png");
        // Neither a folder nor an archive nor an image, so the comics listing is expected to leave
        // it out.
        write(new File(comics, "notes.txt"), new byte[]{1});
        // An empty folder beside comics, used by the search test to check that searching from an
        // empty folder is refused.
        new File(root, "empty").mkdirs();

        activity.switchTab(TabFragment.SDCARD_TAB);
        fragment = activity.getSdcardFragment();
        list = fragment.getListView();
        pathLabel = fragment.getView().findViewById(R.id.filelist_path);
        // The storage list loads asynchronously; one row, the internal storage, marks it as ready.
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    /**
     * Names of the current rows in adapter order, read through FileItem.getName, so the expected
     * lists in the tests are compared row for row.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Clicks the row at the name's current index, so it has to run after the listing that holds
     * the name has loaded.
     */
    private void click(String name) {
        shadowOf(list).performItemClick(rows().indexOf(name));
    }

    /** Opens the storage root, then each named row below it. */
    private void open(String... names) {
        // Row 0 is the storage entry; after it opens, the path label holds the root path instead
        // of the empty string of the storage list.
        shadowOf(list).performItemClick(0);
        File path = root;
        waitFor(() -> root.getAbsolutePath().equals(pathLabel.getText().toString()));
        for (String name : names) {
            click(name);
            // The expected label grows one name at a time, e.g. root, then root/comics, then
            // root/comics/vol2.
            path = new File(path, name);
            // Copied into a new local because path is reassigned and a lambda may only capture
            // effectively final variables; waiting on it keeps the next click from hitting the old
            // listing.
            String expected = path.getAbsolutePath();
            waitFor(() -> expected.equals(pathLabel.getText().toString()));
        }
    }

    private Intent startedViewer() {
        ShadowActivity shadow = shadowOf(activity);
        // The fragment starts the viewer after an asynchronous step, so the start is awaited;
        // getNext takes it off the queue, and a later call therefore sees only a later start.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult().intent;
    }

    /**
     * Runs the viewer that the intent starts over the paused main screen, turns pages on, ends it
     * there and hands back its own result, after which the main screen resumes.
     */
    private void returnFromViewer(Intent intent, int resultCode, int pagesTurned) {
        // The main screen is paused first, as it would be when the viewer comes on top.
        controller.pause();
        // The viewer runs on a copy, so the original intent can still be matched when its result
        // is delivered below.
        ImageViewActivity viewer = TestSupport.<ImageViewActivity>startViewer(new Intent(intent)).get();
        ViewPager2 pager = viewer.findViewById(R.id.viewPager);
        // Example: started on b.png at position 1 with pagesTurned 1, the pager goes to 2, c.png.
        pager.setCurrentItem(pager.getCurrentItem() + pagesTurned);
        // Page-change callbacks run on the main looper and must finish before finishIntent reads
        // the current position.
        shadowOf(Looper.getMainLooper()).idle();
        viewer.finishIntent(viewer.getCurrentImagePosition(), resultCode);
        shadowOf(activity).receiveResult(intent, resultCode, shadowOf(viewer).getResultIntent());
        controller.resume();
    }

    @Test
    public void anUnavailableStorageIsLeftOutOfTheStorageList() {
        // Set before a second main screen starts, so that screen reads the unavailable state when
        // it builds its storage list.
        ShadowEnvironment.setExternalStorageState("unknown");
        MainActivity second = TestSupport.startMain().get();
        second.switchTab(TabFragment.SDCARD_TAB);
        shadowOf(Looper.getMainLooper()).idle();
        // With the only storage unavailable, the list is empty.
        assertEquals(0, second.getSdcardFragment().getListAdapter().getCount());
    }

    @Test
    public void storageListLeadsToFoldersShownInNaturalOrder() {
        // The storage row label is the internal_storage string followed by the root path in
        // parentheses.
        assertEquals(Arrays.asList(activity.getString(R.string.internal_storage) + " (" + root + ")"), rows());
        assertEquals("", pathLabel.getText().toString());

        open("comics");

        // notes.txt is missing, and book.cbr comes before book.cbz.
        assertEquals(Arrays.asList("vol1", "vol2", "vol10", "book.cbr", "book.cbz"), rows());
    }

    @Test
    public void archivesListTheirImages() {
        open("comics", "book.cbz");
        assertEquals(Arrays.asList("p1.png", "p2.png"), rows());

        // Back from the archive listing returns to comics; the label wait ensures the next click
        // targets the comics rows.
        activity.onBackPressed();
        waitFor(() -> comics.getAbsolutePath().equals(pathLabel.getText().toString()));
        click("book.cbr");
        // The rar listing arrives later than the label, so the wait is on its rows.
        waitFor(() -> rows().contains("r1.png"));
        assertEquals(Arrays.asList("r1.png", "r2.png"), rows());
    }

    @Test
    public void tappingAnImageStartsTheViewerThroughTheAlias() {
        open("comics", "vol2");
        click("b.png");

        Intent intent = startedViewer();
        // Type 3 is a folder. IMAGE_POSITION is 1 even though b.png's row comes after extra and
        // pack.cbz, because the position counts images only.
        assertEquals(3, intent.getIntExtra("FILE_TYPE", -1));
        assertEquals(new File(comics, "vol2").getAbsolutePath(), intent.getStringExtra("IMAGE_PATH"));
        assertEquals(3, intent.getIntExtra("IMAGE_TOTAL_NUMBER", -1));
        assertEquals(1, intent.getIntExtra("IMAGE_POSITION", -1));
        // Resolving the intent lands on an activity alias whose targetActivity is
        // ImageViewActivity.
        ActivityInfo viewer = activity.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals("pe.valtatra.aircomicviewer.viewer.ImageViewActivity", viewer.targetActivity);

        activity.onBackPressed();
        waitFor(() -> comics.getAbsolutePath().equals(pathLabel.getText().toString()));
        click("book.cbz");
        waitFor(() -> rows().contains("p2.png"));
        click("p2.png");

        intent = startedViewer();
        // Type 2 is an archive. p2.png is at position 1 because the listing is sorted to p1, p2.
        assertEquals(2, intent.getIntExtra("FILE_TYPE", -1));
        assertEquals(new File(comics, "book.cbz").getAbsolutePath(), intent.getStringExtra("IMAGE_PATH"));
        assertEquals(2, intent.getIntExtra("IMAGE_TOTAL_NUMBER", -1));
        assertEquals(1, intent.getIntExtra("IMAGE_POSITION", -1));
    }

    @Test
    public void backGoesUpOneLevelAndFromAStorageRootToTheStorageList() {
        open("comics", "vol2");

        activity.onBackPressed();
        waitFor(() -> comics.getAbsolutePath().equals(pathLabel.getText().toString()));
        // Going up leaves the cursor on the folder that was just left.
        assertEquals(rows().indexOf("vol2"), list.getCheckedItemPosition());

        activity.onBackPressed();
        waitFor(() -> root.getAbsolutePath().equals(pathLabel.getText().toString()));
        activity.onBackPressed();
        // Back from the root of a storage shows the storage list again, whose label is empty.
        waitFor(() -> "".equals(pathLabel.getText().toString()));
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).startsWith(activity.getString(R.string.internal_storage)));
    }

    @Test
    public void homeMenuSetsAndOpensTheHomeFolder() {
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sdcard_home));
        // With no home folder saved, the menu item only shows a toast.
        waitFor(() -> activity.getString(R.string.home_not_set).equals(ShadowToast.getTextOfLatestToast()));

        open("comics");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sdcard_set_home));
        waitFor(() -> activity.getString(R.string.sdcard_home_set).equals(ShadowToast.getTextOfLatestToast()));

        // Two backs go from comics to the root and then to the storage list.
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor(() -> "".equals(pathLabel.getText().toString()));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sdcard_home));
        // The home item opens the saved comics folder from the storage list.
        waitFor(() -> comics.getAbsolutePath().equals(pathLabel.getText().toString()));
        assertEquals(Arrays.asList("vol1", "vol2", "vol10", "book.cbr", "book.cbz"), rows());
    }

    @Test
    public void searchListsMatchingFoldersAndOpensTheTappedOne() {
        // The menu is inflated by hand so the SearchView action view can be reached without a
        // toolbar.
        Menu menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, new SupportMenuInflater(activity));
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_sdcard_search).getActionView();

        searchView.setQuery("vol", true);
        // A search from the storage list is refused with a toast.
        assertEquals(activity.getString(R.string.root_search_not_allow), ShadowToast.getTextOfLatestToast());

        open("empty");
        searchView.setQuery("vol", true);
        // A search from an empty folder is refused as well.
        assertEquals(activity.getString(R.string.search_not_allow_empty), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        waitFor(() -> root.getAbsolutePath().equals(pathLabel.getText().toString()));
        // The uppercase query still matches vol1, vol2 and vol10, so matching ignores case; extra
        // and pack.cbz are not among the results.
        searchView.setQuery("VOL", true);
        // The wait checks for SearchItem rows so that it does not accept the root listing, which
        // has a different row count.
        waitFor(() -> list.getAdapter().getCount() == 3 && list.getAdapter().getItem(0) instanceof pe.valtatra.aircomicviewer.list_items.SearchItem);
        assertEquals(Arrays.asList("vol1", "vol2", "vol10"), rows());

        // Row 2 is vol10; tapping a result opens that folder and lists its images.
        shadowOf(list).performItemClick(2);
        String vol10 = new File(comics, "vol10").getAbsolutePath();
        waitFor(() -> vol10.equals(pathLabel.getText().toString()));
        assertEquals(Arrays.asList("a.png", "b.png"), rows());
    }

    @Test
    public void viewerResultPutsTheCursorBackOrOpensTheNextOrPreviousSibling() {
        open("comics", "vol2");
        click("b.png");
        // Result code 0 with one page turned from b.png brings the cursor back on c.png, the page
        // the viewer ended on.
        returnFromViewer(startedViewer(), 0, 1);
        waitFor(() -> list.getCheckedItemPosition() == rows().indexOf("c.png"));

        click("a.png");
        // Result code 1 from vol2 makes the fragment start the viewer on vol10, the next folder in
        // natural order, at position 0 of its 2 images.
        returnFromViewer(startedViewer(), 1, 0);
        Intent next = startedViewer();
        assertEquals(new File(comics, "vol10").getAbsolutePath(), next.getStringExtra("IMAGE_PATH"));
        assertEquals(2, next.getIntExtra("IMAGE_TOTAL_NUMBER", -1));
        assertEquals(0, next.getIntExtra("IMAGE_POSITION", -1));
        waitFor(() -> rows().equals(Arrays.asList("a.png", "b.png")));
        // The list thread is held, as on a slow card, so that a refresh started on resume would
        // land after the cursor and clear it.
        List<ShadowLooper> listLoopers = TestSupport.loopers("file list Thread");
        listLoopers.forEach(ShadowLooper::pause);
        returnFromViewer(next, 0, 1);
        // The cursor is on b.png (row 1), one page on from a.png, and it is set while the list
        // thread is still held.
        waitFor(() -> list.getCheckedItemPosition() == 1);
        listLoopers.forEach(ShadowLooper::unPause);
        listLoopers.forEach(ShadowLooper::idle);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the held refresh has run, the cursor is still on row 1.
        assertEquals(1, list.getCheckedItemPosition());

        activity.onBackPressed();
        waitFor(() -> comics.getAbsolutePath().equals(pathLabel.getText().toString()));
        click("book.cbz");
        waitFor(() -> rows().contains("p1.png"));
        click("p1.png");
        // Result code 2 from book.cbz opens book.cbr, the entry before it, as an archive of 2
        // images.
        returnFromViewer(startedViewer(), 2, 0);
        Intent previous = startedViewer();
        assertEquals(new File(comics, "book.cbr").getAbsolutePath(), previous.getStringExtra("IMAGE_PATH"));
        assertEquals(2, previous.getIntExtra("FILE_TYPE", -1));
        assertEquals(2, previous.getIntExtra("IMAGE_TOTAL_NUMBER", -1));
    }
}
