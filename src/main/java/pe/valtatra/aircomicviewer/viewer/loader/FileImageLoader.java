/*
 * Base for loaders that read images from local files. cancel and close do nothing here, since
 * there is no remote request to stop, and subclasses supply loadImage and readFile.
 */
package pe.valtatra.aircomicviewer.viewer.loader;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import pe.valtatra.aircomicviewer.preference.ImageViewPreference;
import pe.valtatra.aircomicviewer.vo.ViewerIntentParam;

public abstract class FileImageLoader extends BaseImageLoader implements IFileImageLoader {

    public FileImageLoader(Context context, Handler uiHandler, ImageViewPreference imageViewPreference,
                           ViewerIntentParam viewerIntentParam, View view) {
        super(context, uiHandler, imageViewPreference, viewerIntentParam, view);
    }

    @Override
    public void cancel() {
        // do nothing
    }

    @Override
    public void close() {
        // do nothing
    }

}
