/*
 * Carries one row of item_package_prices to and from the client: the price list instance number,
 * its name joined from price_list_instances, the item code and the price, with getters only.
 */
package net.ixvavel.pos.transactions.itempackages.beans;

/**
 * The price of one item of a package in one price list instance.
 */
public class JSSalesPackageItemPriceListInstance {

	/**
	 * Loaded with getInt, so a NULL column arrives as 0; stored with a typed setObject, so a null
	 * here is written as NULL.
	 */
	private Integer priceListInstanceNo;
	private String priceListInstanceNm;
	private String itemCd;
	private Double price;

	public JSSalesPackageItemPriceListInstance() {
	}

	public JSSalesPackageItemPriceListInstance(Integer priceListInstanceNo, String priceListInstanceNm, String itemCd, Double price) {
		this.priceListInstanceNo = priceListInstanceNo;
		this.priceListInstanceNm = priceListInstanceNm;
		this.itemCd = itemCd;
		this.price = price;
	}

	public Integer getPriceListInstanceNo() {
		return this.priceListInstanceNo;
	}

	public String getPriceListInstanceNm() {
		return this.priceListInstanceNm;
	}

	public String getItemCd() {
		return this.itemCd;
	}

	public Double getPrice() {
		return this.price;
	}
}
