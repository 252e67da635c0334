/*
 * Lists the device's contacts as cards, each showing a sprite picked either from an id saved for
 * that contact or from a hash of the contact id, and lets the user assign an id and an optional
 * trainer per contact. onCreate migrates stored contact data and then calls render, which reads
 * contacts through contacts() and builds the list. Tapping a card opens choose(), whose save
 * button writes to DebPrefs and calls render again so the list shows the change. The id range is 1
 * to 251 when DebPrefs reports generation 2, and 1 to 386 otherwise.
 */
package com.renlemex.deb

import android.os.Bundle
import android.view.Gravity

class ContactsActivity : BlackActivity() {
    data class Contact(val id: Long, val name: String, val number: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = tr("contacts")
        /**
         * Runs before render so the first render already sees whatever migrateLegacyContacts
         * writes.
         */
        DebPrefs.migrateLegacyContacts(this)
        render()
    }

    private fun contacts(): List<Contact> {
        // Without READ_CONTACTS this returns an empty list and does not request the permission, so
        // render shows the no_contacts message.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        // Any exception from either query is turned into an empty list by getOrDefault.
        return runCatching {
            // Maps contact id to a phone number. putIfAbsent keeps only the first phone row per
            // contact, so a contact with several numbers shows one of them; a null number becomes
            // an empty string.
            val contactNumberById = buildMap<Long, String> {
                contentResolver.query(
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(
                        android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER
                    ),
                    null,
                    null,
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                )?.use { cursor ->
                    while (cursor.moveToNext()) putIfAbsent(cursor.getLong(0), cursor.getString(1).orEmpty())
                }
            }
            val result = mutableListOf<Contact>()
            // Rows come sorted by display name, and a contact with no phone row gets an empty
            // number.
            contentResolver.query(
                android.provider.ContactsContract.Contacts.CONTENT_URI,
                arrayOf(
                    android.provider.ContactsContract.Contacts._ID,
                    android.provider.ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
                ),
                null,
                null,
                android.provider.ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    result += Contact(id, cursor.getString(1).orEmpty(), contactNumberById[id].orEmpty())
                }
            }
            // Keeps the first row for each id, so one contact never produces two cards.
            result.distinctBy { contact -> contact.id }
        }.getOrDefault(emptyList())
    }

    private fun render() {
        val root = vertical(tr("contacts_help"))
        val contacts = contacts()
        if (contacts.isEmpty()) root.addView(android.widget.TextView(this).apply {
            text = tr("no_contacts")
            setTextColor(color(R.color.ui_text_secondary))
            textSize = 16f
            setPadding(16.dp, 24.dp, 16.dp, 24.dp)
            gravity = Gravity.CENTER
        })
        contacts.forEach { contact ->
            val generationCount = if (DebPrefs.getGeneration(this) == 2) 251 else 386
            // A saved id is used only when it is positive; otherwise the fallback gives a value
            // from 1 to generationCount. For contact id 1000 and generation 3, 1000 % 386 = 228,
            // plus 1 gives 229; under generation 2, 1000 % 251 = 247, giving 248.
            val n = DebPrefs.contactPokemonId(this, contact.id).takeIf { pokemonId -> pokemonId > 0 }
                ?: (kotlin.math.abs(contact.id.hashCode()) % generationCount + 1)
            val row = android.widget.LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(8.dp, 4.dp, 16.dp, 4.dp)
            }
            row.addView(
                android.widget.ImageView(this).apply {
                    // The path comes from the generation and n; generation 2 with n 248 gives
                    // gen2/pkmn/front/248.gif.
                    setImageBitmap(asset("gen${DebPrefs.getGeneration(this@ContactsActivity)}/pkmn/front/$n.gif"))
                    (drawable as? android.graphics.drawable.BitmapDrawable)?.paint?.isFilterBitmap = false
                    scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                    importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                android.widget.LinearLayout.LayoutParams(88.dp, 88.dp)
            )
            row.addView(
                android.widget.TextView(this).apply {
                    text = contact.name + "\n" + contact.number
                    textSize = 16f
                    setTextColor(color(R.color.ui_text_primary))
                    setPadding(12.dp, 0, 0, 0)
                    maxLines = 2
                },
                android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            row.addView(
                android.widget.ImageView(this).apply {
                    setImageResource(R.drawable.ic_chevron_right)
                    contentDescription = null
                    importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                android.widget.LinearLayout.LayoutParams(48.dp, 48.dp)
            )
            root.addView(
                com.google.android.material.card.MaterialCardView(this).apply {
                    radius = 12.dp.toFloat()
                    cardElevation = 0f
                    setCardBackgroundColor(color(R.color.ui_surface))
                    strokeColor = color(R.color.ui_border)
                    strokeWidth = 1.dp
                    // The whole contact row is a single accessible touch target.
                    isClickable = true
                    isFocusable = true
                    // The child views are excluded from accessibility, so this description is what
                    // a screen reader announces for the row.
                    contentDescription = "编辑 ${contact.name}"
                    addView(row)
                    setOnClickListener { choose(contact) }
                },
                android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    96.dp
                ).apply { bottomMargin = 8.dp }
            )
        }
        // Each render call builds a new root, so calling it again redraws the whole list with
        // current preferences.
        showScrollable(root)
    }

    private fun choose(contact: Contact) {
        val numberInput = android.widget.EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            hint = tr("pokedex_number")
            minHeight = 56.dp
            // Prefills the saved id when it is positive, and otherwise 25.
            setText((DebPrefs.contactPokemonId(this@ContactsActivity, contact.id).takeIf { it > 0 } ?: 25).toString())
        }
        // If the plist cannot be read, the text is empty, and only the default trainer option
        // remains.
        val trainerNames = runCatching {
            assets.open(
                "deb_renlemex/" +
                    if (DebPrefs.getGeneration(this) == 2) "trainerDict.plist" else "trainerDict3.plist"
            ).bufferedReader().use { it.readText() }
        }.getOrDefault("")
        // Pairs each key with the string right after it. Because of [^<]+, an empty key or value
        // does not match, and that entry is skipped.
        val trainerEntries = Regex("<key>([^<]+)</key>\\s*<string>([^<]+)</string>")
            .findAll(trainerNames).map { it.groupValues[1] to it.groupValues[2] }.toList()
        // Index 0 holds null for the default trainer, matching label 0. The two lists must stay
        // aligned, because save maps the spinner position back through trainerIds.
        val trainerIds = listOf<String?>(null) + trainerEntries.map { it.first }
        val trainerLabels = listOf(tr("default_trainer")) +
            trainerEntries.map { bilingualTrainerName(it.first, it.second) }
        val trainerChoice = android.widget.Spinner(this).apply {
            adapter = android.widget.ArrayAdapter(
                this@ContactsActivity,
                android.R.layout.simple_spinner_dropdown_item,
                trainerLabels
            )
            // indexOf gives -1 when the saved trainer is not in the list; coerceAtLeast turns that
            // into 0, which selects the default.
            setSelection(
                trainerIds.indexOf(DebPrefs.contactTrainerId(this@ContactsActivity, contact.id)).coerceAtLeast(0)
            )
            minimumHeight = 56.dp
            contentDescription = tr("opponent_trainer")
        }
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(24.dp, 0, 24.dp, 0)
            addView(numberInput)
            addView(android.widget.TextView(this@ContactsActivity).apply {
                text = tr("opponent_trainer")
                setTextColor(color(R.color.ui_text_primary))
                setPadding(0, 16.dp, 0, 4.dp)
            })
            addView(trainerChoice)
        }
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(contact.name)
            .setMessage(
                if (I18n.isChinese(this)) "指定宝可梦（1-${if (DebPrefs.getGeneration(this) == 2) 251 else 386}）及训练家"
                else "Choose a Pokémon (1-${if (DebPrefs.getGeneration(this) == 2) 251 else 386}) and trainer"
            )
            .setView(container)
            .setPositiveButton(tr("save")) { _, _ ->
                val selectedTrainer = trainerIds[trainerChoice.selectedItemPosition]
                // Text that is empty, not a number, or too large for an Int falls back to 25; the
                // result is then clamped, so 999 becomes 251 or 386, and 0 becomes 1.
                val generationCount = if (DebPrefs.getGeneration(this) == 2) 251 else 386
                DebPrefs.setContactId(
                    this,
                    contact.id,
                    (numberInput.text.toString().toIntOrNull() ?: 25).coerceIn(1, generationCount),
                    selectedTrainer
                )
                // Redraws so the card shows the new sprite right away.
                render()
            }
            .setNegativeButton(tr("cancel"), null)
            .show()
    }
}
