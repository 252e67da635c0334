/*
 * Builds a screen listing trainers from a plist asset chosen by the current generation, with one
 * tappable card per key/name pair showing its sprite and bilingual label. showGrid parses the
 * dictionary, creates each card and records it in cells and labels. A tap stores the new key
 * through DebPrefs, and updateSelection then restyles only the old and new cards, found through
 * those maps. styleTrainerCell sets both looks, so the first drawing and later taps stay
 * consistent.
 */
package com.renlemex.deb

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.google.android.material.card.MaterialCardView

class TrainerPickerActivity : BlackActivity() {

    /**
     * Both maps are keyed by trainer key and filled only in showGrid, so updateSelection can find
     * cards without rebuilding the grid.
     */
    private val cells = mutableMapOf<String, MaterialCardView>()
    private val labels = mutableMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = tr("select_trainer")
        showGrid()
    }

    /**
     * A null previous, or a key absent from cells, is skipped silently.
     */
    private fun updateSelection(previous: String?, current: String) {
        previous?.let { cells[it]?.let { cell -> styleTrainerCell(cell, labels[it].orEmpty(), false) } }
        cells[current]?.let { cell -> styleTrainerCell(cell, labels[current].orEmpty(), true) }
    }

    private fun styleTrainerCell(cell: MaterialCardView, name: String, selected: Boolean) {
        cell.setCardBackgroundColor(color(if (selected) R.color.ui_selected else R.color.ui_surface))
        cell.strokeColor = color(if (selected) R.color.ui_accent else R.color.ui_border)
        cell.strokeWidth = (if (selected) 3 else 1).dp
        // Spoken text is the choose phrase, a space and the name; only the chosen card gets the
        // selected phrase after a full-width comma.
        cell.contentDescription = tr("picker_choose") + " $name" + if (selected) "，${tr("picker_selected")}" else ""
    }

    private fun showGrid() {
        val root = vertical(tr("select_trainer"))
        // Screens at least 600dp wide get 4 columns, and narrower ones, such as 411dp, get 2.
        val columns = if (resources.configuration.screenWidthDp >= 600) 4 else 2
        val grid = GridLayout(this).apply { columnCount = columns }
        // With generation 2 this gives sprite paths like gen2/trainers/<key>.png.
        val gen = "gen${DebPrefs.getGeneration(this)}"
        // A missing or unreadable dictionary yields an empty grid.
        val dict = runCatching {
            assets.open("deb_renlemex/${if (DebPrefs.getGeneration(this) == 2) "trainerDict.plist" else "trainerDict3.plist"}")
                .bufferedReader().use { it.readText() }
        }.getOrDefault("")
        // Each key element followed by a string element becomes a (key, English name) pair in file
        // order; entries whose text contains '<' are not matched.
        val names = Regex("<key>([^<]+)</key>\\s*<string>([^<]+)</string>").findAll(dict)
            .map { it.groupValues[1] to it.groupValues[2] }.toList()
        names.forEach { (key, englishName) ->
            val name = bilingualTrainerName(key, englishName)
            val isSelected = key == DebPrefs.getTrainer(this)
            val cell = MaterialCardView(this).apply {
                radius = 12.dp.toFloat()
                cardElevation = 0f
                isClickable = true; isFocusable = true
                addView(LinearLayout(this@TrainerPickerActivity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = android.view.Gravity.CENTER
                    setPadding(1.dp, 1.dp, 1.dp, 6.dp)
                    addView(ImageView(this@TrainerPickerActivity).apply {
                        setImageBitmap(asset("$gen/trainers/$key.png"))
                        (drawable as? BitmapDrawable)?.paint?.isFilterBitmap = false
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                    addView(TextView(this@TrainerPickerActivity).apply {
                        text = name; textSize = 13f; gravity = android.view.Gravity.CENTER
                        maxLines = 2
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 9, 13, 1, TypedValue.COMPLEX_UNIT_SP)
                        setTextColor(color(R.color.ui_text_primary)); setPadding(2.dp, 2.dp, 2.dp, 0)
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 44.dp))
                })
                setOnClickListener {
                    val previous = DebPrefs.getTrainer(this@TrainerPickerActivity)
                    // Tapping the card that is already selected neither writes preferences nor
                    // restyles anything.
                    if (previous != key) {
                        DebPrefs.setTrainer(this@TrainerPickerActivity, key)
                        updateSelection(previous, key)
                    }
                }
            }
            cells[key] = cell
            labels[key] = name
            styleTrainerCell(cell, name, isSelected)
            grid.addView(cell, GridLayout.LayoutParams().apply {
                // Zero width with column weight 1 splits each row into equal columns.
                width = 0
                height = 214.dp
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(4.dp, 4.dp, 4.dp, 4.dp)
            })
        }
        root.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        showScrollable(root)
    }
}
