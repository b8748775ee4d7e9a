/*
 * Shows the viewer settings by placing SettingsFragment over the whole content area. The fragment
 * builds its preference list from the image_view_preference XML resource.
 */
package pe.valtatra.aircomicviewer.preference;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import pe.valtatra.aircomicviewer.R;

/**
 * The viewer's settings screen. It writes the default shared preferences under the keys that
 * ImageViewPreference reads back.
 */
public class ImageViewPreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, and adding one here as well would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.image_view_preference, rootKey);
        }
    }
}
