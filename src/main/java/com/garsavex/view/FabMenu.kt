/*
 * Builds a floating action button menu in code and adds it to the given root view. The menu items
 * are read from a menu resource, and each one becomes a row with a text label and a small icon
 * button. Rows start hidden and shifted down. `toggleMenu` fades and slides them in or out with a
 * stagger, rotates the FAB and fades a touch-blocking background. Tapping a row closes the menu
 * and, 250 ms later, passes the row's id (the menu item id) to `listener`. `shiftForSnackbar` and
 * `unShift` move the whole container up and back.
 */
package com.garsavex.view

import android.animation.Animator
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import com.garsavex.R
import com.garsavex.extensions.android.context.Contexts.color
import com.garsavex.extensions.android.context.Contexts.dpToPx
import com.garsavex.extensions.android.view.post

class FabMenu(activityRootView: ViewGroup, menuResId: Int, var listener: (Int) -> Unit) {

    private val itemsInterpolator = AccelerateDecelerateInterpolator()
    private val backgroundInterpolator = DecelerateInterpolator()

    /**
     * How far hidden rows sit below their shown position, in pixels. It is applied at creation and
     * whenever the menu is hidden.
     */
    private val fabMenuTranslation: Float
    /**
     * The pixel heights used by `shiftForSnackbar` for single-line and multi-line snackbars.
     */
    private val snackBarHeightSingleLine: Int
    private val snackBarHeightMultiLine: Int
    private val menuContainer: View

    private val itemViews : List<View>

    val fab: FloatingActionButton
    private val background: View

    var menuShown = false
        private set
    /**
     * Set and cleared within one `toggleMenu` call. It is checked by `toggleMenu` and by the
     * delayed row-click callback.
     */
    internal var animating = false

    init {
        val context = activityRootView.context

        // Constants
        fabMenuTranslation = dpToPx(context, 16f).toFloat()
        snackBarHeightSingleLine = dpToPx(context, 48f)
        snackBarHeightMultiLine = dpToPx(context, 80f)

        // Resources used in View creation
        val textElevation = dpToPx(context, 2f).toFloat()
        val fabElevation = dpToPx(context, 4f).toFloat()
        val paddingTextTop = dpToPx(context, 2f)
        val paddingTextBottom = dpToPx(context, 3f)
        val paddingTextSides = dpToPx(context, 6f)
        val textSize = dpToPx(context, 14f).toFloat()
        val textColor = color(context, R.color.fab_menu_text_color_dark)
        val iconColor = color(context, R.color.fab_menu_icon_color_dark)
        val menuItemFabSize = dpToPx(context, 40f)
        val marginFabTopBottom = dpToPx(context, 8f)
        val marginFabSides = dpToPx(context, 24f)
        val paddingFab = dpToPx(context, 8f)
        val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT
        val translationZ = dpToPx(context, 8f).toFloat()
        val robotoMedium = ResourcesCompat.getFont(context, R.font.roboto_medium)

        // Get menuContainer and set the menu's translation Z
        val inflater = LayoutInflater.from(context)
        // Inflated without attaching, so layout params come from the root. The view is added to
        // the root explicitly after all rows exist.
        val menuRoot = inflater.inflate(R.layout.fab_menu, activityRootView, false)!!
        menuContainer = menuRoot.findViewById<View>(R.id.fab_menu_container)!!
        // Raising the menu by 8 dp on the Z axis draws it above the root's other children.
        ViewCompat.setTranslationZ(menuRoot, translationZ)

        // Assign references
        fab = menuRoot.findViewById<FloatingActionButton>(R.id.fab)!!
        background = menuRoot.findViewById<View>(R.id.fab_menu_background)!!

        // The PopupMenu is not actually displayed, it is only used to read the menu items from
        // a menu resource
        val menu = PopupMenu(context, null).menu
        MenuInflater(context).inflate(menuResId, menu)

        // Create item containers in code
        val itemContainer = menuRoot.findViewById<LinearLayout>(R.id.fab_menu_item_container)!!
        val tempItemViews = mutableListOf<View>()
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)

            // Root Container
            val container = LinearLayout(context)
            // The container's id doubles as the value passed to `listener`, so the ids in the menu
            // resource determine what callers receive.
            container.id = item.itemId
            container.layoutParams = ViewGroup.LayoutParams(wrapContent, wrapContent)
            // The starting alpha, offset and GONE state match what `toggleMenu` produces when
            // hiding, so the first open animates from the same place as later ones.
            container.alpha = 0f
            container.gravity = Gravity.CENTER_VERTICAL
            container.orientation = LinearLayout.HORIZONTAL
            container.translationY = fabMenuTranslation
            container.visibility = View.GONE
            val containerView = container

            // TextView Description
            val textView = TextView(context)
            textView.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
            textView.typeface = robotoMedium
            textView.text = item.title
            textView.setBackgroundResource(R.drawable.rectangle_white_rounded_corners)
            ViewCompat.setElevation(textView, textElevation)
            textView.setPadding(paddingTextSides, paddingTextTop, paddingTextSides, paddingTextBottom)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            textView.setTextColor(textColor)
            containerView.addView(textView)

            // ImageView Icon
            val imageView = ImageView(context)
            imageView.layoutParams = LinearLayout.LayoutParams(menuItemFabSize, menuItemFabSize)
            imageView.setBackgroundResource(R.drawable.selector_fab_light)
            imageView.setColorFilter(iconColor)
            ViewCompat.setElevation(imageView, fabElevation)
            (imageView.layoutParams as LinearLayout.LayoutParams).setMargins(marginFabSides, marginFabTopBottom, marginFabSides, marginFabTopBottom)
            imageView.setPadding(paddingFab, paddingFab, paddingFab, paddingFab)
            imageView.setImageDrawable(item.icon)
            containerView.addView(imageView)

            containerView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Rows are enabled only while the menu is shown, so this call closes the menu.
                    toggleMenu()
                    // Notify the listener after a short delay
                    containerView.post(250L) {
                        // The delay lets the close animation begin. The callback is skipped if a
                        // toggle is running or the row has been detached from its parent.
                        if (!animating && containerView.parent != null)
                            listener(containerView.id)
                    }
                }
            })

            // Add the item to the menu view and menu items list
            itemContainer.addView(containerView)
            tempItemViews.add(containerView)
        }

        this.itemViews = tempItemViews

        // Attach the menu to the activity's root view
        activityRootView.addView(menuRoot)

        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                toggleMenu()
            }
        })
    }

    /**
     * Shows or hides the menu depending on its current state
     */
    fun toggleMenu() {
        // Calls made while `animating` is set are ignored.
        if (animating) {
            return
        }

        animating = true
        // The flag flips before any animation is configured, so every target value below reads the
        // new state.
        menuShown = !menuShown

        // Background consumes touches while the menu is shown
        background.setOnTouchListener(if (menuShown) View.OnTouchListener { _: View, _: MotionEvent -> true } else null)
        background.animate()
                .alpha(if (menuShown) 1f else 0f)
                .setInterpolator(backgroundInterpolator)
                .setDuration(300)
                .start()

        // Rotate the FAB
        fab.animate().rotation(if (menuShown) 135f else 0f)
                .setDuration(300)
                .setInterpolator(itemsInterpolator)
                .start()

        // Animate text and icons
        itemViews.forEachIndexed { index, item ->
            item.visibility = View.VISIBLE
            item.isEnabled = menuShown

            item.animate()
                    // Last item starts first
                    .setStartDelay(((itemViews.size - index - 1) * 50).toLong())
                    .alpha((if (menuShown) 1 else 0).toFloat())
                    .translationY((if (menuShown) 0 else fabMenuTranslation).toFloat())
                    .setDuration(300)
                    .setInterpolator(itemsInterpolator)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animator: Animator?) {}
                        override fun onAnimationEnd(animator: Animator?) {
                            // This reads `menuShown` when the animation ends, so a row that was
                            // reopened before then is not hidden.
                            if (!menuShown)
                                item.post(50L) {
                                    item.visibility = View.GONE
                                }
                        }
                        override fun onAnimationCancel(animator: Animator?) {}
                        override fun onAnimationStart(animator: Animator?) {}
                    })
                    .start()
        }

        // Cleared right after the animations are started, not when they finish.
        animating = false
    }

    /**
     * Moves the menu up by the height of a snackbar
     */
    fun shiftForSnackbar(multiline: Boolean = false) {
        // A negative translation moves the container up. For example, a multi-line snackbar shifts
        // it up by the pixel value of 80 dp.
        menuContainer.animate().translationY(((if (multiline) snackBarHeightMultiLine else snackBarHeightSingleLine) * -1).toFloat())
                .setDuration(300)
                .start()
    }

    /**
     * Resets the menu to its default position
     */
    fun unShift() {
        menuContainer.animate().translationY(0f)
                .setDuration(300)
                .start()
    }
}
