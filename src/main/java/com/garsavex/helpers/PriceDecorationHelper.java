/*
 * Turns numeric prices into currency strings in the app language's locale, reusing one
 * DecimalFormat per currency, language, decimals flag and rounding mode. formatEuroPriceAsLocal
 * converts a euro amount into the user's preferred currency before formatting, while formatPrice
 * formats an amount as given. Both build their cache key and formatter through the same two
 * private helpers, so they share cached formats.
 */
package com.garsavex.helpers;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.models.Language;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class PriceDecorationHelper {
    
    /**
     * Formats are never evicted; a format built once is reused for every later call with the same
     * key.
     */
    private static final Map<String, DecimalFormat> CURRENCY_CONVERSION_FORMAT_CACHE = new HashMap<>();
    
    /**
     * Returns null for a null price and the localized "free" text for exactly zero; otherwise
     * converts, rounds up and formats.
     */
    public static String formatEuroPriceAsLocal(Double euroPrice, Context context, boolean includeDecimals) {
        
        if (euroPrice == null) {
            return null;
        }
        
        if(euroPrice == 0.0) {
            return context.getString(R.string.guided_tour_price_level_free);
        }
        
        String userCurrency = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        // A preferred code that matches no AvailableCurrency name, including null, falls back to
        // USD.
        AvailableCurrency targetCurrency = AvailableCurrency.USD;
        for (AvailableCurrency c : AvailableCurrency.values()) {
            if (c.name().equals(userCurrency)) {
                targetCurrency = c;
                break;
            }
        }
        
        BigDecimal localPrice;
        try {
            localPrice = CurrencyConversionManager.getInstance().fromEuro(targetCurrency.name(), euroPrice.doubleValue(), RoundingMode.CEILING);
        } catch (UnsupportedOperationException e) {
            TwLog.e(PriceDecorationHelper.class, "Can't convert from EUR to: " + targetCurrency);
            localPrice = new BigDecimal(euroPrice.doubleValue());
            targetCurrency = AvailableCurrency.EUR;
        }
        
        // Rounds up to whole units, e.g. 12.01 becomes 13.0, so includeDecimals can only add
        // trailing zeros such as "13.00".
        double roundedPrice = localPrice.setScale(0, RoundingMode.CEILING).doubleValue(); // Round up
        
        final Language language = LanguageManager.getInstance().getAppLanguage();
        // A null rounding mode yields the same key as formatPrice called with a null mode, so both
        // methods share that cached format.
        String cacheKey = newCurrencyFormatCacheKey(targetCurrency.name(), language, includeDecimals, null);
        DecimalFormat format = CURRENCY_CONVERSION_FORMAT_CACHE.get(cacheKey);
        
        if (format == null) {
            format = newCurrencyFormat(targetCurrency.getSymbol(), language, includeDecimals, null);
            CURRENCY_CONVERSION_FORMAT_CACHE.put(cacheKey, format);
        }
        
        return format.format(roundedPrice);
    }
    
    /**
     * For example, EUR, a language named DE, decimals on and CEILING give "EUR|DE|true|CEILING".
     */
    private static String newCurrencyFormatCacheKey(String currencyIso3Code, final Language language, final boolean showDecimals, final RoundingMode roundingMode) {
        return currencyIso3Code+"|"+language.name()+"|"+showDecimals+"|"+roundingMode;
    }
    
    private static DecimalFormat newCurrencyFormat(String currencySymbol, final Language language, final boolean showDecimals, final RoundingMode roundingMode) {
        DecimalFormat currencyFormatMod = (DecimalFormat) NumberFormat.getCurrencyInstance(language.getLocale());
        DecimalFormatSymbols formatSymbols = currencyFormatMod.getDecimalFormatSymbols();
        formatSymbols.setCurrencySymbol(currencySymbol);
        currencyFormatMod.setDecimalFormatSymbols(formatSymbols);
        // Without a rounding mode, DecimalFormat keeps its default of HALF_EVEN.
        if(null != roundingMode) {
            currencyFormatMod.setRoundingMode(roundingMode);
        }
        currencyFormatMod.setMaximumFractionDigits(2);
        // Shows up to two decimals, and always exactly two when showDecimals is true.
        currencyFormatMod.setMinimumFractionDigits(showDecimals ? 2 : 0);
        return currencyFormatMod;
    }
    
    public static String formatPrice(Double price, String currencyIso3Code, final RoundingMode roundingMode, final boolean showDecimals) {
        
        // Codes missing from AvailableCurrency are printed with the code itself as the symbol,
        // e.g. "JPY".
        String currencySymbol = currencyIso3Code;
        for (AvailableCurrency c : AvailableCurrency.values()) {
            if (c.name().equals(currencyIso3Code)) {
                currencySymbol = c.getSymbol();
                break;
            }
        }
        
        // verify cached format:
        final Language language = LanguageManager.getInstance().getAppLanguage();
        String cacheKey = newCurrencyFormatCacheKey(currencyIso3Code, language, showDecimals, roundingMode);
        DecimalFormat format = CURRENCY_CONVERSION_FORMAT_CACHE.get(cacheKey);
        
        if (format == null) {
            format = newCurrencyFormat(currencySymbol, language, showDecimals, roundingMode);
            CURRENCY_CONVERSION_FORMAT_CACHE.put(cacheKey, format);
        }
        
        return format.format(price);
    }
    
    /**
     * Constant names must equal ISO codes, because both lookups compare them with name().
     */
    private static enum AvailableCurrency {
        EUR("€"),
        USD("US$"),
        GBP("£"),
        CHF("CHF"),
        AUD("A$"),
        CAD("C$")
        ;
        
        private String mSymbol;
        
        AvailableCurrency(String symbol) {
            this.mSymbol = symbol;
        }
        
        public String getSymbol() {
            return mSymbol;
        }
    }
    
}
