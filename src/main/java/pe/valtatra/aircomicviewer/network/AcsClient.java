/*
 * Builds and sends authenticated HTTP GET requests under the /v1 path through a Cronet engine, one
 * request per method call. Host, port and credentials must be set with setSetting or the two
 * setters before any request, because each URL and the Authorization header are built from these
 * fields at call time. Each request gets a new callback that collects the body and posts the
 * outcome to the shared Handler. Callbacks run on a four-thread pool. Started requests are tracked
 * so that cancel can stop the ones still running.
 */
package pe.valtatra.aircomicviewer.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import com.google.android.gms.net.CronetProviderInstaller;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.chromium.net.CronetEngine;
import org.chromium.net.UrlRequest;

import pe.valtatra.aircomicviewer.tab_fragment.ServerFragment;
import pe.valtatra.aircomicviewer.vo.AcsSetting;

public class AcsClient {

    private static final String HEADER_AUTHORIZATION = "Authorization";
    private Handler handler;
    private Context context;
    private CronetEngine cronetEngine;
    private Gson gson;
    /**
     * Runs the Cronet callbacks, so their work happens off the caller's thread and replies come
     * back only through the Handler.
     */
    private Executor executor;

    private String appVersion;
    /**
     * Stored and returned only; nothing in this class reads it.
     */
    private String serverVersion;

    private String host;

    private int port;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    public String getUser() {
        return user;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    private String user;
    private String password;
    /**
     * Base64 value sent as the Authorization header on every request; it stays null until
     * setSetting or setUserAndPassword runs.
     */
    private String authorization;
    /**
     * Copy-on-write, so cancel iterates a snapshot while start may add or remove entries at the
     * same time.
     */
    private final List<UrlRequest> requests = new CopyOnWriteArrayList<>();

    public AcsClient(String appVersion, Handler handler, Context context) {
        this.appVersion = appVersion;
        this.handler = handler;
        this.context = context;
        this.gson = new Gson();
        this.executor = Executors.newFixedThreadPool(4);
        initHttpClient();
    }

    public void setSetting(AcsSetting setting) {
        this.host = setting.getHost();
        this.port = setting.getPort();
        this.user = setting.getUser();
        this.password = setting.getPassword();
        // Recomputed here because the header is derived from user and password.
        setAuthorization();
    }

    /**
     * Only changes where later requests go; it leaves the credentials and any running requests as
     * they are.
     */
    public void setIpAndPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setUserAndPassword(String user, String password) {
        this.user = user;
        this.password = password;
        setAuthorization();
    }

    public void close() {
        cancel();
    }

    /**
     * Cancels the requests still running; their callbacks then get no answer.
     */
    public void cancel() {
        for (UrlRequest request : requests) {
            request.cancel();
        }
        // Cancelled requests are dropped, so afterwards the list holds only requests started after
        // this call.
        requests.clear();
    }

    private void start(UrlRequest request) {
        // Finished requests are pruned first so the list does not keep every request ever made.
        // For example, three done requests plus one new one leave one entry, plus any still
        // running.
        requests.removeIf(UrlRequest::isDone);
        // Added before start so that a concurrent cancel can already reach the request once it
        // runs.
        requests.add(request);
        request.start();
    }

    private void initHttpClient() {
        CronetProviderInstaller.installProvider(this.context);
        // One engine is built per client and shared by all its requests.
        cronetEngine = new CronetEngine.Builder(this.context)
                .enableHttp2(true)
                .enableBrotli(true)
                .build();
    }

    private void setAuthorization() {
        // The password is not sent as typed. A non-empty one becomes the decimal String.hashCode
        // of it, so "a" gives "97"; null or empty gives an empty string.
        String tmpPassword = this.password != null && this.password.length() > 0 ? Integer.toString(this.password.hashCode()) : "";
        // A null or empty user falls back to "defaultUser", so user "" with password "a" yields
        // "defaultUser:97".
        String tmpUser = this.user != null && this.user.length() > 0 ? this.user : "defaultUser";
        String basicCredentials = tmpUser + ":" + tmpPassword;
        // Base64.DEFAULT ends its output with a line break; trim removes it so the header value
        // stays on one line.
        this.authorization = Base64.encodeToString(basicCredentials.getBytes(), Base64.DEFAULT).trim();
    }

    public void requestInitFileList(boolean clearHistory, String deleteHistoryItem) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .encodedAuthority(getHost() + ":" + getPort())
                .appendPath("v1").appendPath("list").appendPath("init");
        // Each query flag is added only when set, so with neither the URL is just /v1/list/init.
        if (clearHistory) {
            builder.appendQueryParameter("clearHistory", "true");
        }
        if (deleteHistoryItem != null) {
            builder.appendQueryParameter("deleteHistoryItem", deleteHistoryItem);
        }
        String url = builder.build().toString();
        UrlRequest.Builder urlRequestBuilder;
        // Each request needs a fresh callback, because each callback buffers its own response
        // body.
        urlRequestBuilder = cronetEngine.newUrlRequestBuilder(url, new InitRequestCallback(this.gson, this.handler),
                executor);
        UrlRequest request = urlRequestBuilder
                .addHeader(HEADER_AUTHORIZATION, this.authorization)
                .build();
        start(request);
    }

    public void requestFileList(int position, String path, String filename) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .encodedAuthority(getHost() + ":" + getPort())
                .appendPath("v1").appendPath("list");
        builder.appendQueryParameter("position", Integer.toString(position));
        // Joins the folder and the entry name, so path "/comics" and filename "a.zip" give
        // "/comics/a.zip"; a null path leaves just the filename.
        builder.appendQueryParameter("path", new File(path, filename).getPath());
        String url = builder.build().toString();
        UrlRequest.Builder urlRequestBuilder;
        urlRequestBuilder = cronetEngine.newUrlRequestBuilder(url, new ListRequestCallback(this.gson, this.handler, ServerFragment.RESPONSE_FILELIST),
                executor);
        UrlRequest request = urlRequestBuilder
                .addHeader(HEADER_AUTHORIZATION, this.authorization)
                .build();
        start(request);
    }

    public void requestParentFileList(String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .encodedAuthority(getHost() + ":" + getPort())
                .appendPath("v1").appendPath("list").appendPath("parent");
        // File normalizes the path, so "/comics//a/" becomes "/comics/a"; a null path throws
        // before any request is made.
        builder.appendQueryParameter("path", new File(path).getPath());
        String url = builder.build().toString();
        UrlRequest.Builder urlRequestBuilder;
        urlRequestBuilder = cronetEngine.newUrlRequestBuilder(url, new ListRequestCallback(this.gson, this.handler, ServerFragment.RESPONSE_FILELIST),
                executor);
        UrlRequest request = urlRequestBuilder
                .addHeader(HEADER_AUTHORIZATION, this.authorization)
                .build();
        start(request);
    }

    public void requestSearchFileList(String path, String keyword) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .encodedAuthority(getHost() + ":" + getPort())
                .appendPath("v1").appendPath("list").appendPath("search");
        // Unlike the other list calls, path is sent as given, without File normalization.
        builder.appendQueryParameter("path", path);
        builder.appendQueryParameter("keyword", keyword);
        String url = builder.build().toString();
        UrlRequest.Builder urlRequestBuilder;
        urlRequestBuilder = cronetEngine.newUrlRequestBuilder(url, new ListRequestCallback(this.gson, this.handler, ServerFragment.RESPONSE_SEARCH_FILELIST),
                executor);
        UrlRequest request = urlRequestBuilder
                .addHeader(HEADER_AUTHORIZATION, this.authorization)
                .build();
        start(request);
    }

    /**
     * isInCompressed must not be null, because Boolean.toString unboxes it.
     */
    public void requestImage(Boolean isInCompressed, String compressedFilePath, String filename,
                             int maxWidth, int maxHeight, boolean split, int scaling,
                             final int position, int totalNumber, boolean directRight) {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .encodedAuthority(getHost() + ":" + getPort())
                .appendPath("v1").appendPath("image");

        builder.appendQueryParameter("isInCompressed", Boolean.toString(isInCompressed));
        builder.appendQueryParameter("path", compressedFilePath);
        // A null filename is left out of the query entirely, so the server then gets only path.
        if (filename != null) {
            builder.appendQueryParameter("filename", filename);
        }
        builder.appendQueryParameter("width", Integer.toString(maxWidth));
        builder.appendQueryParameter("height", Integer.toString(maxHeight));
        builder.appendQueryParameter("split", Boolean.toString(split));
        builder.appendQueryParameter("scale", Integer.toString(scaling));
        // position is sent to the server and also kept by the callback, which puts it in arg1 of
        // the reply so that replies arriving out of order can be told apart.
        builder.appendQueryParameter("position", Integer.toString(position));
        builder.appendQueryParameter("totalNumber", Integer.toString(totalNumber));
        builder.appendQueryParameter("directRight", Boolean.toString(directRight));
        String url = builder.build().toString();
        UrlRequest.Builder urlRequestBuilder;
        urlRequestBuilder = cronetEngine.newUrlRequestBuilder(url,
                new ImageRequestCallback(gson, handler, position), executor);
        UrlRequest request = urlRequestBuilder
                .addHeader(HEADER_AUTHORIZATION, this.authorization)
                .build();
        start(request);
    }

}
