/*
 * Subclass of the base image viewer, with the same name, that loads a banner ad once the parent's
 * onCreate has run. It sets no listener and shows no loading dialog, so the ad's success or
 * failure changes nothing outside the ad view.
 */
package pe.valtatra.aircomicviewerad.viewer;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import pe.valtatra.aircomicviewerad.R;

public class ImageViewActivity extends pe.valtatra.aircomicviewer.viewer.ImageViewActivity {

    private static final String ADMOB_APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this, ADMOB_APP_ID);
        AdView mAdView = findViewById(R.id.imageview_ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

}
