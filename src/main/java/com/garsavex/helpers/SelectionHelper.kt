/*
 * Holds a list's selection state, and is Serializable so the same object can pass through a Bundle
 * or an Intent extra under one key. selected starts as a copy of preselected. toggleSelection
 * changes it, and newlySelected reports what was chosen beyond the starting set. fromArguments
 * falls back to a helper with selection turned off when the key is absent, while fromResult
 * returns null in that case.
 */
package com.garsavex.helpers

import android.content.Intent
import android.os.Bundle
import java.io.Serializable
import java.util.LinkedHashSet

class SelectionHelper<T : Serializable>(
         @JvmField val selectionMode: Int,
         @JvmField val preselected: LinkedHashSet<T> = linkedSetOf<T>(),
         @JvmField val noSelectionWarning: String = ""
) : Serializable {
    @JvmField
    val selected = LinkedHashSet(preselected)
    @JvmField
    val selectionEnabled = selectionMode != SELECTION_MODE_NONE

    fun shouldShowNoSelectionWarning() = selected.isEmpty() && !noSelectionWarning.isEmpty()

    fun toggleSelection(it: T): Boolean {
        // If remove returns true the item was selected, so this call deselects it. For example, in
        // single mode with {a} selected, toggling b clears a, adds b and returns true.
        val wasSelected = selected.remove(it)
        val isSelected = !wasSelected

        if (isSelected) {
            if (selectionMode == SELECTION_MODE_SINGLE) selected.clear()
            selected.add(it)
        }

        return isSelected
    }

    val newlySelected: LinkedHashSet<T>
        get() = LinkedHashSet(selected).apply { removeAll(preselected) }

    fun saveState(bundle: Bundle) = bundle.putSerializable(KEY_SELECTION_HELPER, this)

    fun addToIntent(intent: Intent) {
        intent.putExtra(KEY_SELECTION_HELPER, this)
    }

    companion object {
        const val KEY_SELECTION_HELPER = "KEY_SELECTION_HELPER"

        const val SELECTION_MODE_NONE = -1
        const val SELECTION_MODE_SINGLE = 1
        const val SELECTION_MODE_MULTIPLE = 2
        const val SELECTION_MODE_CONSERVATIVE_MULTIPLE = 3

        @JvmStatic
        fun <T : Serializable> fromArguments(arguments: Bundle) =
                arguments.getSerializable(KEY_SELECTION_HELPER) as SelectionHelper<T>?
                        ?: SelectionHelper(SELECTION_MODE_NONE)

        @JvmStatic
        fun <T : Serializable> fromResult(intent: Intent) =
                intent.getSerializableExtra(KEY_SELECTION_HELPER) as SelectionHelper<T>?
    }
}
