package com.garsavex.activities.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garsavex.R
import com.garsavex.activities.SingleFragmentActivity

/**
 * Hosts ChangeEmailFragment and sets the screen title; it adds no extras to the intent it builds.
 */
class ChangeEmailActivity : SingleFragmentActivity() {

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent {
            return Intent(context, ChangeEmailActivity::class.java)
        }
    }

    private val fragmentClass = ChangeEmailFragment::class.java

    override fun getFragmentClass(): Class<ChangeEmailFragment> {
        return fragmentClass
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.change_email_activity_title)
    }
}
