/*
 * Shows the reading history kept in a Room database as a list, refreshed each time the fragment
 * resumes. UpdateRecentList reads every row on a background thread and swaps the results into the
 * adapter's list on the UI thread. A tap runs ClickHistoryItem, which checks that a local file
 * still exists or prepares the server fragment, then has MainActivity switch tabs and open the
 * entry at its saved page. Clearing all rows or deleting one also triggers a fresh reload. The
 * database is built in onCreate and closed in onDestroy, so all DAO use must fall between those
 * calls.
 */
package pe.valtatra.aircomicviewer.tab_fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.room.Room;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pe.valtatra.aircomicviewer.MainActivity;
import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.TabFragment;
import pe.valtatra.aircomicviewer.db.History;
import pe.valtatra.aircomicviewer.db.HistoryDao;
import pe.valtatra.aircomicviewer.db.HistoryDatabase;
import pe.valtatra.aircomicviewer.list_adapater.HistoryAdapter;
import pe.valtatra.aircomicviewer.list_items.FileItem;
import pe.valtatra.aircomicviewer.list_items.HistoryItem;

public class HistoryFragment extends ListFragment implements MyTabFragment {
    /**
     * Set in onAttach and used for the dialog, for toasts and as the MainActivity for
     * loading-dialog calls.
     */
    private Context context;
    /**
     * The list handed to the adapter in onCreate. UpdateRecentList refills it in place and then
     * notifies the adapter.
     */
    private List<HistoryItem> historyItems;
    private HistoryAdapter historyAdapter;
    private HistoryDatabase historyDatabase;
    private HistoryDao historyDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        historyItems = new ArrayList<>();
        historyAdapter = new HistoryAdapter(getActivity(), R.layout.history_item, historyItems);
        setListAdapter(historyAdapter);

        // build History database
        historyDatabase =
                Room.databaseBuilder(getActivity().getApplicationContext(), HistoryDatabase.class,
                        "history").allowMainThreadQueries().build();
        historyDao = historyDatabase.historyDao();

        // Without this flag onCreateOptionsMenu is never called, and the clear-history action does
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database built in onCreate; a task still running after this would use a
        // closed database.
        historyDatabase.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.history_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void pressBackButton() {
        ((MainActivity) getActivity()).backPressedForExit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        registerForContextMenu(getListView());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the whole table on every resume, so entries added while another tab was open
        // appear here.
        UpdateRecentList updateRecentList = new UpdateRecentList();
        updateRecentList.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actionbar_history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_history_clear) {
            // The confirmation dialog guards deleteAll, which removes every row immediately and
            // then reloads the now empty list.
            new AlertDialog.Builder(context)
                    .setMessage(R.string.history_clear)
                    .setPositiveButton("Yes", (dialog, which) -> {
                        historyDao.deleteAll();
                        UpdateRecentList updateRecentList = new UpdateRecentList();
                        updateRecentList.execute();
                        dialog.dismiss();
                    })
                    .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                    .show();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        ClickHistoryItem clickHistoryItem = new ClickHistoryItem();
        // The row position is the single varargs argument that doInBackground reads as
        // integers[0].
        clickHistoryItem.execute(position);
    }

    /**
     * position must be a valid index into historyItems as currently shown, or get throws
     * IndexOutOfBoundsException. The row is deleted synchronously, and the list updates only after
     * the reload task finishes.
     */
    public void deleteHistoryRow(int position) {
        HistoryItem historyItem = historyItems.get(position);
        historyDao.deleteById(historyItem.getHistoryId());

        UpdateRecentList updateRecentList = new UpdateRecentList();
        updateRecentList.execute();
    }

    /**
     * Reads the rows in the background, then refills the list the adapter wraps on the UI thread
     * and notifies it, only on success. On failure, the exception message is shown as a toast and
     * the list is left as it was.
     */
    private class UpdateRecentList extends AsyncTask<Void, Void, Bundle> {
        /**
         * Bundle key telling onPostExecute whether the read succeeded.
         */
        private static final String SUCCESS = "SUCCESS";
        /**
         * Filled on the worker thread so the adapter's list is changed only on the UI thread in
         * onPostExecute.
         */
        private final List<HistoryItem> readItems = new ArrayList<>();

        @Override
        protected Bundle doInBackground(Void... voids) {
            Bundle bundle = new Bundle();
            try {
                // Any exception, including a database error, is caught, and its message is passed
                // to onPostExecute for the toast.
                List<History> histories = historyDao.getAll();
                for (History history : histories) {
                    readItems.add(new HistoryItem(history.getType(), history.getFilename(),
                            history.getServerId(), history.getId(), history.getPath(),
                            history.getCurPage(), history.getTotalPage(), history.getLtr()));
                }
                bundle.putBoolean(SUCCESS, true);
            } catch (Exception ex) {
                bundle.putBoolean(SUCCESS, false);
                bundle.putString("msg", ex.getMessage());
            }
            return bundle;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            if (bundle.getBoolean(SUCCESS)) {
                historyItems.clear();
                historyItems.addAll(readItems);
                historyAdapter.notifyDataSetChanged();
            } else
                Toast.makeText(context, bundle.getString("msg"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves a tapped history row on a worker thread and reports one of three result codes in a
     * Bundle. onPostExecute then routes to the SD card tab, the server tab, or an error toast.
     */
    private class ClickHistoryItem extends AsyncTask<Integer, Void, Bundle> {
        private static final String RESULT = "RESULT";
        private static final int CLICK_LIST_SDCARD_OK = 0;
        private static final int CLICK_LIST_NETWORK_OK = 1;
        private static final int CLICK_LIST_ERROR = 2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissLoadingDialog();
        }

        /**
         * The dialog is shown in onPreExecute and dismissed in onCancelled or on an error result.
         */
        private void showLoadingDialog() {
            // The dialog is shown and dismissed only while the history tab is active, so both
            // calls check the same condition.
            if (((MainActivity) context).isActivieFragment(TabFragment.HISTORY_TAB))
                ((MainActivity) context).showLoadingDialog();
        }

        private void dismissLoadingDialog() {
            if (((MainActivity) context).isActivieFragment(TabFragment.HISTORY_TAB))
                ((MainActivity) context).dismissLoadingDialog();
        }

        @Override
        protected Bundle doInBackground(Integer... integers) {
            Bundle data = new Bundle();
            // Reads the shared list from the worker thread; the position comes from the tap that
            // started this task.
            HistoryItem item = historyItems.get(integers[0]);
            // A null server id marks a local entry; any other value sends the request through the
            // server fragment.
            if (item.getServerId() == null) {
                String path;
                // For an image the stored path is a directory and the name is appended. For an
                // archive the path is the file itself, so only the path is checked.
                if (item.getType() == FileItem.TYPE_IMAGE) {
                    File imageFile = new File(item.getPath(), item.getName());
                    path = imageFile.getAbsolutePath();
                    if (!(new File(path).exists())) {
                        data.putString("MSG", getString(R.string.error_file_not_found));
                        data.putInt(RESULT, CLICK_LIST_ERROR);
                        return data;
                    }
                } else if (item.getType() == FileItem.TYPE_COMPRESSED) {
                    File imageFile = new File(item.getPath());
                    path = imageFile.getAbsolutePath();
                    if (!(new File(path).exists())) {
                        data.putString("MSG", getString(R.string.error_file_not_found));
                        data.putInt(RESULT, CLICK_LIST_ERROR);
                        return data;
                    }
                } else {
                    // Any type other than image or compressed is reported as an error without
                    // touching the file system.
                    data.putString("MSG", "Wrong Type");
                    data.putInt(RESULT, CLICK_LIST_ERROR);
                    return data;
                }

                data.putInt(RESULT, CLICK_LIST_SDCARD_OK);
                // Passes the stored path, not the absolute one built above, so an image entry
                // hands over its directory.
                data.putString("PATH", item.getPath());
                data.putBoolean("DIRECTION_LTR", item.getLtr());
                data.putInt("PAGE", item.getCurPage());
            } else {
                ((MainActivity) getActivity()).getServerFragment()
                        .setInfoFromRecent(item.getServerId());
                // setInfoFromRecent has already run on the server fragment before this result is
                // returned.
                data.putInt(RESULT, CLICK_LIST_NETWORK_OK);
                data.putInt("POS", item.getCurPage());
                data.putBoolean("LTR", item.getLtr());
                data.putString("NAME", item.getName());
                data.putString("PATH", item.getPath());
                data.putInt("TYPE", item.getType());
            }
            return data;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            int result = bundle.getInt(RESULT);
            if (result == CLICK_LIST_SDCARD_OK) {
                ((MainActivity) getActivity()).switchTab(TabFragment.SDCARD_TAB);
                ((MainActivity) getActivity()).getSdcardFragment()
                        .clickHistoryFile(bundle.getString("PATH"),
                                bundle.getBoolean("DIRECTION_LTR"), bundle.getInt("PAGE"));
            } else if (result == CLICK_LIST_NETWORK_OK) {
                ((MainActivity) getActivity()).switchTab(TabFragment.SERVER_TAB);
                ((MainActivity) getActivity()).
                        getServerFragment().startImageViewFromRecent(bundle.getInt("POS"),
                        bundle.getString("PATH"), bundle.getBoolean("LTR"));
            } else if (result == CLICK_LIST_ERROR) {
                // Only this branch closes the loading dialog opened in onPreExecute; a message
                // missing from the Bundle means no toast.
                dismissLoadingDialog();
                if (bundle.get("MSG") != null)
                    Toast.makeText(context, bundle.getString("MSG"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
