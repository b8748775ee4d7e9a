/*
 * Handles replies to the list, parent and search requests. It posts the parsed JSON under the
 * message code given at construction, or sends an error message with position -1.
 */
package pe.valtatra.aircomicviewer.network;

import android.os.Handler;

import com.google.gson.Gson;

import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import pe.valtatra.aircomicviewer.tab_fragment.ServerFragment;

public class ListRequestCallback extends BaseCallback {

    /**
     * Set by the caller for each request and overwritten when the response asks for it, so an
     * instance must not be reused.
     */
    private int what;

    public ListRequestCallback(Gson gson, Handler handler, int what) {
        super(gson, handler);
        this.what = what;
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {

        if (info.getHttpStatusCode() != 200) {
            sendErrorMessage(info.getHttpStatusCode(), -1, getErrorRcode());
        } else {
            AcsResponse acsResponse = getAcsResponse();
            // A null initList counts as false. When it is true, the reply goes out as an initial
            // list whatever code was given, even for a search reply.
            if (acsResponse.getInitList() != null && acsResponse.getInitList()) {
                what = ServerFragment.RESPONSE_INITIAL_FILELIST;
            }
            sendMessage(what, acsResponse);
        }
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException e) {
        sendFailMessage(-1, e);
    }
}
