// Stand-in for the Google Mobile Ads AdRequest (com.google.android.gms.ads); it is not the real library.
// A request carries nothing: no ad is ever fetched.
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
