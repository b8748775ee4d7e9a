package pe.valtatra.aircomicviewer.tab_fragment;

/**
 * <p>
 * MyTabFragment
 * <p><pre>
 *     This interface manages Back pressed event implementation for all
 *     fragments which controlled by {@link pe.valtatra.aircomicviewer.MainActivity}.
 * </pre><p>
 */
public interface MyTabFragment {
    /**
     * Handles a back press forwarded to the tab currently shown.
     */
    void pressBackButton();
}
