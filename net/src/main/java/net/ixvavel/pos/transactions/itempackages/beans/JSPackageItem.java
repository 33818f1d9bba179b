/*
 * Carries one package component between item_package_items and the client: item code, amount and
 * position order, with getters only; the no-argument constructor leaves all three null.
 */
package net.ixvavel.pos.transactions.itempackages.beans;

/**
 * One item that a package item is made of.
 */
public class JSPackageItem {

	private String itemCd;
	private Integer amount;
	private Integer positionOrder;

	public JSPackageItem() {
	}

	public JSPackageItem(String itemCd, Integer amount, Integer positionOrder) {
		this.itemCd = itemCd;
		this.amount = amount;
		this.positionOrder = positionOrder;
	}

	public String getItemCd() {
		return this.itemCd;
	}

	public Integer getAmount() {
		return this.amount;
	}

	public Integer getPositionOrder() {
		return this.positionOrder;
	}
}
