/*
 * Holds a singleton, set from the static initializer, and helpers that turn a possibly null value
 * into None or Some, and an option into an empty or one-element list.
 */
package com.elnevia;

public final class OptionCompanion implements Product {

    public static <A> Option<A> fromNullable(A value) {
        return value == null ? (Option) None.INSTANCE : new Some<A>(value);
    }

    public static OptionCompanion INSTANCE = null;

    static {
        new OptionCompanion();
    }

    private OptionCompanion() {
        INSTANCE = this;
    }

    public static <A> ScalaIterable<A> toIterable(Option<A> option) {
        // None becomes Nil, and Some(x) becomes a Cons holding x followed by Nil.
        return option.isEmpty() ? (ScalaIterable<A>) Nil.INSTANCE : (ScalaIterable<A>) new Cons<A>(option.get(), Nil.INSTANCE);
    }

}
