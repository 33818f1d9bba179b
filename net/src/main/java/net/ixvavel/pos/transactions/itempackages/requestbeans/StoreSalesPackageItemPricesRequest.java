/*
 * Request for StoreSalesPackageItemPrices: the package whose price rows are replaced, and the new
 * prices, each naming its item and price list instance; a null list only clears the stored prices.
 */
package net.ixvavel.pos.transactions.itempackages.requestbeans;

import java.util.List;

import net.ixvavel.pos.transactions.itempackages.beans.JSSalesPackageItemPriceListInstance;

public class StoreSalesPackageItemPricesRequest {

	private String packageItemCd;
	private List<JSSalesPackageItemPriceListInstance> prices;

	public String getPackageItemCd() {
		return this.packageItemCd;
	}

	public void setPackageItemCd(String packageItemCd) {
		this.packageItemCd = packageItemCd;
	}

	public List<JSSalesPackageItemPriceListInstance> getPrices() {
		return this.prices;
	}

	public void setPrices(List<JSSalesPackageItemPriceListInstance> prices) {
		this.prices = prices;
	}
}
