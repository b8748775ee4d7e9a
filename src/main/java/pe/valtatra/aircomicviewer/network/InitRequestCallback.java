/*
 * Handles the reply to the initial list request. A 200 body is parsed as JSON and posted as
 * RESPONSE_INITIAL_FILELIST; any other status, or a failure, becomes an error message. Errors use
 * position -1 because no single item is involved.
 */
package pe.valtatra.aircomicviewer.network;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import pe.valtatra.aircomicviewer.tab_fragment.ServerFragment;

public class InitRequestCallback extends BaseCallback {

    public InitRequestCallback(Gson gson, Handler handler) {
        super(gson, handler);
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
        if (info.getHttpStatusCode() != 200) {
            sendErrorMessage(info.getHttpStatusCode(), -1, getErrorRcode());
        } else {
            sendMessage(ServerFragment.RESPONSE_INITIAL_FILELIST, getAcsResponse());
        }
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException e) {
        // Failures are logged here, unlike in the other callbacks.
        Log.e("AcsNetwork", "Init request failed", e);
        sendFailMessage(-1, e);
    }
}
