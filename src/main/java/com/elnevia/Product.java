package com.elnevia;

/**
 * A value made of a fixed number of elements. The defaults describe a product with no elements.
 */
interface Product extends Equals {
    default Object productElement(int index) {
        throw new IndexOutOfBoundsException(Integer.toString(index));
    }

    default String productPrefix() {
        return "";
    }

    @Override
    default boolean canEqual(Object other) {
        return false;
    }

    default ScalaIterator<Object> productIterator() {
        return ScalaRunTime.productIterator(this);
    }

    default int productArity() {
        return 0;
    }
}
