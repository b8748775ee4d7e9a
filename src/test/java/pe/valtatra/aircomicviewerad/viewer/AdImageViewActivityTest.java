/*
 * Builds the image-viewer intent through Util for a folder holding one image in app storage,
 * starts it with TestSupport, and checks that the started activity is exactly ImageViewActivity
 * and has the banner view.
 */
package pe.valtatra.aircomicviewerad.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import pe.valtatra.aircomicviewer.TestSupport;
import pe.valtatra.aircomicviewer.common.Util;
import pe.valtatra.aircomicviewerad.R;

@RunWith(RobolectricTestRunner.class)
public class AdImageViewActivityTest {

    @Test
    public void theAliasOpensTheAdViewerWithItsBanner() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File folder = TestSupport.imageFolder(new File(context.getFilesDir(), "vol1"), "a.png");
        // The one name written here is the same single image that imageFolder put in the folder
        // above.
        Util.writeFilenameList(context, Collections.singletonList("a.png"));
        // Position 0 out of a total of 1 selects the only image in the folder.
        Intent intent = Util.getImageViewActivityIntent(context)
                .putExtra("FILE_TYPE", 3)
                .putExtra("IMAGE_PATH", folder.getAbsolutePath())
                .putExtra("IMAGE_TOTAL_NUMBER", 1)
                .putExtra("IMAGE_POSITION", 0);

        ImageViewActivity viewer = TestSupport.<ImageViewActivity>startViewer(intent).get();

        // This compares the exact class rather than using instanceof, so a subclass started in its
        // place would fail the test.
        assertEquals(ImageViewActivity.class, viewer.getClass());
        assertNotNull(viewer.findViewById(R.id.imageview_ad_view));
    }
}
