package com.renlemex.deb

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.renlemex.deb.xposed.CallControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingTelecom::class])
class BattleTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun reset() { RecordingTelecom.accepted = 0; RecordingTelecom.ended = 0 }

    private fun battle(number: String, test: Boolean = false) = Robolectric.buildActivity(BattleActivity::class.java,
        Intent(app, BattleActivity::class.java).putExtra(BattleActivity.EXTRA_CALLER_NUMBER, number)
            .putExtra(BattleActivity.EXTRA_IS_TEST, test)).setup().get().also { idle() }

    private fun sprite(activity: BattleActivity) = activity.page().all().filterIsInstance<ImageView>().single()

    @Test fun testCallShowsTheDefaultOpponentWithLabelAndLocation() {
        DebPrefs.setTestTrainerMode(app, false)
        val wild = battle("+86 138 0013 0000", test = true)
        assertEquals("gen3/pkmn/front/25.gif", sprite(wild).tag)
        assertNotNull(sprite(wild).drawable)
        assertTrue(wild.page().texts().containsAll(listOf("+86 138 0013 0000", "Wild Pokémon encounter", "北京 · China Mobile")))

        DebPrefs.setTestTrainerMode(app, true)
        val trainer = battle("", test = true)
        assertEquals("gen3/trainers/trainer.png", sprite(trainer).tag)
        assertTrue(trainer.page().texts().containsAll(listOf("Unknown Caller", "Trainer battle")))
    }

    @Test fun aSavedContactShowsItsOwnMonster() {
        FakeContacts.install(Triple(7L, "Ash", "13800130000"))
        DebPrefs.setContactId(app, 7, 150, null)
        DebPrefs.setBattleContact(app, 1)
        val activity = battle("13800130000")
        assertEquals("gen3/pkmn/front/150.gif", sprite(activity).tag)
        assertTrue("Ash" in activity.page().texts())
    }

    /** Presses the button, which must reach telecom once (no broadcast fallback), then close the battle. */
    private fun pressReachesTelecomAndCloses(button: String, telecomCalls: () -> Int, fallbackAction: String) {
        val activity = battle("13912345678")
        activity.page().labelled(button).performClick()
        assertEquals(1, telecomCalls())
        assertFalse(shadowOf(app).broadcastIntents.any { it.action == fallbackAction })
        idle(350)
        assertTrue(activity.isFinishing)
    }

    @Test fun fightAnswersTheRingingCall() =
        pressReachesTelecomAndCloses("FIGHT", { RecordingTelecom.accepted }, CallControl.ACTION_ANSWER)

    @Test fun runDeclinesTheRingingCall() =
        pressReachesTelecomAndCloses("RUN", { RecordingTelecom.ended }, CallControl.ACTION_END)

    @Test fun switchHandsTheCallToTheSystemScreen() {
        val activity = battle("13912345678")
        activity.page().labelled("SWITCH").performClick()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == CallControl.ACTION_HANDOFF && it.`package` == "com.android.incallui" })
        assertTrue(activity.isFinishing)
    }

    @Test fun bannerModeAndRestoreSwitchTheWindow() {
        val activity = battle("13912345678")
        activity.page().labelled("Minimise").performClick()
        assertEquals((88 * activity.resources.displayMetrics.density).toInt(), activity.window.attributes.height)
        assertFalse(activity.page().labelled("Minimise").isShown)
        activity.page().labelled("Full screen").performClick()
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, activity.window.attributes.height)
        assertTrue(activity.page().labelled("Minimise").isShown)

        DebPrefs.setStartSmall(app, true)
        assertTrue(battle("13912345678").page().labelled("Full screen").isShown)
    }

    private fun buttonOrder(page: android.view.View) =
        (page.labelled("FIGHT").parent as ViewGroup).let { row -> (0 until 3).map { row.getChildAt(it).contentDescription } }

    /** Where the caller's panel stands on the page: 0 at the top, 1 under the free space. */
    private fun opponentPlace(page: android.view.View) = page.all().filterIsInstance<android.widget.TextView>()
        .first { it.isShown && it.text == "13912345678" }.parent.let { (it.parent as ViewGroup).indexOfChild(it as android.view.View) }

    private fun background(page: android.view.View) = (page.all().first { it is DebBattleView }.background as ColorDrawable).color

    @Test fun settingsChangeWhatTheBattleShows() {
        var page = battle("13912345678").page()
        assertEquals(listOf("FIGHT", "RUN", "SWITCH"), buttonOrder(page))
        assertEquals(0, opponentPlace(page))
        assertEquals(0xFFF8F8F0.toInt(), background(page))

        DebPrefs.setSwapButtons(app, true)
        DebPrefs.setCallerIdEnabled(app, false)
        DebPrefs.setDarkAuto(app, false)
        DebPrefs.setDark(app, true)
        page = battle("13912345678").page()
        assertEquals(listOf("RUN", "FIGHT", "SWITCH"), buttonOrder(page))
        assertEquals(1, opponentPlace(page))
        assertEquals(ContextCompat.getColor(app, R.color.deb_black), background(page))

        DebPrefs.setOledBlack(app, true)
        assertEquals(Color.BLACK, background(battle("13912345678").page()))
    }

    @Test fun introFlashComesBeforeTheEncounter() {
        DebPrefs.setIntroFlash(app, true)
        val view = DebBattleView(app).apply { configure("Ash", false, "", null) }
        Robolectric.buildActivity(android.app.Activity::class.java).setup().get().setContentView(view)
        val cues = mutableListOf<String>()
        view.setOnCue { cues += it }
        view.startEncounter()
        val flash = view.getChildAt(2)
        assertTrue(cues.isEmpty() && flash.visibility == android.view.View.VISIBLE)
        idle(150)
        assertEquals(listOf("encounter"), cues)
        assertEquals(android.view.View.GONE, flash.visibility)
        assertNotNull(app.assets.openFd("deb_renlemex/sounds/${cues.single()}.wav"))
    }
}
