package pe.valtatra.aircomicviewer.viewer;

/**
 * One image to load: its zero-based position and its file name.
 */
public class ImageRequestParameter {
    private int pos;
    private String name;

    public ImageRequestParameter(int pos, String name) {
        this.pos = pos;
        this.name = name;
    }

    public int getPos() {
        return pos;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ImageRequestParameter{pos=" + pos + ", name='" + name + "'}";
    }
}
