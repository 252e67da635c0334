/*
 * Answers, ends or hands off the current phone call from inside a hooked process, logging failures
 * through XposedBridge instead of throwing them. answer and end try the named TelecomManager
 * method three ways: through XposedHelpers, then plain reflection, then the ITelecomService binder
 * taken from ServiceManager. Only when all three fail do they broadcast an action to the in-call
 * UI and phone packages. The OnPhoneProcess variants run the same chain without that broadcast
 * fallback. handoffToSystem broadcasts a handoff action to a fixed list of system packages and
 * later asks TelecomManager to show the in-call screen.
 */
package com.renlemex.deb.xposed

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telecom.TelecomManager
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.reflect.InvocationTargetException

object CallControl {
    const val ACTION_CALL_IDLE: String = "com.renlemex.action.CALL_IDLE"
    const val ACTION_HANDOFF: String = "com.renlemex.action.HANDOFF_CALL"
    const val ACTION_ANSWER: String = "com.renlemex.action.ANSWER_CALL"
    const val ACTION_END: String = "com.renlemex.action.END_CALL"

    @JvmStatic
    fun handoffToSystem(context: Context) {
        // Each Intent is scoped with setPackage, so it reaches receivers in only that package, and
        // the loop sends six separate broadcasts.
        for (targetPackage in listOf(
            "com.android.incallui",
            "com.android.systemui",
            "com.android.server.telecom",
            "com.android.phone",
            "com.android.contacts",
            "android",
        )) {
            context.sendBroadcast(Intent(ACTION_HANDOFF).setPackage(targetPackage))
        }

        // Runs on the main thread 150 ms after the broadcasts are sent; false means no dialpad is
        // shown, and any error is only logged.
        Handler(Looper.getMainLooper()).postDelayed({
            runCatching {
                getTelecomManager(context).showInCallScreen(false)
            }.onFailure { log(it) }
        }, 150)

        log("RenleMex: handoff broadcast sent for current call")
    }

    @JvmStatic
    fun answer(context: Context) {
        // The broadcast runs only when callTelecomMethod returns false, meaning every route threw
        // or reported false.
        if (callTelecomMethod(context, "acceptRingingCall")) return
        sendCallCommand(context, ACTION_ANSWER)
    }

    @JvmStatic
    fun end(context: Context) {
        if (callTelecomMethod(context, "endCall")) return
        sendCallCommand(context, ACTION_END)
    }

    @JvmStatic
    fun answerOnPhoneProcess(context: Context) {
        // The result is ignored, and unlike answer there is no broadcast fallback.
        callTelecomMethod(context, "acceptRingingCall")
    }

    @JvmStatic
    fun endOnPhoneProcess(context: Context) {
        callTelecomMethod(context, "endCall")
    }

    private fun sendCallCommand(context: Context, action: String) {
        runCatching {
            // An exception from this first send skips the second send and the log line.
            context.sendBroadcast(Intent(action).setPackage("com.android.incallui"))
            context.sendBroadcast(Intent(action).setPackage("com.android.phone"))
            log("RenleMex: sent $action to InCallUI and phone process")
        }.onFailure { log(it) }
    }

    private fun getTelecomManager(context: Context): TelecomManager {
        return context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
    }

    // Tries XposedHelpers, then plain reflection, then the hidden ITelecomService binder.
    // A non-Boolean result counts as success.
    private fun callTelecomMethod(context: Context, methodName: String): Boolean {
        val publicResult = runCatching { XposedHelpers.callMethod(getTelecomManager(context), methodName) }
            .onFailure { log(it) }

        if (publicResult.isSuccess) {
            val value = publicResult.getOrNull()
            // Only a Boolean false counts as failure here. A null result from a void method is not
            // a Boolean, so it returns true. A thrown exception also falls through to the next
            // route.
            if (value !is Boolean || value) {
                return true
            }
        }

        val reflectedResult = runCatching { reflectTelecomManager(context, methodName) }
            .onFailure { log(it) }
            .getOrNull()
        // Both null (reflection threw) and false fall through to the binder route.
        if (reflectedResult == true) return true

        // If this last route throws, the method returns false.
        return runCatching { reflectITelecomService(context, methodName) }
            .onFailure { log(it) }
            .getOrDefault(false)
    }

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    private fun reflectTelecomManager(context: Context, methodName: String): Boolean {
        val telecomManager = getTelecomManager(context)
        val method = TelecomManager::class.java.getMethod(methodName)
        method.isAccessible = true
        // If invoke returns null, as for a void method, the cast gives null and the result becomes
        // true.
        return method.invoke(telecomManager) as? Boolean ?: true
    }

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    private fun reflectITelecomService(context: Context, methodName: String): Boolean {
        val serviceManager = Class.forName("android.os.ServiceManager")
        val getServiceMethod = serviceManager.getMethod("getService", String::class.java)
        // When no telecom binder is found, this returns false before the stub classes are loaded.
        val binder = getServiceMethod.invoke(null, "telecom") as? IBinder ?: return false

        val stub = Class.forName("com.android.internal.telecom.ITelecomService\$Stub")
        val asInterface = stub.getMethod("asInterface", IBinder::class.java)
        val telecomService = asInterface.invoke(null, binder)

        val telecomClass = Class.forName("com.android.internal.telecom.ITelecomService")
        val methods = telecomClass.methods.filter { it.name == methodName }

        // Overloads are tried in order: (), (callingPackage), (callingPackage, featureId)
        methods.firstOrNull { it.parameterTypes.isEmpty() }?.let { method ->
            method.isAccessible = true
            return method.invoke(telecomService) as? Boolean ?: true
        }

        methods.firstOrNull {
            it.parameterTypes.size == 1 && it.parameterTypes[0] == String::class.java
        }?.let { method ->
            method.isAccessible = true
            return method.invoke(telecomService, context.packageName) as? Boolean ?: true
        }

        methods.firstOrNull {
            it.parameterTypes.size == 2 &&
                it.parameterTypes[0] == String::class.java &&
                it.parameterTypes[1] == String::class.java
        }?.let { method ->
            method.isAccessible = true
            // featureId is passed as null.
            return method.invoke(telecomService, context.packageName, null) as? Boolean ?: true
        }

        // Reached only when no overload has one of the three parameter shapes above.
        return false
    }

    private fun log(t: Throwable) {
        // Wrapped so that an error raised while logging never reaches the caller.
        runCatching { XposedBridge.log(t) }
    }

    private fun log(msg: String) {
        runCatching { XposedBridge.log(msg) }
    }
}
