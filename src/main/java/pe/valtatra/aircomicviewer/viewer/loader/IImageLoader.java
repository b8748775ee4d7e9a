/*
 * The set of calls the viewer uses to request, load, cancel and close image loading.
 */
package pe.valtatra.aircomicviewer.viewer.loader;

import pe.valtatra.aircomicviewer.viewer.ImageRequestParameter;

public interface IImageLoader {

    void getImage(int pos);

    void loadImage(ImageRequestParameter param);

    void cancel();

    void close();

    void requestImage(int pos);
}
