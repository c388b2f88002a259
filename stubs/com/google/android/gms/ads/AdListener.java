// Stand-in for the Google Mobile Ads AdListener (com.google.android.gms.ads); it is not the real library.
// The stand-in AdView and InterstitialAd never load an ad, so they never call these.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {
	}

	public void onAdLeftApplication() {
	}

	public void onAdClosed() {
	}
}
