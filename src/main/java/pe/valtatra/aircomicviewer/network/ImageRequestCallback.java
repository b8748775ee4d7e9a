/*
 * Delivers a fetched image's raw bytes, without parsing, to the Handler under RESPONSE_IMAGE, with
 * the requested position in arg1. Any status other than 200, or a failed request, becomes an error
 * message for that same position.
 */
package pe.valtatra.aircomicviewer.network;

import android.os.Handler;

import com.google.gson.Gson;

import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import pe.valtatra.aircomicviewer.viewer.loader.BaseImageLoader;

public class ImageRequestCallback extends BaseCallback {

    private int position;

    public ImageRequestCallback(Gson gson, Handler handler, int position) {
        super(gson, handler);
        this.position = position;
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
        // Only 200 counts as success; a 204 or 206, for example, goes to sendErrorMessage.
        if (info.getHttpStatusCode() != 200) {
            sendErrorMessage(info.getHttpStatusCode(), position, getErrorRcode());
        } else {
            sendMessage(BaseImageLoader.RESPONSE_IMAGE, position, bytesReceived.toByteArray());
        }
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException e) {
        sendFailMessage(this.position, e);
    }
}
