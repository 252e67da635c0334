/*
 * Builds code-only settings screens for subclasses, with no layout files. vertical() creates the
 * root column with a bold heading, section(), settingToggle() and settingChoice() append rows to
 * that column, and showScrollable() wraps it in a scroll view and makes it the activity's content.
 * Subclasses call them in that order. tr(), color() and asset() look up text, colors and images
 * through this activity as context.
 */
package com.renlemex.deb

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial

abstract class BlackActivity : AppCompatActivity() {
    protected fun tr(key: String) = I18n.text(this, key)

    protected fun color(id: Int) = ContextCompat.getColor(this, id)

    protected fun getDp(value: Int) = value.dp

    /**
     * A screen at least 600dp wide gets a gutter of getDp(48), a narrower one getDp(16); for
     * example, 599 gives 16 and 600 gives 48.
     */
    protected fun pageGutter(): Int = getDp(if (resources.configuration.screenWidthDp >= 600) 48 else 16)

    protected fun vertical(title: String): LinearLayout {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(color(R.color.ui_background))
            // Top padding is zero because the heading's own top padding of getDp(24) gives the
            // space above it, and the bottom getDp(32) leaves room after the last row.
            setPadding(pageGutter(), 0, pageGutter(), getDp(32))
        }
        root.addView(TextView(this).apply {
            text = title; textSize = 28f; typeface = Typeface.DEFAULT_BOLD; setTextColor(color(R.color.ui_text_primary))
            setPadding(getDp(4), getDp(24), getDp(4), getDp(16))
            // Marking the title as a heading lets accessibility services jump to it by heading.
            ViewCompat.setAccessibilityHeading(this, true)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return root
    }

    protected fun showScrollable(root: View) {
        val scroll = ScrollView(this).apply {
            // isFillViewport stretches a short column to the viewport height so the background
            // fills the page, and clipToPadding = false lets content scroll through the inset
            // padding.
            isFillViewport = true; clipToPadding = false; setBackgroundColor(color(R.color.ui_background)); addView(root)
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // The padding is reapplied on each inset dispatch so content stays clear of the
                // status and navigation bars, while horizontal padding stays 0 because the root
                // supplies the gutters.
                v.setPadding(0, bars.top, 0, bars.bottom)
                // The insets are returned unconsumed, so they still reach child views.
                insets
            }
        }
        setContentView(scroll)
    }

    protected fun section(root: LinearLayout, text: String) {
        root.addView(TextView(this).apply {
            this.text = text
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            // Letter spacing is measured in ems, so 0.08f adds a small gap between the characters
            // of the section label.
            letterSpacing = 0.08f
            setTextColor(color(R.color.ui_text_secondary))
            setPadding(getDp(4), getDp(24), getDp(4), getDp(8))
            ViewCompat.setAccessibilityHeading(this, true)
        })
    }

    protected fun settingToggle(root: LinearLayout, text: String, value: Boolean, set: (Boolean) -> Unit) {
        // The row matches the parent's width, and its height is fixed at 56dp to match minHeight.
        root.addView(SwitchMaterial(this).apply {
            this.text = text
            textSize = 16f
            setTextColor(color(R.color.ui_text_primary))
            // The checked state is set before the listener is attached, so the initial value never
            // calls set.
            isChecked = value
            minHeight = getDp(56)
            setPadding(getDp(16), 0, getDp(12), 0)
            setBackgroundResource(R.drawable.bg_setting_item)
            contentDescription = text
            setOnCheckedChangeListener { _, checked -> set(checked) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(56)).apply { bottomMargin = getDp(8) })
    }

    protected fun settingChoice(root: LinearLayout, text: String, value: String, icon: Int = R.drawable.ic_settings, action: () -> Unit) {
        root.addView(MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            // The button shows two lines, the label and then the current value, for example
            // "Theme" over "Dark".
            this.text = "$text\n$value"
            textSize = 16f
            isAllCaps = false
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            minHeight = getDp(64)
            // Zeroing the vertical insets lets the drawn background fill the whole 64dp minimum
            // height.
            insetTop = 0
            insetBottom = 0
            cornerRadius = getDp(12)
            strokeWidth = getDp(1)
            strokeColor = ColorStateList.valueOf(color(R.color.ui_border))
            backgroundTintList = ColorStateList.valueOf(color(R.color.ui_surface))
            setTextColor(color(R.color.ui_text_primary))
            iconTint = ColorStateList.valueOf(color(R.color.ui_accent))
            iconSize = getDp(24)
            iconPadding = getDp(16)
            setIconResource(icon)
            // Joining label and value with a comma instead of a line break lets screen readers
            // read them as one phrase.
            contentDescription = "$text，$value"
            setOnClickListener { action() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = getDp(8) })
    }

    // Returns null when the asset can't be opened or decoded.
    protected fun asset(path: String): Bitmap? = runCatching { assets.open("deb_renlemex/$path").use(BitmapFactory::decodeStream) }.getOrNull()
}
