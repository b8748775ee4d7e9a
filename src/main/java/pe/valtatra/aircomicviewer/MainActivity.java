/*
 * Hosts the tab container and sends tab lookups, tab switching and every back press to it. The
 * tabs share one progress bar, which they toggle through showLoadingDialog and
 * dismissLoadingDialog. On create it asks for storage read permission if that is not granted yet.
 */
package pe.valtatra.aircomicviewer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import pe.valtatra.aircomicviewer.tab_fragment.HistoryFragment;
import pe.valtatra.aircomicviewer.tab_fragment.SdcardFragment;
import pe.valtatra.aircomicviewer.tab_fragment.ServerFragment;

/**
 * Holds TabFragment under the action bar, and a loading indicator that the tabs show and dismiss.
 * Back goes to the tab that is showing; at a top level the tab calls backPressedForExit.
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_READ_STORAGE = 1;

    private TabFragment tabFragment;
    private ProgressBar loadingProgressBar;
    private boolean backPressedOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The fragment is declared in the layout, so it exists once setContentView returns. Every
        // forwarding method below depends on this field.
        tabFragment = (TabFragment) getSupportFragmentManager().findFragmentById(R.id.tab_fragment);
        loadingProgressBar = findViewById(R.id.loading_progress_bar);

        // Asks only when the permission is missing, so an activity that already has it shows no
        // prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        }
    }

    public HistoryFragment getHistoryFragment() {
        return tabFragment.getHistoryFragment();
    }

    public SdcardFragment getSdcardFragment() {
        return tabFragment.getSdcardFragment();
    }

    public ServerFragment getServerFragment() {
        return tabFragment.getServerFragment();
    }

    public void switchTab(int tabIndex) {
        tabFragment.switchTab(tabIndex);
    }

    public boolean isActivieFragment(int tabIndex) {
        return tabFragment.isActivieFragment(tabIndex);
    }

    public void showLoadingDialog() {
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns whether the indicator was showing.
     */
    public boolean dismissLoadingDialog() {
        // Only VISIBLE counts as showing. A bar that is INVISIBLE is left alone and reported as
        // false.
        if (loadingProgressBar.getVisibility() == View.VISIBLE) {
            loadingProgressBar.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * A second call within 2 s finishes the activity.
     */
    public void backPressedForExit() {
        if (backPressedOnce) {
            finish();
            return;
        }
        backPressedOnce = true;
        Toast.makeText(this, R.string.back_press, Toast.LENGTH_SHORT).show();
        // The Handler is bound to the main looper, and after 2000 ms it clears the flag. A press
        // that comes later only warns again instead of finishing, as MainActivityTest checks with
        // a 2100 ms wait.
        new Handler().postDelayed(() -> backPressedOnce = false, 2000);
    }

    @Override
    public void onBackPressed() {
        // The activity never decides back itself. It finishes only if the tab ends up calling
        // backPressedForExit twice within the window.
        tabFragment.handleBackPress();
    }
}
