package com.garsavex.models;

import java.util.Locale;

/**
 * Language type which specifies a language that can be supported by the back end.
 */
public enum Language {

    /**
     * Constant names equal their keys. nullableValueOf matches on name() while toString returns
     * the key, so both must stay identical for a round trip.
     */
    en("en"),
    de("de"),
    fr("fr"),
    it("it"),
    es("es"),
    ru("ru");

    /**
     * Spanish and Russian have no predefined Locale constant, so they are built once here.
     */
    private static final Locale LOCALE_SPANISH = new Locale("es", "ES");
    private static final Locale LOCALE_RUSSIAN = new Locale("ru", "RU");

    private String key;

    Language(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return this.key;
    }

    /**
     * Convert the {@link Language} into {@link Locale}
     *
     * @return Desired locale
     */
    public Locale getLocale() {
        Locale locale;
        switch (this) {
            case en:
                locale = Locale.US;
                break;
            case de:
                locale = Locale.GERMANY;
                break;
            case it:
                locale = Locale.ITALY;
                break;
            case fr:
                locale = Locale.FRANCE;
                break;
            case es:
                locale = LOCALE_SPANISH;
                break;
            case ru:
                locale = LOCALE_RUSSIAN;
                break;
            default:
                throw new IllegalArgumentException("No locale for this language!");
        }
        return locale;
    }

    /**
     * Returns the enum constant of this type with the specified name.
     * Returns {@code null} instead of throwing an {@code IllegalArgumentException} in case the
     * name is wrong. The String must match <i>exactly</i> an identifier used to declare an
     * enum constant in this type.
     *
     * @param name the name of the enum constant to be returned.
     *
     * @return the enum constant with the specified name, or {@code null}.
     */
    public static Language nullableValueOf(String name) {
        // Matching is exact and case-sensitive, so "EN", "en_US" or null all give null.
        Language[] allAvailableLanguages = Language.values();
        for (Language language : allAvailableLanguages) {
            if (language.name().equals(name)) {
                return language;
            }
        }
        return null;
    }

}
