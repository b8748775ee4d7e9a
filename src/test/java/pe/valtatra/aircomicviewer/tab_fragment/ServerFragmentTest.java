/*
 * Robolectric tests for the server tab against a local AcsServer that serves a comics folder under
 * the app's files directory, with user "reader" and password "secret". Servers are added through
 * the add-server dialog. Connecting lists the served folder by its path, and the open and back
 * helpers wait on the path label and rows because listings arrive asynchronously. read() takes the
 * viewer through the same lifecycle as a real screen switch, so later tests find recent and
 * history entries from it. setUp starts the server before the main screen, and tearDown stops it
 * after each test.
 */
package pe.valtatra.aircomicviewer.tab_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.valtatra.aircomicviewer.TestSupport.clickPopupItem;
import static pe.valtatra.aircomicviewer.TestSupport.confirmDialog;
import static pe.valtatra.aircomicviewer.TestSupport.imageFolder;
import static pe.valtatra.aircomicviewer.TestSupport.waitFor;
import static pe.valtatra.aircomicviewer.TestSupport.zip;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import acsstub.AcsServer;
import pe.valtatra.aircomicviewer.MainActivity;
import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.TabFragment;
import pe.valtatra.aircomicviewer.TestSupport;
import pe.valtatra.aircomicviewer.list_items.FileItem;
import pe.valtatra.aircomicviewer.list_items.HistoryItem;
import pe.valtatra.aircomicviewer.viewer.ImageViewActivity;

@RunWith(RobolectricTestRunner.class)
public class ServerFragmentTest {
    private AcsServer server;
    /**
     * Label of the server row once added: loopback address, colon, the server's port.
     */
    private String serverRow;
    private File comics;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServerFragment fragment;
    private ListView list;
    private TextView pathLabel;

    @Before
    public void setUp() throws IOException {
        // Served files live under the app's files directory, and their absolute paths appear as
        // root rows and path labels.
        comics = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared/comics");
        imageFolder(new File(comics, "vol1"), "a.png");
        imageFolder(new File(comics, "vol2"), "a.png", "b.png", "c.png");
        imageFolder(new File(comics, "vol10"), "a.png");
        zip(new File(comics, "book.cbz"), "p1.png", "p2.png");
        // Port 0 lets the server take a free port, read back through getPort; the comics folder is
        // the only root it serves.
        server = new AcsServer(0, "reader", "secret", Collections.singletonList(comics));
        server.start();
        serverRow = "127.0.0.1:" + server.getPort();

        controller = TestSupport.startMain();
        activity = controller.get();
        activity.switchTab(TabFragment.SERVER_TAB);
        fragment = activity.getServerFragment();
        list = fragment.getListView();
        pathLabel = fragment.getView().findViewById(R.id.filelist_path);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void waitForRows(String... names) {
        waitFor(() -> rows().equals(Arrays.asList(names)));
    }

    /**
     * Fills every field of the add-server dialog, always with user id "reader", and confirms it;
     * invalid input ends in a toast rather than a new row.
     */
    private void addServer(String address, String port, String password) {
        fragment.getView().findViewById(R.id.fab_add_server).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.address)).setText(address);
        ((EditText) dialog.findViewById(R.id.port)).setText(port);
        ((EditText) dialog.findViewById(R.id.userid)).setText("reader");
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        confirmDialog();
    }

    /** Adds the stand-in server, connects to it and opens the named rows below its root. */
    private void connect(String... names) {
        addServer("127.0.0.1", Integer.toString(server.getPort()), "secret");
        // A new row only appears once the dialog is confirmed and the list reloads.
        waitForRows(serverRow);
        shadowOf(list).performItemClick(0);
        // Connecting replaces the server list with the server's roots, each labelled by its path.
        waitFor(() -> rows().contains(comics.getPath()));
        open(comics.getPath());
        for (String name : names) {
            open(name);
        }
    }

    /** Opens the named row: a root folder by its path, or a folder or archive of the listing. */
    private void open(String name) {
        // Example: with the label at .../comics and name vol2, the expected label is
        // .../comics/vol2; an absolute name such as the root path is expected as it is.
        String expected = new File(name).isAbsolute() ? name : new File(pathLabel.getText().toString(), name).getPath();
        shadowOf(list).performItemClick(rows().indexOf(name));
        // Waiting for the clicked name to leave the rows as well as for the label makes sure the
        // new listing has replaced the old one.
        waitFor(() -> expected.equals(pathLabel.getText().toString()) && !rows().contains(name));
    }

    private void back() {
        activity.onBackPressed();
    }

    /** Goes back from a listing of one level below the root up to the root list. */
    private void backToRoots() {
        // From one level below the root, the first back shows the root's listing and the second
        // shows the roots.
        back();
        waitFor(() -> comics.getPath().equals(pathLabel.getText().toString()));
        back();
        waitFor(() -> rows().contains(comics.getPath()));
    }

    private Intent startedViewer() {
        // Waits for the fragment to start the viewer, then takes that start off the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Runs the viewer that the intent starts, on a copy, so that its result can still be matched. */
    private static ImageViewActivity viewer(Intent intent) {
        return TestSupport.<ImageViewActivity>startViewer(new Intent(intent)).get();
    }

    /** Reads the named image of the list in the viewer and comes back from it, as the screens go. */
    private void read(String name) {
        // Clicks the image, then mirrors a real round trip: main paused, viewer started, main
        // stopped, viewer finished and paused, result delivered, main restarted and resumed, and
        // viewer destroyed.
        shadowOf(list).performItemClick(rows().indexOf(name));
        Intent intent = startedViewer();
        controller.pause();
        ActivityController<ImageViewActivity> viewer = TestSupport.startViewer(new Intent(intent));
        controller.stop();
        viewer.get().finishIntent(0, ImageViewActivity.INTENT_RESULT_CURRENT_FILE);
        viewer.pause();
        // The result carries no extras, only the current-file code.
        shadowOf(activity).receiveResult(intent, ImageViewActivity.INTENT_RESULT_CURRENT_FILE, new Intent());
        controller.restart().resume();
        viewer.stop().destroy();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addsListsEditsAndDeletesServers() {
        // An empty address is rejected before any row is added.
        addServer("", "80", "");
        assertEquals(activity.getString(R.string.error_server_address), toast());
        // 70000 is beyond the 16-bit port range and is rejected with its own toast.
        addServer("127.0.0.1", "70000", "");
        assertEquals(activity.getString(R.string.error_server_port), toast());

        addServer("127.0.0.1", "8080", "secret");
        waitForRows("127.0.0.1:8080");

        // Kept so the wait below can tell when the edit dialog has replaced it.
        Dialog before = ShadowDialog.getLatestDialog();
        list.getAdapter().getView(0, null, list).findViewById(R.id.server_item_menu).performClick();
        // Popup item 0 edits the server, and the dialog opens with its saved port.
        clickPopupItem(0);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("8080", ((EditText) edit.findViewById(R.id.port)).getText().toString());
        ((EditText) edit.findViewById(R.id.port)).setText("9090");
        confirmDialog();
        waitForRows("127.0.0.1:9090");

        list.getAdapter().getView(0, null, list).findViewById(R.id.server_item_menu).performClick();
        // Popup item 1 deletes the server, leaving an empty list.
        clickPopupItem(1);
        waitForRows();
    }

    @Test
    public void connectingListsTheRootsOrWarnsAndFailsWithAToast() throws IOException {
        addServer("127.0.0.1", Integer.toString(server.getPort()), "secret");
        waitForRows(serverRow);
        shadowOf(list).performItemClick(0);
        waitForRows(comics.getPath());
        // Disconnecting brings back the server list so more servers can be added.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_server_disconnect));
        int closedPort;
        // A loopback port that was just freed by closing the socket, so the connection to it is
        // expected to fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        addServer("127.0.0.1", Integer.toString(server.getPort()), "wrong");
        addServer("127.0.0.1", Integer.toString(closedPort), "secret");
        addServer("127.0.0.1", "20002", "secret");
        // Four rows: the working server, then wrong password, closed port and port 20002, in the
        // order they were added.
        waitFor(() -> rows().size() == 4);

        shadowOf(list).performItemClick(1);
        waitFor(() -> activity.getString(R.string.error_wrong_password).equals(toast()));
        shadowOf(list).performItemClick(2);
        waitFor(() -> activity.getString(R.string.error_network_connection_failed).equals(toast()));

        // Port 20002 is met with a warning dialog about the port instead of a connection attempt.
        shadowOf(list).performItemClick(3);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_port_not_recommended),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void browsesFoldersAndArchivesAndGoesBackToTheServerList() {
        connect();
        // Folders come first in natural order, then the archive.
        assertEquals(Arrays.asList("vol1", "vol2", "vol10", "book.cbz"), rows());
        assertEquals(comics.getPath(), pathLabel.getText().toString());

        open("vol2");
        assertEquals(Arrays.asList("a.png", "b.png", "c.png"), rows());
        back();
        waitFor(() -> comics.getPath().equals(pathLabel.getText().toString()));
        open("book.cbz");
        assertEquals(Arrays.asList("p1.png", "p2.png"), rows());
        // Rows inside an archive carry the compressed-image type.
        assertEquals(FileItem.TYPE_COMPRESSED_IMAGE, (int) ((FileItem) list.getAdapter().getItem(0)).getType());

        back();
        waitFor(() -> comics.getPath().equals(pathLabel.getText().toString()));
        back();
        waitForRows(comics.getPath());
        // The third back leaves the roots for the server list.
        back();
        waitForRows(serverRow);

        shadowOf(list).performItemClick(0);
        waitForRows(comics.getPath());
        // The disconnect menu item also returns from the roots to the server list.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_server_disconnect));
        waitForRows(serverRow);
    }

    @Test
    public void anImageOpensTheViewerOnServerPagesAndItsResultOpensTheNextOrPreviousSibling() {
        connect("vol2");
        shadowOf(list).performItemClick(rows().indexOf("b.png"));
        Intent intent = startedViewer();
        assertEquals(3, intent.getIntExtra("FILE_TYPE", -1));
        assertEquals(new File(comics, "vol2").getPath(), intent.getStringExtra("IMAGE_PATH"));
        assertEquals(1, intent.getIntExtra("IMAGE_POSITION", -1));

        ImageViewActivity viewer = viewer(intent);
        // The seek label is position plus one over the total: 1 becomes "2 / 3".
        assertEquals("2 / 3", ((TextView) viewer.findViewById(R.id.seek_text)).getText().toString());
        // The next-file result from vol2 makes the fragment start the viewer on vol10.
        viewer.finishIntent(1, ImageViewActivity.INTENT_RESULT_NEXT_FILE);
        shadowOf(activity).receiveResult(intent, ImageViewActivity.INTENT_RESULT_NEXT_FILE, shadowOf(viewer).getResultIntent());
        Intent next = startedViewer();
        assertEquals(new File(comics, "vol10").getPath(), next.getStringExtra("IMAGE_PATH"));

        viewer = viewer(next);
        // The previous-file result from vol10 leads back to vol2.
        viewer.finishIntent(0, ImageViewActivity.INTENT_RESULT_PREVIOUS_FILE);
        shadowOf(activity).receiveResult(next, ImageViewActivity.INTENT_RESULT_PREVIOUS_FILE, shadowOf(viewer).getResultIntent());
        Intent previous = startedViewer();
        assertEquals(new File(comics, "vol2").getPath(), previous.getStringExtra("IMAGE_PATH"));
    }

    @Test
    public void searchListsMatchingFoldersAndOpensTheTappedOne() {
        connect();
        Menu menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, new SupportMenuInflater(activity));
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_server_search).getActionView();

        searchView.setQuery("nothing", true);
        // A query with no match shows a single "No results" row; tapping it and going back returns
        // to the listing before the next query.
        waitFor(() -> list.getAdapter().getCount() == 1 && rows().equals(Collections.singletonList("No results")));
        shadowOf(list).performItemClick(0);
        back();

        // Uppercase "VOL1" matches vol1 and vol10 but not vol2, so matching ignores case and looks
        // for the text anywhere in the name.
        searchView.setQuery("VOL1", true);
        waitForRows("vol1", "vol10");
        open("vol10");
        assertEquals(new File(comics, "vol10").getPath(), pathLabel.getText().toString());
        assertEquals(Collections.singletonList("a.png"), rows());
    }

    @Test
    public void recentEntriesReopenAtTheSavedPageAndCanBeDeletedOrCleared() {
        connect("book.cbz");
        read("p2.png");
        backToRoots();
        String recentTitle = activity.getString(R.string.recent_for_server);
        // After a read, the roots list gains a recent-title row at index 1 and a history row at
        // index 2.
        waitFor(() -> rows().size() == 3 && rows().get(1).equals(recentTitle));

        HistoryItem recent = (HistoryItem) list.getAdapter().getItem(2);
        assertEquals(new File(comics, "book.cbz").getPath(), recent.getPath());
        shadowOf(list).performItemClick(2);
        Intent reopened = startedViewer();
        assertEquals(2, reopened.getIntExtra("FILE_TYPE", -1));
        // The history row reopens the archive as type 2 at its saved page, left to right.
        assertEquals((int) recent.getCurPage(), reopened.getIntExtra("IMAGE_POSITION", -1));
        assertTrue(reopened.getBooleanExtra("DIRECTION_LTR", false));
        // The result closes the round trip so the next startedViewer sees only later starts.
        shadowOf(activity).receiveResult(reopened, ImageViewActivity.INTENT_RESULT_CURRENT_FILE, new Intent());

        backToRoots();
        waitFor(() -> rows().size() == 3);
        list.getAdapter().getView(2, null, list).findViewById(R.id.history_item_menu).performClick();
        // Popup item 0 of a history row deletes it, leaving only the root row.
        clickPopupItem(0);
        waitForRows(comics.getPath());

        open(comics.getPath());
        open("vol2");
        read("a.png");
        backToRoots();
        waitFor(() -> rows().size() == 3);
        // Clearing the history asks for confirmation, and confirming removes the recent rows.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sever_history_clear));
        confirmDialog();
        waitForRows(comics.getPath());
    }

    @Test
    public void aServerEntryOfTheHistoryTabReopensThroughTheServerTab() {
        connect("vol2");
        read("c.png");
        ListView history = activity.getHistoryFragment().getListView();
        waitFor(() -> history.getAdapter().getCount() == 1);
        HistoryItem entry = (HistoryItem) history.getAdapter().getItem(0);
        // Reading an image of a folder records the folder itself, not the image file.
        assertEquals(new File(comics, "vol2").getPath(), entry.getPath());

        activity.switchTab(TabFragment.HISTORY_TAB);
        shadowOf(history).performItemClick(0);
        Intent reopened = startedViewer();
        // Tapping a server entry on the history tab switches to the server tab before starting the
        // viewer at the saved page.
        assertTrue(activity.isActivieFragment(TabFragment.SERVER_TAB));
        assertEquals(new File(comics, "vol2").getPath(), reopened.getStringExtra("IMAGE_PATH"));
        assertEquals((int) entry.getCurPage(), reopened.getIntExtra("IMAGE_POSITION", -1));
    }

    @Test
    public void aServerFileThatIsNoImageShowsTheBrokenImageAndSaysWhy() throws IOException {
        // Three bytes that no image decoder accepts, served from their own folder.
        TestSupport.write(new File(comics, "odd/bad.png"), new byte[]{1, 2, 3});
        connect("odd");
        shadowOf(list).performItemClick(0);

        ImageViewActivity viewer = viewer(startedViewer());

        // The viewer reports the decode failure with a toast and shows the broken-image drawable
        // in place of the page.
        assertEquals(activity.getString(R.string.error_invalid_image_file), toast());
        ImageView page = TestSupport.shownPage(viewer, R.id.viewPager);
        assertEquals(R.drawable.ic_broken_image_white_256dp,
                shadowOf(((BitmapDrawable) page.getDrawable()).getBitmap()).getCreatedFromResId());
    }
}
