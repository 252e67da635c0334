package com.renlemex.deb

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

/**
 * Settings kept in the "renlemex_deb" preferences file, plus the
 * per-contact custom Pokémon and trainer.
 */
object DebPrefs {

    private const val FILE = "renlemex_deb"
    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private fun p(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    const val AUTHOR = "ALEX"

    // ─────────────────────────────────────────────────────────────────
    // Call experience
    // ─────────────────────────────────────────────────────────────────

    /** Whether the battle call is used.  On by default. */
    var Context.enabled: Boolean
        get() = p(this).getBoolean("enabled", true)
        set(v) { p(this).edit().putBoolean("enabled", v).apply() }

    /** Which generation's Pokémon to use. */
    var Context.generation: Int
        get() = p(this).getInt("generation", 3)
        set(v) { p(this).edit().putInt("generation", v).apply() }

    /** Default trainer. */
    var Context.trainer: String
        get() = p(this).getString("trainer", "trainer") ?: "trainer"
        set(v) { p(this).edit().putString("trainer", v).apply() }

    /** The Pokémon used by default when there is no custom one. */
    var Context.pokemon: Int
        get() = p(this).getInt("pokemon", 25)
        set(v) { p(this).edit().putInt("pokemon", v).apply() }

    /** Dark mode.  Only takes effect when [darkAuto] is off. */
    var Context.dark: Boolean
        get() = p(this).getBoolean("dark", false)
        set(v) { p(this).edit().putBoolean("dark", v).apply() }

    /** Which calls are supported. */
    var Context.supportedCalls: Int
        get() = p(this).getInt("supported_calls", 0)
        set(v) { p(this).edit().putInt("supported_calls", v).apply() }

    /** Whether video calls are handled.  On by default. */
    var Context.videoEnabled: Boolean
        get() = p(this).getBoolean("video", true)
        set(v) { p(this).edit().putBoolean("video", v).apply() }

    /** Whether WeChat calls are handled.  Off by default. */
    var Context.weChatEnabled: Boolean
        get() = p(this).getBoolean("wechat_calls", false)
        set(v) { p(this).edit().putBoolean("wechat_calls", v).apply() }

    /** Start minimised. */
    var Context.startSmall: Boolean
        get() = p(this).getBoolean("start_small", false)
        set(v) { p(this).edit().putBoolean("start_small", v).apply() }

    /** While the screen is locked, give the whole screen to the call.  On by default. */
    var Context.fullscreenLockscreen: Boolean
        get() = p(this).getBoolean("fullscreen_lockscreen", true)
        set(v) { p(this).edit().putBoolean("fullscreen_lockscreen", v).apply() }

    /** Look each caller up in the contact list.  On by default. */
    var Context.callerIdEnabled: Boolean
        get() = p(this).getBoolean("caller_id", true)
        set(v) { p(this).edit().putBoolean("caller_id", v).apply() }

    /** Flash once when a battle starts.  Off by default. */
    var Context.introFlash: Boolean
        get() = p(this).getBoolean("intro_flash", false)
        set(v) { p(this).edit().putBoolean("intro_flash", v).apply() }

    /** Swap the buttons. */
    var Context.swapButtons: Boolean
        get() = p(this).getBoolean("swap", false)
        set(v) { p(this).edit().putBoolean("swap", v).apply() }

    /** Pure-black dark theme. */
    var Context.oledBlack: Boolean
        get() = p(this).getBoolean("oled_black", false)
        set(v) { p(this).edit().putBoolean("oled_black", v).apply() }

    /**
     * Dark theme follows the system night mode.
     * The [dark] switch only counts once this is off.
     */
    var Context.darkAuto: Boolean
        get() = p(this).getBoolean("dark_auto", true)
        set(v) { p(this).edit().putBoolean("dark_auto", v).apply() }

    /** Play sound effects.  On by default. */
    var Context.soundEffects: Boolean
        get() = p(this).getBoolean("sounds", true)
        set(v) { p(this).edit().putBoolean("sounds", v).apply() }

    /** Play the theme song.  On by default. */
    var Context.musicEnabled: Boolean
        get() = p(this).getBoolean("music", true)
        set(v) { p(this).edit().putBoolean("music", v).apply() }

    /** Which theme song to play. */
    var Context.musicTheme: Int
        get() = p(this).getInt("music_theme", 0)
        set(v) { p(this).edit().putInt("music_theme", v).apply() }


    // The settings as DebPrefs.getX(context) / DebPrefs.setX(context, value), the form the screens call.
    // @JvmName keeps them apart from the properties' own JVM accessors.
    @JvmName("enabledOf") fun getEnabled(c: Context): Boolean = c.enabled
    @JvmName("enabledTo") fun setEnabled(c: Context, v: Boolean) { c.enabled = v }
    @JvmName("generationOf") fun getGeneration(c: Context): Int = c.generation
    @JvmName("generationTo") fun setGeneration(c: Context, v: Int) { c.generation = v }
    @JvmName("trainerOf") fun getTrainer(c: Context): String = c.trainer
    @JvmName("trainerTo") fun setTrainer(c: Context, v: String) { c.trainer = v }
    @JvmName("pokemonOf") fun getPokemon(c: Context): Int = c.pokemon
    @JvmName("pokemonTo") fun setPokemon(c: Context, v: Int) { c.pokemon = v }
    @JvmName("darkOf") fun getDark(c: Context): Boolean = c.dark
    @JvmName("darkTo") fun setDark(c: Context, v: Boolean) { c.dark = v }
    @JvmName("supportedCallsOf") fun getSupportedCalls(c: Context): Int = c.supportedCalls
    @JvmName("supportedCallsTo") fun setSupportedCalls(c: Context, v: Int) { c.supportedCalls = v }
    @JvmName("videoEnabledOf") fun getVideoEnabled(c: Context): Boolean = c.videoEnabled
    @JvmName("videoEnabledTo") fun setVideoEnabled(c: Context, v: Boolean) { c.videoEnabled = v }
    @JvmName("weChatEnabledOf") fun getWeChatEnabled(c: Context): Boolean = c.weChatEnabled
    @JvmName("weChatEnabledTo") fun setWeChatEnabled(c: Context, v: Boolean) { c.weChatEnabled = v }
    @JvmName("startSmallOf") fun getStartSmall(c: Context): Boolean = c.startSmall
    @JvmName("startSmallTo") fun setStartSmall(c: Context, v: Boolean) { c.startSmall = v }
    @JvmName("fullscreenLockscreenOf") fun getFullscreenLockscreen(c: Context): Boolean = c.fullscreenLockscreen
    @JvmName("fullscreenLockscreenTo") fun setFullscreenLockscreen(c: Context, v: Boolean) { c.fullscreenLockscreen = v }
    @JvmName("callerIdEnabledOf") fun getCallerIdEnabled(c: Context): Boolean = c.callerIdEnabled
    @JvmName("callerIdEnabledTo") fun setCallerIdEnabled(c: Context, v: Boolean) { c.callerIdEnabled = v }
    @JvmName("introFlashOf") fun getIntroFlash(c: Context): Boolean = c.introFlash
    @JvmName("introFlashTo") fun setIntroFlash(c: Context, v: Boolean) { c.introFlash = v }
    @JvmName("swapButtonsOf") fun getSwapButtons(c: Context): Boolean = c.swapButtons
    @JvmName("swapButtonsTo") fun setSwapButtons(c: Context, v: Boolean) { c.swapButtons = v }
    @JvmName("oledBlackOf") fun getOledBlack(c: Context): Boolean = c.oledBlack
    @JvmName("oledBlackTo") fun setOledBlack(c: Context, v: Boolean) { c.oledBlack = v }
    @JvmName("darkAutoOf") fun getDarkAuto(c: Context): Boolean = c.darkAuto
    @JvmName("darkAutoTo") fun setDarkAuto(c: Context, v: Boolean) { c.darkAuto = v }
    @JvmName("soundEffectsOf") fun getSoundEffects(c: Context): Boolean = c.soundEffects
    @JvmName("soundEffectsTo") fun setSoundEffects(c: Context, v: Boolean) { c.soundEffects = v }
    @JvmName("musicEnabledOf") fun getMusicEnabled(c: Context): Boolean = c.musicEnabled
    @JvmName("musicEnabledTo") fun setMusicEnabled(c: Context, v: Boolean) { c.musicEnabled = v }
    @JvmName("musicThemeOf") fun getMusicTheme(c: Context): Int = c.musicTheme
    @JvmName("musicThemeTo") fun setMusicTheme(c: Context, v: Int) { c.musicTheme = v }
    @JvmName("battleContactOf") fun getBattleContact(c: Context): Int = c.battleContact
    @JvmName("battleContactTo") fun setBattleContact(c: Context, v: Int) { c.battleContact = v }
    @JvmName("battleUnknownOf") fun getBattleUnknown(c: Context): Int = c.battleUnknown
    @JvmName("battleUnknownTo") fun setBattleUnknown(c: Context, v: Int) { c.battleUnknown = v }
    @JvmName("languageOf") fun getLanguage(c: Context): String = c.language
    @JvmName("languageTo") fun setLanguage(c: Context, v: String) { c.language = v }

    // ─────────────────────────────────────────────────────────────────
    // Trainer mode
    // ─────────────────────────────────────────────────────────────────

    /** Trainer mode.  Off by default. */
    var Context.trainerMode: Boolean
        get() = p(this).getBoolean("trainer_mode", false)
        set(v) { p(this).edit().putBoolean("trainer_mode", v).apply() }

    // ─────────────────────────────────────────────────────────────────
    // Battle settings for known contacts and unknown callers.
    // ─────────────────────────────────────────────────────────────────

    var Context.battleContact: Int
        get() = p(this).getInt("battle_contact", 0); set(v) { p(this).edit().putInt("battle_contact", v).apply() }
    /**
     * The defaults differ. Known contacts start at 0, which trainerForCaller reads as true;
     * unknown callers start at 1, which reads as false.
     */
    var Context.battleUnknown: Int
        get() = p(this).getInt("battle_unknown", 1);set(v) { p(this).edit().putInt("battle_unknown", v).apply() }

    /** "en" (English) or "zh" (Chinese); anything else is stored as "en". */
    var Context.language: String
        get() = p(this).getString("language", "en") ?: "en"
        set(v) { p(this).edit().putString("language", if (v == "zh") "zh" else "en").apply() }

    /**
     * Keys use the normalised number, e.g. "+1 (555) 123-4567" becomes "15551234567". Longer
     * inputs keep only their last 15 digits, so numbers that differ only before those share one
     * key.
     */
    fun contactPokemon(c: Context, number: String): Int = p(c).getInt("contact_p_${normalise(number)}", 0)
    fun contactTrainer(c: Context, number: String): String? = p(c).getString("contact_t_${normalise(number)}", null)
    fun setContact(c: Context, number: String, pokemon: Int, trainer: String?) {
        // A null trainer clears that key, since putString with null removes it.
        p(c).edit().putInt("contact_p_${normalise(number)}", pokemon).putString("contact_t_${normalise(number)}", trainer).apply()
    }



    /** A contact's custom Pokémon, or `0` for "no custom". (Android contact_id). */
    fun contactPokemonId(c: Context, contactId: Long): Int
        = p(c).getInt("contact_p_id_$contactId", 0)

    /** A contact's custom trainer, or `null` for "no custom". (Android contact_id).*/
    fun contactTrainerId(c: Context, contactId: Long): String?
        = p(c).getString("contact_t_id_$contactId", null)

    /** Save both halves of a contact's custom settings with one `apply()`. (Android contact_id).
     *  Passing `null` as the trainer clears that half.
     */
    fun setContactId(c: Context, contactId: Long, pokemon: Int, trainer: String?) {
        // Both halves go in one edit so they are written together.
        p(c).edit()
            .putInt("contact_p_id_$contactId", pokemon)
            .putString("contact_t_id_$contactId", trainer)
            .apply()
    }

    /** True when this contact_id has any custom Pokémon or trainer saved. */
    fun isCustomisedId(c: Context, contactId: Long): Boolean
        = contactPokemonId(c, contactId) > 0 || contactTrainerId(c, contactId) != null


    /** Lookup by number, then read the id-keyed custom Pokémon.
     *  Returns `0` (no custom) when there is no contact match. */
    fun contactPokemonForNumber(c: Context, number: String): Int {
        // With no matching contact this gives 0, the same as a contact with no custom Pokémon.
        val id = contactIdForNumber(c, number) ?: return 0
        return contactPokemonId(c, id)
    }

    /** Lookup by number, then read the id-keyed custom trainer.
     *  `null` means "no custom" or no contact match. */
    fun contactTrainerForNumber(c: Context, number: String): String? {
        val id = contactIdForNumber(c, number) ?: return null
        return contactTrainerId(c, id)
    }

    /** True when this number's contact_id has customised settings. Unsaved numbers are not customised. */
    fun isCustomised(c: Context, number: String): Boolean {
        val id = contactIdForNumber(c, number) ?: return false
        return isCustomisedId(c, id)
    }

    /** Move old number-keyed contact settings into the contact_id-keyed prefs.
     *
     * Existing `contact_p_id_<contactId>` and `contact_t_id_<contactId>` values are kept;
     * the old number keys are removed for every number that matches a contact.
     */
    fun migrateLegacyContacts(c: Context) {
        val sp = p(c)
        val old = ArrayList<String>()
        // Only suffixes are gathered in this pass. The p and t keys of one number give the same
        // suffix twice, which distinct() below folds into one.
        for (key in sp.all.keys) {
            val norm = when {
                // The id keys also start with "contact_p_" and "contact_t_", so they must be
                // excluded here. Otherwise "contact_p_id_42" would be read as an old number
                // "id_42".
                key.startsWith("contact_p_") && !key.startsWith("contact_p_id_") -> key.removePrefix("contact_p_")
                key.startsWith("contact_t_") && !key.startsWith("contact_t_id_") -> key.removePrefix("contact_t_")
                else -> null
            }
            if (norm != null) old.add(norm)
        }

        // Each number that still matches a contact is handled in its own edit with its own
        // apply(). Numbers with no contact match keep their old keys and are retried on the next
        // run.
        for (n in old.distinct()) {
            val id = lookupContactId(c, n) ?: continue
            val ed = sp.edit()
            // contains() is checked rather than the value, so an id-keyed value that is already
            // saved, even 0, is never overwritten by the old one.
            if (!sp.contains("contact_p_id_$id") && sp.contains("contact_p_$n")) {
                ed.putInt("contact_p_id_$id", sp.getInt("contact_p_$n", 0))
            }
            if (!sp.contains("contact_t_id_$id") && sp.contains("contact_t_$n")) {
                ed.putString("contact_t_id_$id", sp.getString("contact_t_$n", null))
            }
            // The old keys are dropped even when nothing was copied because the id keys already
            // held values.
            ed.remove("contact_p_$n").remove("contact_t_$n").apply()
        }
    }

    /** Resolve a phone number to its contact_id.  Needs READ_CONTACTS.
     *
     * Also migrates any old number-keyed settings saved for this number.
     */
    private fun contactIdForNumber(c: Context, number: String): Long? {
        // Migration runs on every successful lookup. After the first time the old keys are gone,
        // so it returns at the early check.
        val id = lookupContactId(c, number) ?: return null
        migrateLegacyNumber(c, number, id)
        return id
    }

    /** Ask the contacts provider which contact_id owns this number; `null` on no match or any failure. */
    private fun lookupContactId(c: Context, number: String): Long? {
        // A blank number is answered without asking the provider.
        if (number.isBlank()) return null
        // A missing READ_CONTACTS permission or any query failure becomes null, so callers fall
        // back to "no custom" instead of crashing.
        return runCatching {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number),
            )
            // query() may return a null cursor, which also yields null. Only the first row is
            // read, so a number shared by several contacts resolves to whichever the provider
            // lists first.
            c.contentResolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup.CONTACT_ID),
                null, null, null,
            )?.use { curs ->
                if (curs.moveToFirst()) curs.getLong(0) else null
            }
        }.getOrNull()
    }

    /** Move one number's old saved pokemon and trainer into contact_id-keyed prefs.
     *
     * Values already saved under the contact_id keys are left alone.  The old number keys are then deleted.
     */
    private fun migrateLegacyNumber(c: Context, number: String, contactId: Long) {
        val sp = p(c)
        // The same normalise() as setContact(), so the old keys written there are found here.
        val n = normalise(number)
        val oldPk = "contact_p_$n"
        val oldTr = "contact_t_$n"
        // The common case after migration: no old keys, no edit.
        if (!sp.contains(oldPk) && !sp.contains(oldTr)) return
        val ed = sp.edit()
        // An id-keyed value already present wins over the old number-keyed one.
        if (!sp.contains("contact_p_id_$contactId") && sp.contains(oldPk)) {
            ed.putInt("contact_p_id_$contactId", sp.getInt(oldPk, 0))
        }
        if (!sp.contains("contact_t_id_$contactId") && sp.contains(oldTr)) {
            ed.putString("contact_t_id_$contactId", sp.getString(oldTr, null))
        }
        ed.remove(oldPk).remove(oldTr).apply()
    }

    /**
     * True when the battle setting for this kind of caller (known contact or unknown) is `0`.
     */
    fun trainerForCaller(c: Context, isKnownContact: Boolean): Boolean
        = (if (isKnownContact) c.battleContact else c.battleUnknown) == 0

    // Digits only, at most the last 15.
    private fun normalise(num: String) = num.filter { it.isDigit() }.takeLast(15)

    /** Whether trainer mode is on. */
    fun trainerMode(c: Context): Boolean = c.trainerMode

    /**
     * Whether the call screen should be dark.  With [darkAuto] on this follows
     * the phone's night mode, otherwise it is the [dark] switch.
     */
    fun darkMode(c: Context): Boolean {
        // Only the night bits of uiMode are compared. An undefined night mode counts as not night.
        val night = (c.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        // The system night mode is read first but only used when darkAuto is on.
        return if (c.darkAuto) night else c.dark
    }

    /** Sets trainer mode. */
    fun setTestTrainerMode(c: Context, v: Boolean) { c.trainerMode = v }

    /** Sets the [dark] switch. */
    fun setDarkMode(c: Context, v: Boolean) { c.dark = v }
}
