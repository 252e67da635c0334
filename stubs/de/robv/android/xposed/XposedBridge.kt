// Stand-in for the Xposed framework's API (de.robv.android.xposed), which no registry serves:
// only the members this app calls, doing on the JVM what the framework's own API does. The
// framework itself, which patches methods inside Android's runtime, is not rebuilt: a host
// (the framework, or the example under src/host) calls the recorded hooks with invokeHooked.
package de.robv.android.xposed

import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object XposedBridge {
    private const val TAG = "Xposed"
    private val hooks = ConcurrentHashMap<Member, CopyOnWriteArrayList<XC_MethodHook>>()

    @JvmStatic fun log(text: String) { Log.i(TAG, text) }

    @JvmStatic fun log(t: Throwable) { Log.e(TAG, Log.getStackTraceString(t)) }

    @JvmStatic fun hookMethod(hookMethod: Member, callback: XC_MethodHook) {
        hooks.getOrPut(hookMethod) { CopyOnWriteArrayList() }.add(callback)
    }

    /** Runs a hooked method as the framework does: the original, then its hooks' afterHookedMethod. */
    @JvmStatic fun invokeHooked(method: Method, thisObject: Any?, vararg args: Any?): Any? {
        val param = XC_MethodHook.MethodHookParam(method, thisObject, arrayOf(*args))
        val callbacks = hooks[method].orEmpty()
        method.isAccessible = true
        val result = try { method.invoke(thisObject, *args) } catch (e: InvocationTargetException) { throw e.cause ?: e }
        callbacks.reversed().forEach { it.callAfter(param) }
        return result
    }
}
