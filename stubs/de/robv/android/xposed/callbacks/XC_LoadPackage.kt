// Stand-in for the Xposed framework's API: see XposedBridge.kt.
package de.robv.android.xposed.callbacks

object XC_LoadPackage {
    /** What the framework hands a module when a package is loaded into a process. */
    class LoadPackageParam(
        @JvmField val packageName: String,
        @JvmField val processName: String,
        @JvmField val classLoader: ClassLoader,
    )
}
