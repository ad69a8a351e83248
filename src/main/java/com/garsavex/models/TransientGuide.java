/*
 * Holds a guide in memory with store listing data, such as formatted price, discount text, market
 * product code, bookshelf image, keywords and location counts. It supports list filtering through
 * Filterable, using the lower-cased name first and the keywords second, and purchasing through
 * PurchasableItem. fromGuideDataModel builds a minimal instance from a GuideDataModel, and the
 * static clone copies one through the inherited clone.
 */
package com.garsavex.models;

import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.helpers.FilterHelper;

import java.io.Serializable;
import java.util.Date;

public class TransientGuide extends Guide implements Serializable, FilterHelper.Filterable, PurchasableItem {

    private static final long serialVersionUID = 7214680751599867420L;
    private Texts mTexts = null;
    private String mPrice = null;
    private String mDiscountText = null;
    private String mMarketProductCode = null;
    private String mBookshelfImageUrl = null;
    private String mKeywords = null;
    private int mNumberOfLocations = 0;
    private int mCommunicatedNumberOfLocations = 0;
    private int mContentPartnerProductId;
    private Date mMajorUpdate;
    private String mCommonName;

    public TransientGuide() {
        super();
    }

    public void setTexts(Texts texts) {
        mTexts = texts;
    }

    /**
     * If the inherited clone throws CloneNotSupportedException, the stack trace is printed and
     * null is returned.
     */
    public static TransientGuide clone(TransientGuide guide) {
        TransientGuide cloneGuide = null;
        try {
            cloneGuide = (TransientGuide) guide.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return cloneGuide;
    }

    /**
     * Keeps texts for one language only. A request in any other language, or before setTexts is
     * called, returns null.
     */
    @Override
    public Texts getTexts(Language l) {
        return mTexts != null && mTexts.getLanguage() == l ? mTexts : null;
    }

    @Override
    public String getFormattedPrice() {
        return mPrice;
    }

    public void setFormattedPrice(String price) {
        mPrice = price;
    }

    @Override
    public String getMarketProductCode() {
        return mMarketProductCode;
    }

    @Override
    public void setMarketProductCode(String marketProductCode) {
        this.mMarketProductCode = marketProductCode;
    }

    public int getNumberOfLocations() {
        return mNumberOfLocations;
    }

    public void setNumberOfLocations(int mNumberofLocations) {
        this.mNumberOfLocations = mNumberofLocations;
    }

    public int getCommunicatedNumberOfLocations() {
        return mCommunicatedNumberOfLocations;
    }

    public void setCommunicatedNumberOfLocations(int mCommunicatedNumberOfLocations) {
        this.mCommunicatedNumberOfLocations = mCommunicatedNumberOfLocations;
    }

    public String getBookShelfImageURL() {
        return mBookshelfImageUrl;
    }

    public void setBookShelfImageURL(String mBookshelfImageURL) {
        this.mBookshelfImageUrl = mBookshelfImageURL;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setKeywords(String mKeywords) {
        this.mKeywords = mKeywords;
    }

    @Override
    public String toString() {
        return this.getName();
    }

//region Filterable implementation

    @Override
    public String getFilterString() {
        // Lower-cases the name for case-insensitive matching, so the name must be set before
        // filtering.
        return this.getName().toLowerCase();
    }

    @Override
    public String getSecondaryFilterString() {
        // Returns null when keywords were never set.
        return this.getKeywords();
    }
    //endregion

    public void setDiscountText(String discountText) {
        mDiscountText = discountText;
    }

    @Override
    public String getDiscountText() {
        return this.mDiscountText;
    }

    @Override
    public int getContentPartnerProductId() {
        return mContentPartnerProductId;
    }

    public void setContentPartnerProductId(int contentPartnerProductId) {
        this.mContentPartnerProductId = contentPartnerProductId;
    }

    /**
     * Resolves the publisher from the stored main publisher id on each call.
     */
    @Override
    public Publisher getMainPublisher() {
        return Publisher.fromPublisherId(this.getMainPublisherId());
    }

    public Date getMajorUpdate() {
        return mMajorUpdate;
    }

    public void setMajorUpdate(Date mMajorUpdate) {
        this.mMajorUpdate = mMajorUpdate;
    }

    /**
     * A major update is recorded only as a non-null date.
     */
    public boolean hasMajorUpdate() {
        return mMajorUpdate != null;
    }

    public void setCommonName(String commonName) {
        mCommonName = commonName;
    }

    @Override
    public String getCommonName() {
        return mCommonName;
    }

    /**
     * Copies only the guide id, the category sub id (taken from the location type label's id),
     * language, product type and name. Price, texts and the other listing fields stay unset.
     */
    public static TransientGuide fromGuideDataModel(GuideDataModel model) {
        TransientGuide guide = new TransientGuide();

        guide.setGuideId(model.getGuideId());
        guide.setCategorySubId(model.getLocationTypeLabel().id);
        guide.setLanguage(model.getLanguage());
        guide.setProductType(model.getProductType());
        guide.setName(model.getName());

        return guide;
    }

}
