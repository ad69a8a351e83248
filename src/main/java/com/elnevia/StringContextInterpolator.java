/*
 * Stores the literal parts of an interpolated string and fills the gaps with argument values. It
 * also acts as a one-field product, with equality based on the parts sequence.
 */
package com.elnevia;

public final class StringContextInterpolator implements Equals, Product {
    private final Seq<String> parts;

    public final String interpolate(Seq<Object> arguments) {
        Consumer2 f = new IdentityConsumer();
        // n arguments need exactly n + 1 parts. For example, parts "a", "b", "c" with arguments 1
        // and 2 give "a1b2c".
        if (parts.length() != arguments.length() + 1) {
            throw new IllegalArgumentException(new TextBuilder().append("wrong number of arguments (").append(Integer.valueOf(arguments.length())).append(") for interpolated string with ").append(Integer.valueOf(parts.length())).append(" parts").toString());
        } else {
            ScalaIterator ps = parts.iterator();
            ScalaIterator<Object> as = arguments.iterator();
            // The first part always comes before any argument, and each part passes through f
            // before it is appended.
            StringBuilder sb = new StringBuilder((String) f.apply(ps.next()));

            // Each argument is appended through StringBuilder.append(Object) and followed by the
            // next part. The length check guarantees there is a part for it.
            while (as.hasNext()) {
                sb.append(as.next());
                sb.append((String) f.apply(ps.next()));
            }

            return sb.toString();
        }
    }

    @Override
    public final Object productElement(int index) {
        // Only index 0 is valid, and it yields the parts sequence. Any other index throws
        // IndexOutOfBoundsException.
        switch (index) {
            case 0:
                break;
            default:
                throw new IndexOutOfBoundsException(Integer.valueOf(index).toString());
        }

        return this.parts;
    }

    @Override
    public final String productPrefix() {
        return "StringContext";
    }

    @Override
    public final boolean canEqual(Object other) {
        return other instanceof StringContextInterpolator;
    }

    @Override
    public final ScalaIterator<Object> productIterator() {
        ScalaRunTime runTime = ScalaRunTime.INSTANCE;
        return ScalaRunTime.productIterator(this);
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof StringContextInterpolator)) {
                return false;
            }
            StringContextInterpolator that = (StringContextInterpolator) other;
            Seq<String> ownParts = this.parts;
            Seq<String> otherParts = that.parts;
            // Two interpolators are equal when their parts are both null or equal by equals. The
            // instanceof test on this is always true.
            if (!((ownParts == null ? otherParts == null : ownParts.equals(otherParts)) && this instanceof StringContextInterpolator)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        ScalaRunTime runTime = ScalaRunTime.INSTANCE;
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

    public StringContextInterpolator(Seq<String> parts) {
        this.parts = parts;
    }
}
