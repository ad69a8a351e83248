/*
 * Immutable value holding a three-word address together with its bounding box, nearest place name
 * and country code. Equality and hashing depend only on the words. The static isFormatValid checks
 * the textual format and logs a warning on a mismatch.
 */
package com.garsavex.location;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.BoundingBox;

import java.util.regex.Pattern;

/**
 * Represents a what3word location address like "blubb.blubb.blubb"
 */
public class ElneViaAddress {
    /**
     * Requires three runs of Unicode letters separated by dots, the first two at least four
     * letters long. For example, "abcd.efgh.i" passes, but "ab.cdef.g" fails.
     */
    private static final Pattern VALID_3_WORD_ADDRESS_PATTERN = Pattern.compile("^\\p{L}{4,}+\\.\\p{L}{4,}+\\.\\p{L}{1,}+$");

    public static final ElneViaAddress EMPTY = new ElneViaAddress("", new BoundingBox(), "", "");

    public final String words;

    public final BoundingBox boundingBox;

    public final String nearestPlaceName;

    public final String countryCode;

    public ElneViaAddress(String words, BoundingBox boundingBox, String nearestPlaceName, String countryCode) {
        this.words = words;
        this.boundingBox = boundingBox;
        this.nearestPlaceName = nearestPlaceName;
        this.countryCode = countryCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        else if (o == null || getClass() != o.getClass())
            return false;

        ElneViaAddress that = (ElneViaAddress) o;

        // Only the words are compared, so two addresses with equal words but different boxes or
        // place names count as equal.
        return words != null ? words.equals(that.words) : that.words == null;

    }

    /**
     * Tests if the address has a valid format
     * @param address the address to test
     * @return true if the address matches the three word format
     */
    public static boolean isFormatValid(String address) {
        // matches() must cover the whole string, so leading or trailing text such as spaces fails.
        if (!VALID_3_WORD_ADDRESS_PATTERN.matcher(address).matches()) {
            TwLog.w(ElneViaAddress.class, "Invalid address format: " + address);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Hashes only the words, matching equals.
        return words != null ? words.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ElneViaAddress{" +
                "words='" + words + '\'' +
                ", boundingBox=" + boundingBox +
                ", nearestPlaceName='" + nearestPlaceName + '\'' +
                ", countryCode='" + countryCode + '\'' +
                '}';
    }
}
