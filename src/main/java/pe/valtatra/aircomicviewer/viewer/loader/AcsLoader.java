/*
 * Fetches page images through an AcsClient instead of reading them from local storage. Each load
 * request from the base class's handler thread becomes one client call that carries the image
 * location, the display size and the layout preferences. cancel and close go straight to the
 * client.
 */
package pe.valtatra.aircomicviewer.viewer.loader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.io.File;

import pe.valtatra.aircomicviewer.network.AcsClient;
import pe.valtatra.aircomicviewer.preference.ImageViewPreference;
import pe.valtatra.aircomicviewer.viewer.ImageRequestParameter;
import pe.valtatra.aircomicviewer.vo.AcsSetting;
import pe.valtatra.aircomicviewer.vo.ViewerIntentParam;

public class AcsLoader extends BaseImageLoader {

    private AcsClient acsClient;
    private boolean compressed;
    private int displayWidth;
    private int displayHeight;

    public AcsLoader(Context context, Handler uiHandler, ImageViewPreference imageViewPreference,
                     ViewerIntentParam viewerIntentParam, View view, boolean compressed, AcsSetting acsSetting,
                     String appVersion, int displayWidth, int displayHeight) {
        super(context, uiHandler, imageViewPreference, viewerIntentParam, view);
        // This runs after super(), which creates imageLoadRequestHandler, so the client is given a
        // handler that already exists.
        this.acsClient = new AcsClient(appVersion, imageLoadRequestHandler, context);
        this.acsClient.setSetting(acsSetting);
        this.compressed = compressed;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    @Override
    public void loadImage(ImageRequestParameter param) {
        Log.d("hong", "AcsLoader loadImage param: " + param);
        // When compressed, the archive path is sent as is and the entry name travels separately.
        // Otherwise the name is joined to the directory, so /comics/vol1 with 001.jpg becomes
        // /comics/vol1/001.jpg.
        String imageFilePath = compressed ? viewerIntentParam.getImagePath() :
                new File(viewerIntentParam.getImagePath(), param.getName()).getPath();
        // When scrolling is 2, the page flag, scaling and direction are fixed to false, 1 and true
        // instead of being read from the preferences.
        if (imageViewPreference.getScrolling() == 2) {
            acsClient.requestImage(compressed, imageFilePath, param.getName(), displayWidth, displayHeight,
                    false, 1, param.getPos(), viewerIntentParam.getImageTotalCount(), true);
        } else {
            acsClient.requestImage(compressed, imageFilePath, param.getName(), displayWidth, displayHeight,
                    imageViewPreference.getPage() == 1,
                    imageViewPreference.getScaling(), param.getPos(), viewerIntentParam.getImageTotalCount(),
                    imageViewPreference.isLtr());
        }
    }

    @Override
    public void cancel() {
        acsClient.cancel();
    }

    @Override
    public void close() {
        acsClient.close();
    }
}
