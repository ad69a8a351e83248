/*
 * Opens a purchase screen for one purchasable item and hosts the fragment that runs it.
 * newPurchaseIntent stores the item and the purchase source as Serializable extras. onCreate reads
 * the item back, reuses the fragment already registered under the PurchaseFragment tag or else
 * creates one, and hands it every intent extra as its arguments. onActivityResult forwards results
 * to the fragment found under that same tag.
 */
package com.garsavex.activities.purchase

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.fragments.PurchaseFragment
import com.garsavex.analytics.PurchaseSource
import com.garsavex.billing.PurchasableItem
import java.io.Serializable

class PurchaseActivity : AbstractFragmentActivity(), PurchaseScreen {

    companion object {
        const val KEY_PURCHASABLE_ITEM = "KEY_PURCHASABLE_ITEM"
        const val KEY_PURCHASE_SOURCE = "KEY_PURCHASE_SOURCE"

        const val KEY_PRE_APPLIED_COUPON_CODE = "KEY_PRE_APPLIED_COUPON_CODE"
        const val KEY_MAIN_PURCHASABLE_ITEM: String = "KEY_MAIN_PURCHASABLE_ITEM"

        @JvmStatic
        fun newPurchaseIntent(item: PurchasableItem, source: PurchaseSource, context: Context): Intent {
            return Intent(context, PurchaseActivity::class.java).apply {
                putExtra(KEY_PURCHASABLE_ITEM, item as Serializable)
                putExtra(KEY_PURCHASE_SOURCE, source as Serializable)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_b)

        // The intent must carry KEY_PURCHASABLE_ITEM; without it this cast fails.
        val purchasable = intent.getSerializableExtra(KEY_PURCHASABLE_ITEM) as PurchasableItem

        val fragment = supportFragmentManager.let {
            val tag = PurchaseFragment::class.java.simpleName
            // After recreation the fragment manager still holds the tagged fragment, so it is
            // reused and not added twice.
            it.findFragmentByTag(tag) as PurchaseFragment? ?: UniversalPurchaseFragment.newInstance(purchasable, applicationContext)!!.apply {
                // Every extra, including any coupon or main-item keys, becomes the fragment's
                // arguments.
                arguments = intent.extras
                supportFragmentManager.beginTransaction().add(R.id.PurchaseActivity_FragmentContainer, this, PurchaseFragment::class.java.simpleName).commit()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.findFragmentByTag(PurchaseFragment::class.java.simpleName).onActivityResult(requestCode, resultCode, data)
    }
}
