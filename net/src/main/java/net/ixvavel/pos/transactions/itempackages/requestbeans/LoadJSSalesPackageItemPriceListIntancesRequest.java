/*
 * Request for LoadJSSalesPackageItemPriceListIntances; the package item code is matched against
 * package_item_cd of item_package_prices.
 */
package net.ixvavel.pos.transactions.itempackages.requestbeans;

public class LoadJSSalesPackageItemPriceListIntancesRequest {

	private String packageItemCd;

	public String getPackageItemCd() {
		return this.packageItemCd;
	}

	public void setPackageItemCd(String packageItemCd) {
		this.packageItemCd = packageItemCd;
	}
}
