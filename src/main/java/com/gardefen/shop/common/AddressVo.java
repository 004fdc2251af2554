/*
 * Holds one delivery address as a plain bean whose string fields start as null and are only read
 * or written through their getters and setters, with no checks or conversion.
 */
package com.gardefen.shop.common;

/**
 * A delivery address of the member.
 */
public class AddressVo {

	private String id;
	private String linkName;
	private String linkPhone;
	private String area;  // province city district
	private String address;  // street address
	/**
	 * Stays null until set, and the setter accepts any string, so only the exact value "1" marks
	 * the default.
	 */
	private String isDefault;  // "1" for the default address

	public AddressVo() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public String getLinkPhone() {
		return linkPhone;
	}

	public void setLinkPhone(String linkPhone) {
		this.linkPhone = linkPhone;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * No boolean form is offered, so a test for the default address compares this raw string with
	 * "1".
	 */
	public String getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(String isDefault) {
		this.isDefault = isDefault;
	}
}
