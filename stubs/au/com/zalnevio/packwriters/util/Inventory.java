package au.com.zalnevio.packwriters.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the billing helper's inventory (billing is not rebuilt here): the product ids the
 * store reports as owned.
 */
public class Inventory {
	private final List<String> mOwnedSkus = new ArrayList<String>();

	void addPurchase(String sku) {
		mOwnedSkus.add(sku);
	}

	public boolean hasPurchase(String sku) {
		return mOwnedSkus.contains(sku);
	}
}
