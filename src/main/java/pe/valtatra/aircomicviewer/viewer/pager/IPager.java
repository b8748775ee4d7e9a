/*
 * Operations a pager offers its host: loading images around the current page, showing and hiding
 * its view, keeping page and image positions in step, placing loaded images, building seek text
 * and forwarding fake drags.
 */
package pe.valtatra.aircomicviewer.viewer.pager;

public interface IPager {
    void loadAllImageFile();

    void clear();

    Boolean getPageMoveForward();

    void showView();

    void hideView();

    void showLoadingDialogOnResume();

    void imagePositionChanged();

    void setLayoutDirection(int layoutDirection);

    void clearPages();

    String getSeekBarPageText();

    void setPagePositionFromImagePosition();

    void setOrientation(int orientation);

    void showImage(int imagePos);

    void beginFakeDrag();

    void endFakeDrag();

    void fakeDragBy(float offset);
}
