// Stand-in for Google Mobile Ads' InterstitialAd, which no registry here serves: it is loaded
// once requested, and when shown it closes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		// Closes at once; Google's interstitial calls onAdClosed only when dismissed.
		loaded = false;
		if (listener != null) {
			listener.onAdClosed();
		}
	}
}
