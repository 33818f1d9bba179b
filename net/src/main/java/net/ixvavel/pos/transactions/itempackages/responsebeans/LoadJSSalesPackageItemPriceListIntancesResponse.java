/*
 * Result of LoadJSSalesPackageItemPriceListIntances; the loader appends each row to the initially
 * empty list through getPrices, so a package without prices answers an empty list, not null.
 */
package net.ixvavel.pos.transactions.itempackages.responsebeans;

import java.util.ArrayList;
import java.util.List;

import net.ixvavel.common.beans.JSResult;
import net.ixvavel.pos.transactions.itempackages.beans.JSSalesPackageItemPriceListInstance;

public class LoadJSSalesPackageItemPriceListIntancesResponse extends JSResult {

	private List<JSSalesPackageItemPriceListInstance> prices = new ArrayList<JSSalesPackageItemPriceListInstance>();

	public List<JSSalesPackageItemPriceListInstance> getPrices() {
		return this.prices;
	}
}
