/*
 * Checks a downloaded APK against the installed app before handing it to the system installer.
 * verify reads package info for both the installed app and the archive, with signing data, and
 * passes the archive's name, both version codes and both sets of SHA-256 signer fingerprints to
 * WebsiteUpdatePolicy.verifyArchive. It then rejects an archive whose minSdk exceeds the device's.
 * launch shares the file through a FileProvider and opens the package installer view.
 */
package cn.valvotix.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File
import java.security.MessageDigest

internal object WebsiteUpdateInstaller {
    fun verify(
        manager: PackageManager,
        packageId: String,
        release: WebsiteRelease,
        file: File,
    ) {
        val installFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val installed = manager.getPackageInfo(packageId, installFlags)
        val archive = manager.getPackageArchiveInfo(file.absolutePath, installFlags)
            ?: throw WebsiteUpdateFailure("MOB-UPDATE-APK-REJECTED")
        WebsiteUpdatePolicy.verifyArchive(
            release,
            archive.packageName,
            archive.version(),
            installed.version(),
            installed.signers(),
            archive.signers(),
        )
        // An archive without applicationInfo is treated as needing an unreachable SDK level, so it
        // is rejected.
        val minSdk = archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE
        if (minSdk > Build.VERSION.SDK_INT) {
            throw WebsiteUpdateFailure("MOB-UPDATE-APK-REJECTED")
        }
    }

    @Suppress("DEPRECATION")
    private fun PackageInfo.version(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun PackageInfo.signers(): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingInfo?.apkContentsSigners
        } else {
            this.signatures
        }
        // Null signatures give an empty set; each certificate becomes a lowercase SHA-256 hex
        // fingerprint, and duplicates collapse.
        return signatures.orEmpty().map { signature ->
            val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            digest.joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    fun launch(activity: Activity, file: File) {
        // The authority must match a FileProvider declared by the app and the file must lie under
        // its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.website-updates",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // ClipData carries the URI so the read grant below reaches the receiving installer.
            clipData = ClipData.newRawUri("Android update", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
    }
}
