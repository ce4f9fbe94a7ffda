// Stand-in for React Native's bridge to native modules, which can't run on the JVM: the context
// that holds the modules by name, the module base class, promises and maps handed to JavaScript.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper

interface NativeModule {
    fun getName(): String

    fun invalidate()
}

/** Marks a module method that JavaScript calls. */
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String)
}

/**
 * A plain map here, where React Native's WritableMap is an interface.
 */
class WritableMap : LinkedHashMap<String, Any?>() {
    fun putBoolean(key: String, value: Boolean) {
        put(key, value)
    }

    fun putString(key: String, value: String?) {
        put(key, value)
    }
}

object Arguments {
    fun createMap() = WritableMap()
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
    open fun getConstants(): Map<String, Any>? = null

    override fun invalidate() = Unit
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    private val modules = LinkedHashMap<String, NativeModule>()

    var currentActivity: Activity? = null
        internal set

    fun getNativeModule(name: String): NativeModule? = modules[name]

    internal fun addNativeModule(module: NativeModule) {
        modules[module.getName()] = module
    }

    /** Runs on the main thread: at once when called there, else posted to it. */
    fun runOnUiQueueThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
    }

    internal fun invalidateModules() {
        modules.values.forEach(NativeModule::invalidate)
        modules.clear()
        currentActivity = null
    }
}
