/*
 * Mutable record for any catalogue item, filled field by field through setters and read by the
 * library and store screens. Strings start empty and most flags start false. availableOnAndroid
 * and availableForMarket start true, so an item whose data never sets them counts as available.
 * Being Serializable, whole entities can be passed between screens.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One book, course, assessment or package of the library and the store. bookJsonObject keeps
 * the item's JSON as received; bookIdExist is the resource id the readers and downloads use.
 */
public class BookEntity implements Serializable {

    /**
     * Held as a String rather than a JSONObject, which is not Serializable, so it serializes with
     * the rest of the entity.
     */
    private String bookJsonObject = "";
    private String bookIdExist = "";
    private String bookType = "";
    private String author = "";
    /**
     * Distinct from bookIdExist: the two ids are set separately and need not match.
     */
    private String bookId = "";
    private String downloadStatus = "";
    private String thumbnailUrl = "";
    private String title = "";
    private String webUrlId = "";
    /**
     * Defaults to false, so offline use has to be granted explicitly.
     */
    private boolean allowOffLine;
    private String courseType = "";
    private String validityType = "";
    private boolean availableOnAndroid = true;
    /**
     * False by default, so a newly built item reads as not expired until setExpired(true) is
     * called.
     */
    private boolean expired;
    private boolean availableForMarket = true;
    /**
     * Starts at 0 and holds whatever the caller stores; nothing here clamps its range.
     */
    private int courseProgress;
    /**
     * Price and currency are separate strings, so formatting and any numeric conversion happen in
     * the caller.
     */
    private String price = "";
    private String currency = "";
    /**
     * Independent of bookType: setting one never changes the other.
     */
    private String itemType = "";

    /**
     * Leaves every field at its initial value.
     */
    public BookEntity() {
    }

    public String getBookJsonObject() {
        return bookJsonObject;
    }

    public void setBookJsonObject(String bookJsonObject) {
        this.bookJsonObject = bookJsonObject;
    }

    public String getBookIdExist() {
        return bookIdExist;
    }

    public void setBookIdExist(String bookIdExist) {
        this.bookIdExist = bookIdExist;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWebUrlId() {
        return webUrlId;
    }

    public void setWebUrlId(String webUrlId) {
        this.webUrlId = webUrlId;
    }

    public boolean isAllowOffLine() {
        return allowOffLine;
    }

    public void setAllowOffLine(boolean allowOffLine) {
        this.allowOffLine = allowOffLine;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getValidityType() {
        return validityType;
    }

    public void setValidityType(String validityType) {
        this.validityType = validityType;
    }

    public boolean isAvailableOnAndroid() {
        return availableOnAndroid;
    }

    public void setAvailableOnAndroid(boolean availableOnAndroid) {
        this.availableOnAndroid = availableOnAndroid;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isAvailableForMarket() {
        return availableForMarket;
    }

    public void setAvailableForMarket(boolean availableForMarket) {
        this.availableForMarket = availableForMarket;
    }

    public int getCourseProgress() {
        return courseProgress;
    }

    public void setCourseProgress(int courseProgress) {
        this.courseProgress = courseProgress;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
