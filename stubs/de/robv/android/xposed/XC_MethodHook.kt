// Stand-in for the Xposed framework's API: see XposedBridge.kt.
package de.robv.android.xposed

import java.lang.reflect.Member

abstract class XC_MethodHook {
    @Throws(Throwable::class) protected open fun afterHookedMethod(param: MethodHookParam) {}

    internal fun callAfter(param: MethodHookParam) = afterHookedMethod(param)

    /** The hooked call: its method, the object it runs on and its arguments. */
    class MethodHookParam internal constructor(
        @JvmField val method: Member,
        @JvmField val thisObject: Any?,
        @JvmField val args: Array<Any?>,
    )
}
