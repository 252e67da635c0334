package com.renlemex.deb.xposed

import android.app.Application
import android.app.Instrumentation
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage

/**
 * The module's entry, named in assets/xposed_init. In the phone process it receives
 * CallControl's answer and end broadcasts; in the app's own process it marks the module active.
 */
class HookEntry : IXposedHookLoadPackage {
    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        when (lpparam.packageName) {
            // The app's copy of this class is the one its own class loader gives.
            OWN_PACKAGE -> XposedHelpers.setStaticBooleanField(
                XposedHelpers.findClass(HookEntry::class.java.name, lpparam.classLoader), "active", true)
            PHONE_PACKAGE -> if (lpparam.processName == PHONE_PACKAGE) {
                // The receiver needs the phone process's Application. Android starts it through
                // this call, whether or not the Application's own onCreate calls its super.
                XposedHelpers.findAndHookMethod(Instrumentation::class.java.name, lpparam.classLoader, "callApplicationOnCreate",
                    Application::class.java, object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            registerCallCommands(param.args[0] as Context)
                        }
                    })
            }
        }
    }

    private fun registerCallCommands(app: Context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                when (i.action) {
                    CallControl.ACTION_ANSWER -> CallControl.answerOnPhoneProcess(c)
                    CallControl.ACTION_END -> CallControl.endOnPhoneProcess(c)
                }
            }
        }
        val filter = IntentFilter(CallControl.ACTION_ANSWER).apply { addAction(CallControl.ACTION_END) }
        // The app sends these from its own process, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else app.registerReceiver(receiver, filter)
    }

    companion object {
        const val OWN_PACKAGE = "com.renlemex.deb"
        const val PHONE_PACKAGE = "com.android.phone"

        /** True once the framework has loaded the module into the app's own process. */
        @JvmField @Volatile var active = false
    }
}
