/*
 * Wraps one non-null-checked value as the non-empty option. Hashing and text are delegated to
 * ScalaRunTime, and equality compares the wrapped values, treating numbers and characters
 * specially.
 */
package com.elnevia;

public final class Some<A> extends Option<A> {
    private final A value;

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final Object productElement(int x) {
        // The only element is the value at index 0. Any other index throws
        // IndexOutOfBoundsException with the index as its message.
        switch (x) {
            case 0:
                return this.value;
            default:
                throw new IndexOutOfBoundsException(Integer.valueOf(x).toString());
        }
    }

    @Override
    public final String productPrefix() {
        return "Some";
    }

    @Override
    public final boolean canEqual(Object other) {
        return other instanceof Some;
    }

    @Override
    public final ScalaIterator<Object> productIterator() {
        ScalaRunTime runTime = ScalaRunTime.INSTANCE;
        return ScalaRunTime.productIterator(this);
    }

    @Override
    public final A get() {
        return this.value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Some) {
                Some<?> that = (Some<?>) other;
                Object ownValue = this.value;
                Object otherValue = that.value;
                boolean same;
                // Handles identical references and two nulls at once. A null own value is unequal
                // to anything non-null.
                if (ownValue == otherValue) {
                    same = true;
                } else if (ownValue == null) {
                    same = false;
                } else if (ownValue instanceof Number) {
                    same = SearchUtils.valueEquals((Number) ownValue, otherValue);
                } else if (ownValue instanceof Character) {
                    same = SearchUtils.valueEquals((Character) ownValue, otherValue);
                } else {
                    same = ownValue.equals(otherValue);
                }

                if (same) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final A getValue() {
        return this.value;
    }

    @Override
    public final int hashCode() {
        ScalaRunTime runTime = ScalaRunTime.INSTANCE;
        // Hash code and text both come from ScalaRunTime's product helpers, which read
        // productPrefix, productArity and productElement.
        return ScalaRunTime.hashOf(this);
    }

    @Override
    public final int productArity() {
        return 1;
    }

    @Override
    public final String toString() {
        ScalaRunTime runTime = ScalaRunTime.INSTANCE;
        return ScalaRunTime.toStringOf(this);
    }

    public Some(A value) {
        this.value = value;
    }
}
