/*
 * Bundles six values into one mutable object: image type, path, total count, start position,
 * reading direction and server id. The constructor fills every field except pageLtr. That field
 * stays null until setPageLtr is called, so any reader must handle a missing direction.
 */
package pe.valtatra.aircomicviewer.vo;

public class ViewerIntentParam {

    private int imageType;
    private String imagePath;
    private int imageTotalCount;
    private int imageStartPosition;
    /**
     * Boxed, so null can mean "not set" apart from true or false.
     */
    private Boolean pageLtr;
    /**
     * Boxed, so the constructor and setter both accept null.
     */
    private Long serverId;

    public ViewerIntentParam(int imageType, String imagePath, int imageTotalCount, int imageStartPosition, Long serverId) {
        this.imageType = imageType;
        this.imagePath = imagePath;
        this.imageTotalCount = imageTotalCount;
        this.imageStartPosition = imageStartPosition;
        this.serverId = serverId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getImageTotalCount() {
        return imageTotalCount;
    }

    public void setImageTotalCount(int imageTotalCount) {
        this.imageTotalCount = imageTotalCount;
    }

    public int getImageStartPosition() {
        return imageStartPosition;
    }

    public void setImageStartPosition(int imageStartPosition) {
        this.imageStartPosition = imageStartPosition;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public Boolean getPageLtr() {
        // Can return null, and unboxing that into a boolean throws a NullPointerException.
        return pageLtr;
    }

    public void setPageLtr(Boolean pageLtr) {
        this.pageLtr = pageLtr;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }
}
