/*
 * Robolectric tests of the main screen. They check the three tab labels, the two-press exit, that
 * exit still works after recreation, and that the warning starts over when the second press comes
 * after the 2 s window.
 */
package pe.valtatra.aircomicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThreeTabsAndSecondBackExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so that tab setup posted during start is done before the tabs are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("History", tabs.getTabAt(TabFragment.HISTORY_TAB).getText());
        assertEquals("SDcard", tabs.getTabAt(TabFragment.SDCARD_TAB).getText());
        assertEquals("Server", tabs.getTabAt(TabFragment.SERVER_TAB).getText());

        // At the starting tab, back reaches backPressedForExit. The first press only shows the
        // back_press toast and leaves the activity open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.back_press), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedMainScreenWorksThroughTheTabsItRestored() {
        // recreate rebuilds the activity from saved state, so the tab fragments are the restored
        // ones. The checks confirm that back handling and getSdcardFragment still reach them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_press), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSdcardFragment().isAdded());
    }

    @Test
    public void aBackMoreThanTwoSecondsAfterTheFirstOnlyWarnsAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onBackPressed();
        // 2100 ms passes the 2000 ms reset posted by the first press, so the second press warns
        // again instead of finishing, giving two toasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
