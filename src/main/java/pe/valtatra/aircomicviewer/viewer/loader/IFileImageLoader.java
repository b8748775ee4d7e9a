/*
 * Reads one image's raw bytes, given its path.
 */
package pe.valtatra.aircomicviewer.viewer.loader;

public interface IFileImageLoader {

    byte[] readFile(String imageFilePath);
}
