package com.renlemex.deb

import android.app.Application
import android.app.Instrumentation
import android.content.Intent
import com.renlemex.deb.xposed.CallControl
import com.renlemex.deb.xposed.HookEntry
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingTelecom::class])
class HookEntryTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The module's entry as the framework loads it: by the name in assets/xposed_init. */
    private fun load(packageName: String) {
        val name = app.assets.open("xposed_init").bufferedReader().readLine().trim()
        (Class.forName(name).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage)
            .handleLoadPackage(XC_LoadPackage.LoadPackageParam(packageName, packageName, app.classLoader))
    }

    @Before fun reset() { RecordingTelecom.accepted = 0; RecordingTelecom.ended = 0 }
    @After fun inactive() { HookEntry.active = false }

    @Test fun phoneProcessAnswersAndEndsOnTheAppsBroadcasts() {
        load("com.android.phone")
        XposedBridge.invokeHooked(Instrumentation::class.java.getMethod("callApplicationOnCreate", Application::class.java),
            Instrumentation(), app)
        app.sendBroadcast(Intent(CallControl.ACTION_ANSWER))
        idle()
        assertEquals(1, RecordingTelecom.accepted)
        app.sendBroadcast(Intent(CallControl.ACTION_END))
        idle()
        assertEquals(1, RecordingTelecom.ended)
    }

    @Test fun mainScreenShowsWhetherTheModuleIsActive() {
        assertTrue("Enable the module in LSPosed" in Robolectric.buildActivity(SettingsActivity::class.java).setup().get().page().texts())
        load(app.packageName)
        assertTrue("Module is active" in Robolectric.buildActivity(SettingsActivity::class.java).setup().get().page().texts())
    }
}
