package com.pelledex.throwdroid;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The screens' base: each layout holds an adView banner.
 */
public class BaseAdActivity extends Activity {

	protected void initAdViews() {
		// Call after the layout is set; a layout without adView makes loadAd throw.
		AdView adView = findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
	}
}
