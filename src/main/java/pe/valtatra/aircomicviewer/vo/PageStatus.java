/*
 * Lists four page states; NULL is a constant, not a null reference.
 */
package pe.valtatra.aircomicviewer.vo;

public enum PageStatus {
    NULL,
    FIRST_HALF,
    SECOND_HALF,
    ONE_PAGE
}
