package com.garsavex.helpers;

import java.util.Collection;
import java.util.Comparator;

/**
 * Compares two {@link Collection}s by size, ordering larger collections first: compare(first,
 * second) returns -1 if first is bigger (i.e. not compare(a, b) = a - b.)
 */
public final class CollectionSizeComparator<T> implements Comparator<Collection<T>> {
    @Override
    public int compare(Collection<T> lhs, Collection<T> rhs) {
        int lhsSize = lhs.size();
        int rhsSize = rhs.size();

        // Comparing instead of subtracting cannot overflow and yields exactly -1, 0 or 1; sizes 5
        // and 2 give -1.
        return lhsSize == rhsSize ? 0 : lhsSize > rhsSize ? -1 : 1;
    }
}
