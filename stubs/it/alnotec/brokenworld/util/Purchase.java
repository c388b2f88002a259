// Stand-in for the in-app billing helper's purchase record (Purchase); it is not the real billing library.
// The stand-in IabHelper never makes one, so the app's listeners only ever get null.
package it.alnotec.brokenworld.util;

public class Purchase {
	String mSku;

	public String getSku() {
		return mSku;
	}
}
