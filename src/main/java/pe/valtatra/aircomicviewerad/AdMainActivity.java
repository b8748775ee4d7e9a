/*
 * Extends the main activity with a banner ad. After the parent's setup, it initializes the mobile
 * ads SDK, shows a loading dialog and requests an ad. It closes the dialog once the ad either
 * loads or fails.
 */
package pe.valtatra.aircomicviewerad;

import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import pe.valtatra.aircomicviewer.MainActivity;

public class AdMainActivity extends MainActivity {

    private static final String ADMOB_APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, so that findViewById can find the layout holding tab_ad_view.
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this, ADMOB_APP_ID);
        AdView mAdView = findViewById(R.id.tab_ad_view);
        // The listener is attached before loadAd so that neither callback can be missed.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                dismissLoadingDialog();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Failure also dismisses the dialog, so it cannot stay open when no ad arrives.
                dismissLoadingDialog();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        showLoadingDialog();
        mAdView.loadAd(adRequest);

    }

}
