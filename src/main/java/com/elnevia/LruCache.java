package com.elnevia;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Candidate lists of recently typed words; access order, at most 80 entries.
 */
final class LruCache extends LinkedHashMap<String, List<Candidate>> {
    LruCache(SuggestionEngine engine, int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, List<Candidate>> eldest) {
        return size() > 80;
    }
}
