/*
 * Converts prices between currencies by routing every conversion through the euro. The source
 * amount is multiplied by its to-euro rate, and the product by the target's from-euro rate. Rates
 * come from the core database, where only euro-to-X rows are looked up; a to-euro rate is the
 * reciprocal of such a row. String overloads resolve ISO codes with Currency.getInstance, and
 * overloads without a rounding mode use DEFAULT_ROUNDING_MODE; all of them end in the
 * Currency-based methods. Each lookup runs a new query, and nothing is cached between calls.
 */
package com.garsavex.helpers;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.ExchangeRates;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * This is the {@link CurrencyConverter} implementation which uses the exchange rate stored in the core database.
 *
 * @see CurrencyConverter
 * @see ExchangeRates
 * @see DatabaseType
 */
public class CurrencyConversionManager implements CurrencyConverter {

    private CurrencyConversionManager() {
    }

    public static CurrencyConverter getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double price, RoundingMode roundingMode) throws UnsupportedOperationException {
        // The value is rounded once, to the target's fraction digits. With a rate of 130, 1000
        // becomes 7.6923…, which is multiplied back unrounded.
        double priceInEuro = getExchangeRateToEuro(sourceCurrency) * price;
        return fromEuro(targetCurrency, priceInEuro, roundingMode);
    }

    @Override
    public BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double price) throws UnsupportedOperationException {
        return convert(sourceCurrency, targetCurrency, price, DEFAULT_ROUNDING_MODE);
    }

    @Override
    public BigDecimal fromEuro(Currency targetCurrency, double price, RoundingMode roundingMode) {
        double rate = getExchangeRateFromEuro(targetCurrency);
        double convertedPrice = rate * price;
        // BigDecimal.valueOf works from the double's shortest decimal string. The scale is the
        // target's default fraction digits, so a yen result is rounded to whole units and a euro
        // result to cents.
        return BigDecimal.valueOf(convertedPrice).setScale(targetCurrency.getDefaultFractionDigits(), roundingMode);
    }

    @Override
    public BigDecimal toEuro(Currency sourceCurrency, double price, RoundingMode roundingMode) throws UnsupportedOperationException {
        double rate = getExchangeRateToEuro(sourceCurrency);
        double convertedPrice = rate * price;
        // With a euro-to-dollar row of 1.25, 10 dollars becomes 10 × 0.8 = 8.00, rounded to the
        // euro's two fraction digits.
        return BigDecimal.valueOf(convertedPrice).setScale(CURRENCY_EUR.getDefaultFractionDigits(), roundingMode);
    }

    @Override
    public BigDecimal convert(String sourceCurrencyIsoCode, String targetCurrencyIsoCode, double price) throws UnsupportedOperationException {
        return convert(sourceCurrencyIsoCode, targetCurrencyIsoCode, price, DEFAULT_ROUNDING_MODE);
    }

    @Override
    public BigDecimal convert(String sourceCurrencyIsoCode, String targetCurrencyIsoCode, double price, RoundingMode roundingMode) throws UnsupportedOperationException {
        // Currency.getInstance throws IllegalArgumentException for a code it does not know, before
        // any database access happens.
        Currency sourceCurrency = Currency.getInstance(sourceCurrencyIsoCode);
        Currency targetCurrency = Currency.getInstance(targetCurrencyIsoCode);
        return convert(sourceCurrency, targetCurrency, price, roundingMode);
    }

    @Override
    public BigDecimal fromEuro(Currency targetCurrency, double price) throws UnsupportedOperationException {
        return fromEuro(targetCurrency, price, DEFAULT_ROUNDING_MODE);
    }

    @Override
    public BigDecimal fromEuro(String targetCurrencyIsoCode, double price) throws UnsupportedOperationException {
        return fromEuro(targetCurrencyIsoCode, price, DEFAULT_ROUNDING_MODE);
    }

    @Override
    public BigDecimal fromEuro(String targetCurrencyIsoCode, double price, RoundingMode roundingMode) throws UnsupportedOperationException {
        Currency targetCurrency = Currency.getInstance(targetCurrencyIsoCode);
        return fromEuro(targetCurrency, price, roundingMode);
    }


    @Override
    public BigDecimal toEuro(Currency sourceCurrency, double price) throws UnsupportedOperationException {
        return toEuro(sourceCurrency, price, DEFAULT_ROUNDING_MODE);
    }

    @Override
    public BigDecimal toEuro(String sourceCurrencyIsoCode, double price) throws UnsupportedOperationException {
        return toEuro(sourceCurrencyIsoCode, price, DEFAULT_ROUNDING_MODE);
    }

    @Override
    public BigDecimal toEuro(String sourceCurrencyIsoCode, double price, RoundingMode roundingMode) throws UnsupportedOperationException {
        Currency sourceCurrency = Currency.getInstance(sourceCurrencyIsoCode);
        return toEuro(sourceCurrency, price, roundingMode);
    }


    /**
     * The query matches currency_from equal to the euro code and currency_to equal to the
     * upper-cased target code; only the first matching row is used. An empty result and an
     * SQLException both reach the throw below, so callers see UnsupportedOperationException either
     * way, after an SQL error has been logged.
     */
    private double getExchangeRateFromEuro(Currency currency) throws UnsupportedOperationException {
        if (!CURRENCY_EUR.equals(currency)) {
            try {
                ExchangeRates exchangeRate;
                Dao<ExchangeRates, Void> exchangeRatesDao = DBHelperFactory.getHelper(DatabaseType.CORE).getExchangeRatesDao();
                QueryBuilder<ExchangeRates, Void> exchangeRatesQueryBuilder = exchangeRatesDao.queryBuilder();
                exchangeRatesQueryBuilder.where().eq("currency_from", CURRENCY_EUR.getCurrencyCode())
                        .and().eq("currency_to", currency.getCurrencyCode().toUpperCase(Locale.US));
                List<ExchangeRates> result = exchangeRatesQueryBuilder.query();
                if (!result.isEmpty()) {
                    exchangeRate = result.get(0);
                    return exchangeRate.getExchangeRate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                TwLog.e(ExchangeRates.class, "Exchange rate for currency: " + currency + " was not found!");
            }
            throw new UnsupportedOperationException("Can't find exchange rate from CURRENCY_EUR to " + currency);
        }

        // The euro needs no query and converts at a rate of 1.
        return 1.0D;
    }

    /**
     * Inverts the from-euro rate, so a row of 130 gives 1/130. A stored rate of zero yields
     * infinity, which BigDecimal.valueOf rejects with NumberFormatException.
     */
    private double getExchangeRateToEuro(Currency currency) throws UnsupportedOperationException {
        double rate = 1.0D;

        if (!CURRENCY_EUR.equals(currency)) {
            rate = getExchangeRateFromEuro(currency);
            rate = 1.0D / rate;
        }

        return rate;
    }

    /**
     * Same lazy holder pattern as elsewhere: the instance is created once, on the first
     * getInstance call.
     */
    private static final class LazyHolder {
        private static final CurrencyConversionManager INSTANCE = new CurrencyConversionManager();

        private LazyHolder() {
        }
    }
}
