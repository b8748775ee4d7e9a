/*
 * Common Cronet callback that gathers a response body into memory and turns each outcome into a
 * Handler message. Reads loop through onResponseStarted and onReadCompleted until Cronet reports
 * the end. Then a subclass's onSucceeded or onFailed inspects the buffered bytes. The base
 * versions of those two throw, so every subclass must override them. Errors go out as what 403,
 * with the position in arg1 and an error kind in arg2.
 */
package pe.valtatra.aircomicviewer.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

import org.chromium.net.CronetException;
import org.chromium.net.NetworkException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

public class BaseCallback extends UrlRequest.Callback {
    private WritableByteChannel receiveChannel;
    /**
     * Grows with every chunk and is never reset, so one instance serves exactly one request.
     */
    protected ByteArrayOutputStream bytesReceived;
    protected Gson gson;
    protected Handler handler;

    public BaseCallback(Gson gson, Handler handler) {
        bytesReceived = new ByteArrayOutputStream();
        receiveChannel = Channels.newChannel(bytesReceived);
        this.gson = gson;
        this.handler = handler;
    }

    @Override
    public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) throws Exception {
        // Redirects are followed to any target, so the status that onSucceeded sees is the one
        // from the last hop.
        request.followRedirect();
    }

    @Override
    public void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception {
        // One 32 KiB direct buffer is allocated per response and reused by every later read.
        request.read(ByteBuffer.allocateDirect(32 * 1024));
    }

    @Override
    public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer)
            throws Exception {
        // flip limits the buffer to the bytes Cronet just wrote, so only those bytes are copied.
        byteBuffer.flip();
        try {
            receiveChannel.write(byteBuffer);
        } catch (IOException e) {
            // A failed copy is only logged; that chunk is lost and reading goes on.
            Log.i("AcsNetwork", "IOException during ByteBuffer read. Details: ", e);
        }
        // clear resets position and limit so Cronet can fill the whole buffer again.
        byteBuffer.clear();
        request.read(byteBuffer);
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
        throw new UnsupportedOperationException();
    }

    protected AcsResponse getAcsResponse() {
        byte[] byteArray = bytesReceived.toByteArray();
        String responseString = new String(byteArray, Charset.forName("UTF-8"));
        // Text that is not JSON throws JsonSyntaxException to the caller.
        return gson.fromJson(responseString, AcsResponse.class);
    }

    /**
     * The rcode of an error answer, or 0 when its body is empty or no JSON.
     */
    protected int getErrorRcode() {
        try {
            AcsResponse acsResponse = getAcsResponse();
            return acsResponse == null ? 0 : acsResponse.getRcode();
        } catch (JsonSyntaxException e) {
            return 0;
        }
    }

    protected void sendMessage(int messageWhat, Object messageObj) {
        sendMessage(messageWhat, null, messageObj);
    }

    protected void sendMessage(int messageWhat, Integer position, Object messageObj) {
        Message msg = new Message();
        msg.what = messageWhat;
        if (position != null) {
            // Without a position, arg1 stays 0.
            msg.arg1 = position;
        }
        msg.obj = messageObj;
        this.handler.sendMessage(msg);
    }

    protected void sendErrorMessage(int httpStatusCode, int position, int rcode) {
        Message msg = new Message();
        msg.what = 403;
        msg.arg1 = position;
        // HTTP status is checked before rcode, so a 404 whose body carries rcode 1000 still maps
        // to 305. A 400 with rcode 1000 maps to 309, and a 500 falls through to 306.
        if (httpStatusCode == Rcode.FILE_NOT_FOUND.getStatus()) {
            msg.arg2 = 305;
        } else if (httpStatusCode == Rcode.UNAUTHENTICATED.getStatus()) {
            msg.arg2 = 302;
        } else if (rcode == Rcode.INVALID_IMAGE_FILE.getInt()) {
            msg.arg2 = 309;
        } else {
            msg.arg2 = 306;
        }
        this.handler.sendMessage(msg);
    }

    protected void sendFailMessage(int position, CronetException e) {
        Message msg = new Message();
        msg.what = 403;
        msg.arg1 = position;

        if (e instanceof NetworkException) {
            // Map Cronet network error codes to the app's error kinds
            int errorCode = ((NetworkException) e).getErrorCode();
            switch (errorCode) {
                case NetworkException.ERROR_HOSTNAME_NOT_RESOLVED:
                case NetworkException.ERROR_ADDRESS_UNREACHABLE:
                    msg.arg2 = 308;
                    break;
                case NetworkException.ERROR_CONNECTION_CLOSED:
                case NetworkException.ERROR_CONNECTION_TIMED_OUT:
                case NetworkException.ERROR_CONNECTION_REFUSED:
                case NetworkException.ERROR_CONNECTION_RESET:
                    msg.arg2 = 307;
                    break;
                default:
                    msg.arg2 = 306;
            }
        } else {
            // Any Cronet failure that is not a NetworkException counts as the generic kind 306.
            msg.arg2 = 306;
        }
        this.handler.sendMessage(msg);
    }

}
