package cn.valvotix.app

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.android.apksig.ApkVerifier
import com.facebook.react.bridge.Promise
import java.io.File
import java.security.cert.X509Certificate
import java.util.concurrent.CompletableFuture
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A promise's rejection, as JavaScript sees it. */
data class Rejected(val code: String)

/**
 * MainActivity launched as the device starts it, with what the device and the JavaScript screen do
 * around it: the package facts that Robolectric can't compute, and calls to WebsiteUpdater, taken
 * from the host by name.
 */
class LaunchedApp {
    /**
     * setup() runs onCreate, onStart and onResume, so the host has created its modules and the
     * activity is attached before the updater is looked up.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The context exists only between the activity's onCreate and onDestroy, so this fails if the
     * launch did not finish.
     */
    val updater = (activity.application as MainApplication).reactHost.currentReactContext!!
        .getNativeModule("WebsiteUpdater") as WebsiteUpdaterModule
    private val packageManager = activity.packageManager

    /** The installed app was signed with [certificate]. */
    fun installedWith(certificate: X509Certificate) {
        shadowOf(packageManager).getInternalMutablePackageInfo(activity.packageName).signedBy(listOf(certificate))
    }

    /** The downloaded archive is parsed as the device would parse [apk], the file that is served. */
    fun serves(apk: File) {
        // A file the package manager cannot parse registers nothing, so the later download has no
        // archive info.
        val archive = packageManager.getPackageArchiveInfo(apk.path, 0) ?: return
        val signers = ApkVerifier.Builder(apk).build().verify().signerCertificates
        // This path must be where the app keeps its download: cacheDir/website-updates/update.apk.
        val download = File(activity.cacheDir, "website-updates/update.apk")
        // The parsed info goes under the download's path, with the signers apksig found in the
        // served file.
        shadowOf(packageManager).setPackageArchiveInfo(download.absolutePath, archive.signedBy(signers))
    }

    /**
     * Replaces the package's signing info; each certificate becomes a Signature of its encoded
     * bytes.
     */
    private fun PackageInfo.signedBy(certificates: List<X509Certificate>) = apply {
        signingInfo = SigningInfo().also { info ->
            shadowOf(info).setSignatures(certificates.map { Signature(it.encoded) }.toTypedArray())
        }
    }

    /** Starts [method] as JavaScript would; the future holds the resolved value or [Rejected]. */
    fun start(method: String): CompletableFuture<Any?> {
        val result = CompletableFuture<Any?>()
        val promise = object : Promise {
            override fun resolve(value: Any?) {
                result.complete(value)
            }

            override fun reject(code: String, message: String) {
                // Only the code is kept, so tests compare rejections by code alone.
                result.complete(Rejected(code))
            }
        }
        // Found by name, so the method must be public and take exactly one Promise; an exception
        // it throws comes out wrapped by reflection.
        WebsiteUpdaterModule::class.java.getMethod(method, Promise::class.java).invoke(updater, promise)
        return result
    }

    /** Calls [method] and runs the main looper until its promise settles. */
    fun call(method: String): Any? = await(start(method))

    /**
     * Results are posted to the main looper, so it is idled every 5 ms until the promise settles;
     * after 60 s a Rejected answer is returned instead of an exception.
     */
    fun await(result: CompletableFuture<Any?>): Any? {
        val deadline = System.currentTimeMillis() + 60_000
        while (!result.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result.getNow(Rejected("no answer within a minute"))
    }
}
