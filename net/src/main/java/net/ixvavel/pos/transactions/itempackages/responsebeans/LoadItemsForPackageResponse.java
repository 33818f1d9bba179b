/*
 * Result of LoadItemsForPackage; the list starts empty and the loader appends to it through
 * getItems, so a package without rows answers an empty list.
 */
package net.ixvavel.pos.transactions.itempackages.responsebeans;

import java.util.ArrayList;
import java.util.List;

import net.ixvavel.common.beans.JSResult;
import net.ixvavel.pos.transactions.itempackages.beans.JSPackageItem;

public class LoadItemsForPackageResponse extends JSResult {

	private List<JSPackageItem> items = new ArrayList<JSPackageItem>();

	public List<JSPackageItem> getItems() {
		return this.items;
	}
}
