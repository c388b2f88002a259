// Stand-in for the in-app billing helper's purchase record (Purchase); it is not the real billing library.
// The stand-in IabHelper never makes one; only tests build one to hand to the app's listeners.
package it.alnotec.brokenworld.util;

public class Purchase {
	String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
