// Stand-in for the in-app billing helper's inventory (Inventory); it is not the real billing library.
// The player owns nothing here: no purchase is ever found.
package it.alnotec.brokenworld.util;

public class Inventory {
	public boolean hasPurchase(String sku) {
		return getPurchase(sku) != null;
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
