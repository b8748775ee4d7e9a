/*
 * Reads a page image from the device's storage into memory and hands the bytes, with the request's
 * position, to sendResponseImage. loadImage joins the viewer's image directory with the requested
 * name, and readFile loads the whole file, turning any IOException into the error image bytes.
 */
package pe.valtatra.aircomicviewer.viewer.loader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import pe.valtatra.aircomicviewer.preference.ImageViewPreference;
import pe.valtatra.aircomicviewer.viewer.ImageRequestParameter;
import pe.valtatra.aircomicviewer.vo.ViewerIntentParam;

public class SdcardLoader extends FileImageLoader {
    public SdcardLoader(Context context, Handler uiThreadHandler, ImageViewPreference imageViewPreference, ViewerIntentParam viewerIntentParam, View view) {
        super(context, uiThreadHandler, imageViewPreference,viewerIntentParam, view);
    }

    @Override
    public byte[] readFile(String fileInSdcard) {
        byte[] buffer;
        RandomAccessFile raf;
        try {
            raf = new RandomAccessFile(fileInSdcard, "r");
            try {
                // The buffer is sized to the file's full length, so a single read is issued for
                // the whole file.
                buffer = new byte[(int) raf.length()];
                raf.read(buffer);
            } catch (Throwable th) {
                // close quietly, then let the original failure decide the result
                try {
                    raf.close();
                } catch (Throwable ignored) {
                }
                // Rethrowing sends an IOException to the outer catch, which swaps in the error
                // image; other throwables propagate to the caller.
                throw th;
            }
            raf.close();
        } catch (IOException e) {
            buffer = getErrorImageByte();
        }
        return buffer;
    }

    @Override
    public void loadImage(ImageRequestParameter param) {
        Log.d("hong", "Sdcard loadImage param: " + param);
        // The request carries only a file name, so the directory comes from the viewer's intent
        // parameters.
        String imgFullName = (new File(viewerIntentParam.getImagePath(), param.getName())).getAbsolutePath();
        byte[] buffer = readFile(imgFullName);
        sendResponseImage(param.getPos(), buffer);
    }
}
