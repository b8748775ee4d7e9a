/*
 * Serves page images out of a RAR archive. The constructor indexes every entry header by name.
 * loadImage extracts the requested entry into memory on the handler thread and sends the bytes
 * back through sendResponseImage. Missing entries and extraction failures return the one-byte
 * marker, which is shown as a broken image.
 */
package pe.valtatra.aircomicviewer.viewer.loader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pe.valtatra.aircomicviewer.preference.ImageViewPreference;
import pe.valtatra.aircomicviewer.viewer.ImageRequestParameter;
import pe.valtatra.aircomicviewer.vo.ViewerIntentParam;

public class RarLoader extends FileImageLoader {

    private Archive rarFile;
    /**
     * Keyed by each entry's name inside the archive. If opening the archive fails, this map stays
     * empty and every read returns the error marker.
     */
    private Map<String, FileHeader> headerMap = new ConcurrentHashMap<>();


    public RarLoader(Context context, Handler uiHandler,
                     ImageViewPreference imageViewPreference, ViewerIntentParam viewerIntentParam, View view,
                     String comicFileFullPath) {
        super(context, uiHandler, imageViewPreference, viewerIntentParam, view);
        // Failures here are logged only, so construction always completes.
        try {
            rarFile = new Archive(new File(comicFileFullPath));
            for (FileHeader header : rarFile.getFileHeaders()) {
                headerMap.put(header.getFileNameString(), header);
            }
        } catch (Exception e) {
            Log.e("hong", "RarLoader error", e);
        }

    }

    @Override
    public void loadImage(ImageRequestParameter param) {
        Log.d("hong", "RarLoader loadImage param: " + param);
        byte[] image = readFile(param.getName());
        sendResponseImage(param.getPos(), image);
    }

    /**
     * Stops the handler thread first, then closes the archive. Any error while closing is only
     * logged.
     */
    @Override
    public void release() {
        super.release();
        try {
            rarFile.close();
        } catch (Exception e) {
            Log.e("hong", "RarLoader close error", e);
        }
    }

    @Override
    public byte[] readFile(String imageFilePath) {
        // imageFilePath is looked up as an entry name inside the archive, not as a path on disk.
        FileHeader header = headerMap.get(imageFilePath);
        if (header == null) {
            return getErrorImageByte();
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            rarFile.extractFile(header, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e("hong", "readFile error", e);
        }
        return getErrorImageByte();
    }
}
