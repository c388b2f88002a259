// Stand-in for the Google Mobile Ads banner view AdView (com.google.android.gms.ads); it is not the real library.
// Usable from a layout; it never loads an ad, so it stays empty and its listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// no ad is served here
	}

	public void setAdListener(AdListener listener) {
		// never called: nothing loads
	}

	public void pause() {
	}

	public void destroy() {
	}
}
