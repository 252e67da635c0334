/*
 * Robolectric tests that drive each settings screen through its views and check what lands in
 * DebPrefs or which activity is started next. Views are found through the content descriptions a
 * screen reader would use, with `page`, `labelled` and `texts` from TestSupport. Single-choice
 * dialogs are answered with `chooseInDialog`, which also runs posted work on the main looper.
 * Several tests read preferences they did not write, such as the default Pokémon #025 or the
 * "Trainer" entry, so they depend on the defaults DebPrefs returns. Contacts come from
 * FakeContacts, which only answers after `install` registers it.
 */
package com.renlemex.deb

import android.Manifest
import android.content.DialogInterface
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A getter, so each use fetches the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out
     * before the test reads them.
     */
    private fun main() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test fun mainScreenSavesOpensScreensAndStartsTestCalls() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val main = screen.get()
        // Opening the main screen must ask for READ_CONTACTS.
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))
        assertTrue("Enable the module in LSPosed" in main.page().texts())
        // One click must leave the saved flag false; the next click must leave the WeChat flag
        // true.
        main.page().labelled("Enable PokéCall").performClick()
        assertFalse(DebPrefs.getEnabled(app))
        main.page().labelled("Take over WeChat calls").performClick()
        assertTrue(DebPrefs.getWeChatEnabled(app))
        main.page().labelled("Game generation").performClick()
        chooseInDialog(0)
        assertEquals(2, DebPrefs.getGeneration(app))
        // A choice row's description is its label, a full-width comma, then the chosen value,
        // which is the form `labelled` matches.
        assertNotNull(main.page().labelled("Game generation，Gold / Silver / Crystal"))

        // The rows are clicked in turn, and each must start the screen paired with it.
        for ((row, screen) in listOf("My trainer" to TrainerPickerActivity::class, "My Pokémon" to PokemonPickerActivity::class,
            "Custom contacts" to ContactsActivity::class, "Call settings" to CallSettingsActivity::class)) {
            main.page().labelled(row).performClick()
            // nextStartedActivity takes the intent off the queue, so each loop step sees only its
            // own row's start.
            assertEquals(screen.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // Back from a picker, the screen shows the new choice.
        DebPrefs.setPokemon(app, 152)
        // Pausing and resuming the controller makes the screen redraw the choice saved in the
        // meantime.
        screen.pause().resume()
        assertNotNull(main.page().labelled("My Pokémon，#152"))
        // With the automatic dark mode on, as it starts, the toggle still makes the battle dark.
        main.page().labelled("Dark battle interface").performClick()
        assertTrue(DebPrefs.darkMode(app))
        // Both test rows must start BattleActivity flagged as a test and set trainerMode to the
        // value paired with the row.
        for ((row, trainer) in listOf("Test trainer call" to true, "Test wild Pokémon call" to false)) {
            main.page().labelled(row).performClick()
            val call = shadowOf(main).nextStartedActivity
            assertEquals(BattleActivity::class.java.name, call.component!!.className)
            assertTrue(call.getBooleanExtra(BattleActivity.EXTRA_IS_TEST, false))
            assertEquals(trainer, DebPrefs.trainerMode(app))
        }
    }

    @Test fun languageChoiceServesEveryScreenInChinese() {
        val main = main()
        // Before the switch, a freshly built call settings screen has an English title.
        assertEquals("Call settings", Robolectric.buildActivity(CallSettingsActivity::class.java).setup().get().title)
        main.page().labelled("Language / 语言").performClick()
        // Item 1 of the language dialog must save "zh" and redraw the open main screen in Chinese.
        chooseInDialog(1)
        assertEquals("zh", DebPrefs.getLanguage(app))
        assertTrue("来电体验" in main.page().texts())
        // A screen built after the switch must also take the Chinese title, so the choice reaches
        // new activities.
        assertEquals("通话设置", Robolectric.buildActivity(CallSettingsActivity::class.java).setup().get().title)
    }

    @Test fun callSettingsSaveAndRedraw() {
        val screen = Robolectric.buildActivity(CallSettingsActivity::class.java).setup().get()
        screen.page().labelled("Include video calls").performClick()
        assertFalse(DebPrefs.getVideoEnabled(app))
        screen.page().labelled("Enabled for").performClick()
        chooseInDialog(1)
        assertEquals(1, DebPrefs.getSupportedCalls(app))
        assertNotNull(screen.page().labelled("Enabled for，Contacts only"))
        screen.page().labelled("Music theme").performClick()
        // The test expects item 7 of the music theme list to be saved as -1.
        chooseInDialog(7)
        assertEquals(-1, DebPrefs.getMusicTheme(app))
        screen.page().labelled("Contacts").performClick()
        chooseInDialog(1)
        assertEquals(1, DebPrefs.getBattleContact(app))
        screen.page().labelled("Show call UI while locked").performClick()
        // This row opens an informational dialog, not a list, so the test only checks that it is
        // showing and has a "Notifications: " line.
        val checklist = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(checklist.isShowing)
        assertTrue(checklist.window!!.decorView.texts().any { it.startsWith("Notifications: ") })
    }

    @Test fun contactsAreListedAndGivenAMonsterAndTrainerById() {
        // A contact with id 7 whose number, once spaces are removed, equals the old setting's key.
        FakeContacts.install(Triple(7L, "Ash", "13800130000"))
        // An old number-keyed setting moves to the contact's id when the screen opens.
        DebPrefs.setContact(app, "138 0013 0000", 6, "brock")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val screen = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        assertEquals(6, DebPrefs.contactPokemonId(app, 7))
        // The number-keyed entry must read 0 once it has moved to the id.
        assertEquals(0, DebPrefs.contactPokemon(app, "13800130000"))
        assertTrue("Ash\n13800130000" in screen.page().texts())

        screen.page().labelled("编辑 Ash").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The edit dialog holds a single number field and a single spinner; typing 999 must end up
        // stored as 386.
        dialog.window!!.decorView.all().filterIsInstance<EditText>().single().setText("999")
        dialog.window!!.decorView.all().filterIsInstance<Spinner>().single().setSelection(0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Work posted by the dialog's positive button runs only once the looper is idled.
        idle()
        assertEquals(386, DebPrefs.contactPokemonId(app, 7))
        // Spinner position 0 must clear the contact's trainer.
        assertEquals(null, DebPrefs.contactTrainerId(app, 7))
    }

    @Test fun contactsScreenWithoutPermissionSaysSo() {
        // READ_CONTACTS is not granted here, so the screen must show its permission message.
        val screen = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        assertTrue("No contacts available. Grant Contacts permission." in screen.page().texts())
    }

    @Test fun pickersShowEveryEntryOfTheGenerationAndSaveTheChoice() {
        var picker = Robolectric.buildActivity(PokemonPickerActivity::class.java).setup().get()
        // Rows are counted by description prefix; with the default generation the list holds 386
        // entries.
        assertEquals(386, picker.page().all().count { it.contentDescription?.startsWith("Choose #") == true })
        // Without a saved choice, #025 is the one marked selected.
        assertNotNull(picker.page().labelled("Choose #025 Pikachu，Selected"))
        // Every image in the list must have a drawable set.
        assertTrue(picker.page().all().filterIsInstance<ImageView>().all { it.drawable != null })
        picker.page().labelled("Choose #001 Bulbasaur").performClick()
        assertEquals(1, DebPrefs.getPokemon(app))
        assertNotNull(picker.page().labelled("Choose #001 Bulbasaur，Selected"))
        DebPrefs.setGeneration(app, 2)
        // The picker reads the generation when it is built, so a new one is made after the change.
        picker = Robolectric.buildActivity(PokemonPickerActivity::class.java).setup().get()
        assertEquals(251, picker.page().all().count { it.contentDescription?.startsWith("Choose #") == true })

        val trainers = Robolectric.buildActivity(TrainerPickerActivity::class.java).setup().get()
        val dict = app.assets.open("deb_renlemex/trainerDict.plist").bufferedReader().readText()
        // There must be one trainer row for each `<key>` tag in the bundled trainer dictionary.
        assertEquals(Regex("<key>").findAll(dict).count(), trainers.page().all().count { it.contentDescription?.startsWith("Choose ") == true })
        assertNotNull(trainers.page().labelled("Choose Trainer，Selected"))
        trainers.page().labelled("Choose Brock / 小刚").performClick()
        assertEquals("brock", DebPrefs.getTrainer(app))
    }

    @Test fun rIdsNameTheResourcesTheBuildLinked() {
        // Every field of every nested R class is checked: its id must name a resource of that type
        // and entry, with dots in entry names read as underscores, as in the field names.
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            assertEquals(type.simpleName + "/" + field.name, app.resources.getResourceTypeName(id) + "/" +
                app.resources.getResourceEntryName(id).replace('.', '_'))
        }
    }
}
