/*
 * Callback that receives one value, used to deliver background results on UI.
 */
package com.garsavex.helpers

interface Consumer<in T> {
    fun consume(t: T)
}
