package com.renlemex.deb

import android.app.Application
import android.app.Instrumentation
import android.content.Intent
import android.telecom.TelecomManager
import android.view.ViewGroup
import android.widget.TextView
import com.renlemex.deb.xposed.CallControl
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

/**
 * The README's Xposed example: does the framework's part, with Robolectric as the Android host.
 * It loads the class named in assets/xposed_init, calls it for the phone process and for the app's
 * own package, runs the hook it asked for, sends CallControl's answer and end broadcasts, and
 * prints what ran. It asserts nothing and is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [XposedHostExample.PrintingTelecomManager::class])
class XposedHostExample {
    /** Prints the telecom calls that reach the phone process. */
    @Implements(TelecomManager::class)
    class PrintingTelecomManager : ShadowTelecomManager() {
        @Implementation override fun acceptRingingCall() { println("phone process: TelecomManager.acceptRingingCall() ran") }
        @Implementation override fun endCall(): Boolean { println("phone process: TelecomManager.endCall() ran"); return true }
    }

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val entryName = app.assets.open("xposed_init").bufferedReader().readLine().trim()
        println("assets/xposed_init names $entryName")
        val entry = Class.forName(entryName).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
        val loader = app.classLoader
        entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam("com.android.phone", "com.android.phone", loader))
        // Android starting the phone process's Application, with the hook the module asked for around it.
        XposedBridge.invokeHooked(Instrumentation::class.java.getMethod("callApplicationOnCreate", Application::class.java),
            Instrumentation(), app)
        entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam(app.packageName, app.packageName, loader))

        for (action in listOf(CallControl.ACTION_ANSWER, CallControl.ACTION_END)) {
            println("sending $action")
            app.sendBroadcast(Intent(action))
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        val main = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The page's second row, under its title.
        val page = (main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val status = page.getChildAt(1) as TextView
        println("main screen status line: ${status.text}")
    }
}
