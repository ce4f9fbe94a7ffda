/*
 * Exposes the update flow to React Native, which must call check, then download, then install.
 * check stores a newer release in selected. download fills the cache file and marks that release
 * as prepared. install checks the same file again and then opens the installer on the UI thread.
 * The three calls share one single-thread executor and a busy flag, so overlapping calls are
 * refused, and every failure reaches JavaScript as a string code.
 */
package cn.valvotix.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class WebsiteUpdaterModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
  private val executor = Executors.newSingleThreadExecutor()
  private val busy = AtomicBoolean(false)
  private val downloads =
      WebsiteUpdateDownload(BuildConfig.UPDATE_BASE_URL)
  @Volatile private var selected: WebsiteRelease? = null
  @Volatile private var prepared: WebsiteRelease? = null

  override fun getName() = "WebsiteUpdater"

  override fun getConstants(): Map<String, Any> =
      mapOf(
          "channel" to BuildConfig.DISTRIBUTION_CHANNEL,
          "versionName" to BuildConfig.VERSION_NAME,
          "versionCode" to BuildConfig.VERSION_CODE,
      )

  @ReactMethod
  fun check(promise: Promise) = run(promise) {
    // Both are cleared first, so a failed check leaves no older release eligible for download or
    // install.
    selected = null
    prepared = null
    val latest = downloads.latest(context.packageName, Build.VERSION.SDK_INT)
    // Only a versionCode above VERSION_CODE, the one reported in the constants, counts as available.
    val available = latest.versionCode > BuildConfig.VERSION_CODE
    // When latest is not newer, selected stays null, and download then fails with
    // MOB-UPDATE-CHECK-REQUIRED.
    if (available) selected = latest
    promise.resolve(
        Arguments.createMap().apply {
          putBoolean("available", available)
          putString("versionName", latest.versionName)
        },
    )
  }

  @ReactMethod
  fun download(promise: Promise) = run(promise) {
    val release = selected ?: throw WebsiteUpdateFailure("MOB-UPDATE-CHECK-REQUIRED")
    // Cleared first, so a download that fails partway leaves install refusing the file.
    prepared = null
    val file = updateFile()
    downloads.download(release, file)
    WebsiteUpdateInstaller.verify(context.packageManager, context.packageName, release, file)
    // Set only after both checks succeed; install compares it with selected.
    prepared = release
    promise.resolve(null)
  }

  @ReactMethod
  fun install(promise: Promise) = run(promise) {
    val release = selected ?: throw WebsiteUpdateFailure("MOB-UPDATE-CHECK-REQUIRED")
    // A new check resets prepared, so install needs a download after the latest check.
    if (prepared != release) throw WebsiteUpdateFailure("MOB-UPDATE-DOWNLOAD-REQUIRED")
    // Missing permission resolves to a status string rather than a rejection, so the caller can
    // offer openInstallSettings.
    if (!context.packageManager.canRequestPackageInstalls()) {
      promise.resolve("permission-required")
      return@run
    }
    val file = updateFile()
    // The cached file is checked again before launch instead of relying on the result from
    // download.
    downloads.verify(release, file)
    WebsiteUpdateInstaller.verify(context.packageManager, context.packageName, release, file)
    // The lambda runs after run's try block has finished, so it must reject the promise itself.
    context.runOnUiQueueThread {
      try {
        val activity = context.currentActivity ?: throw WebsiteUpdateFailure("MOB-UPDATE-ACTIVITY-UNAVAILABLE")
        WebsiteUpdateInstaller.launch(activity, file)
        promise.resolve("installer-opened")
      } catch (error: Exception) {
        reject(promise, error)
      }
    }
  }

  @ReactMethod
  fun openInstallSettings(promise: Promise) {
    context.runOnUiQueueThread {
      try {
        val activity = context.currentActivity ?: throw WebsiteUpdateFailure("MOB-UPDATE-ACTIVITY-UNAVAILABLE")
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
        )
        promise.resolve(null)
      } catch (error: Exception) {
        reject(promise, error)
      }
    }
  }

  // Runs one update request at a time on the background executor; overlapping calls are rejected.
  private fun run(promise: Promise, action: () -> Unit) {
    // compareAndSet lets only one caller claim the flag, and the finally block releases it even
    // when action throws.
    if (!busy.compareAndSet(false, true)) {
      promise.reject("MOB-UPDATE-BUSY", "MOB-UPDATE-BUSY")
      return
    }
    executor.execute {
      try { action() } catch (error: Exception) { reject(promise, error) } finally { busy.set(false) }
    }
  }

  private fun updateFile(): File {
    val root = File(context.cacheDir, "website-updates")
    if (!root.isDirectory && !root.mkdirs()) throw WebsiteUpdateFailure("MOB-UPDATE-STORAGE-FAILED")
    // Every call returns the same path, so download and install work on one file.
    return File(root, "update.apk")
  }

  private fun reject(promise: Promise, error: Exception) {
    // Only WebsiteUpdateFailure codes pass through; any other exception maps to a generic code,
    // which also serves as the message.
    val code = (error as? WebsiteUpdateFailure)?.code ?: "MOB-UPDATE-REQUEST-FAILED"
    promise.reject(code, code)
  }

  override fun invalidate() {
    // Tries to interrupt a running task and drops any queued ones when the module is torn down.
    executor.shutdownNow()
    super.invalidate()
  }
}
