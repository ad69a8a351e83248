/*
 * Maps one row of the ExchangeRates table: a rate from one currency code to another, saved and
 * loaded by ORMLite through the annotated fields.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Exchange rate from one currency to another, e.g. EUR to USD.
 */
@DatabaseTable(tableName = "ExchangeRates")
public class ExchangeRates {

    /**
     * Public column names for queries that look up a currency pair.
     */
    public static final String COLUMN_CURRENCY_FROM = "currency_from";
    public static final String COLUMN_CURRENCY_TO = "currency_to";
    public static final String COLUMN_EXCHANGE_RATE = "exchange_rate";

    @DatabaseField(columnName = COLUMN_CURRENCY_FROM)
    private String currencyFrom;

    @DatabaseField(columnName = COLUMN_CURRENCY_TO)
    private String currencyTo;

    /**
     * A float rate, so values carry only about seven significant digits.
     */
    @DatabaseField(columnName = COLUMN_EXCHANGE_RATE)
    private float exchangeRate;

    /**
     * ORMLite needs a no-argument constructor to build an instance for each row.
     */
    public ExchangeRates() {
    }

    public void setCurrencyFrom(String currencyFrom) {
        this.currencyFrom = currencyFrom;
    }

    public void setCurrencyTo(String currencyTo) {
        this.currencyTo = currencyTo;
    }

    public float getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(float exchangeRate) {
        this.exchangeRate = exchangeRate;
    }
}
