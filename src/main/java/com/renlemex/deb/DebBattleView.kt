package com.renlemex.deb

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renlemex.deb.Ui.accessibleClick

/**
 * The battle screen, built in code: the caller as the opponent (a trainer or a wild Pokémon),
 * the Fight / Run / Switch buttons, and a compact banner strip for banner mode.
 */
class DebBattleView(context: Context) : FrameLayout(context) {
    enum class Encounter { WILD, TRAINER }

    var encounter = Encounter.WILD
        private set

    private var onFight: () -> Unit = {}
    private var onRun: () -> Unit = {}
    private var onSwitch: () -> Unit = {}
    private var onBanner: () -> Unit = {}
    private var onRestore: () -> Unit = {}
    private var onCue: (String) -> Unit = {}

    private val full = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val opponent = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
    private val name = text(24f, bold = true)
    private val kind = text(14f)
    private val place = text(14f)
    private val sprite = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val banner = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; visibility = GONE }
    private val bannerName = text(16f, bold = true)
    private val flash = View(context).apply { setBackgroundColor(Color.WHITE); visibility = GONE }

    init {
        val pad = Ui.dp(context, 16)
        full.setPadding(pad, pad * 3, pad, pad * 2)
        opponent.setPadding(pad, pad, pad, pad)
        listOf(name, kind, place).forEach { opponent.addView(it) }
        opponent.addView(sprite, LinearLayout.LayoutParams(Ui.dp(context, 160), Ui.dp(context, 160)))
        banner.setPadding(pad, 0, pad / 2, 0)
        bannerName.gravity = Gravity.CENTER_VERTICAL
        bannerName.accessibleClick(tr("restore")) { onRestore() }
        addView(full, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(banner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(flash, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setDarkMode(false)
    }

    /** The caller is the opponent: their trainer in a trainer battle, their Pokémon in a wild one. */
    fun configure(label: String, trainer: Boolean, number: String, location: NumberLocation.Location?) {
        encounter = if (trainer) Encounter.TRAINER else Encounter.WILD
        val gen = DebPrefs.getGeneration(context)
        val path = if (trainer) {
            "gen$gen/trainers/${DebPrefs.contactTrainerForNumber(context, number) ?: DebPrefs.getTrainer(context)}.png"
        } else {
            val custom = DebPrefs.contactPokemonForNumber(context, number)
            "gen$gen/pkmn/front/${if (custom > 0) custom else DebPrefs.getPokemon(context)}.gif"
        }
        val bitmap = runCatching { context.assets.open("deb_renlemex/$path").use(BitmapFactory::decodeStream) }.getOrNull()
        sprite.setImageBitmap(bitmap)
        (sprite.drawable as? BitmapDrawable)?.paint?.isFilterBitmap = false
        sprite.tag = path
        name.text = label
        bannerName.text = label
        kind.text = tr(if (trainer) "trainer_battle" else "wild_encounter")
        place.text = location?.display(DebPrefs.getLanguage(context)).orEmpty()
        place.visibility = if (location == null) GONE else VISIBLE

        // "Show caller at top" puts the opponent above the space; otherwise it stands just above
        // the buttons.
        full.removeAllViews()
        full.addView(View(context), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        full.addView(opponent, if (DebPrefs.getCallerIdEnabled(context)) 0 else 1, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        full.addView(buttons(withBanner = true), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        banner.removeAllViews()
        banner.addView(bannerName, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        banner.addView(buttons(withBanner = false), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setDarkMode(dark: Boolean) {
        val background = when {
            !dark -> LIGHT_BACKGROUND
            DebPrefs.getOledBlack(context) -> Color.BLACK
            else -> color(R.color.deb_black)
        }
        val panel = if (dark) color(R.color.deb_panel) else LIGHT_PANEL
        val textColor = if (dark) color(R.color.deb_text) else LIGHT_TEXT
        setBackgroundColor(background)
        opponent.background = GradientDrawable().apply { cornerRadius = Ui.dp(context, 12).toFloat(); setColor(panel) }
        banner.background = GradientDrawable().apply { cornerRadius = Ui.dp(context, 16).toFloat(); setColor(panel) }
        listOf(name, kind, place, bannerName).forEach { it.setTextColor(textColor) }
    }

    fun setOnFight(action: () -> Unit) { onFight = action }
    fun setOnRun(action: () -> Unit) { onRun = action }
    fun setOnSwitch(action: () -> Unit) { onSwitch = action }
    fun setOnBanner(action: () -> Unit) { onBanner = action }
    fun setOnRestore(action: () -> Unit) { onRestore = action }
    fun setOnCue(action: (String) -> Unit) { onCue = action }

    /** Banner mode shows only the strip with the caller and the buttons. */
    fun setBannerMode(banner: Boolean) {
        full.visibility = if (banner) GONE else VISIBLE
        this.banner.visibility = if (banner) VISIBLE else GONE
        // The strip draws its own rounded panel over a transparent window.
        background.alpha = if (banner) 0 else 255
    }

    /** Begins the encounter, after one white flash when the intro flash is on. */
    fun startEncounter() {
        if (!DebPrefs.getIntroFlash(context)) return onCue(CUE_ENCOUNTER)
        flash.visibility = VISIBLE
        postDelayed({ flash.visibility = GONE; onCue(CUE_ENCOUNTER) }, FLASH_MS)
    }

    /** Fight and Run (swapped by the setting), Switch, and in the full screen the banner control. */
    private fun buttons(withBanner: Boolean): LinearLayout {
        val group = LinearLayout(context)
        val fight = "fight" to { onFight() }
        val run = "run" to { onRun() }
        val order = if (DebPrefs.getSwapButtons(context)) listOf(run, fight) else listOf(fight, run)
        (order + ("switch" to { onSwitch() }) + if (withBanner) listOf("banner" to { onBanner() }) else emptyList())
            .forEach { (key, action) ->
                val label = tr(key)
                group.addView(TextView(context).apply {
                    text = label
                    textSize = if (withBanner) 16f else 14f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    maxLines = 1
                    setTextColor(Ui.primary)
                    background = Ui.interactive(context)
                    val pad = Ui.dp(context, if (withBanner) 16 else 8)
                    setPadding(Ui.dp(context, 4), pad, Ui.dp(context, 4), pad)
                    accessibleClick(label) { action() }
                }, LinearLayout.LayoutParams(
                    if (withBanner) 0 else ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, if (withBanner) 1f else 0f,
                ).apply {
                    marginStart = Ui.dp(context, 4); marginEnd = Ui.dp(context, 4)
                })
            }
        return group
    }

    private fun text(size: Float, bold: Boolean = false) = TextView(context).apply {
        textSize = size
        gravity = Gravity.CENTER
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun tr(key: String) = I18n.text(context, key)

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    companion object {
        const val CUE_ENCOUNTER = "encounter"
        private const val FLASH_MS = 150L
        private const val LIGHT_BACKGROUND = 0xFFF8F8F0.toInt()
        private const val LIGHT_PANEL = 0xFFE0E8D0.toInt()
        private const val LIGHT_TEXT = 0xFF202020.toInt()
    }
}
