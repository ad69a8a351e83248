/*
 * Pairs two values with equality on both fields through ObjectUtil.equal and a hash built from
 * both, a null field hashing as 0, so pairs can serve as hash keys.
 */
package com.elnevia;

/**
 * A pair of characters whose substitution is cheaper (see CostMatrix).
 */
public final class CharPair<A, B> {
    public final A first;
    public final B second;

    public CharPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CharPair)) {
            return false;
        }
        CharPair<?, ?> other = (CharPair<?, ?>) obj;
        return ObjectUtil.equal(first, other.first) && ObjectUtil.equal(second, other.second);
    }

    @Override
    public int hashCode() {
        // For example, a first hash of 1 and a second hash of 2 give 31 * 1 + 2 = 33.
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }
}
