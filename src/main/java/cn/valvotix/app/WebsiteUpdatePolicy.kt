/*
 * Checks an update at three stages: the release manifest, the download URL and the downloaded
 * archive. Each stage folds all its conditions into one boolean and throws one stage code, so a
 * failure does not say which condition broke.
 */
package cn.valvotix.app

import java.net.URI

internal object WebsiteUpdatePolicy {
  /**
   * 250 MiB, the inclusive upper limit on the manifest's sizeBytes.
   */
  const val MAX_APK_BYTES = 250L * 1024L * 1024L

  private val approvedIds =
      setOf("cn.valvotix.app.website", "cn.valvotix.app.website.rn")
  private val version = Regex("[0-9]+\\.[0-9]+\\.[0-9]+")
  private val hash = Regex("[a-f0-9]{64}")
  /**
   * matches() requires the whole string to fit, so a name with a path or an extra suffix is
   * refused.
   */
  private val artifact = Regex("YiTaiCOS-Website-[0-9]+-[a-f0-9]{64}\\.apk")

  /**
   * minSdk must lie in 26..sdk, so a device below SDK 26 accepts no release.
   */
  fun validate(release: WebsiteRelease, installedId: String, sdk: Int) {
    val exact =
        release.schemaVersion == 1 &&
            release.channel == "website" &&
            release.applicationId == installedId &&
            installedId in approvedIds &&
            release.versionCode in 1L..2_100_000_000L &&
            release.versionName.matches(version) &&
            release.minSdk in 26..sdk &&
            release.sizeBytes in 1L..MAX_APK_BYTES &&
            release.sha256.matches(hash) &&
            release.apk.matches(artifact)
    if (!exact) throw WebsiteUpdateFailure("MOB-UPDATE-MANIFEST-INVALID")
  }

  /**
   * Only a bare https origin with exactly this directory path passes. resolve then appends file,
   * so a base ending in .../website/ plus latest.json gives .../website/latest.json.
   */
  fun artifactUrl(base: String, file: String): String {
    val origin = URI(base)
    val exact =
        origin.scheme == "https" &&
            !origin.host.isNullOrBlank() &&
            origin.rawUserInfo == null &&
            origin.port == -1 &&
            origin.rawQuery == null &&
            origin.rawFragment == null &&
            origin.path == "/downloads/android/website/" &&
            (file == "latest.json" || file.matches(artifact))
    if (!exact) throw WebsiteUpdateFailure("MOB-UPDATE-CONFIG-INVALID")
    return origin.resolve(file).toString()
  }

  /**
   * The isNotEmpty check stops two empty signer sets from comparing equal.
   */
  fun verifyArchive(
      release: WebsiteRelease,
      packageId: String,
      version: Long,
      installedVersion: Long,
      installedSigners: Set<String>,
      archiveSigners: Set<String>,
  ) {
    val exact =
        packageId == release.applicationId &&
            version == release.versionCode &&
            version > installedVersion &&
            installedSigners.isNotEmpty() &&
            installedSigners == archiveSigners
    if (!exact) throw WebsiteUpdateFailure("MOB-UPDATE-APK-REJECTED")
  }
}
