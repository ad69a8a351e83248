package com.elnevia;

/**
 * A function of one argument.
 */
interface Consumer2<A, R> {
    R invoke(A argument);

    default R apply(A argument) {
        return invoke(argument);
    }
}
