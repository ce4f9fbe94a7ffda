// Stand-in for React Native's defaults for the New Architecture, which can't run on the JVM.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled: Boolean = true
}

object DefaultReactHost {
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
        ReactHost(context, packageList)
}

class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
