/*
 * Holds shared colour constants and helpers that turn dp into pixels and build rounded card
 * backgrounds whose fill and stroke follow selection. interactive wraps panel in a ripple, and
 * accessibleClick makes a view clickable, focusable and labelled in one call.
 */
package com.renlemex.deb

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View

object Ui {
    const val background = 0xFF08090D.toInt()
    const val surface = 0xFF171A22.toInt()
    const val surfaceRaised = 0xFF20242E.toInt()
    const val selected = 0xFF183F73.toInt()
    const val primary = 0xFFF7F4E7.toInt()
    const val secondary = 0xFFB9BFCC.toInt()
    const val border = 0xFF343A48.toInt()
    const val accent = 0xFFFFCB05.toInt()

    /**
     * The result is truncated, so 1dp at density 2.75 gives 2 pixels.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    fun panel(context: Context, selected: Boolean = false, radius: Int = 12) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(context, radius).toFloat()
        setColor(if (selected) Ui.selected else Ui.surface)
        // Selected panels get a 2dp stroke in the accent colour, and others get a 1dp border.
        setStroke(dp(context, if (selected) 2 else 1), if (selected) accent else border)
    }

    fun interactive(context: Context, selected: Boolean = false, radius: Int = 12) = RippleDrawable(
        ColorStateList.valueOf(0x33FFFFFF), panel(context, selected, radius), null,
    )

    fun View.accessibleClick(label: String, action: () -> Unit) {
        isClickable = true; isFocusable = true
        this.contentDescription = label
        setOnClickListener { action() }
    }
}
