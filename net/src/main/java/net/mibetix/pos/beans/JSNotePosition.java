/*
 * Builds a tree of note positions: the constructor fixes the package flag, amount, item code and
 * name and two ready-made display texts, and children are attached one by one through
 * addPackagePosition. The price arrives as preformatted text, so no arithmetic happens here.
 */
package net.mibetix.pos.beans;

import java.io.Serializable;
import java.util.Vector;

/**
 * One position of a JSNote; a package position holds the positions it is made of.
 */
public class JSNotePosition implements Serializable {

	private static final long serialVersionUID = 1L;

	private Boolean isPackage;
	private Integer amount;
	private String itemCd;
	private String itemNm;
	private String positionGrossPriceDesc;
	private String itemEmployeeDesc;
	/**
	 * Allocated on the first addPackagePosition call; the getter hands out this live Vector, so
	 * changes made through it show in the position.
	 */
	private Vector<JSNotePosition> packagePositions;

	public JSNotePosition(Boolean isPackage, Integer amount, String itemCd, String itemNm, String positionGrossPriceDesc,
			String itemEmployeeDesc) {
		this.isPackage = isPackage;
		this.amount = amount;
		this.itemCd = itemCd;
		this.itemNm = itemNm;
		this.positionGrossPriceDesc = positionGrossPriceDesc;
		this.itemEmployeeDesc = itemEmployeeDesc;
	}

	public Boolean getIsPackage() {
		return this.isPackage;
	}

	public Integer getAmount() {
		return this.amount;
	}

	public String getItemCd() {
		return this.itemCd;
	}

	public String getItemNm() {
		return this.itemNm;
	}

	public String getPositionGrossPriceDesc() {
		return this.positionGrossPriceDesc;
	}

	public String getItemEmployeeDesc() {
		return this.itemEmployeeDesc;
	}

	// null while the position holds no package positions
	public Vector<JSNotePosition> getPackagePositions() {
		return this.packagePositions;
	}

	public void addPackagePosition(JSNotePosition position) {
		if (this.packagePositions == null) {
			this.packagePositions = new Vector<JSNotePosition>();
		}
		// Children keep the order in which they are added.
		this.packagePositions.add(position);
	}
}
