/*
 * Lists servers saved in a Room database, connects to a chosen one through an AcsClient, and
 * browses that server's folders, archives and search results in one ListView. The int currentState
 * moves from INIT (server list loading) to SERVER (server list shown) to ROOT (top listing of a
 * connected server) to FILE (inside a folder or archive). That state decides which menu items
 * show, whether the add button shows and what back does. Requests go out through acsClient and
 * replies come back as Messages on UiHandler, which handles a file list according to
 * requestFileReason, a one-shot flag. Image rows open the viewer activity, and its result can
 * fetch a parent listing to step to the next or previous sibling folder or archive before
 * reopening the viewer.
 */
package pe.valtatra.aircomicviewer.tab_fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.room.Room;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pe.valtatra.aircomicviewer.AlphanumComparator;
import pe.valtatra.aircomicviewer.MainActivity;
import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.TabFragment;
import pe.valtatra.aircomicviewer.common.Util;
import pe.valtatra.aircomicviewer.db.Server;
import pe.valtatra.aircomicviewer.db.ServerDao;
import pe.valtatra.aircomicviewer.db.ServerDatabase;
import pe.valtatra.aircomicviewer.list_adapater.SearchAdapter;
import pe.valtatra.aircomicviewer.list_adapater.ServerAdapter;
import pe.valtatra.aircomicviewer.list_items.FileItem;
import pe.valtatra.aircomicviewer.list_items.HistoryItem;
import pe.valtatra.aircomicviewer.list_items.SearchItem;
import pe.valtatra.aircomicviewer.list_items.ServerItem;
import pe.valtatra.aircomicviewer.network.AcsClient;
import pe.valtatra.aircomicviewer.network.AcsResponse;
import pe.valtatra.aircomicviewer.viewer.ImageViewActivity;
import pe.valtatra.aircomicviewer.vo.AcsSetting;

/**
 * pressBackButton is the MyTabFragment hook. The public methods setInfoFromRecent,
 * startImageViewFromRecent, clickEditServer, clickDeleteServer, requestDeleteHistoryItemInitList
 * and getOffCAB are entry points for callers outside this class.
 */
public class ServerFragment extends ListFragment implements MyTabFragment
{
    /**
     * The states are ordered and compared with < and <=. INIT and SERVER mean no server is
     * connected; ROOT and FILE mean one is, and serverId is kept only for those two.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_SERVER = 1;
    private static final int STATE_ROOT = 2;
    private static final int STATE_FILE = 3;

    /**
     * These are the Message.what values that UiHandler dispatches on. Any what other than these
     * three and 403 makes handleMessage throw.
     */
    public static final int RESPONSE_INITIAL_FILELIST = 100;
    public static final int RESPONSE_FILELIST = 101;
    public static final int RESPONSE_SEARCH_FILELIST = 103;

    /**
     * These record why the next file list was requested. handleMessage reads requestFileReason and
     * resets it to REQUEST_FILE_FOR_UI on every message, so any other reason applies to a single
     * reply only.
     */
    private static final int REQUEST_FILE_FOR_UI = 0;
    private static final int REQUEST_FILE_TO_GET_PARENT = 1;
    private static final int REQUEST_FILE_TO_GET_NEXT = 2;
    private static final int REQUEST_FILE_TO_GET_RECENT = 3;

    private FloatingActionButton fabAddServer;
    /**
     * Guards the view work in changeCurrentState, because onCreate calls it before the list view
     * and the add button exist.
     */
    private boolean viewCreated = false;

    private int currentState;
    private String currentPath;
    private int requestFileReason = REQUEST_FILE_FOR_UI;
    /**
     * Reading direction taken from a history entry. It is passed to clickFileElement when the
     * reply for that entry opens a file.
     */
    private boolean recentLtr;
    /**
     * Stored by onActivityResult and read later in UiHandler. They tell the parent and next-file
     * replies which viewer to reopen and which way to step.
     */
    private int activityRequestCode;
    private int activityResultCode;
    private String activityResultPath;

    private TextView pathTextView;
    private ServerAdapter serverAdapter;
    private List<ServerItem> serverItems;
    private SearchAdapter searchAdapter;
    private List<SearchItem> searchItems;
    private ServerDao serverDao;
    private ServerDatabase serverDatabase;
    /**
     * Set to -1 by changeCurrentState for any state below STATE_ROOT. It is otherwise the database
     * id of the connected server, and setAcsClient looks it up.
     */
    private long serverId;
    private AcsClient acsClient;
    private UiHandler uiHandler;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        serverItems = new ArrayList<ServerItem>();
        serverAdapter = new ServerAdapter( getActivity(), R.layout.file_list, serverItems );

        setListAdapter( serverAdapter );

        searchItems = new ArrayList<SearchItem>();
        searchAdapter = new SearchAdapter( getActivity(), R.layout.search_item, searchItems );

        uiHandler = new UiHandler();
        acsClient = new AcsClient( "0.0", uiHandler, getContext() );
        // Main-thread queries are allowed because setAcsClient calls serverDao.findById directly
        // on the calling thread, including from onCreate here.
        serverDatabase = Room.databaseBuilder( getActivity().getApplicationContext(), ServerDatabase.class, "server" ).allowMainThreadQueries().build();
        setHasOptionsMenu( true );

        if ( savedInstanceState == null ) {
            currentPath = null;
            changeCurrentState( STATE_INIT );
            serverId = -1;
        } else {
            // serverId is read before the state is applied, so changeCurrentState resets it to -1
            // again when the saved state is below ROOT.
            serverId = savedInstanceState.getLong( "SERVER_ID" );
            currentPath = savedInstanceState.getString( "CURRENT_PATH" );
            changeCurrentState( savedInstanceState.getInt( "CURRENT_STATE" ) );

            // A restored connected session needs its connection settings back. serverDao is
            // fetched here because onStart, which normally sets it, has not run yet.
            if ( currentState >= STATE_ROOT ) {
                serverDao = serverDatabase.serverDao();
                setAcsClient();
            }
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.server_list,container,false );

        pathTextView = view.findViewById(R.id.filelist_path);
        fabAddServer = view.findViewById( R.id.fab_add_server );
        fabAddServer.setOnClickListener( v -> createServer() );

        return view;
    }

    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState ){
        super.onViewCreated( view, savedInstanceState );
        getListView().setChoiceMode( AbsListView.CHOICE_MODE_NONE );
        // Hides the add button while the list scrolls. When scrolling stops, controlFAB shows it
        // again only in states INIT and SERVER.
        getListView().setOnScrollListener( new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged( AbsListView view, int scrollState ) {
                if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
                    controlFAB();
                } else {
                    fabAddServer.hide();
                }
            }

            @Override public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {}
        } );

        // Set before changeCurrentState so the menu and the button catch up with the state
        // restored in onCreate.
        viewCreated = true;
        changeCurrentState( currentState );
    }

    /**
     * Called after a server is edited or deleted, so the add button is visible again.
     */
    public void getOffCAB() {
        fabAddServer.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissLoadingDialog();

        if ( acsClient != null ) {
            acsClient.close();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        serverDao = serverDatabase.serverDao();
    }

    @Override
    public void onStop() {
        super.onStop();
        serverDatabase.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFileList();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // serverItems is not saved. A shown server list is therefore stored as INIT so the
        // restored fragment reloads it from the database; this call also resets serverId.
        if ( currentState == STATE_SERVER ) {
            changeCurrentState( STATE_INIT );
        }

        outState.putString( "CURRENT_PATH", currentPath );
        outState.putInt( "CURRENT_STATE", currentState );

        // The server id is only meaningful once connected. For lower states onCreate discards it
        // anyway.
        if ( currentState >= STATE_ROOT ) {
            outState.putLong( "SERVER_ID", serverId );
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        inflater.inflate( R.menu.actionbar_server, menu );
        MenuItem item = menu.findItem( R.id.menu_server_search );
        SearchView searchView = (SearchView)item.getActionView();

        searchView.setOnQueryTextListener( new TextQueryTextListener( searchView, item ) );
        super.onCreateOptionsMenu( menu, inflater );
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        super.onPrepareOptionsMenu( menu );

        // Visibility by state: before connecting, none of the three items is shown. At the root,
        // clear-history and disconnect are shown. Inside a folder or archive, search and
        // disconnect are shown.
        if ( currentState <= STATE_SERVER ) {
            menu.findItem( R.id.menu_server_search ).setVisible( false );
            menu.findItem( R.id.menu_sever_history_clear ).setVisible( false );
            menu.findItem( R.id.menu_server_disconnect ).setVisible( false );
        } else if ( currentState == STATE_ROOT ) {
            menu.findItem( R.id.menu_server_search ).setVisible( false );
            menu.findItem( R.id.menu_sever_history_clear ).setVisible( true );
            menu.findItem( R.id.menu_server_disconnect ).setVisible( true );
        } else if ( currentState == STATE_FILE ) {
            menu.findItem( R.id.menu_server_search ).setVisible( true );
            menu.findItem( R.id.menu_sever_history_clear ).setVisible( false );
            menu.findItem( R.id.menu_server_disconnect ).setVisible( true );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int itemId = item.getItemId();

        // Disconnect: clears the path label, switches back from search results, closes the client
        // and reloads the saved server list from the database.
        if ( itemId == R.id.menu_server_disconnect ) {
            pathTextView.setText( "" );
            setListAdapter( serverAdapter );
            acsClient.close();
            changeCurrentState( STATE_INIT );
            updateFileList();
            return true;
        } else if ( itemId == R.id.menu_sever_history_clear ) {
            // Asks for confirmation first. The clear request is sent only when the server version
            // check in requestClearHistoryInitList passes.
            new AlertDialog.Builder( getContext() )
                    .setMessage( R.string.server_history_clear )
                    .setPositiveButton( R.string.yes, ( dialog, which ) -> {
                        requestClearHistoryInitList();
                        dialog.dismiss();
                    } )
                    .setNegativeButton( R.string.no, ( dialog, which ) -> dialog.dismiss() )
                    .show();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Submits a search scoped to currentPath. The reply arrives as RESPONSE_SEARCH_FILELIST and
     * swaps the list over to the search adapter.
     */
    private class TextQueryTextListener implements SearchView.OnQueryTextListener {
        private SearchView searchView;
        private MenuItem menuItem;

        TextQueryTextListener( SearchView sv, MenuItem mu ) {
            searchView = sv;
            menuItem = mu;
        }

        @Override
        public boolean onQueryTextSubmit( String query ) {
            showLoadingDialog();
            searchView.setQuery( "", false );
            menuItem.collapseActionView();
            acsClient.requestSearchFileList( currentPath, query );

            return true;
        }

        @Override
        public boolean onQueryTextChange( String newText ) {
            return true;
        }
    }

    /**
     * Every state change goes through here, so the menu, the add button and the reset of serverId
     * stay in step with currentState. The view steps are skipped until onViewCreated has run.
     */
    private void changeCurrentState( int state ) {
        currentState = state;

        if ( viewCreated ) {
            getActivity().invalidateOptionsMenu();
            controlFAB();
        }

        if ( currentState < STATE_ROOT ) {
            serverId = -1;
        }
    }

    private void controlFAB() {
        // The add button shows only while the saved server list is the subject, which is states
        // INIT and SERVER.
        if ( currentState <= STATE_SERVER ) {
            fabAddServer.show();
        } else {
            fabAddServer.hide();
        }
    }

    /**
     * Returns true when the input is invalid, after a toast explaining why. Examples: an empty
     * address fails, a port of "70000" fails the range 1 to 65535, and "abc" fails parsing with
     * NumberFormatException. "8080" passes.
     */
    private boolean checkInvalidAddress( String address, String port ) {
        if ( address.length() == 0 ) {
            Toast.makeText( getContext(), R.string.error_server_address, Toast.LENGTH_SHORT ).show();
            return true;
        } else if ( port.length() == 0 ) {
            Toast.makeText( getContext(), R.string.error_server_port, Toast.LENGTH_SHORT ).show();
            return true;
        } else {
            try {
                if ( Integer.parseInt( port ) <= 0 || Integer.parseInt( port ) > 65535 ) {
                    Toast.makeText( getContext(), R.string.error_server_port, Toast.LENGTH_SHORT ).show();
                    return true;
                }
            } catch ( NumberFormatException e ) {
                Toast.makeText( getContext(), R.string.error_server_port, Toast.LENGTH_SHORT ).show();
                return true;
            }

            return false;
        }
    }

    private void createServer() {
        // Shows the server form in a dialog. On OK it validates the address and port, then inserts
        // a Server row off the main thread.
        View v = getActivity().getLayoutInflater().inflate( R.layout.server_edit, null );

        new AlertDialog.Builder( getContext() )
                .setTitle(R.string.menu_create_server)
                .setPositiveButton( getResources().getString( R.string.dialog_create ), new DialogInterface.OnClickListener() {
                    private String host;
                    private String port;
                    private String password;
                    private String userId;
                    private String serverType;
                    private String errorMsg;
                    private Disposable backgroundTask;

                    // The insert runs on the io scheduler and the result is handled on the main
                    // thread. errorMsg is written in the callable and read only after a false
                    // result arrives.
                    void backgroundTask() {
                        backgroundTask = Observable.fromCallable( () -> {
                            Server c = new Server();
                            c.setType( convertServerTypeStringToInt( serverType ) );
                            c.setAddress( host );
                            c.setPort( Integer.parseInt( port ) );
                            c.setUser( userId );
                            c.setPassword( password );

                            try {
                                serverDao.insert( c );
                                return true;
                            } catch ( Exception e ) {
                                errorMsg = e.getMessage();
                                return false;
                            }
                        } ).subscribeOn( Schedulers.io() )
                                .observeOn( AndroidSchedulers.mainThread() )
                                .subscribe((result) -> {
                                    // On success the state is reset to INIT so updateFileList
                                    // reloads the server list with the new row.
                                    if ( result ) {
                                        changeCurrentState( STATE_INIT );
                                        updateFileList();
                                    } else {
                                        Toast.makeText( getContext(), errorMsg, Toast.LENGTH_SHORT ).show();
                                    }

                                    // The Disposable is released once the single result has been
                                    // handled.
                                    backgroundTask.dispose();
                                });
                    }

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        host = ( (TextInputEditText)v.findViewById( R.id.address ) ).getText().toString();
                        port = ( (TextInputEditText)v.findViewById( R.id.port ) ).getText().toString();
                        password = ( (TextInputEditText)v.findViewById( R.id.password ) ).getText().toString();
                        userId = ( (TextInputEditText)v.findViewById( R.id.userid ) ).getText().toString();
                        serverType = ( (AppCompatSpinner)v.findViewById( R.id.type ) ).getSelectedItem().toString();

                        // Invalid input returns before backgroundTask runs, so nothing is saved.
                        if ( checkInvalidAddress( host, port ) ) {
                            return;
                        }

                        backgroundTask();
                        dialog.dismiss();
                    }
                } )
                .setNegativeButton( getResources().getString(R.string.dialog_cancel), ( dialog, which ) -> dialog.dismiss() )
                .setView(v)
                .show();
    }

    /**
     * Request code 0 comes from the image viewer started for type 3 items, and 1 from type 5
     * items. Result code 0 means a plain return and puts the cursor on the image's row. Codes 1 and 2
     * fetch the parent listing to find the next or previous sibling. Any other code throws.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        super.onActivityResult( requestCode, resultCode, intent );

        // The viewer's path and codes are kept in fields because the parent listing reply arrives
        // later in UiHandler and needs them to pick the sibling and reopen the right viewer.
        int position = intent.getIntExtra( "IMAGE_POSITION", 0 );
        activityResultPath = intent.getStringExtra( "IMAGE_PATH" );
        activityRequestCode = requestCode;
        activityResultCode = resultCode;

        switch ( resultCode ) {
            case ImageViewActivity.INTENT_RESULT_NEXT_FILE:
            case ImageViewActivity.INTENT_RESULT_PREVIOUS_FILE:
                showLoadingDialog();
                // Marks the coming reply as a parent listing. UiHandler then picks the sibling
                // instead of showing the listing.
                requestFileReason = REQUEST_FILE_TO_GET_PARENT;
                requestParentFileList( activityResultPath );
                break;

            case ImageViewActivity.INTENT_RESULT_CURRENT_FILE:
                // Util.getImageRow maps the viewer's image index to a list row. setFocusPosition
                // clears the selection when that row is negative.
                serverAdapter.notifyDataSetInvalidated();
                setFocusPosition( Util.getImageRow( serverItems, position ) );
                break;

            default: throw new IllegalStateException( "Unexpected value: " + resultCode );
        }
    }

    private void updateFileList() {
        // In INIT the saved servers are loaded from the database. In other states a request goes
        // out only when the list is empty. ROOT asks for the initial listing, and FILE reloads
        // currentPath unless a non-UI request is pending.
        if ( currentState == STATE_INIT ) {
            getServerlist();
        } else if ( serverItems.isEmpty() ) {
            if ( currentState == STATE_ROOT ) {
                showLoadingDialog();
                acsClient.requestInitFileList( false, null );
            } else if ( currentState == STATE_FILE && requestFileReason == REQUEST_FILE_FOR_UI ) {
                // An archive path is split into its folder and archive name, matching the (path,
                // filename) form that requestFileList sends.
                if ( FileItem.getFileType( currentPath ) == FileItem.TYPE_COMPRESSED ) {
                    String[] pathAndName = Util.splitPath( currentPath );
                    requestFileList( pathAndName[ 0 ], pathAndName[ 1 ] );
                } else {
                    requestFileList( currentPath, "" );
                }
            }
        }
    }

    private void getServerlist() {
        // Reads every saved server on the io scheduler and shows each as address:port. For
        // example, address "nas" and port 8080 becomes "nas:8080". The state becomes SERVER only
        // once the rows are in place.
        showLoadingDialog();

        Observable.fromCallable( () -> {
            List<Server> serverList = serverDao.getAll();
            List<ServerItem> l = new ArrayList<ServerItem>();

            for ( Server c : serverList ) {
                l.add( new ServerItem( c.getType(), c.getAddress() + ":" + c.getPort(), c.getId() ) );
            }

            return l;
        } ).subscribeOn( Schedulers.io() )
            .observeOn( AndroidSchedulers.mainThread() )
            .subscribe((result) -> {
                changeCurrentState( STATE_SERVER );
                serverItems.clear();
                serverAdapter.clear();
                serverItems.addAll( result );
                serverAdapter.notifyDataSetChanged();
                clearFocusPosition();
                dismissLoadingDialog();
            });
    }

    private void updateServer( Server c ) {
        // Runs the update on the io scheduler. An empty string means success, and any other string
        // is the exception message shown as a toast.
        Observable.just( c ).map((x) -> {
            try {
                serverDao.update( x );
                return "";
            } catch ( Exception e ) {
                return e.getMessage();
            }
        }).subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe((errorMessage) -> {
                    if ( errorMessage.length() == 0 ) {
                        changeCurrentState( STATE_INIT );
                        updateFileList();
                    } else {
                        Toast.makeText( getContext(), errorMessage, Toast.LENGTH_SHORT ).show();
                    }
                });
    }

    private void requestInitialList( int position ) {
        // Connects to the server in the clicked row. serverId must be set before setAcsClient,
        // which reads it to load the address, port, user and password.
        showLoadingDialog();

        serverId = serverItems.get( position ).getServerId();
        setAcsClient();

        // The dialog is only a warning; the initial list request below is still sent for this
        // port.
        if ( acsClient.getPort() == 20002) {
            new AlertDialog.Builder( getContext() )
                    .setMessage( R.string.dialog_port_not_recommended )
                    .setNegativeButton( "OK", ( dialog, which ) -> dialog.dismiss() )
                    .show();
        }

        acsClient.requestInitFileList( false, null );
    }

    /**
     * Asks the server to clear its history as part of the initial listing, for server version
     * 0.9.1 or later only.
     */
    private void requestClearHistoryInitList() {
        if ( checkServerVersion( "0.9.1" ) ) {
            showLoadingDialog();
            acsClient.requestInitFileList( true, null );
        }
    }

    /**
     * Asks the server to drop one history entry by path as part of the initial listing. The reply
     * replaces the root list like any other initial listing.
     */
    public void requestDeleteHistoryItemInitList( String path ) {
        if ( checkServerVersion( "0.9.1" ) ) {
            showLoadingDialog();
            acsClient.requestInitFileList( false, path );
        }
    }

    /**
     * Refuses when the server version is still unknown or lower than the given one, and shows a
     * warning in both cases. The version is set from each initial listing reply.
     */
    private boolean checkServerVersion( String version ) {
        if ( acsClient.getServerVersion() == null ) {
            showVersionWarn();
            return false;
        }

        if ( strToIntVersion( acsClient.getServerVersion() ) < strToIntVersion( version ) ) {
            showVersionWarn();
            return false;
        }

        return true;
    }

    /**
     * Packs "major.minor.patch" into one int so versions compare numerically. For example, "0.9.1"
     * becomes 0*10000 + 9*100 + 1 = 901, and "1.2.3" becomes 10203. The string must have at least
     * three numeric parts.
     */
    private int strToIntVersion( String version ) {
        String[] temp = version.split( "\\." );
        int v = 10000 * Integer.parseInt( temp[ 0 ] );
        v += 100 * Integer.parseInt( temp[ 1 ] );
        v += Integer.parseInt( temp[ 2 ] );

        return v;
    }

    private void requestFileList( String path, String filename ) {
        // A position of -1 is passed when no row is to be focused.
        requestFileList( path, filename, -1 );
    }

    private void showVersionWarn() {
        new AlertDialog.Builder( getContext() )
                .setMessage( R.string.server_version_warning )
                .setPositiveButton( R.string.yes, ( dialog, which ) -> dialog.dismiss() )
                .show();
    }

    private void requestFileList( String path, String filename, Integer position ) {
        // The reply arrives as RESPONSE_FILELIST and is handled according to requestFileReason at
        // that time.
        showLoadingDialog();
        acsClient.requestFileList( position, path, filename );
    }

    private void requestParentFileList( String path ) {
        // The path sent is the current folder or archive. Its listing comes back as
        // RESPONSE_FILELIST.
        showLoadingDialog();
        acsClient.requestParentFileList( path );
    }

    @Override
    public void onListItemClick( ListView l, View v, int position, long id ) {
        super.onListItemClick( l, v, position, id );

        if ( getListAdapter() == serverAdapter ) {
            clickFileElement( position, HistoryItem.DIRECTION_UNKNOWN );
        } else {
            SearchItem searchItem = searchItems.get( position );

            if ( searchItem.getType() == FileItem.TYPE_SEARCH_EMPTY ) {
                return;
            }

            // Switches back to the normal list first, so its rows are the ones filled by the
            // reply.
            setListAdapter( serverAdapter );
            requestFileList( searchItem.getPath(), searchItem.getName() );
        }
    }

    /**
     * direction is passed to the viewer as DIRECTION_LTR only when it is LTR or RTL.
     * DIRECTION_UNKNOWN adds no extra. position indexes serverItems.
     */
    private void clickFileElement( int position, int direction ) {
        ServerItem item = serverItems.get( position );

        // A history row requests its stored path at its stored page. The reply is then handled as
        // a recent entry, which opens the file in the listing.
        if ( item instanceof HistoryItem) {
            HistoryItem historyItem = (HistoryItem)item;
            recentLtr = historyItem.getLtr();
            requestFileReason = REQUEST_FILE_TO_GET_RECENT;
            acsClient.requestFileList( historyItem.getCurPage(), historyItem.getPath(), "" );
        } else {
            int fileType = item.getType();
            String fileName = item.getName();

            // A server row connects. A folder name is used alone as the path at the root, and is
            // joined with currentPath further down.
            if ( fileType == ServerItem.TYPE_ACS ) {
                requestInitialList( position );
            } else if ( fileType == FileItem.TYPE_DIRECTORY ) {
                if ( currentState == STATE_ROOT ) {
                    requestFileList( fileName, "" );
                } else if ( currentState == STATE_FILE ) {
                    requestFileList( currentPath, fileName );
                }
            } else if ( fileType == FileItem.TYPE_COMPRESSED ) {
                requestFileList( currentPath, fileName );
            } else if ( fileType == FileItem.TYPE_IMAGE ) {
                showLoadingDialog();
                new Thread( () -> {
                    List<String> files = new ArrayList<String>();
                    int imagePosition = 0;

                    for ( ServerItem listItem : serverItems ) {
                        if ( listItem.getType() == FileItem.TYPE_IMAGE ) {
                            files.add( listItem.getName() );

                            if ( fileName.equals( listItem.getName() ) ) {
                                imagePosition = files.size() - 1;
                            }
                        }
                    }

                    if ( !files.isEmpty() ) {
                        Util.writeFilenameList( getContext(), files );
                        Intent intent = Util.getImageViewActivityIntent( getContext() );
                        intent.putExtra( "FILE_TYPE", FileItem.TYPE_IMAGE );
                        intent.putExtra( "IMAGE_PATH", currentPath );
                        intent.putExtra( "IMAGE_TOTAL_NUMBER", files.size() );
                        intent.putExtra( "IMAGE_POSITION", imagePosition );

                        if ( direction == HistoryItem.DIRECTION_LTR ) {
                            intent.putExtra( "DIRECTION_LTR", true );
                        } else if ( direction == HistoryItem.DIRECTION_RTL ) {
                            intent.putExtra( "DIRECTION_LTR", false );
                        }

                        intent.putExtra( "SERVER_ID", serverId );
                        startActivityForResult( intent, ImageViewActivity.START_ACTIVITY_IMAGE );
                    }
                } ).start();
            } else if ( fileType == FileItem.TYPE_COMPRESSED_IMAGE ) {
                showLoadingDialog();
                new Thread( () -> {
                    List<String> files = new ArrayList<String>();
                    int imagePosition = 0;

                    for ( ServerItem listItem : serverItems ) {
                        if ( listItem.getType() == FileItem.TYPE_COMPRESSED_IMAGE ) {
                            files.add( listItem.getName() );

                            if ( fileName.equals( listItem.getName() ) ) {
                                imagePosition = files.size() - 1;
                            }
                        }
                    }

                    if ( !files.isEmpty() ) {
                        Util.writeFilenameList( getContext(), files );
                        Intent intent = Util.getImageViewActivityIntent( getContext() );
                        intent.putExtra( "FILE_TYPE", FileItem.TYPE_COMPRESSED );
                        intent.putExtra( "IMAGE_PATH", currentPath );
                        intent.putExtra( "IMAGE_TOTAL_NUMBER", files.size() );
                        intent.putExtra( "IMAGE_POSITION", imagePosition );

                        if ( direction == HistoryItem.DIRECTION_LTR ) {
                            intent.putExtra( "DIRECTION_LTR", true );
                        } else if ( direction == HistoryItem.DIRECTION_RTL ) {
                            intent.putExtra( "DIRECTION_LTR", false );
                        }

                        intent.putExtra( "SERVER_ID", serverId );
                        startActivityForResult( intent, ImageViewActivity.START_ACTIVITY_COMPRESSED_IMAGE );
                    }
                } ).start();
            }
        }
    }

    /**
     * At the root, going up leaves the server and reloads the saved list. Inside a folder or
     * archive, the parent listing is requested and shown with the UI reason.
     */
    private void gotoParentDirectory() {
        if ( currentState == STATE_ROOT ) {
            currentPath = null;
            changeCurrentState( STATE_INIT );
            acsClient.close();
            updateFileList();
        } else if ( currentState == STATE_FILE ) {
            requestParentFileList( currentPath );
        }
    }

    @Override
    public void pressBackButton() {
        if ( getListAdapter() == serverAdapter ) {
            if ( currentState <= STATE_SERVER ) {
                ( (MainActivity)getActivity() ).backPressedForExit();
            } else {
                gotoParentDirectory();
            }
        } else {
            setListAdapter( serverAdapter );
        }
    }

    /**
     * A negative position clears the selection. The selection is posted so it applies after the
     * list has taken in the adapter change.
     */
    private void setFocusPosition( int position ) {
        if ( position >= 0 ) {
            getListView().setItemChecked( position, true );
            getListView().requestFocus();
            getListView().post( () -> getListView().setSelection( position ) );
        } else {
            clearFocusPosition();
        }
    }

    /**
     * Clears any checked row and scrolls back to the top.
     */
    private void clearFocusPosition() {
        getListView().clearChoices();
        getListView().requestFocus();
        getListView().post( () -> getListView().setSelection( 0 ) );
    }

    /**
     * Only the visible server tab drives the shared loading dialog in MainActivity.
     */
    private void showLoadingDialog() {
        if ( ( (MainActivity)getContext() ).isActivieFragment( TabFragment.SERVER_TAB ) ) {
            ( (MainActivity)getContext() ).showLoadingDialog();
        }
    }

    /**
     * The client is closed when MainActivity returns true from dismissing the dialog, and only
     * while this tab is active.
     */
    private void dismissLoadingDialog() {
        if ( ( (MainActivity)getContext() ).isActivieFragment( TabFragment.SERVER_TAB )
                && ( (MainActivity)getContext() ).dismissLoadingDialog()) {
            acsClient.close();
        }
    }

    /**
     * Maps the spinner label back to a type. Only the label for R.string.type_acs is known; any
     * other label gives -1.
     */
    private int convertServerTypeStringToInt( String serverTypeString ) {
        String acs = getContext().getResources().getString( R.string.type_acs );

        if ( serverTypeString.equals( acs ) ) {
            return ServerItem.TYPE_ACS;
        } else {
            return -1;
        }
    }

    /**
     * The reverse of convertServerTypeStringToInt. An unknown type gives "", which matches no
     * spinner entry.
     */
    private String convertServerTypeIntToString( int serverTypeInt ) {
        String acs = getContext().getResources().getString( R.string.type_acs );
        String serverType;

        switch ( serverTypeInt ) {
            case ServerItem.TYPE_ACS:
                serverType = acs;
                break;

            default:
                serverType = "";
        }

        return serverType;
    }

    /**
     * Prepares a jump from a recent entry. The next file list reply is handled as a recent entry
     * and opens the file at its stored page.
     */
    public void setInfoFromRecent( long serverId ) {
        this.serverId = serverId;
        requestFileReason = REQUEST_FILE_TO_GET_RECENT;
    }

    /**
     * Loads the Server row for serverId synchronously and hands its address, port, user and
     * password to the client. serverDao and serverId must both be set first.
     */
    private void setAcsClient() {
        Server dbItem = serverDao.findById( serverId );
        acsClient.setSetting( new AcsSetting( dbItem.getAddress(), dbItem.getPort(), dbItem.getUser(), dbItem.getPassword() ) );
    }

    /**
     * Requests the stored path at its page. The reply counts as a recent entry only when
     * requestFileReason was set beforehand, as setInfoFromRecent does, and setAcsClient needs
     * serverId set first.
     */
    public void startImageViewFromRecent( int curPage, String path, boolean recentLtr ) {
        this.recentLtr = recentLtr;
        setAcsClient();

        if ( getListAdapter() == searchAdapter ) {
            setListAdapter( serverAdapter );
        }

        acsClient.requestFileList( curPage, path, "" );
    }

    public void clickEditServer( int position ) {
        // Loads the server row for the clicked position off the main thread, then fills the form
        // and opens the edit dialog on the main thread.
        View v = getActivity().getLayoutInflater().inflate( R.layout.server_edit, null );

        Observable.fromCallable( () -> {
            Long id = serverItems.get( position ).getServerId();
            return serverDao.findById( id );
        } ).subscribeOn( Schedulers.io() )
            .observeOn( AndroidSchedulers.mainThread() )
            .subscribe((result) -> {
                EditText address = v.findViewById( R.id.address );
                EditText port = v.findViewById( R.id.port );
                EditText password = v.findViewById( R.id.password );
                EditText userId = v.findViewById( R.id.userid );
                Spinner type = v.findViewById( R.id.type );
                final long _id = result.getId();

                address.setText( result.getAddress() );
                port.setText( Integer.toString( result.getPort() ) );
                password.setText( result.getPassword() );
                userId.setText( result.getUser() );

                String[] types = this.getResources().getStringArray( R.array.array_server_types );
                int pos;

                // Finds the spinner index whose label matches the stored type. If none matches,
                // pos ends at types.length and the first entry is selected.
                for ( pos = 0; pos < types.length; pos++ ) {
                    if ( types[ pos ].equals( convertServerTypeIntToString( result.getType() ) ) ) {
                        break;
                    }
                }

                type.setSelection( pos < types.length ? pos : 0 );
                // Plain text input with a password transformation, so the stored password is shown
                // masked.
                password.setInputType( InputType.TYPE_CLASS_TEXT );
                password.setTransformationMethod( new PasswordTransformationMethod() );

                new AlertDialog.Builder( getContext() )
                        .setTitle( "Edit Server" )
                        .setPositiveButton( "OK", ( dialog, which ) -> {
                            if ( checkInvalidAddress( address.getText().toString(), port.getText().toString() ) ) {
                                return;
                            }

                            // The original id is kept so the update replaces the same row rather
                            // than adding a new one.
                            updateServer( new Server(
                                    _id,
                                    convertServerTypeStringToInt( type.getSelectedItem().toString() ),
                                    address.getText().toString(),
                                    Integer.parseInt( port.getText().toString() ),
                                    userId.getText().toString(),
                                    password.getText().toString()
                            ) );

                            dialog.dismiss();
                            getOffCAB();
                        } )
                        .setNegativeButton( "Cancel", ( dialog, which ) -> dialog.dismiss() )
                        .setView(v)
                        .show();
            });
    }

    public void clickDeleteServer( int position ) {
        // Deletes on the io scheduler. An empty result means success and reloads the server list
        // from INIT; any other result is the exception message shown as a toast.
        Observable.fromCallable( () -> {
            Long id = serverItems.get( position ).getServerId();

            try {
                serverDao.deleteById( id );
            } catch ( Exception e ) {
                return e.getMessage();
            }

            return "";
        } ).subscribeOn( Schedulers.io() )
            .observeOn( AndroidSchedulers.mainThread() )
            .subscribe((errorMessage) -> {
                if ( errorMessage.length() == 0 ) {
                    getOffCAB();
                    changeCurrentState( STATE_INIT );
                    updateFileList();
                } else {
                    Toast.makeText( getContext(), errorMessage, Toast.LENGTH_SHORT ).show();
                }
            });
    }

    /**
     * Receives the AcsClient replies. It is created in onCreate, so its messages are handled on
     * the main thread that the list and views need.
     */
    private class UiHandler extends Handler {
        @Override
        public void handleMessage( Message msg ) {
            // The reason is captured before the reset, so a request sent while handling this
            // message can set a new reason for its own reply.
            int requestedReason = requestFileReason;
            requestFileReason = REQUEST_FILE_FOR_UI;

            switch ( msg.what ) {
                // The initial listing of a connected server: its root entries come first, then a
                // notice row and the history entries when there are any. The server version is
                // stored for checkServerVersion.
                case RESPONSE_INITIAL_FILELIST:
                    Log.d( "tamsin", "ServerFrag RESPONSE_INITIAL_FILELIST");
                    changeCurrentState( STATE_ROOT );
                    currentPath = null;
                    getActivity().invalidateOptionsMenu();
                    unregisterForContextMenu( getListView() );
                    serverItems.clear();
                    serverAdapter.clear();
                    AcsResponse initResponse = (AcsResponse)msg.obj;
                    acsClient.setServerVersion( initResponse.getServerVersion() );

                    if ( initResponse.getFiles() != null && !initResponse.getFiles().isEmpty() ) {
                        for ( FileItem f : initResponse.getFiles() ) {
                            serverItems.add( new ServerItem( f.getType(), f.getName() ) );
                        }
                    }

                    if ( initResponse.getHistory() != null && !initResponse.getHistory().isEmpty() ) {
                        serverItems.add( new ServerItem( FileItem.TYPE_SERVER_RECENT_NOTICE, getContext().getResources().getString( R.string.recent_for_server ) ) );
                        serverItems.addAll( initResponse.getHistory() );
                    }

                    serverAdapter.notifyDataSetInvalidated();
                    clearFocusPosition();
                    dismissLoadingDialog();
                    break;

                // server error
                case 403:
                    dismissLoadingDialog();
                    String message = Util.getErrorToastMessage( getContext(), msg.arg2 );

                    if ( message != null ) {
                        Toast.makeText( getContext(), message, Toast.LENGTH_SHORT ).show();
                    }

                    break;

                case RESPONSE_FILELIST:
                    Log.d("tamsin", "ServerFrag RESPONSE_FILELIST" );

                    // A normal listing: state FILE, the path label updated, all rows replaced, and
                    // the row given in the response focused.
                    if ( requestedReason == REQUEST_FILE_FOR_UI ) {
                        AcsResponse listResponse = (AcsResponse)msg.obj;
                        changeCurrentState( STATE_FILE );
                        currentPath = listResponse.getCurrentPath();
                        getListView();
                        unregisterForContextMenu( getListView() );
                        pathTextView.setText( currentPath );
                        serverItems.clear();
                        serverAdapter.clear();

                        for ( FileItem newFile : listResponse.getFiles() ) {
                            serverItems.add( new ServerItem( newFile.getType(), newFile.getName() ) );
                        }

                        serverAdapter.notifyDataSetInvalidated();
                        setFocusPosition( listResponse.getPosition() );
                        dismissLoadingDialog();
                    } else if ( requestedReason == REQUEST_FILE_TO_GET_PARENT ) {
                        // The parent of the folder or archive the viewer showed. The aim is to
                        // find its next or previous sibling; the visible list is not touched.
                        AcsResponse listResponse = (AcsResponse)msg.obj;
                        String parentPath = listResponse.getCurrentPath();
                        List<FileItem> fileItems = new ArrayList<FileItem>();

                        for ( FileItem fileItem : listResponse.getFiles() ) {
                            fileItems.add( new FileItem( fileItem.getType(), fileItem.getName() ) );
                        }

                        // The name of the viewed entry relative to its parent. For example, parent
                        // "/comics" and viewer path "/comics/vol2" give "vol2".
                        String currentFilename = activityResultPath.substring( parentPath.length() + 1 );
                        List<String> files = new ArrayList<String>();

                        // Folders are the candidates after the image viewer, and archives after
                        // the compressed viewer. They are sorted with AlphanumComparator, so
                        // "vol2" comes before "vol10".
                        if ( !fileItems.isEmpty() ) {
                            // image viewer moves between directories, document viewer between archives
                            for ( FileItem i : fileItems ) {
                                if ( activityRequestCode == ImageViewActivity.START_ACTIVITY_IMAGE ) {
                                    if ( i.getType() == FileItem.TYPE_DIRECTORY ) {
                                        files.add( i.getName() );
                                    }
                                } else if ( activityRequestCode == ImageViewActivity.START_ACTIVITY_COMPRESSED_IMAGE ) {
                                    if ( i.getType() == FileItem.TYPE_COMPRESSED ) {
                                        files.add( i.getName() );
                                    }
                                }
                            }

                            Collections.sort( files, new AlphanumComparator() );
                        }

                        String filename = null;

                        // For example, with files [vol1, vol2, vol3] and current vol2, NEXT picks
                        // vol3 and PREVIOUS picks vol1. At either end, or when the name is absent,
                        // filename stays null.
                        if ( files.contains( currentFilename ) ) {
                            if ( activityResultCode == ImageViewActivity.INTENT_RESULT_NEXT_FILE ) {
                                if ( files.indexOf( currentFilename ) + 1 <= files.size() - 1 ) {
                                    filename = files.get(files.indexOf( currentFilename ) + 1);
                                }
                            } else if ( activityResultCode == ImageViewActivity.INTENT_RESULT_PREVIOUS_FILE ) {
                                if ( files.indexOf( currentFilename ) - 1 >= 0 ) {
                                    filename = files.get(files.indexOf( currentFilename ) - 1);
                                }
                            }
                        }

                        // A sibling chains a second request, opened at position 0, whose reply is
                        // handled as NEXT. With no sibling the chain stops and the list is
                        // reloaded if it is empty.
                        if ( filename != null ) {
                            requestFileReason = REQUEST_FILE_TO_GET_NEXT;
                            requestFileList( parentPath, filename, 0 );
                        } else {
                            dismissLoadingDialog();

                            if ( serverItems.isEmpty() ) {
                                updateFileList();
                            }
                        }
                    } else if ( requestedReason == REQUEST_FILE_TO_GET_NEXT ) {
                        // The sibling's listing: it replaces the rows and path, then reopens the
                        // viewer with the same request code so further steps keep working. The
                        // viewer opens at the response's position.
                        AcsResponse listResponse = (AcsResponse)msg.obj;
                        List<ServerItem> newServerItems = new ArrayList<ServerItem>();
                        int fileType = FileItem.TYPE_COMPRESSED;

                        if ( activityRequestCode == ImageViewActivity.START_ACTIVITY_IMAGE ) {
                            fileType = FileItem.TYPE_IMAGE;
                        }

                        currentPath = listResponse.getCurrentPath();
                        pathTextView.setText( currentPath );
                        serverItems.clear();
                        serverAdapter.clear();

                        for ( FileItem fileItem : listResponse.getFiles() ) {
                            newServerItems.add( new ServerItem( fileItem.getType(), fileItem.getName() ) );
                        }

                        serverItems.addAll( newServerItems );
                        serverAdapter.notifyDataSetInvalidated();

                        int finalFileType = fileType;
                        // Names are collected and the viewer started on a worker thread, as
                        // clickFileElement does. Images are used after the image viewer and
                        // archive images otherwise.
                        new Thread( () -> {
                            List<String> files = new ArrayList<String>();

                            for ( ServerItem i : newServerItems ) {
                                if ( activityRequestCode == ImageViewActivity.START_ACTIVITY_IMAGE ) {
                                    if ( i.getType() == FileItem.TYPE_IMAGE ) {
                                        files.add( i.getName() );
                                    }
                                } else {
                                    if ( i.getType() == FileItem.TYPE_COMPRESSED_IMAGE ) {
                                        files.add( i.getName() );
                                    }
                                }
                            }

                            if ( !files.isEmpty() ) {
                                Util.writeFilenameList( getContext(), files );
                                Intent intent = Util.getImageViewActivityIntent( getContext() );
                                intent.putExtra( "FILE_TYPE", finalFileType );
                                intent.putExtra( "IMAGE_PATH", currentPath );
                                intent.putExtra( "IMAGE_TOTAL_NUMBER", files.size() );
                                intent.putExtra( "IMAGE_POSITION", listResponse.getPosition() );
                                intent.putExtra( "SERVER_ID", serverId );
                                startActivityForResult( intent, activityRequestCode );
                            }
                        } ).start();
                    } else if ( requestedReason == REQUEST_FILE_TO_GET_RECENT ) {
                        // A recent entry's folder: the rows are replaced and the stored file is
                        // opened with the saved reading direction.
                        AcsResponse listResponse = (AcsResponse)msg.obj;
                        changeCurrentState( STATE_FILE );
                        currentPath = listResponse.getCurrentPath();
                        pathTextView.setText( currentPath );
                        serverItems.clear();
                        serverAdapter.clear();

                        int count = 0;
                        List<ServerItem> newServerItems = new ArrayList<ServerItem>();

                        // count entries listed before the viewable files to offset the stored position
                        for ( FileItem fileItem : listResponse.getFiles() ) {
                            newServerItems.add( new ServerItem( fileItem.getType(), fileItem.getName() ) );

                            if ( fileItem.getType() != FileItem.TYPE_IMAGE && fileItem.getType() != FileItem.TYPE_COMPRESSED_IMAGE ) {
                                count++;
                            }
                        }

                        serverItems.addAll( newServerItems );
                        serverAdapter.notifyDataSetInvalidated();

                        // The stored position counts only viewable files, so the other rows are
                        // added to it. For example, 2 other rows and stored position 3 open row 5.
                        int newPosition = listResponse.getPosition();
                        newPosition += count;

                        // Opens a file only when the listing has at least one viewable row beyond
                        // the counted ones.
                        if ( count < serverItems.size() ) {
                            clickFileElement( newPosition, recentLtr ? HistoryItem.DIRECTION_LTR : HistoryItem.DIRECTION_RTL );
                        }
                    }

                    break;

                case RESPONSE_SEARCH_FILELIST:
                    Log.d("tamsin", "ServerFrag RESPONSE_SEARCH_FILELIST" );
                    // Fills the search list from the reply, shows it in place of the file list and
                    // clears the selection. A click on a hit later returns to the file list.
                    AcsResponse searchResponse = (AcsResponse)msg.obj;
                    searchItems.clear();

                    for ( SearchItem i : searchResponse.getFiles() ) {
                        searchItems.add( new SearchItem( i.getType(), i.getName(), i.getPath() ) );
                    }

                    searchAdapter.notifyDataSetInvalidated();
                    setListAdapter( searchAdapter );
                    setFocusPosition( -1 );
                    dismissLoadingDialog();
                    break;

                default: throw new IllegalStateException( "Unexpected value: " + msg.what );
            }
        }
    }
}
