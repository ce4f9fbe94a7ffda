// Stand-in for React Native's application-side host, which can't run on the JVM: ReactApplication,
// ReactHost, ReactNativeHost, ReactPackage, the autolinked PackageList, the entry point that loads
// React Native and the activity delegate. No JavaScript engine runs and nothing is rendered; the
// host creates the native modules of its packages and hands them to whoever asks by name.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
    /** The old architecture's host; this app runs on [reactHost]. */
    val reactNativeHost: ReactNativeHost
        get() = throw UnsupportedOperationException("The New Architecture runs on reactHost")

    val reactHost: ReactHost
}

abstract class ReactNativeHost

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/** The autolinked packages: this app links no JavaScript libraries. */
class PackageList(application: Application) {
    val packages: MutableList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
    /** There are no native libraries to load on the JVM. */
    fun loadReactNative(context: Context) = Unit
}

/**
 * Holds one ReactApplicationContext, with the native modules of every package, from the creation
 * of a ReactActivity to its destruction.
 */
class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
    var currentReactContext: ReactApplicationContext? = null
        private set

    fun onHostCreate() {
        if (currentReactContext != null) return
        currentReactContext = ReactApplicationContext(context).also { reactContext ->
            packages.flatMap { it.createNativeModules(reactContext) }.forEach(reactContext::addNativeModule)
        }
    }

    fun onHostResume(activity: Activity) {
        currentReactContext?.currentActivity = activity
    }

    /**
     * Discards the context and its modules here; React Native's host keeps the context after
     * onHostDestroy.
     */
    fun onHostDestroy() {
        currentReactContext?.invalidateModules()
        currentReactContext = null
    }
}

open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
    private val reactHost: ReactHost
        get() = (activity.application as ReactApplication).reactHost

    fun onCreate() = reactHost.onHostCreate()

    fun onResume() = reactHost.onHostResume(activity)

    fun onDestroy() = reactHost.onHostDestroy()
}
