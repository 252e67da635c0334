// Stand-in for the Xposed framework's API: see XposedBridge.kt.
package de.robv.android.xposed

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object XposedHelpers {
    @JvmStatic fun findClass(className: String, classLoader: ClassLoader?): Class<*> =
        Class.forName(className, false, classLoader ?: XposedHelpers::class.java.classLoader)

    /** Calls the first method of that name, declared here or in a superclass, that takes these arguments. */
    @JvmStatic fun callMethod(obj: Any, methodName: String, vararg args: Any?): Any? {
        val method = findMethod(obj.javaClass, methodName, args.map { it?.javaClass })
        return try { method.invoke(obj, *args) } catch (e: InvocationTargetException) { throw e.cause ?: e }
    }

    /** The last argument is the hook; those before it are the parameter types, as classes or class names. */
    @JvmStatic fun findAndHookMethod(className: String, classLoader: ClassLoader?, methodName: String, vararg parameterTypesAndCallback: Any) {
        val types = parameterTypesAndCallback.dropLast(1).map { if (it is String) findClass(it, classLoader) else it as Class<*> }
        val method = findClass(className, classLoader).getDeclaredMethod(methodName, *types.toTypedArray())
        XposedBridge.hookMethod(method, parameterTypesAndCallback.last() as XC_MethodHook)
    }

    @JvmStatic fun setStaticBooleanField(clazz: Class<*>, fieldName: String, value: Boolean) {
        clazz.getDeclaredField(fieldName).apply { isAccessible = true }.setBoolean(null, value)
    }

    private fun findMethod(start: Class<*>, name: String, argTypes: List<Class<*>?>): Method =
        generateSequence(start) { it.superclass }.flatMap { it.declaredMethods.asSequence() }.firstOrNull { m ->
            m.name == name && m.parameterTypes.size == argTypes.size &&
                m.parameterTypes.zip(argTypes).all { (p, a) -> if (a == null) !p.isPrimitive else p.kotlin.javaObjectType.isAssignableFrom(a) }
        }?.apply { isAccessible = true } ?: throw NoSuchMethodError("${start.name}#$name")
}
