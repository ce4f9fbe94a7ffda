/*
 * Holds one parsed latest.json release entry, used to validate, download and verify an APK.
 */
package cn.valvotix.app

internal data class WebsiteRelease(
    val schemaVersion: Int,
    val channel: String,
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val apk: String,
    val sizeBytes: Long,
    val sha256: String,
)
