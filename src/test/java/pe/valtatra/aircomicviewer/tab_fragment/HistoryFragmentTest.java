/*
 * Robolectric tests of the history tab driven through the real viewer. setUp writes image folders
 * under the storage root, and read opens one folder in the viewer and returns. The tests check the
 * saved row and its progress, the 20-row cap, reopening an entry through the SDcard tab, a saved
 * page past the images left, and deleting entries.
 */
package pe.valtatra.aircomicviewer.tab_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.valtatra.aircomicviewer.TestSupport.clickPopupItem;
import static pe.valtatra.aircomicviewer.TestSupport.confirmDialog;
import static pe.valtatra.aircomicviewer.TestSupport.imageFolder;
import static pe.valtatra.aircomicviewer.TestSupport.startViewer;
import static pe.valtatra.aircomicviewer.TestSupport.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import pe.valtatra.aircomicviewer.MainActivity;
import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.TabFragment;
import pe.valtatra.aircomicviewer.TestSupport;
import pe.valtatra.aircomicviewer.common.Util;
import pe.valtatra.aircomicviewer.db.History;
import pe.valtatra.aircomicviewer.db.HistoryDao;
import pe.valtatra.aircomicviewer.viewer.ImageViewActivity;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;
    private File comics;

    @Before
    public void setUp() throws IOException {
        controller = TestSupport.startMain();
        activity = controller.get();
        comics = new File(TestSupport.storageRoot(activity), "comics");
        // vol1 holds two images and vol2 three, so a vol2 row shows a total of 3.
        imageFolder(new File(comics, "vol1"), "a.png", "b.png");
        imageFolder(new File(comics, "vol2"), "a.png", "b.png", "c.png");
        // A subfolder and an archive are listed before the images of vol2.
        imageFolder(new File(comics, "vol2/extra"), "x.png");
        TestSupport.zip(new File(comics, "vol2/pack.cbz"), "z.png");
        list = activity.getHistoryFragment().getListView();
    }

    /** Reads a folder in the viewer from the main screen, up to position, then comes back. */
    private void read(String folder, int position, Boolean ltr) {
        // Only the PNGs directly in the folder, sorted, go into the viewer's list. The subfolder
        // and archive stay out, so vol2 gives a.png, b.png, c.png.
        String[] names = new File(comics, folder).list((dir, name) -> name.endsWith(".png"));
        Arrays.sort(names);
        // The name list is written before the viewer starts. The intent carries only the type,
        // folder, count and position.
        Util.writeFilenameList(activity, Arrays.asList(names));
        // Type 3 is the value under which the viewer's row for this folder is found by
        // findByPathTypeNullServerId in the cap test.
        Intent intent = Util.getImageViewActivityIntent(activity)
                .putExtra("FILE_TYPE", 3)
                .putExtra("IMAGE_PATH", new File(comics, folder).getAbsolutePath())
                .putExtra("IMAGE_TOTAL_NUMBER", names.length)
                .putExtra("IMAGE_POSITION", position);
        // When ltr is null the extra is left out and the viewer uses its own default.
        if (ltr != null) {
            intent.putExtra("DIRECTION_LTR", ltr);
        }
        // Pausing the main screen, and resuming it only after the viewer is destroyed, mimics
        // leaving it and coming back. The history list is then awaited.
        controller.pause();
        ActivityController<ImageViewActivity> viewer = startViewer(intent);
        // The viewer is torn down fully before any check, so anything it writes on the way out is
        // already stored.
        viewer.pause().stop().destroy();
        controller.resume();
    }

    @Test
    public void listsWhatTheViewerSavedWithItsProgress() {
        // Position 1 of 3 shows as progress 2, so the bar counts pages from one.
        read("vol2", 1, null);
        waitFor(() -> list.getAdapter().getCount() == 1);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("vol2", ((TextView) row.findViewById(R.id.history_name)).getText().toString());
        // The path shown is the parent folder, comics, not vol2 itself.
        assertEquals(comics.getAbsolutePath(), ((TextView) row.findViewById(R.id.history_path)).getText().toString());
        ProgressBar progress = row.findViewById(R.id.history_progress_bar);
        assertEquals(3, progress.getMax());
        assertEquals(2, progress.getProgress());
    }

    @Test
    public void keepsAtMostTwentyRowsByReusingTheOldestAndUpdatesARowReadAgain() {
        HistoryDao dao = TestSupport.historyDao(activity);
        // Fills the table to the 20-row cap directly through the DAO, with times 0 to 19.
        for (int i = 0; i < 20; i++) {
            History history = new History();
            history.setPath("/old/" + i);
            history.setType(3);
            history.setModifiedTime((long) i);
            history.setFilename("a.png");
            history.setCurPage(0);
            history.setTotalPage(1);
            history.setLtr(true);
            dao.insert(history);
        }

        // A new entry at the cap keeps the count at 20 by replacing the oldest row, /old/0 with
        // time 0.
        read("vol2", 2, null);
        assertEquals(20, dao.getAllCount());
        assertNull(dao.findByPathTypeNullServerId("/old/0", 3));
        assertEquals(Integer.valueOf(2), dao.findByPathTypeNullServerId(new File(comics, "vol2").getAbsolutePath(), 3).getCurPage());

        // Reading the same folder again updates its row in place. The count stays at 20 and
        // /old/1, now the oldest, survives.
        read("vol2", 0, null);
        assertEquals(20, dao.getAllCount());
        assertNotNull(dao.findByPathTypeNullServerId("/old/1", 3));
        assertEquals(Integer.valueOf(0), dao.findByPathTypeNullServerId(new File(comics, "vol2").getAbsolutePath(), 3).getCurPage());
    }

    @Test
    public void tappingAnEntryOpensItInTheSdcardTabAtTheSavedPageAndDirection() {
        // The assertion below uses true as the getBooleanExtra default, so it fails if
        // DIRECTION_LTR false is not passed back.
        read("vol2", 2, false);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Tapping the row switches to the SDcard tab, which starts the viewer for a result with
        // the saved folder and page.
        shadowOf(list).performItemClick(0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        assertTrue(activity.isActivieFragment(TabFragment.SDCARD_TAB));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(new File(comics, "vol2").getAbsolutePath(), intent.getStringExtra("IMAGE_PATH"));
        assertEquals(2, intent.getIntExtra("IMAGE_POSITION", -1));
        assertFalse(intent.getBooleanExtra("DIRECTION_LTR", true));
    }

    @Test
    public void anEntryPastTheImagesLeftOnlyListsItsFolder() {
        read("vol1", 1, null);
        // With a.png gone only b.png is left, so the saved position 1 is past its only index, 0.
        new File(comics, "vol1/a.png").delete();
        waitFor(() -> list.getAdapter().getCount() == 1);

        shadowOf(list).performItemClick(0);
        TextView pathLabel = activity.getSdcardFragment().getView().findViewById(R.id.filelist_path);
        waitFor(() -> new File(comics, "vol1").getAbsolutePath().equals(pathLabel.getText().toString()));
        // The tab only lists vol1, with its single image, and starts no viewer.
        assertEquals(1, activity.getSdcardFragment().getListView().getCount());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void deletesOneEntryFromItsMenuAndClearsAllAfterConfirming() {
        read("vol1", 0, null);
        read("vol2", 0, null);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // The row's menu button opens a popup, and its first item deletes that entry from the list
        // and the table.
        list.getAdapter().getView(0, null, list).findViewById(R.id.history_item_menu).performClick();
        clickPopupItem(0);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, TestSupport.historyDao(activity).getAllCount());

        // Clear asks for confirmation first. Only after the positive button are all rows gone from
        // both the list and the table.
        activity.getHistoryFragment().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_history_clear));
        confirmDialog();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, TestSupport.historyDao(activity).getAllCount());
    }
}
