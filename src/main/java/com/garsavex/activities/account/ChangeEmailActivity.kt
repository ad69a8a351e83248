package com.garsavex.activities.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garsavex.R
import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.activities.fragments.AbstractFragment

/**
 * Hosts ChangeEmailFragment and sets the screen title; the intent it builds carries empty extras.
 */
class ChangeEmailActivity : SingleFragmentActivity() {

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent {
            // The fragment reads its arguments, so the extras must not be null
            return Intent(context, ChangeEmailActivity::class.java).putExtras(Bundle())
        }
    }

    override val fragmentClass: Class<out AbstractFragment>
        get() {
            return ChangeEmailFragment::class.java
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.change_email_activity_title)
    }
}
