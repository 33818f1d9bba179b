/*
 * Plain serializable bean of six strings, each read and written through its own getter and setter
 * without checks, so any of them may be null or empty.
 */
package de.mibetix.pos.beans;

import java.io.Serializable;

/**
 * A contact's name and postal address (table contacts).
 */
public class Contact implements Serializable {

	private static final long serialVersionUID = 1L;

	private String salutation;
	private String firstNm;
	private String contactNm;
	private String street;
	/**
	 * Kept as text, so a postal code such as 01067 keeps its leading zero.
	 */
	private String postalCd;
	private String city;

	public String getSalutation() {
		return this.salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getFirstNm() {
		return this.firstNm;
	}

	public void setFirstNm(String firstNm) {
		this.firstNm = firstNm;
	}

	public String getContactNm() {
		return this.contactNm;
	}

	public void setContactNm(String contactNm) {
		this.contactNm = contactNm;
	}

	public String getStreet() {
		return this.street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPostalCd() {
		return this.postalCd;
	}

	public void setPostalCd(String postalCd) {
		this.postalCd = postalCd;
	}

	public String getCity() {
		return this.city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
