// Stand-in for the Xposed framework's API: see XposedBridge.kt.
package de.robv.android.xposed

import java.lang.reflect.Member

abstract class XC_MethodHook {
    @Throws(Throwable::class) protected open fun beforeHookedMethod(param: MethodHookParam) {}
    @Throws(Throwable::class) protected open fun afterHookedMethod(param: MethodHookParam) {}

    internal fun callBefore(param: MethodHookParam) = beforeHookedMethod(param)
    internal fun callAfter(param: MethodHookParam) = afterHookedMethod(param)

    class MethodHookParam internal constructor(
        @JvmField val method: Member,
        @JvmField val thisObject: Any?,
        @JvmField val args: Array<Any?>,
    ) {
        internal var returnEarly = false
        var result: Any? = null
            set(v) { field = v; throwable = null; returnEarly = true }
        var throwable: Throwable? = null
    }
}
