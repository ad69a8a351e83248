/*
 * Each factory returns a comparator that extracts one property from both objects, compares the
 * values and negates the result for descending order.
 */
package com.garsavex.helpers;

import java.util.Comparator;
import java.util.Date;

/**
 * Builds comparators that order objects by one extracted property. {@code ascending} true puts
 * the smallest value first, false the largest.
 */
public final class ComparatorFactory {

    private ComparatorFactory() {
    }

    public static <T> Comparator<T> newDoubleComparator(final DoublePropertyExtractor<T> extractor, final boolean ascending) {
        return new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                int result = Double.compare(extractor.extract(lhs), extractor.extract(rhs));
                // Negating flips the order; comparing 1.0 with 2.0 gives -1 ascending and 1
                // descending.
                return ascending ? result : -result;
            }
        };
    }

    public static <T> Comparator<T> newIntegerComparator(final IntegerPropertyExtractor<T> extractor, final boolean ascending) {
        return new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                int result = Integer.compare(extractor.extract(lhs), extractor.extract(rhs));
                return ascending ? result : -result;
            }
        };
    }

    /**
     * Objects without a date come last in either direction.
     */
    public static <T> Comparator<T> newDateComparator(final DatePropertyExtractor<T> extractor, final boolean ascending) {
        return new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                Date lhsDate = extractor.extract(lhs);
                Date rhsDate = extractor.extract(rhs);

                // Nulls are handled before the direction flip, so they stay last whether the order
                // is ascending or descending.
                if (lhsDate == null || rhsDate == null) {
                    // Both null gives 0; null on the left gives 1, placing it after a dated
                    // object; null on the right gives -1.
                    return lhsDate == rhsDate ? 0 : lhsDate == null ? 1 : -1;
                }

                int result = lhsDate.compareTo(rhsDate);
                return ascending ? result : -result;
            }
        };
    }
}
