/*
 * Finds the smallest and largest elements in one pass; an empty iterable gives (null, null).
 */
package com.garsavex.extensions.java.collection

fun <T: Comparable<T>> Iterable<T>.minAndMax(): Pair<T?, T?> {
    val iterator = iterator()
    if (!iterator.hasNext()) return Pair(null, null)
    var min = iterator.next()
    var max = min

    while (iterator.hasNext()) {
        val e = iterator.next()
        val containsResult = min.compareTo(e)
        // The else-if is enough because an element below min is also below max. Ties change
        // nothing, so the first of equal elements is kept. For [3, 1, 5], the result is (1, 5).
        if(containsResult > 0){
            min = e
        }else if(max.compareTo(e) < 0){
            max = e
        }
    }
    return Pair(min, max)
}
