package com.garsavex.helpers.filtering;

/**
 * Tests one element, e.g. while finding or filtering a collection.
 */
public interface Predicate<T> {
  boolean apply(T input);
}
