package com.gardefen.shop.common;

/**
 * One cart entry, stored with the cart as JSON. bookType "1" is a paper book, "0" an e-book;
 * isGift "1" marks the free e-book that comes with a paper book.
 */
public class ShopCarVo {

	private String bookId;
	private String title;
	private String coverImgPath;
	private String bookType;
	private Integer bookNum;
	private double price;
	private String isGift;
	private String isSelfSale;

	public ShopCarVo() {
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCoverImgPath() {
		return coverImgPath;
	}

	public void setCoverImgPath(String coverImgPath) {
		this.coverImgPath = coverImgPath;
	}

	public String getBookType() {
		return bookType;
	}

	public void setBookType(String bookType) {
		this.bookType = bookType;
	}

	public Integer getBookNum() {
		return bookNum;
	}

	public void setBookNum(Integer bookNum) {
		this.bookNum = bookNum;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getIsGift() {
		return isGift;
	}

	public void setIsGift(String isGift) {
		this.isGift = isGift;
	}

	public String getIsSelfSale() {
		return isSelfSale;
	}

	public void setIsSelfSale(String isSelfSale) {
		this.isSelfSale = isSelfSale;
	}
}
