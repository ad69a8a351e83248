/*
 * Declares price conversion in three directions: between two currencies, from euro and to euro.
 * Each direction has four overloads, taking either Currency objects or ISO code strings, with or
 * without an explicit RoundingMode; prices come in as double and go out as BigDecimal.
 */
package com.garsavex.helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

/**
 * Converts prices between currencies by way of the euro. A currency without a known rate throws
 * {@link UnsupportedOperationException}; callers then show the price in euro.
 */
public interface CurrencyConverter {

    /**
     * Interface fields are implicitly public, static and final, so every implementer and caller
     * shares this one euro Currency instance.
     */
    Currency CURRENCY_EUR = Currency.getInstance("EUR");

    /**
     * HALF_UP rounds ties away from zero: 2.345 at two decimals becomes 2.35, and -2.345 becomes
     * -2.35.
     */
    RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;

    /**
     * UnsupportedOperationException is unchecked, so this throws clause documents the failure
     * without forcing callers to catch it.
     */
    BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double price) throws UnsupportedOperationException;

    BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double price, RoundingMode roundingMode) throws UnsupportedOperationException;

    BigDecimal convert(String sourceCurrencyIsoCode, String targetCurrencyIsoCode, double price) throws UnsupportedOperationException;

    BigDecimal convert(String sourceCurrencyIsoCode, String targetCurrencyIsoCode, double price, RoundingMode roundingMode) throws UnsupportedOperationException;

    BigDecimal fromEuro(Currency targetCurrency, double price) throws UnsupportedOperationException;

    BigDecimal fromEuro(Currency targetCurrency, double price, RoundingMode roundingMode) throws UnsupportedOperationException;

    BigDecimal fromEuro(String targetCurrencyIsoCode, double price) throws UnsupportedOperationException;

    BigDecimal fromEuro(String targetCurrencyIsoCode, double price, RoundingMode roundingMode) throws UnsupportedOperationException;

    BigDecimal toEuro(Currency sourceCurrency, double price) throws UnsupportedOperationException;

    BigDecimal toEuro(Currency sourceCurrency, double price, RoundingMode roundingMode) throws UnsupportedOperationException;

    BigDecimal toEuro(String sourceCurrencyIsoCode, double price) throws UnsupportedOperationException;

    BigDecimal toEuro(String sourceCurrencyIsoCode, double price, RoundingMode roundingMode) throws UnsupportedOperationException;
}
