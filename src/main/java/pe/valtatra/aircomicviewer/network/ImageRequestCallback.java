package pe.valtatra.aircomicviewer.network;

import android.os.Handler;

import com.google.gson.Gson;

import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

public class ImageRequestCallback extends BaseCallback {

    private int position;

    public ImageRequestCallback(Gson gson, Handler handler, int position) {
        super(gson, handler);
        this.position = position;
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
        if (info.getHttpStatusCode() != 200) {
            sendErrorMessage(info.getHttpStatusCode(), position, getErrorRcode());
        } else {
            sendMessage(2, position, bytesReceived.toByteArray());
        }
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException e) {
        sendFailMessage(this.position, e);
    }
}
