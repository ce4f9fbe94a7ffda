/*
 * Builds the extra React Native package list that exposes WebsiteUpdaterModule to JavaScript;
 * MainApplication appends it to the autolinked packages when it creates its host.
 */
package cn.valvotix.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

internal object DistributionPackages {
    fun create(): List<ReactPackage> =
        listOf(
            object : ReactPackage {
                override fun createNativeModules(
                    reactContext: ReactApplicationContext,
                ): List<NativeModule> =
                    listOf(WebsiteUpdaterModule(reactContext))

                // Contributes no native views, only the module above.
                override fun createViewManagers(
                    reactContext: ReactApplicationContext,
                ): List<ViewManager<*, *>> = emptyList()
            },
        )
}
