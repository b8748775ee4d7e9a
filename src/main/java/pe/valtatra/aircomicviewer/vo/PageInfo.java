/*
 * Pairs an image position with a PageStatus in a small mutable object; setters can replace both
 * values after construction, and toString prints them together.
 */
package pe.valtatra.aircomicviewer.vo;

public class PageInfo {

    private int imagePosition;
    /**
     * May be null, because the constructor and setter accept any value without checking it.
     */
    private PageStatus pageStatus;

    public PageInfo(int imagePosition, PageStatus pageStatus) {
        this.imagePosition = imagePosition;
        this.pageStatus = pageStatus;
    }

    public PageStatus getPageStatus() {
        return pageStatus;
    }

    public void setPageStatus(PageStatus pageStatus) {
        this.pageStatus = pageStatus;
    }

    public int getImagePosition() {
        return imagePosition;
    }

    public void setImagePosition(int imagePosition) {
        this.imagePosition = imagePosition;
    }

    @Override
    public String toString() {
        return "PageInfo{" +
                "imagePosition=" + imagePosition +
                ", pageStatus=" + pageStatus +
                '}';
    }
}
