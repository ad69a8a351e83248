/*
 * Callable that animates the fab into view through the fragment, but only while the fragment's
 * view still exists.
 */
package com.garsavex.helpers.filtering

import android.support.design.widget.FloatingActionButton

internal class FabRevealAction(
    private val fab: FloatingActionButton,
    private val fragment: SubcategoryFilterTabFragment
) : (() -> Unit) {

    override fun invoke() {
        if (!fragment.isViewDestroyed()) {
            fragment.animateShowFab(fab)
        }
    }
}
