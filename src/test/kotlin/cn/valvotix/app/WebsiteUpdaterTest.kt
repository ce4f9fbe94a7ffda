/*
 * Drives WebsiteUpdaterModule end to end, as JavaScript would. Each test launches MainActivity
 * against the local HTTPS update server, which serves a fresh folder, and publishes a signed
 * release into it. It then checks what check, download, install and openInstallSettings resolve or
 * reject with, and which activity they start. The calls depend on order: download needs a release
 * offered by check, and install needs a verified download.
 */
package cn.valvotix.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.android.apksig.ApkSigner
import com.android.apksig.KeyConfig
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebsiteUpdaterTest {
    @get:Rule val folders = TemporaryFolder()
    private lateinit var site: File
    private lateinit var app: LaunchedApp

    @Before
    fun launch() {
        site = folders.newFolder()
        // UpdateServer is a single object for the whole run, so serving the new folder also
        // replaces any dispatcher that an earlier test swapped in.
        UpdateServer.serve(site)
        app = LaunchedApp()
        // The installed app is signed by releaseKey, so an archive signed by otherKey is refused
        // with APK-REJECTED.
        app.installedWith(releaseKey.certificate)
    }

    /** Serves the next release (0.3.8, versionCode 5) signed with [key]; [fields] replace latest.json's. */
    private fun publish(key: HeldCertificate = releaseKey, vararg fields: Pair<String, Any>): File {
        val signed = folders.newFile()
        val signer = ApkSigner.SignerConfig.Builder("release", KeyConfig.Jca(key.keyPair.private), listOf(key.certificate)).build()
        // Signs the prebuilt archive into a temp file. The file name then takes the hash of the
        // signed bytes, so it matches latest.json's sha256 unless a field overrides it.
        ApkSigner.Builder(listOf(signer)).setInputApk(File("target/next-release.ap_")).setOutputApk(signed)
            .setMinSdkVersion(26).build().sign()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(signed.readBytes()).joinToString("") { "%02x".format(it) }
        val apk = File(site, "YiTaiCOS-Website-5-$sha256.apk").also { signed.renameTo(it) }
        // In a map sum the right-hand pairs win, so a field such as "versionCode" to 4 replaces
        // the default entry.
        val latest = mapOf(
            "schemaVersion" to 1, "channel" to "website", "applicationId" to "cn.valvotix.app.website",
            "versionCode" to 5, "versionName" to "0.3.8", "minSdk" to 26, "apk" to apk.name,
            "sizeBytes" to apk.length(), "sha256" to sha256,
        ) + fields
        File(site, "latest.json").writeText(JSONObject(latest).toString())
        // The package manager then reports this archive, with its real signers, at the cached
        // download path.
        app.serves(apk)
        return apk
    }

    @Test
    fun launchRegistersTheUpdaterInTheHost() {
        val reactContext = (app.activity.application as MainApplication).reactHost.currentReactContext!!
        assertSame(app.updater, reactContext.getNativeModule("WebsiteUpdater"))
        assertSame(app.activity, reactContext.currentActivity)
        // The installed build is 0.3.7, versionCode 4, which is why the published versionCode 5
        // counts as newer.
        assertEquals(mapOf("channel" to "website", "versionName" to "0.3.7", "versionCode" to 4), app.updater.getConstants())
    }

    @Test
    fun checkFindsTheNewerRelease() {
        publish()
        assertEquals(mapOf("available" to true, "versionName" to "0.3.8"), app.call("check"))
    }

    @Test
    fun checkOffersNoReleaseThatIsNotNewerOrNotValid() {
        // This equals the installed versionCode 4, so nothing is offered and the later download
        // has no release to fetch.
        publish(releaseKey, "versionCode" to 4, "versionName" to "0.3.7")
        assertEquals(mapOf("available" to false, "versionName" to "0.3.7"), app.call("check"))
        assertEquals(Rejected("MOB-UPDATE-CHECK-REQUIRED"), app.call("download"))
        // The version code as a JSON string rather than a number makes the whole manifest invalid.
        publish(releaseKey, "versionCode" to "5")
        assertEquals(Rejected("MOB-UPDATE-MANIFEST-INVALID"), app.call("check"))
    }

    @Test
    fun downloadKeepsTheVerifiedRelease() {
        val apk = publish()
        app.call("check")
        assertNull(app.call("download"))
        assertArrayEquals(apk.readBytes(), File(app.activity.cacheDir, "website-updates/update.apk").readBytes())
    }

    @Test
    fun downloadRejectsATamperedOrForeignArchive() {
        // The declared size or hash no longer fits the served bytes, which download reports as an
        // integrity failure; after the foreign-key archive, nothing is kept for install.
        publish(releaseKey, "sizeBytes" to 1_000_000)
        app.call("check")
        assertEquals(Rejected("MOB-UPDATE-INTEGRITY-FAILED"), app.call("download"))
        publish(releaseKey, "sha256" to "0".repeat(64))
        app.call("check")
        assertEquals(Rejected("MOB-UPDATE-INTEGRITY-FAILED"), app.call("download"))
        publish(otherKey)
        app.call("check")
        assertEquals(Rejected("MOB-UPDATE-APK-REJECTED"), app.call("download"))
        assertEquals(Rejected("MOB-UPDATE-DOWNLOAD-REQUIRED"), app.call("install"))
    }

    @Test
    fun installOpensTheSystemInstaller() {
        publish()
        app.call("check")
        app.call("download")
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("installer-opened", app.call("install"))
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The file goes out through a content URI whose authority is the package name plus
        // .website-updates, with a read grant for the installer.
        assertEquals(Uri.parse("content://cn.valvotix.app.website.website-updates/website-updates/update.apk"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun installWaitsForTheDownloadAndThePermission() {
        publish()
        app.call("check")
        assertEquals(Rejected("MOB-UPDATE-DOWNLOAD-REQUIRED"), app.call("install"))
        app.call("download")
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(false)
        assertEquals("permission-required", app.call("install"))
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun openInstallSettingsShowsThisAppsSource() {
        assertNull(app.call("openInstallSettings"))
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals(Uri.parse("package:cn.valvotix.app.website"), intent.data)
    }

    @Test
    fun aSecondCallWhileOneRunsIsBusy() {
        publish()
        val files = UpdateServer.server.dispatcher
        val held = CountDownLatch(1)
        // Each request waits on the latch on the server's thread, so check stays in flight and
        // download arrives while it runs.
        UpdateServer.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = files.also { held.await() }.dispatch(request)
        }
        val check = app.start("check")
        assertEquals(Rejected("MOB-UPDATE-BUSY"), app.call("download"))
        held.countDown()
        assertEquals(mapOf("available" to true, "versionName" to "0.3.8"), app.await(check))
    }

    @Test
    fun transferStopsOnAFailedStatusOrPastItsLimit() {
        // No latest.json exists yet, so the server answers 404.
        assertEquals(Rejected("MOB-UPDATE-DOWNLOAD-FAILED"), app.call("check"))
        val oversized = " ".repeat(16_385)
        File(site, "latest.json").writeText(oversized)
        assertEquals(Rejected("MOB-UPDATE-DOWNLOAD-FAILED"), app.call("check"))
        // The body is the same, but chunked, so no length is declared up front; here the test
        // expects DOWNLOAD-LIMIT, not DOWNLOAD-FAILED.
        UpdateServer.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setChunkedBody(oversized, 4096)
        }
        assertEquals(Rejected("MOB-UPDATE-DOWNLOAD-LIMIT"), app.call("check"))
    }

    companion object {
        /**
         * Both keys are made once per class; otherKey is an unrelated second key.
         */
        private val releaseKey = HeldCertificate.Builder().build()
        private val otherKey = HeldCertificate.Builder().build()
    }
}
