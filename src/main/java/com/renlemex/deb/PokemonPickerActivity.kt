package com.renlemex.deb

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView

class PokemonPickerActivity : BlackActivity() {
    /**
     * Cells and names are kept by dex number so a tap restyles only the old and new cells.
     */
    private val cells = linkedMapOf<Int, MaterialCardView>()
    private val labels = linkedMapOf<Int, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = tr("select_pokemon")
        showGrid()
    }

    private fun stylePokemonCell(cell: MaterialCardView, dex: Int, label: String, selected: Boolean) {
        cell.setCardBackgroundColor(
            color(if (selected) R.color.ui_selected else R.color.ui_surface)
        )
        cell.strokeColor = color(if (selected) R.color.ui_accent else R.color.ui_border)
        cell.strokeWidth = if (selected) 3.dp else 1.dp
        // Reads like "<choose> #025 <name>，<selected>". The dex number is padded to three digits.
        cell.contentDescription = tr("picker_choose") + " #" +
            dex.toString().padStart(3, '0') + " " + label +
            if (selected) "，" + tr("picker_selected") else ""
    }

    private fun updateSelection(old: Int, new: Int) {
        cells[old]?.let { stylePokemonCell(it, old, labels[old].orEmpty(), false) }
        cells[new]?.let { stylePokemonCell(it, new, labels[new].orEmpty(), true) }
    }

    private fun showGrid() {
        val root = vertical(tr("select_pokemon"))
        val width = resources.configuration.screenWidthDp
        val columns = when {
            width >= 840 -> 8
            width >= 600 -> 6
            else -> 3
        }
        val grid = GridLayout(this).apply {
            columnCount = columns
        }
        val generation = DebPrefs.getGeneration(this)
        // Generation 2 shows 251 entries, any other value shows 386.
        val maxCount = if (generation == 2) 251 else 386
        // If the asset is missing the text is empty, so no names match and labels show only the
        // number.
        val english = runCatching {
            assets.open("deb_renlemex/pkmnDict.plist").bufferedReader().use { it.readText() }
        }.getOrDefault("")
        val names = Regex("<key>(\\d+)</key>\\s*<string>([^<]+)</string>")
            .findAll(english)
            .associate { it.groupValues[1].toInt() to it.groupValues[2] }
        (1..maxCount).forEach { i ->
            val isSelected = i == DebPrefs.getPokemon(this)
            // Chinese falls back to the English name when no Chinese one exists.
            val base = if (DebPrefs.getLanguage(this) == "zh") pokemonNamesZh[i] ?: names[i].orEmpty()
                       else names[i].orEmpty()
            val label = "#${i.toString().padStart(3, '0')} ${base}"

            val cell = MaterialCardView(this).apply {
                radius = 12.dp.toFloat()
                cardElevation = 0f
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    // Reads the stored choice at tap time, not the isSelected value from when the
                    // grid was built.
                    val old = DebPrefs.getPokemon(this@PokemonPickerActivity)
                    if (old != i) {
                        DebPrefs.setPokemon(this@PokemonPickerActivity, i)
                        updateSelection(old, i)
                    }
                }
            }
            cells[i] = cell
            // Stores the bare name because stylePokemonCell adds the number itself.
            labels[i] = base
            stylePokemonCell(cell, i, base, isSelected)
            
            val content = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(1.dp, 1.dp, 1.dp, 5.dp)
            }
            val image = ImageView(this).apply {
                setImageBitmap(asset("gen" + DebPrefs.getGeneration(this@PokemonPickerActivity) + "/pkmn/front/" + i + ".gif"))
                (drawable as? BitmapDrawable)?.paint?.isFilterBitmap = false
                scaleType = ImageView.ScaleType.FIT_CENTER
                // Hidden from accessibility because the card's description already names the
                // entry.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            content.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

            val text = TextView(this).apply {
                text = label
                textSize = 12f
                gravity = Gravity.CENTER
                maxLines = 1
                setTextColor(color(R.color.ui_text_primary))
            }
            content.addView(text, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 28.dp))
            cell.addView(content)
            
            val params = GridLayout.LayoutParams().apply {
                // Width 0 with weight 1 gives every column an equal share of the row.
                this.width = 0
                height = 150.dp
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(4.dp, 4.dp, 4.dp, 4.dp)
            }
            grid.addView(cell, params)
        }
        root.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        showScrollable(root)
    }
}
