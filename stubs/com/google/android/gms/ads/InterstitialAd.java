// Stand-in for the Google Mobile Ads InterstitialAd (com.google.android.gms.ads); it is not the real library.
// It never loads an ad: isLoaded() is always false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String id) {
	}

	public void loadAd(AdRequest request) {
		// no ad is served here
	}

	public void setAdListener(AdListener listener) {
		// never called: nothing loads
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
