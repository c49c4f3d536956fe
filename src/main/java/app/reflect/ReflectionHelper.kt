/*
 * Wraps Java reflection so a missing class or method, or a failed call, yields null instead of
 * throwing; a found class feeds the method lookups, and the Method with its class feeds
 * invokeMethod.
 */
package app.reflect

import android.content.Context

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object ReflectionHelper {

    // Find (or not) class with given name ignoring exception if not found
    @JvmStatic
    fun findClass(className: String): Class<*>? {
        return try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    @JvmStatic
    fun findClassInContext(context: Context, className: String): Class<*>? {
        return try {
            // Unlike Class.forName, loadClass uses the context's loader and runs no static
            // initializers.
            context.classLoader.loadClass(className)
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    @JvmStatic
    fun getDeclaredMethodOrNull(clazz: Class<*>, methodName: String, vararg args: Class<*>): Method? {
        return try {
            // Sees any visibility but only methods declared on clazz, not inherited ones.
            clazz.getDeclaredMethod(methodName, *args)
        } catch (e: NoSuchMethodException) {
            null
        }
    }

    @JvmStatic
    fun getMethodOrNull(clazz: Class<*>, methodName: String, vararg args: Class<*>): Method? {
        return try {
            clazz.getMethod(methodName, *args)
        } catch (e: NoSuchMethodException) {
            null
        }
    }

    @JvmStatic
    fun invokeMethod(clazz: Class<*>, method: Method, obj: Any?, vararg args: Any?): Any? {
        return try {
            // Null obj suits static methods; null is also returned for void methods and thrown
            // exceptions.
            method.invoke(obj?.let { clazz.cast(it) }, *args)
        } catch (e: IllegalAccessException) {
            null
        } catch (e: InvocationTargetException) {
            null
        }
    }

}
