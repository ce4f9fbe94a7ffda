/*
 * Makes the application a React Native host: onCreate loads React Native, and the host is built
 * lazily from the autolinked packages.
 */
package cn.valvotix.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost
        get() = super.reactNativeHost

    /**
     * Built once, on first access; the updater package is appended to the autolinked list rather
     * than replacing it.
     */
    override val reactHost: ReactHost by lazy {
        val packages = PackageList(this).packages.apply {
            addAll(DistributionPackages.create())
        }
        DefaultReactHost.getDefaultReactHost(
            applicationContext,
            packages,
        )
    }

    override fun onCreate() {
        super.onCreate()
        loadReactNative(this)
    }
}
