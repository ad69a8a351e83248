/*
 * Presents a Tour as a chapter entry so that tours can appear in chapter lists. Title, image URL
 * and link are read from the tour. Prices come from the tour for related tours and otherwise from
 * facts of the copied chapter. The discount text always comes from a fact and is cached after its
 * first lookup.
 */
package com.garsavex.models;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CurrencyConverter;
import com.garsavex.helpers.TwLog;

import java.math.BigDecimal;
import java.sql.SQLException;

public class SscTourContainer extends ServerSideChapter {

    private static final long serialVersionUID = 183058776843742948L;
    private Tour mTour;
    /**
     * An empty string means not yet looked up. Null means a lookup ran and found nothing, and that
     * stops later lookups.
     */
    private String mDiscountText = "";
    private boolean mRelatedTour;

    public SscTourContainer(ServerSideChapter serverSideChapter, Tour tour) {
        super(serverSideChapter);
        mTour = tour;
        mRelatedTour = false;
    }

    /**
     * A related tour has no backing chapter: null goes to the copy constructor, so chapter fields
     * stay at their defaults and prices are read from the tour.
     */
    public SscTourContainer(Tour tour) {
        this(null, tour);
        mRelatedTour = true;
    }

    public Tour getTour() {
        return mTour;
    }

    /**
     * These getters read from the tour, so they need a non-null tour.
     */
    @Override
    public String getExternalImageUrl() {
        return getTour().getImageUrl();
    }

    @Override
    public String getTitle() {
        return getTour().getTitle();
    }

    /**
     * Returns null when neither source yields a price. The cents fact is parsed as a long and
     * scaled by the euro's fraction digits, so with two digits 1999 becomes 19.99. A non-numeric
     * fact is logged as a warning and leaves null.
     */
    public Double getRawEuroPrice() {

        Double rawPrice = null;

        if(mTour != null && mRelatedTour) {
            rawPrice = mTour.getPrice();
        } else {

        try {
            Fact rawPriceFact = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao().findFact(this, getLanguage(), FactType.TOUR_PRICE_SORT_EUROCENTS);

            // parse euro price from Euro cents
            if (rawPriceFact != null) {

                long euroCents = Long.parseLong(rawPriceFact.getValue());
                BigDecimal euroPrice = BigDecimal.valueOf(euroCents, CurrencyConverter.CURRENCY_EUR.getDefaultFractionDigits());

                rawPrice = euroPrice.doubleValue();
            }

        } catch (SQLException | NumberFormatException e) {
            TwLog.w(getClass(), "unable to get cents price fact from ssc", e);
        }
        }

        return rawPrice;
    }

    /**
     * Non-related entries read the RATES fact text unchanged. The result is null when that fact is
     * missing or the query fails.
     */
    public String getFormattedEuroPrice() {
        String formattedPrice = null;

        if(mTour != null && mRelatedTour) {
            formattedPrice = mTour.getPriceFormatted();
        } else {

        try {
            Fact formattedPriceFact = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao().findFact(this, getLanguage(), FactType.RATES);

            if (formattedPriceFact != null) {
                formattedPrice = formattedPriceFact.getValue();
            }

        } catch (SQLException | NumberFormatException e) {
            TwLog.w(getClass(), "unable to get formatted price fact from ssc", e);
        }
    }

        return formattedPrice;
    }

    /**
     * Looks up the DISCOUNT_PERCENT fact once. The field is set to null before the query, so a
     * missing, empty or failed result stays null and later calls return it without querying again.
     * An entry with location id 0 or no language becomes null without any query.
     */
    public String getDiscountText() {
        if (mDiscountText != null && mDiscountText.isEmpty()) {

            Location locForFacts = this.getLocation();

            if (locForFacts != null && locForFacts.getLocationId() != 0 && this.getLanguage() != null) {
                mDiscountText = null;

                try {

                    Fact fact = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao().findFact(this.getLocation(), getLanguage(), FactType.DISCOUNT_PERCENT);

                    String discount = fact != null ? fact.getValue() : null;

                    if (discount != null && !discount.isEmpty()) {
                        mDiscountText = discount;
                    }

                } catch (SQLException e) {
                    TwLog.w(getClass(), "Unable to get discount fact for location " + getTitle() + ".", e);
                }

            } else {
                mDiscountText = null;
            }

        }

        return mDiscountText;
    }

    public String getExternalUrl() {

        return getTour().getUrl();
    }

    public boolean isRelatedTour() {
        return mRelatedTour;
    }
}
