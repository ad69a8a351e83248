/*
 * Hosts one fragment whose class the subclass picks and tags it by that class's simple name.
 * onCreate inflates the layout, binds the toolbar's title and subtitle views and sets the bar's
 * colour. If no fragment with that tag exists yet, it creates one by reflection and passes the
 * intent extras as its arguments. After recreation the fragment manager restores the existing
 * fragment, so it is not added twice. The title, subtitle and colour setters write through to the
 * toolbar views while they are bound.
 */
package com.garsavex.activities

import android.os.Bundle
import android.text.TextUtils
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.helpers.TwLog

/**
 * Abstract implementation of the activity lifecycle for a garsavex single fragment activity.
 */
abstract class SingleFragmentActivity : AbstractFragmentActivity() {

  /**
   * An overriding layout must still contain garsavex_AppBar with title and subtitle children and
   * SingleFragmentActivity_FragmentContainer, since onCreate looks them up by id.
   */
  open val layoutResId: Int = R.layout.activity_single_fragment_app_bar

  /**
   * onCreate uses this same tag to add the fragment, so childFragment finds it.
   */
  private val childFragmentTag: String
    get() = fragmentClass.simpleName

  /**
   * @return The fragment class that this activity should instantiate.
   */
  protected abstract val fragmentClass: Class<out AbstractFragment>

  /**
   * Get the child fragment this activity holds.
   *
   * @return The child fragment this activity holds.
   */
  protected val childFragment: AbstractFragment
    get() = supportFragmentManager.findFragmentByTag(childFragmentTag) as AbstractFragment

  private var appBar: Toolbar? = null
  private var appBarTitle: TextView? = null
  private var appBarSubtitle: TextView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(layoutResId)

    appBar = findViewById(R.id.garsavex_AppBar) as Toolbar
    appBarTitle = appBar?.findViewById(R.id.title) as TextView
    appBarSubtitle = appBar?.findViewById(R.id.subtitle) as TextView
    // Colours the bar with the current primaryColor; setPrimaryColor repaints it later.
    appBar?.setBackgroundColor(primaryColor)
    setSupportActionBar(appBar)

    val actionBar = supportActionBar
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true)
      actionBar.setHomeButtonEnabled(true)
    }

    val fm = supportFragmentManager
    val fragmentClass = this@SingleFragmentActivity.fragmentClass
    var fragment = fm.findFragmentByTag(fragmentClass.simpleName)
    if (fragment == null) {
      try {
        fragment = fragmentClass.newInstance()
        // The intent extras become the fragment's arguments.
        fragment!!.arguments = intent.extras
        fm.beginTransaction().add(R.id.SingleFragmentActivity_FragmentContainer, fragment,
            fragmentClass.simpleName).commit()
        // Runs the add at once, so childFragment resolves as soon as onCreate returns.
        fm.executePendingTransactions()
      } catch (e: InstantiationException) {
        TwLog.v(javaClass, "Failed to instantiate fragment, constructor not accessible!")
        e.printStackTrace()
      } catch (e: IllegalAccessException) {
        TwLog.v(javaClass, "Failed to instantiate fragment, method or field not accessible!")
        e.printStackTrace()
      }

    }
  }

  override fun onDestroy() {
    // With the views cleared, the setters below update only the superclass after destruction.
    appBar = null
    appBarSubtitle = null
    appBarTitle = null
    super.onDestroy()
  }

  override fun setTitle(title: CharSequence) {
    super.setTitle(title)
    // Before onCreate binds the views, only the superclass title is set.
    if (appBarTitle != null) {
      appBarTitle!!.setText(title)
    }
  }

  override fun setTitle(titleId: Int) {
    // Goes through setTitle(CharSequence) so the toolbar text changes as well.
    title = getString(titleId)
  }

  override fun setSubtitle(subtitle: CharSequence) {
    super.setSubtitle(subtitle)
    if (appBarSubtitle != null) {
      appBarSubtitle!!.setText(subtitle)
      // An empty or null subtitle hides the view, so "" gives GONE and "Draft" gives VISIBLE.
      appBarSubtitle!!.visibility = if (TextUtils.isEmpty(subtitle)) View.GONE else View.VISIBLE
    }
  }

  override fun setSubtitle(subtitleResId: Int) {
    // Resolves the string first, so visibility follows the same rule.
    setSubtitle(getString(subtitleResId))
  }

  override fun setPrimaryColor(color: Int) {
    super.setPrimaryColor(color)
    if (appBar != null) {
      appBar!!.setBackgroundColor(color)
    }
  }
}
