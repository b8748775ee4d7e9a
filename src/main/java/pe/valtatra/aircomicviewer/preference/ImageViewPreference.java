/*
 * Keeps the image viewer's settings in the app's default SharedPreferences and caches them in
 * fields. loadPreference reads the reading-direction, page, scaling and scrolling values, then
 * calls loadPreferenceInActivity for the display and navigation options. savePreference writes
 * back only ltr, page, scaling and scrolling; the other options are only read here. Comparing
 * noResizeOnServer before and after a reload raises needReloadImages, which stays set until
 * setNeedReloadImages clears it.
 */
package pe.valtatra.aircomicviewer.preference;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * <p>
 * ImageViewPreference
 * <p><pre>
 *     Saves and loading image view preference to {@link android.content.SharedPreferences}.
 * </pre><p>
 */
public class ImageViewPreference {
    /**
     * Preference keys; renaming one makes already stored values unreachable, so loads fall back to
     * their defaults.
     */
    private static final String FIELD_LTR = "ltr";
    private static final String FIELD_PAGE = "imagePage";
    private static final String FIELD_SCALING = "imageScaling";
    private static final String FIELD_SCROLLING = "imageScrolling";
    private static final String FIELD_SPLIT = "imageSplit";
    private static final String FIELD_HIDE_STATUS_AND_NAVIGATION_BAR = "hideStatusAndNavigationBar";
    private static final String FIELD_AUTO_READ_NEXT = "autoReadNext";
    /**
     * Boolean key that loadPreferenceInActivity reads into useVolumeForNavigationPages.
     */
    private static final String FIELD_USE_VOLUME_FOR_NAVIGATION_PAGES =
            "useVolumeForNavigationPages";
    private static final String FIELD_SCREEN_ORIENTATION = "screenOrientation";
    private static final String FIELD_NO_RESIZE_ON_SERVER = "noResizeOnServer";
    private static final String FIELD_REMOVE_SCROLL_ANIMATION = "removeScrollAnimation";

    private boolean ltr;
    private int page;
    private int scaling;
    private int scrolling;
    private boolean hideStatusAndNavigationBar;
    private boolean autoReadNext;
    private boolean useVolumeForNavigationPages;
    private int screenOrientation;
    private boolean noResizeOnServer;
    private boolean removeScrollAnimation;
    /**
     * Starts false and becomes true only through loadPreferenceInActivity or setNeedReloadImages;
     * nothing in this class resets it.
     */
    private boolean needReloadImages;

    /**
     * Taken once in the constructor; every load and save goes through it.
     */
    private SharedPreferences pref;

    public ImageViewPreference(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        needReloadImages = false;
    }

    public boolean isLtr() {
        return ltr;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getScaling() {
        return scaling;
    }

    public int getScrolling() {
        return scrolling;
    }

    public void setScrolling(int scrolling) {
        this.scrolling = scrolling;
    }

    public boolean isHideStatusAndNavigationBar() {
        return hideStatusAndNavigationBar;
    }

    public boolean isAutoReadNext() {
        return autoReadNext;
    }

    public boolean isUseVolumeForNavigationPages() {
        return useVolumeForNavigationPages;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public boolean isNoResizeOnServer() {
        return noResizeOnServer;
    }

    public void setLtr(boolean ltr) {
        this.ltr = ltr;
    }

    public void setScaling(int scaling) {
        this.scaling = scaling;
    }

    public void setNeedReloadImages(boolean needReloadImages) {
        this.needReloadImages = needReloadImages;
    }

    public boolean isRemoveScrollAnimation() {
        return removeScrollAnimation;
    }

    public void setRemoveScrollAnimation(boolean removeScrollAnimation) {
        this.removeScrollAnimation = removeScrollAnimation;
    }

    /**
     * Call before reading the getters, since the fields hold Java defaults (false or 0) until the
     * first load.
     */
    public void loadPreference() {
        ltr = pref.getBoolean(FIELD_LTR, true);

        // old version have ImageSplit
        if (pref.contains(FIELD_SPLIT)) {
            // Example: a stored split value of true gives page 1 and false gives page 0; if the
            // value is missing, getBoolean's default of true also gives 1.
            if (pref.getBoolean(FIELD_SPLIT, true))
                page = 1;
            else
                page = 0;

            // Deleting the key makes later loads take the else branch. apply() writes in the
            // background, and page reaches the page key only when savePreference runs.
            pref.edit().remove(FIELD_SPLIT).apply();
        } else
            page = pref.getInt(FIELD_PAGE, 1);

        scaling = pref.getInt(FIELD_SCALING, 0);
        scrolling = pref.getInt(FIELD_SCROLLING, 0);

        loadPreferenceInActivity();
    }

    /**
     * Can be called on its own to pick up settings changed elsewhere without touching ltr, page,
     * scaling or scrolling.
     */
    public void loadPreferenceInActivity() {
        hideStatusAndNavigationBar = pref.getBoolean(FIELD_HIDE_STATUS_AND_NAVIGATION_BAR, true);
        autoReadNext = pref.getBoolean(FIELD_AUTO_READ_NEXT, false);
        useVolumeForNavigationPages =
                pref.getBoolean(FIELD_USE_VOLUME_FOR_NAVIGATION_PAGES, false);
        // The orientation is stored as a string and parsed, with -1 when the key is absent. A
        // non-numeric stored string makes Integer.parseInt throw NumberFormatException.
        screenOrientation = Integer.parseInt(
                pref.getString(FIELD_SCREEN_ORIENTATION, Integer.toString(-1)));

        // resize on server
        boolean olfNoResizeOnServer = noResizeOnServer;
        noResizeOnServer = pref.getBoolean(FIELD_NO_RESIZE_ON_SERVER, false);

        // remove scroll animation
        removeScrollAnimation = pref.getBoolean(FIELD_REMOVE_SCROLL_ANIMATION, false);

        // Example: the field is false before the first load, so a stored true sets the flag on
        // that first load. A later reload that reads the same value leaves it unchanged.
        if (olfNoResizeOnServer != noResizeOnServer)
            needReloadImages = true;
    }

    public void savePreference() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(FIELD_LTR, ltr);
        editor.putInt(FIELD_PAGE, page);
        editor.putInt(FIELD_SCALING, scaling);
        editor.putInt(FIELD_SCROLLING, scrolling);
        // apply() commits asynchronously and does not report failure.
        editor.apply();
    }

    public boolean isNeedReloadImages() {
        return needReloadImages;
    }
}
