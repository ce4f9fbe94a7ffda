package cn.valvotix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchRegistersTheUpdaterInTheHost() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reactContext = (activity.application as MainApplication).reactHost.currentReactContext!!
        val updater = reactContext.getNativeModule("WebsiteUpdater") as WebsiteUpdaterModule

        assertSame(activity, reactContext.currentActivity)
        assertEquals(mapOf("channel" to "website", "versionName" to "0.3.7", "versionCode" to 4), updater.getConstants())
    }
}
