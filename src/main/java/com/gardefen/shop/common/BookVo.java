/*
 * Carries one book's data as a bean of strings and doubles with no logic of its own. The
 * no-argument constructor leaves every string null and every price 0.0, and each setter stores its
 * value unchanged with no check or conversion. The fields are independent of each other: no price,
 * discount or type is derived from another here, so a caller that changes one related value has to
 * set the others itself.
 */
package com.gardefen.shop.common;

/**
 * A book as the detail screens and the cart use it. bookType "1" is the paper book, "0" the e-book.
 */
public class BookVo {

	private String bookId;
	private String title;
	private String author;
	private String authorDesc;
	private String summary;
	private String supplier;
	private String coverImgPath;
	/**
	 * Kept as text in whatever form it is set; no date parsing or checking is done here.
	 */
	private String pubDate;
	private String pubState;
	/**
	 * The setter does not check the value, so strings other than "1" and "0" are stored as well.
	 */
	private String bookType;
	private String saleType;  // "1": paper book sold without the e-book
	private String ifSelfSale;
	private String favId;  // id of the favourite, when the member keeps one
	/**
	 * Kept as text beside the numeric disPrice; nothing here computes one from the other, so
	 * setting one leaves the other unchanged.
	 */
	private String discount;
	/**
	 * Prices are doubles, so sums can carry binary rounding error: 0.1 + 0.2 gives
	 * 0.30000000000000004, so round before showing or comparing amounts.
	 */
	private double price;  // list price
	private double disPrice;  // discounted price
	/**
	 * An unset price reads as 0.0, which cannot be told apart from a real price of zero.
	 */
	private double ePrice;  // e-book price

	public BookVo() {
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

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorDesc() {
		return authorDesc;
	}

	public void setAuthorDesc(String authorDesc) {
		this.authorDesc = authorDesc;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSupplier() {
		return supplier;
	}

	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}

	public String getCoverImgPath() {
		return coverImgPath;
	}

	public void setCoverImgPath(String coverImgPath) {
		this.coverImgPath = coverImgPath;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getPubState() {
		return pubState;
	}

	public void setPubState(String pubState) {
		this.pubState = pubState;
	}

	public String getBookType() {
		return bookType;
	}

	public void setBookType(String bookType) {
		this.bookType = bookType;
	}

	public String getSaleType() {
		return saleType;
	}

	public void setSaleType(String saleType) {
		this.saleType = saleType;
	}

	public String getIfSelfSale() {
		return ifSelfSale;
	}

	public void setIfSelfSale(String ifSelfSale) {
		this.ifSelfSale = ifSelfSale;
	}

	public String getFavId() {
		return favId;
	}

	public void setFavId(String favId) {
		this.favId = favId;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getDisPrice() {
		return disPrice;
	}

	public void setDisPrice(double disPrice) {
		this.disPrice = disPrice;
	}

	public double getePrice() {
		return ePrice;
	}

	public void setePrice(double ePrice) {
		this.ePrice = ePrice;
	}
}
