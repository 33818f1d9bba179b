/*
 * Request for StoreItemsForPackage: the package whose components are replaced, and the new list,
 * whose order becomes the position order of items that bring none.
 */
package net.ixvavel.pos.transactions.itempackages.requestbeans;

import java.util.List;

import net.ixvavel.pos.transactions.itempackages.beans.JSPackageItem;

public class StoreItemsForPackageRequest {

	private String packageItemCd;
	private List<JSPackageItem> items;

	public String getPackageItemCd() {
		return this.packageItemCd;
	}

	public void setPackageItemCd(String packageItemCd) {
		this.packageItemCd = packageItemCd;
	}

	public List<JSPackageItem> getItems() {
		return this.items;
	}

	public void setItems(List<JSPackageItem> items) {
		this.items = items;
	}
}
