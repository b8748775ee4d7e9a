/*
 * Shows device storage and ZIP/RAR archives as a browsable list and starts the image viewer on a
 * chosen image. Directory and archive reads run on a background looper (FileListHandler), which
 * posts results to UiHandler on the main thread; UiHandler refills fileItems and redraws. Clicks
 * take the same route back to the worker, which either changes currentPath and reloads or asks
 * UiHandler to start the viewer. When the viewer returns, ReturnActivity restores the cursor,
 * opens the sibling folder or archive, or goes up a level, and needUpdateList keeps onResume from
 * reloading meanwhile. SearchTask swaps in a results list until back or a click restores the file
 * list.
 */
package pe.valtatra.aircomicviewer.tab_fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.exception.RarException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import pe.valtatra.aircomicviewer.AlphanumComparator;
import pe.valtatra.aircomicviewer.FileSearcher;
import pe.valtatra.aircomicviewer.MainActivity;
import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.TabFragment;
import pe.valtatra.aircomicviewer.common.Util;
import pe.valtatra.aircomicviewer.list_adapater.SdcardAdapter;
import pe.valtatra.aircomicviewer.list_adapater.SearchAdapter;
import pe.valtatra.aircomicviewer.list_items.FileItem;
import pe.valtatra.aircomicviewer.list_items.HistoryItem;
import pe.valtatra.aircomicviewer.list_items.SearchItem;
import pe.valtatra.aircomicviewer.viewer.ImageViewActivity;

public class SdcardFragment extends ListFragment implements MyTabFragment {

    /**
     * Message codes handled by uiHandler on the main thread; the worker uses them to ask for a
     * toast, a list redraw, the loading dialog or a viewer launch.
     */
    private static final int SHOW_TOAST_MSG = 0;
    private static final int SHOW_INIT_LIST = 1;
    private static final int SHOW_FILE_LIST = 2;
    private static final int SHOW_PROGRESS_DIALOG = 3;
    private static final int RUN_IMAGE_VIEWER = 4;

    /**
     * Message codes handled by fileListHandler on its background looper.
     */
    private static final int CLICK_FILE_ELEMENT = 1;
    private static final int UPDATE_FILE_LIST = 0;

    /**
     * Outcome codes that ReturnActivity stores under its RESULT key and that its onPostExecute
     * switches on.
     */
    private static final int RETURN_ACTIVITY_CURRENT_FILE = 1;
    private static final int RETURN_ACTIVITY_FILE_NOT_EXIST = 2;
    private static final int RETURN_ACTIVITY_MOVE_FILE = 3;
    private static final int RETURN_ACTIVITY_ERROR = 4;

    /**
     * KEY_CURRENT_PATH keys the instance-state bundle; KEY_HOME_PATH keys the home directory in
     * the default SharedPreferences.
     */
    private static final String KEY_CURRENT_PATH = "CURRENT_PATH";
    private static final String KEY_HOME_PATH = "HOME_PATH";

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already use it for storage
     * paths and preferences.
     */
    private Context context;
    private SharedPreferences pref;

    /**
     * fileItems backs sdcardAdapter and searchItems backs searchAdapter; both are cleared and
     * refilled in place so the adapters keep the same list objects.
     */
    private List<FileItem> fileItems;
    private List<SearchItem> searchItems;

    /**
     * uiHandler posts to the main thread, fileListHandler to the worker thread started in
     * onCreate.
     */
    private UiHandler uiHandler;
    private FileListHandler fileListHandler;

    private SdcardAdapter sdcardAdapter;
    private SearchAdapter searchAdapter;

    private TextView filelistTextView;

    /**
     * currentPath is the folder or archive being shown, or null for the top-level list of storage
     * roots; homePath is null when no valid home is stored.
     */
    private String currentPath;
    private String homePath;
    /**
     * storagePath holds the storage roots in getExternalFilesDirs order, index 0 being internal
     * storage; storagePathMap holds the same paths so requestGoUp can test whether it is at a
     * root.
     */
    private List<String> storagePath;
    private Map<String, Boolean> storagePathMap;

    /**
     * True while a viewer started from this fragment is open, so onResume does not reload over the
     * state ReturnActivity is about to set.
     */
    private boolean needUpdateList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStoragePath();
        pref = PreferenceManager.getDefaultSharedPreferences(context);

        setHomePath();

        fileItems = new ArrayList<>();
        sdcardAdapter = new SdcardAdapter(getActivity(), R.layout.file_item, fileItems);
        setListAdapter(sdcardAdapter);

        searchItems = new ArrayList<>();
        searchAdapter = new SearchAdapter(getActivity(), R.layout.search_item, searchItems);

        // Every FileListHandler message runs on this one thread, one at a time and in order, so
        // directory listing and archive header reads stay off the main thread; onDestroy quits its
        // looper.
        HandlerThread t = new HandlerThread("file list Thread");
        t.start();

        fileListHandler = new FileListHandler(t.getLooper());
        // Built without a looper argument, so it binds to the looper of the calling thread, which
        // is the main thread here.
        uiHandler = new UiHandler();

        // Starts false so the first onResume loads the list.
        needUpdateList = false;

        // savedInstanceState is non-null only when the fragment is being recreated.
        if(savedInstanceState != null) {
            setCurrentPath(savedInstanceState.getString(KEY_CURRENT_PATH));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // filelistTextView shows currentPath above the list and is emptied at the top level.
        View v = inflater.inflate(R.layout.file_list, container, false);

        filelistTextView = v.findViewById(R.id.filelist_path);
        // Needed for onCreateOptionsMenu to be called, which adds the home, set-home and search
        // entries.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        /* while the image viewer is open, the list is refreshed by ReturnActivity instead */
        if(!needUpdateList) {
            // With a null currentPath the worker answers SHOW_INIT_LIST, so a fresh start without
            // a home path shows the storage roots.
            updateFileList(currentPath);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the path is saved; the entries are read again from disk on the next onResume.
        outState.putString(KEY_CURRENT_PATH, currentPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actionbar_sdcard, menu);
        MenuItem mSearchMenuItem = menu.findItem(R.id.menu_sdcard_search);
        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        // Only a submitted query runs a search; the listener gets the view and menu item so it can
        // clear and collapse them.
        searchView.setOnQueryTextListener(new TextQueryTextListener(searchView, mSearchMenuItem));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Message msg;

        switch(item.getItemId()) {
            case R.id.menu_sdcard_home:
                // The adapter is reset as well, because the home entry can be chosen while search
                // results are showing.
                if(homePath != null) {
                    setCurrentPath(homePath);
                    setListAdapter(sdcardAdapter);
                    updateFileList(currentPath);
                } else {
                    msg = new Message();
                    msg.what = SHOW_TOAST_MSG;
                    msg.obj = getString(R.string.home_not_set);
                    uiHandler.sendMessage(msg);
                }

                return true;

            case R.id.menu_sdcard_set_home:
                msg = new Message();
                msg.what = SHOW_TOAST_MSG;
                // Fails at the top level, where currentPath is null, and inside an archive, where
                // currentPath is a file and not a directory.
                if(changeHomePath(currentPath)) {
                    msg.obj = getString(R.string.sdcard_home_set);
                } else {
                    msg.obj = getString(R.string.error_sdcard_invalid_directory);
                }
                uiHandler.sendMessage(msg);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Starting the image viewer pauses this fragment, which also hides a dialog that
        // RUN_IMAGE_VIEWER left showing.
        dismissLoadingDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages that are already due finish, then ends the worker thread
        // created in onCreate.
        fileListHandler.getLooper().quitSafely();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Single choice lets setFocusPosition highlight exactly one row with setItemChecked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /* ---  file list / directory element --- */
    /* Index
    /* private class UiHandler extends Handler                  - used to help work on UI
    /* private class FileListHandler extends Handler            - used to handle file list info
    /* private class SearchTask extends AsyncTask<String, String, Bundle>   - used to search
    /* private class ReturnActivity extends AsyncTask<Integer, Integer, Bundle> - after read file list，find next comic after return comic activity
    /* private void requestGoUpOrExit()     - check need to go outside or not
    /* private void requestGoUp()           - directory level up
    /* public void onActivityResult(int requestCode, int resultCode, Intent intent)
    /* private void clickFileElement(int position, int isLTR)   - send the selected element to FileListHandler
    /* public void onListItemClick(ListView l, View v, int position, long id)
    /* public static String getParentPath(String path)      - get parent path
    /* private List<FileItem> getFilelistFromDirectory(String directory)
    /* private List<FileItem> getFilelistFromZip(String path)
    /* private List<FileItem> getFilelistFromRar(String path);
    /* private void setCurrentPath(String path)
    /* public void pressBackButton();
    /* private void updateFileList(String path);
    /* private void updateFileList(String path, String element);
    /* private void updateFileList(String path, String element, int position, int direction);
    /* private void showLoadingDialog();
    /* private void dismissLoadingDialog();
    /* private boolean changeHomePath(String path);
    /* private void removeHomePath();
    /* private void setFocusPosition(int position);
    /* private void clearFocusPosition();
    /* public void clickHistoryFile(String path, boolean isLTR, int page)
    /* private void setStoragePath();
    /* private void setHomePath();
    /* class TextQueryTextListener implements SearchView.OnQueryTextListener
    /* ----------------------------- */

    class UiHandler extends Handler {

        /**
         * Runs on the main thread and applies what the worker computed; both list cases replace
         * fileItems, redraw and hide the loading dialog.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_TOAST_MSG:
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;

                case SHOW_INIT_LIST:
                    // The storage root rows are rebuilt from storagePath each time, so a volume
                    // removed after onCreate stays listed.
                    fileItems.clear();

                    if(!storagePath.isEmpty()) {
                        fileItems.add(new FileItem(FileItem.TYPE_INTERNAL_SDCARD, getResources().getString(R.string.internal_storage) + " (" + storagePath.get(0) + ")"));
                    }

                    // The first root is labeled internal and the rest external. With two roots the
                    // list has an internal row at position 0 and an external row at position 1;
                    // clicking row 1 makes the worker use storagePath.get(1).
                    for(int i = 1; i < storagePath.size(); i++) {
                        fileItems.add(new FileItem(FileItem.TYPE_EXTERNAL_SDCARD, getResources().getString(R.string.external_storage) + " (" + storagePath.get(i) + ")"));
                    }

                    // No path is shown because currentPath is null at this level.
                    filelistTextView.setText("");
                    sdcardAdapter.notifyDataSetInvalidated();
                    dismissLoadingDialog();
                    break;

                case SHOW_FILE_LIST:
                    fileItems.clear();
                    // msg.obj is the List<FileItem> built by the worker; it is copied into
                    // fileItems so sdcardAdapter keeps its list object.
                    fileItems.addAll((List) (msg.obj));

                    sdcardAdapter.notifyDataSetInvalidated();
                    filelistTextView.setText(currentPath);
                    // arg1 is the row to highlight, or -1 to clear the choice and scroll to the
                    // top.
                    setFocusPosition(msg.arg1);
                    dismissLoadingDialog();

                    // arg2 is a reading direction only when a history page matched a row; the row
                    // is then clicked as if tapped, which opens the viewer on that image.
                    if(msg.arg2 >= 0) {
                        clickFileElement(msg.arg1, msg.arg2);

                    }
                    break;

                case SHOW_PROGRESS_DIALOG:
                    showLoadingDialog();
                    break;

                case RUN_IMAGE_VIEWER:
                    // IMAGE_PATH is the folder or archive file the images come from, and
                    // IMAGE_POSITION is the index among its images that the viewer opens first.
                    Intent intent = Util.getImageViewActivityIntent(context);
                    intent.putExtra("FILE_TYPE", msg.arg1);
                    intent.putExtra("IMAGE_PATH", currentPath);
                    intent.putExtra("IMAGE_TOTAL_NUMBER", ((Bundle)msg.obj).getInt("IMAGE_TOTAL_NUMBER"));
                    intent.putExtra("IMAGE_POSITION", msg.arg2);

                    /* 0: left to right, 1: right to left, 2: not set */
                    Boolean isLTR = null;
                    // Any value outside the three direction constants throws, so callers must send
                    // one of them.
                    switch(((Bundle)msg.obj).getInt("DIRECTION_LTR")) {
                        case HistoryItem.DIRECTION_LTR:
                            isLTR = true;
                            break;

                        case HistoryItem.DIRECTION_RTL:
                            isLTR = false;
                            break;

                        case HistoryItem.DIRECTION_UNKNOWN:
                            break;

                        default:
                            throw new IllegalStateException("Unexpected value: " + ((Bundle)msg.obj).getInt("DIRECTION_LTR"));
                    }

                    // The extra is left out when the direction is unknown.
                    if(isLTR != null) {
                        intent.putExtra("DIRECTION_LTR", isLTR);
                    }

                    // Set before the viewer starts so onResume, which runs on return, skips its
                    // refresh; ReturnActivity clears the flag once it has decided where to go,
                    // unless it starts the next viewer.
                    needUpdateList = true;
                    /* request code: 0 for a directory of images, 1 for a compressed file */
                    startActivityForResult(intent, (msg.arg1 == FileItem.TYPE_IMAGE) ? ImageViewActivity.START_ACTIVITY_IMAGE : ImageViewActivity.START_ACTIVITY_COMPRESSED_IMAGE);
                    break;
            }
        }
    }

    /**
     * Runs on the background looper from onCreate. UPDATE_FILE_LIST reads a folder or archive and
     * answers with SHOW_FILE_LIST; CLICK_FILE_ELEMENT either changes currentPath and queues a
     * reload or answers with RUN_IMAGE_VIEWER.
     */
    class FileListHandler extends Handler {

        FileListHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the viewer cases use this bundle, to carry the direction and image count to
            // UiHandler.
            Bundle bundle = new Bundle();
            Message newMsg;
            List<String> list;
            String path;
            int pos;

            switch(msg.what) {
                case UPDATE_FILE_LIST:
                    // msg.obj is the bundle built by the four-argument updateFileList, with keys
                    // path, name, page and DIRECTION_LTR.
                    path = ((Bundle)msg.obj).getString("path");
                    // A null path means the top level, so only the storage roots are shown.
                    if(path == null) {
                        newMsg = new Message();
                        newMsg.what = SHOW_INIT_LIST;

                        uiHandler.sendMessage(newMsg);
                        return;
                    }

                    // On a path that no longer exists only a toast is shown, and the list keeps
                    // its old rows while currentPath already points at the missing path.
                    path = new File(path).getAbsolutePath();
                    if(!new File(path).exists()) {
                        newMsg = new Message();
                        newMsg.what = SHOW_TOAST_MSG;
                        newMsg.obj = getString(R.string.error_file_not_found);
                        uiHandler.sendMessage(newMsg);

                        return;
                    }

                    List<FileItem> listFileElement;
                    if(new File(path).isDirectory()) {
                        listFileElement = getFilelistFromDirectory(path);
                        newMsg = new Message();
                        newMsg.what = SHOW_FILE_LIST;
                        newMsg.obj = listFileElement;

                        /* do we need to set cursor? */
                        String element = ((Bundle)msg.obj).getString("name");
                        pos = -1;
                        if(element != null) {
                            int type = new File(currentPath, element).isDirectory() ? FileItem.TYPE_DIRECTORY : FileItem.getFileType(element);

                            for(FileItem file : listFileElement) {
                                if(file.getType() == type && file.getName().equals(element)) {
                                    pos = listFileElement.indexOf(file);
                                    break;
                                }
                            }
                        }

                        // -1 tells UiHandler not to auto-click.
                        int tempDirection = -1;
                        // A page of 0 or more comes only from clickHistoryFile. It replaces the
                        // name-based cursor with the row of that image and sends the direction, so
                        // the UI handler auto-clicks that row. For example, page 1 with direction
                        // 1 opens the second image right to left. With fewer images left, no row
                        // is clicked.
                        if(((Bundle)msg.obj).getInt("page") >= 0) {
                            pos = Util.getImageRow(listFileElement, ((Bundle)msg.obj).getInt("page"));
                            tempDirection = (pos >= 0) ? ((Bundle)msg.obj).getInt("DIRECTION_LTR") : -1;
                        }

                        newMsg.arg1 = pos;
                        newMsg.arg2 = tempDirection;

                        uiHandler.sendMessage(newMsg);
                    } else if(new File(path).isFile() && FileItem.getFileType(new File(path).getAbsolutePath()) == FileItem.TYPE_COMPRESSED) {
                        // Shown while archive headers are read; the SHOW_FILE_LIST message below
                        // hides it.
                        uiHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);

                        // A compressed type that is neither ZIP nor RAR gives an empty list.
                        if(FileItem.getCompressedType(path) == FileItem.TYPE_COMPRESSED_ZIP) {
                            listFileElement = getFilelistFromZip(path);
                        } else if(FileItem.getCompressedType(path) == FileItem.TYPE_COMPRESSED_RAR) {
                            listFileElement = getFilelistFromRar(path);
                        } else {
                            listFileElement = new ArrayList<>();
                        }

                        newMsg = new Message();
                        newMsg.what = SHOW_FILE_LIST;
                        newMsg.obj = listFileElement;

                        // Archives have no name-based cursor; a row is chosen only for a history
                        // page.
                        int tempDirection = -1;
                        if(((Bundle)msg.obj).getInt("page") >= 0) {
                            pos = Util.getImageRow(listFileElement, ((Bundle)msg.obj).getInt("page"));
                            tempDirection = (pos >= 0) ? ((Bundle)msg.obj).getInt("DIRECTION_LTR") : -1;
                        } else {
                            pos = -1;
                        }

                        newMsg.arg1 = pos;
                        newMsg.arg2 = tempDirection;

                        uiHandler.sendMessage(newMsg);

                    } else {
                        // Reached for an existing file that is neither a directory nor an archive,
                        // such as a search hit on a single image.
                        newMsg = new Message();
                        newMsg.what = SHOW_TOAST_MSG;
                        newMsg.obj = "Something is wrong";
                        uiHandler.sendMessage(newMsg);
                    }
                    break;

                case CLICK_FILE_ELEMENT:
                    // From clickFileElement: obj is the clicked FileItem, arg1 a reading direction
                    // and arg2 the row position.
                    FileItem file = (FileItem)(msg.obj);
                    if(file.getType() == FileItem.TYPE_INTERNAL_SDCARD) {
                        /* for internal storage , it should be the first element */
                        setCurrentPath(storagePath.get(0));
                        updateFileList(currentPath);
                    } else if(file.getType() == FileItem.TYPE_EXTERNAL_SDCARD) {
                        // The row position doubles as an index into storagePath, because the
                        // internal row is at 0 and the external rows follow in storagePath order.
                        setCurrentPath(storagePath.get(msg.arg2));
                        updateFileList(currentPath);
                    } else if(file.getType() == FileItem.TYPE_DIRECTORY || file.getType() == FileItem.TYPE_COMPRESSED) {
                        // An archive becomes currentPath like a folder, so its image entries are
                        // listed next.
                        path = new File(currentPath, file.getName()).getAbsolutePath();
                        setCurrentPath(path);
                        updateFileList(currentPath);
                    } else if(file.getType() == FileItem.TYPE_IMAGE) {
                        list = new ArrayList<>();
                        // The returned index becomes IMAGE_POSITION, and the size of the filled
                        // list becomes IMAGE_TOTAL_NUMBER for the viewer.
                        pos = Util.getFilenameAndWriteAndGetPos(context, fileItems, FileItem.TYPE_IMAGE, list, file.getName());

                        newMsg = new Message();
                        newMsg.what = RUN_IMAGE_VIEWER;
                        newMsg.arg1 = FileItem.TYPE_IMAGE;
                        newMsg.arg2 = pos;

                        // msg.arg1 is the direction from clickFileElement; a tapped row sends
                        // DIRECTION_UNKNOWN, and a history auto-click sends the stored direction.
                        bundle.putInt("DIRECTION_LTR", msg.arg1);
                        bundle.putInt("IMAGE_TOTAL_NUMBER",list.size());
                        newMsg.obj = bundle;

                        uiHandler.sendMessage(newMsg);
                    } else if(file.getType() == FileItem.TYPE_COMPRESSED_IMAGE) {
                        // Shown before the archive's image names are collected; RUN_IMAGE_VIEWER
                        // does not hide it, so onPause does once the viewer covers this screen.
                        uiHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);

                        list = new ArrayList<>();
                        pos = Util.getFilenameAndWriteAndGetPos(context, fileItems, FileItem.TYPE_COMPRESSED_IMAGE, list, file.getName());

                        newMsg = new Message();
                        newMsg.what = RUN_IMAGE_VIEWER;
                        // TYPE_COMPRESSED, not TYPE_COMPRESSED_IMAGE, is sent, so UiHandler uses
                        // the compressed request code and IMAGE_PATH names the archive.
                        newMsg.arg1 = FileItem.TYPE_COMPRESSED;
                        newMsg.arg2 = pos;

                        bundle.putInt("DIRECTION_LTR", msg.arg1);
                        bundle.putInt("IMAGE_TOTAL_NUMBER", list.size());
                        newMsg.obj = bundle;

                        uiHandler.sendMessage(newMsg);
                    } else {
                        newMsg = new Message();
                        newMsg.what = SHOW_TOAST_MSG;
                        newMsg.obj = "Something is wrong for click";
                        uiHandler.sendMessage(newMsg);
                    }
                    break;

                default:
            }
        }
    }

    /**
     * Created in onActivityResult with the request code, result code and the viewer's last image
     * position. doInBackground decides what to do next, and onPostExecute does it on the main
     * thread.
     */
    private class ReturnActivity extends AsyncTask<Integer, Integer, Bundle> {

        private static final String RESULT = "RESULT";

        @Override
        protected Bundle doInBackground(Integer... integers) {
            // The request code says whether the viewer showed a folder or an archive, and so which
            // kind of sibling to look for.
            int requestCode = integers[0];
            int resultCode = integers[1];
            int position = integers[2];
            String nextElement;
            String nextPath;
            String parent;

            Bundle result = new Bundle();
            switch (resultCode) {
                case ImageViewActivity.INTENT_RESULT_NEXT_FILE:
                case ImageViewActivity.INTENT_RESULT_PREVIOUS_FILE:
                    List<String> list = new ArrayList<>();

                    /* get next file or directory */
                    parent = new File(currentPath).getParent();
                    nextElement = getNextElement(requestCode, resultCode, currentPath);
                    if (nextElement == null) {
                        result.putInt(RESULT, RETURN_ACTIVITY_FILE_NOT_EXIST);
                        break;
                    }

                    // Set before the images are counted; it is replaced below when the sibling has
                    // none.
                    result.putInt(RESULT, RETURN_ACTIVITY_MOVE_FILE);
                    nextPath = new File(parent, nextElement).getAbsolutePath();
                    List<FileItem> fileList;

                    /* request code here represents the type of next file */
                    if (requestCode == ImageViewActivity.START_ACTIVITY_IMAGE) {
                        // For a folder the images come straight from its directory listing.
                        fileList = getFilelistFromDirectory(nextPath);
                        Util.getFilenameAndWrite(context, fileList, FileItem.TYPE_IMAGE, list);
                        result.putInt("TYPE", FileItem.TYPE_IMAGE);
                    } else if (requestCode == ImageViewActivity.START_ACTIVITY_COMPRESSED_IMAGE) {
                        if (FileItem.getCompressedType(nextPath) == FileItem.TYPE_COMPRESSED_ZIP) {
                            fileList = getFilelistFromZip(nextPath);
                        } else if (FileItem.getCompressedType(nextPath) == FileItem.TYPE_COMPRESSED_RAR) {
                            fileList = getFilelistFromRar(nextPath);
                        } else {
                            fileList = new ArrayList<>();
                        }

                        Util.getFilenameAndWrite(context, fileList, FileItem.TYPE_COMPRESSED_IMAGE, list);
                        result.putInt("TYPE", FileItem.TYPE_COMPRESSED);
                    }

                    /* next element has no images */
                    if (list.isEmpty()) {
                        result.putInt(RESULT, RETURN_ACTIVITY_FILE_NOT_EXIST);
                        break;
                    }

                    result.putInt("IMAGE_TOTAL_NUMBER", list.size());
                    result.putString("PATH", nextPath);

                    break;

                // Result code 0 means the viewer closed without moving. Only the cursor is
                // restored, to the row of the image position it reported.
                case ImageViewActivity.INTENT_RESULT_CURRENT_FILE:
                    result.putInt(RESULT, RETURN_ACTIVITY_CURRENT_FILE);
                    result.putInt("POSITION", position);
                    break;

                default:
                    // Any other result code leaves the list as it is; onPostExecute then only
                    // clears needUpdateList.
                    result.putInt(RESULT, RETURN_ACTIVITY_ERROR);
                    break;
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoadingDialog();
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);

            dismissLoadingDialog();

            switch (result.getInt(RESULT)) {
                case RETURN_ACTIVITY_CURRENT_FILE:
                    // The list is not reloaded; the cursor moves to the row of the image the
                    // viewer was on.
                    sdcardAdapter.notifyDataSetInvalidated();

                    setFocusPosition(Util.getImageRow(fileItems, result.getInt("POSITION")));
                    break;

                case RETURN_ACTIVITY_FILE_NOT_EXIST:
                    // currentPath is still the viewed folder or archive, so going up reloads the
                    // parent with the cursor on that entry.
                    requestGoUp();
                    break;

                case RETURN_ACTIVITY_MOVE_FILE:
                    // Shown again for the reload of the sibling; the SHOW_FILE_LIST answer hides
                    // it.
                    showLoadingDialog();
                    // Assigned directly so the list behind the new viewer already shows the
                    // sibling, such as the next archive in the same folder.
                    currentPath = result.getString("PATH");
                    updateFileList(currentPath);

                    Intent intent = Util.getImageViewActivityIntent(context);
                    intent.putExtra("FILE_TYPE", result.getInt("TYPE"));
                    intent.putExtra("IMAGE_PATH", currentPath);
                    intent.putExtra("IMAGE_TOTAL_NUMBER", result.getInt("IMAGE_TOTAL_NUMBER"));
                    // Next and previous both open the sibling at its first image.
                    intent.putExtra("IMAGE_POSITION", 0);

                    startActivityForResult(intent, (result.getInt("TYPE") == FileItem.TYPE_IMAGE) ? ImageViewActivity.START_ACTIVITY_IMAGE : ImageViewActivity.START_ACTIVITY_COMPRESSED_IMAGE);
                    // The flag stays set, so the refresh is skipped on this viewer's return too.
                    return;

                case RETURN_ACTIVITY_ERROR:
                    break;
            }

            // Cleared for every outcome except MOVE_FILE, so the next onResume reloads as usual.
            needUpdateList = false;
        }

        /**
         * @param type(folder: 0, zip: 1)
         * @param direction(next: 1, previous: 2)
         */
        private String getNextElement(int type, int direction, String path) {
            // Takes the name after the parent and its separator, lists the parent's entries of the
            // same kind, sorts them with AlphanumComparator and returns the neighbor. With sorted
            // siblings [a, b, c] and name b, next gives c and previous gives a; with name c, next
            // finds index 3 past the last index 2 and returns null. Null is also returned when the
            // name is missing or the parent cannot be listed.
            String parent = new File(path).getParent();
            String name = path.substring(parent.length() + 1);
            // Drops a trailing separator so the name can match the names from listFiles.
            if(name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }

            File[] files = new File(parent).listFiles();
            List<String> fileList = new ArrayList<>();

            if(files != null) {
                for(File f : files) {
                    // Image folders step to sibling directories and archives step to sibling
                    // compressed files, so the viewer never switches between the two kinds.
                    if(type == ImageViewActivity.START_ACTIVITY_IMAGE) {
                        if(f.isDirectory()) {
                            fileList.add(f.getName());
                        }
                    } else if (type == ImageViewActivity.START_ACTIVITY_COMPRESSED_IMAGE) {
                        if(f.isFile() && (FileItem.getFileType(f.getName()) == FileItem.TYPE_COMPRESSED)) {
                            fileList.add(f.getName());
                        }
                    }
                }

                Collections.sort(fileList, new AlphanumComparator());

                if(fileList.contains(name)) {
                    if(direction == ImageViewActivity.INTENT_RESULT_NEXT_FILE) {
                        if(fileList.indexOf(name) + 1 <= fileList.size() - 1) {
                            return fileList.get(fileList.indexOf(name) + 1);
                        }

                    } else if(direction == ImageViewActivity.INTENT_RESULT_PREVIOUS_FILE) {
                        if(fileList.indexOf(name) - 1 >= 0) {
                            return fileList.get(fileList.indexOf(name) - 1);
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * foundItems carries the results from doInBackground to onPostExecute; the returned Bundle is
     * always null.
     */
    private class SearchTask extends AsyncTask<String, String, Bundle> {
        private List<SearchItem> foundItems;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoadingDialog();
        }

        @Override
        protected Bundle doInBackground(String... strings) {
            String path = strings[0];
            String query = strings[1];

            FileSearcher searcher = new FileSearcher(query);
            // The walk starts at the current path. Results are sorted here and replace the
            // previous hits in onPostExecute, on the UI thread.
            searcher.walk(path);
            foundItems = searcher.getSearchItems();

            Collections.sort(foundItems, new AlphanumComparator());

            return null;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);

            // The list is refilled and shown on the main thread; back or a click on a result
            // returns to the file list.
            searchItems.clear();
            searchItems.addAll(foundItems);
            setListAdapter(searchAdapter);
            searchAdapter.notifyDataSetInvalidated();

            dismissLoadingDialog();
        }
    }

    private void requestGoUpOrExit() {
        // At the top level, back is handed to MainActivity to exit; elsewhere it moves up one
        // level.
        if(currentPath == null) {
            ((MainActivity)getActivity()).backPressedForExit();
        } else {
            requestGoUp();
        }
    }

    private void requestGoUp() {
        // The child's name is kept so the reloaded parent puts the cursor on it. When currentPath
        // is one of the storage roots, the path becomes null and the storage roots are listed.
        String element = new File(currentPath).getName();
        if(storagePathMap.containsKey(currentPath)) {
            setCurrentPath(null);
        } else {
            setCurrentPath(getParentPath(currentPath));
        }

        updateFileList(currentPath, element);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The viewer's last image position defaults to 0 when the result intent lacks it.
        new ReturnActivity().execute(requestCode, resultCode, intent.getIntExtra("IMAGE_POSITION", 0));
    }

    private void clickFileElement(int position, int isLTR) {
        // Only queues the click for the worker thread; the item is taken from fileItems when the
        // call is made.
        Message msg = new Message();
        msg.what = CLICK_FILE_ELEMENT;
        msg.obj = fileItems.get(position);
        msg.arg1 = isLTR;
        msg.arg2 = position;

        fileListHandler.sendMessage(msg);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        /* reading direction is left unset when opened from the file list */
        if(l.getAdapter() == sdcardAdapter) {
            clickFileElement(position, HistoryItem.DIRECTION_UNKNOWN);
        } else if(l.getAdapter() == searchAdapter) {
            SearchItem item = searchItems.get(position);

            // The search hit's full path becomes currentPath; a folder or archive opens as a list,
            // and any other file brings a toast from the worker.
            setListAdapter(sdcardAdapter);
            setCurrentPath(new File(item.getPath(), item.getName()).getAbsolutePath());
            updateFileList(currentPath);
        }
    }

    public static String getParentPath(String path) {
        // Resolves the parent through File, so the result is absolute.
        return new File(path).getParentFile().getAbsolutePath();
    }

    private List<FileItem> getFilelistFromDirectory(String directory) {
        // Keeps folders, images and archives and skips every other file, then sorts with
        // FileItem.myComparator. When the directory cannot be listed, the list comes back empty.
        List<FileItem> list = new ArrayList<>();
        File[] files = new File(directory).listFiles();
        if(files != null) {
            for (File f : files) {
                if(f.isDirectory()) {
                    list.add(new FileItem(FileItem.TYPE_DIRECTORY, f.getName()));
                } else if(f.isFile()) {
                    if(FileItem.getFileType(f.getName()) == FileItem.TYPE_IMAGE) {
                        list.add(new FileItem(FileItem.TYPE_IMAGE, f.getName()));
                    } else if(FileItem.getFileType(f.getName()) == FileItem.TYPE_COMPRESSED) {
                        list.add(new FileItem(FileItem.TYPE_COMPRESSED, f.getName()));
                    }
                }
            }

            Collections.sort(list, FileItem.myComparator);
        }
        return list;
    }

    private List<FileItem> getFilelistFromZip(String path) {
        // Only the entry headers are read, nothing is extracted; each image entry keeps its full
        // name inside the archive, including any folders.
        List<FileItem> list = new ArrayList<>();

        ZipFile zip;
        try {
            zip = new ZipFile(path);
            zip.setRunInThread(true);

            // Folder entries are skipped, and only entries with image names become
            // TYPE_COMPRESSED_IMAGE rows.
            List<FileHeader> zipList = zip.getFileHeaders();
            int size = zipList.size();
            for(int i = 0; i < size; i++) {
                FileHeader header = zipList.get(i);
                if(header.isDirectory()) {
                    continue;
                }

                String name = header.getFileName();
                if(FileItem.getFileType(name) == FileItem.TYPE_IMAGE) {
                    list.add(new FileItem(FileItem.TYPE_COMPRESSED_IMAGE, name));
                }
            }
        } catch (ZipException e ) {
            // On a ZipException the error is logged and the rows collected so far are still sorted
            // and returned, so the caller gets a list that may be empty.
            Log.e("hong", "getFilelistFromZip error", e);
        }

        Collections.sort(list, FileItem.myComparator);

        return list;
    }

    private List<FileItem> getFilelistFromRar(String path) {
        // Walks the RAR headers with nextFileHeader until it returns null, keeping entries with
        // image names as TYPE_COMPRESSED_IMAGE rows.
        List<FileItem> list = new ArrayList<>();

        Archive archive = null;
        try {
            archive = new Archive(new File(path));

            de.innosystec.unrar.rarfile.FileHeader fileHeader = archive.nextFileHeader();
            while(fileHeader != null) {
                if(fileHeader.isDirectory()) {
                    fileHeader = archive.nextFileHeader();
                    continue;
                }

                String name = fileHeader.getFileNameString();
                if(FileItem.getFileType(name) == FileItem.TYPE_IMAGE) {
                    list.add(new FileItem(FileItem.TYPE_COMPRESSED_IMAGE, name));
                }
                fileHeader = archive.nextFileHeader();
            }

            // Sorting and closing happen only when the walk ends without an exception.
            Collections.sort(list, FileItem.myComparator);
            archive.close();
        } catch (IOException | RarException e) {
            // On an error the rows collected so far are returned unsorted.
            Log.e("hong", "getFilelistFromRar error", e);
        }

        return list;
    }

    private void setCurrentPath(String path) {
        // ReturnActivity assigns currentPath directly instead of calling this.
        currentPath = path;
    }

    @Override
    public void pressBackButton() {
        // From search results, back only restores the file list and keeps currentPath; otherwise
        // it goes up or exits.
        if(getListAdapter() == sdcardAdapter) {
            requestGoUpOrExit();
        } else {
            setListAdapter(sdcardAdapter);
        }
    }

    private void updateFileList(String path) {
        // An empty element means no cursor target.
        updateFileList(path, "");
    }

    private void updateFileList(String path, String element) {
        // A page of -1 means no row is auto-opened, and -1 is also the direction then.
        updateFileList(path, element, -1, -1);
    }

    private void updateFileList(String path, String element, int page, int direction) {
        Message msg = new Message();
        Bundle bundle = new Bundle();

        bundle.putString("path", path);
        // For an empty element the name key is left out, so the worker reads null and skips the
        // cursor search.
        if(element.length() > 0) {
            bundle.putString("name", element);
        }
        bundle.putInt("page", page);
        bundle.putInt("DIRECTION_LTR", direction);

        msg.what = UPDATE_FILE_LIST;
        msg.obj = bundle;
        // Sent to the worker thread and handled there with the UPDATE_FILE_LIST code.
        fileListHandler.sendMessage(msg);
    }

    private void showLoadingDialog() {
        // The dialog belongs to the host activity and is shown only while this tab is the active
        // one, so work on a hidden tab does not cover another tab.
        if(((MainActivity)context).isActivieFragment(TabFragment.SDCARD_TAB)) {
            ((MainActivity) context).showLoadingDialog();
        }
    }

    private void dismissLoadingDialog() {
        // Hides the dialog only while this tab is active, the same check as showLoadingDialog.
        if(((MainActivity)context).isActivieFragment(TabFragment.SDCARD_TAB)) {
            ((MainActivity) context).dismissLoadingDialog();
        }
    }

    /* return isSuccess */
    private boolean changeHomePath(String path) {
        // Only an existing directory is accepted, which rules out the top level and an open
        // archive.
        if(path == null || (!new File(path).isDirectory())) {
            return false;
        }

        homePath = path;

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_HOME_PATH, homePath);
        // apply writes the preference in the background; homePath has already changed in memory.
        editor.apply();

        return true;
    }

    private void removeHomePath() {
        // Called by setHomePath when the stored home is not a directory.
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_HOME_PATH);
        editor.apply();
    }

    /**
     * setSelection scrolls the chosen row into view; the list must already exist, as it does once
     * a list message arrives.
     */
    private void setFocusPosition(int position) {
        // Negative positions clear the checked row and scroll to the top.
        if(position >= 0) {
            getListView().setItemChecked(position, true);
            getListView().requestFocus();
            getListView().setSelection(position);
        } else {
            clearFocusPosition();
        }
    }

    private void clearFocusPosition() {
        // Drops the checked row and scrolls back to the first one.
        getListView().clearChoices();
        getListView().requestFocus();
        getListView().setSelection(0);
    }

    /* isLTR == true, LTR(left to right), normal direction(L => R)
    /* isLTR == false, RTL(right to left), reverse direction(R => L)*/
    public void clickHistoryFile(String path, boolean isLTR, int page) {
        // path is a folder or archive and page an image index in it. The worker lists the path
        // and, when the page matches a row, clicks it with this direction; with isLTR false the
        // viewer gets DIRECTION_RTL.
        int direction = (isLTR) ? HistoryItem.DIRECTION_LTR : HistoryItem.DIRECTION_RTL;

        setCurrentPath(path);
        // The history entry may be chosen while search results are showing, so the file list is
        // restored first.
        if(getListAdapter() == searchAdapter) {
            setListAdapter(sdcardAdapter);
        }

        updateFileList(path, "", page, direction);
    }

    private void setStoragePath() {
        // Rebuilt only from onCreate, so volumes added later show up only when the fragment is
        // created again.
        storagePath = new ArrayList<>();
        storagePathMap = new ConcurrentHashMap<>();

        // Returns one app-specific directory per storage volume, of the form
        // <volume>/Android/data/<package>/files; four parents up is the volume root.
        File[] paths = ContextCompat.getExternalFilesDirs(context, null);

        for(int i = 0; i < paths.length; i++) {
            // A storage that is unavailable has a null entry and is left out.
            if(paths[i] == null) {
                continue;
            }
            String p = null;
            try {
                p = paths[i].getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
            } catch (Exception e) {
                // nothing to do, p is already null
            }

            // Falls back to the app directory itself when the four-level walk fails.
            if(p == null) {
                p = paths[i].getPath();
            }

            storagePath.add(p);
            storagePathMap.put(p, true);
        }
    }

    private void setHomePath() {
        // A stored path that is no longer a directory is deleted from preferences and homePath
        // stays null; a valid one becomes the starting currentPath.
        homePath = pref.getString(KEY_HOME_PATH, "");
        if(!(new File(homePath).isDirectory())) {
            removeHomePath();
            homePath = null;
        } else {
            setCurrentPath(homePath);
        }
    }

    class TextQueryTextListener implements SearchView.OnQueryTextListener {

        /**
         * Kept so a submitted query can clear and collapse the search field.
         */
        SearchView searchView;
        MenuItem mSearchMenuItem;

        TextQueryTextListener(SearchView searchView, MenuItem mSearchMenuItem) {
            this.searchView = searchView;
            this.mSearchMenuItem = mSearchMenuItem;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // unfocus searchView
            searchView.setQuery("", false);
            // Collapsing the action view closes the search field once the query is taken.
            mSearchMenuItem.collapseActionView();

            // Do search, show toast when path is null or fileItems is empty
            if(currentPath == null) {
                Toast.makeText(context, R.string.root_search_not_allow, Toast.LENGTH_SHORT).show();
            } else if(fileItems.isEmpty()) {
                Toast.makeText(context, R.string.search_not_allow_empty, Toast.LENGTH_SHORT).show();
            } else {
                // The search walks from the folder or archive shown now, with the submitted text.
                new SearchTask().execute(currentPath, s);
            }

            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Returns true so typing alone triggers no search.
            return true;
        }
    }
}
