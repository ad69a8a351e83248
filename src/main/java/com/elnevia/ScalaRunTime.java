/*
 * Derives iteration, hashing and text for any Product from productArity and productElement alone,
 * so a Product needs only those two to support all three. Every loop rereads productArity on each
 * step.
 */
package com.elnevia;

import java.util.NoSuchElementException;

/**
 * Iteration, hash code and text of a Product from its elements.
 */
final class ScalaRunTime {
    static final ScalaRunTime INSTANCE = new ScalaRunTime();

    static ScalaIterator<Object> productIterator(final Product product) {
        return new ScalaIterator<Object>() {
            // Position of the next element, private to this iterator; next advances it, so the
            // iterator passes over the elements only once.
            private int index;

            @Override
            public boolean hasNext() {
                return index < product.productArity();
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return product.productElement(index++);
            }
        };
    }

    static int hashOf(Product product) {
        // Seeded with the prefix's hash, then folded as 31 * hash + element hash, with 0 for null;
        // prefix P (hash 80) with one element of hash 5 gives 31 * 80 + 5 = 2485.
        int hash = product.productPrefix().hashCode();
        for (int i = 0; i < product.productArity(); i++) {
            Object element = product.productElement(i);
            hash = 31 * hash + (element == null ? 0 : element.hashCode());
        }
        return hash;
    }

    static String toStringOf(Product product) {
        StringBuilder text = new StringBuilder(product.productPrefix()).append('(');
        for (int i = 0; i < product.productArity(); i++) {
            // Commas have no following space, and null elements print as null; prefix P with
            // elements 1 and 2 gives P(1,2).
            text.append(i == 0 ? "" : ",").append(product.productElement(i));
        }
        return text.append(')').toString();
    }
}
