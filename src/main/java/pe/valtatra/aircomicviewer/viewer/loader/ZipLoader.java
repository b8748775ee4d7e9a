/*
 * Reads page images out of a zip archive that is opened once at construction, and returns each
 * requested entry as bytes through sendResponseImage. loadImage looks the entry up by the
 * request's name, and readFile streams it fully into memory. Any exception along the way yields
 * the error image bytes instead, including the case where a failed open left the archive unset.
 */
package pe.valtatra.aircomicviewer.viewer.loader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import pe.valtatra.aircomicviewer.preference.ImageViewPreference;
import pe.valtatra.aircomicviewer.viewer.ImageRequestParameter;
import pe.valtatra.aircomicviewer.vo.ViewerIntentParam;

public class ZipLoader extends FileImageLoader {
    /**
     * Stays null if open fails, and every readFile then fails on it and falls back to the error
     * image.
     */
    private ZipFile zipFile;
    public ZipLoader(Context context, Handler uiThreadHandler, ImageViewPreference imageViewPreference, ViewerIntentParam viewerIntentParam, View view,String zipFileName) {
        super(context, uiThreadHandler, imageViewPreference,viewerIntentParam, view);
        // An open failure is only logged, so construction still succeeds.
        open(zipFileName);
    }

    public void open(String zipFileName) {
        try {
            zipFile = new ZipFile(zipFileName);
        } catch (ZipException e) {
            Log.e("hong","open error",e);
        }
    }

    @Override
    public void loadImage(ImageRequestParameter param) {
        Log.d("hong","ZipLoader loadImage param: "+param);
        // Here the name is an entry path inside the archive, not a file on storage.
        byte[] buffer = readFile(param.getName());
        sendResponseImage(param.getPos(), buffer);
    }

    @Override
    public byte[] readFile(String name) {
        byte[] buffer;
        try {
            FileHeader fileHeader    = zipFile.getFileHeader(name);
            try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(fileHeader))) {

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies in 8 KB chunks until read returns -1, so the whole entry is collected
                // however many bytes each read yields.
                byte[] chunk = new byte[8192];
                int n;
                while ((n = bis.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
                buffer = out.toByteArray();
            }
        } catch (Exception e) {
            Log.e("hong","readFile error",e);
            buffer = getErrorImageByte();
        }
        return buffer;
    }
}
