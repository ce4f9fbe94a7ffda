package cn.valvotix.app

import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, run as the README says and not part of the test run: launches MainActivity with the
 * update server on the folder -Dupdates, the installed app signed with the certificate file
 * -Dcertificate and installs from this source allowed by -DallowInstalls=true, then makes the calls
 * -Dcalls on WebsiteUpdater as the JavaScript screen would and prints each call's result.
 */
@RunWith(RobolectricTestRunner::class)
class WebsiteUpdaterStart {
    @Test
    fun start() {
        // The folder is required; the certificate and allowInstalls properties are optional.
        val folder = File(System.getProperty("updates") ?: error("name the update folder with -Dupdates"))
        UpdateServer.serve(folder)
        val app = LaunchedApp()
        // Without -Dcertificate the installed app's signers are left as Robolectric has them.
        System.getProperty("certificate")?.let { path ->
            app.installedWith(File(path).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) } as X509Certificate)
        }
        // A missing property reads as false, so installs are refused.
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(System.getProperty("allowInstalls").toBoolean())
        val latest = File(folder, "latest.json")
        // Registered only when latest.json names a file that exists in the folder.
        if (latest.isFile) File(folder, JSONObject(latest.readText()).optString("apk")).takeIf { it.isFile }?.let(app::serves)
        for (call in System.getProperty("calls", "constants,check,download,install,openInstallSettings").split(",")) {
            // getConstants returns at once and takes no promise.
            val result = if (call == "constants") app.updater.getConstants() else app.call(call)
            // Reading the next started activity consumes it, so each line shows only what that
            // call started.
            val started = shadowOf(app.activity).nextStartedActivity
                ?.run { " -> action=$action data=$data type=$type flags=0x${Integer.toHexString(flags)}" }.orEmpty()
            println("$call: $result$started")
        }
    }
}
