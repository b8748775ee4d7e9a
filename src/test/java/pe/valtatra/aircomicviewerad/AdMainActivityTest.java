/*
 * Checks with Robolectric that the ad build's main activity starts under its own package with
 * three tabs and a banner view, and that the loading bar is hidden after the main looper has run
 * its queued work.
 */
package pe.valtatra.aircomicviewerad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMainActivityTest {

    @Test
    public void startsTheMainScreenWithBannerAndDropsTheLoadingIndicatorWhenNoAdComes() {
        AdMainActivity activity = Robolectric.buildActivity(AdMainActivity.class).setup().get();
        // Runs the tasks still queued on the main looper, so anything posted during setup has
        // happened before the loading bar's visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("pe.valtatra.aircomicviewerad", activity.getPackageName());
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        assertNotNull(activity.findViewById(R.id.tab_ad_view));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progress_bar).getVisibility());
    }
}
