/*
 * Tests WebsiteUpdatePolicy's rules without a device or network. validate judges a release record
 * against the app id and the device SDK. artifactUrl builds a download address only inside the
 * update directory. verifyArchive compares a parsed archive with the release and the installed
 * app. Each refused case must throw WebsiteUpdateFailure with the code the test names.
 */
package cn.valvotix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WebsiteUpdatePolicyTest {
    private val base = "https://updates.example/downloads/android/website/"
    private val id = "cn.valvotix.app.website"
    /**
     * This release passes every check: versionCode 5 for this app id, minSdk 26 and a 64-character
     * lowercase hash.
     */
    private val release = WebsiteRelease(
        1, "website", id, 5, "0.3.8", 26, "YiTaiCOS-Website-5-${"a".repeat(64)}.apk", 1024, "b".repeat(64),
    )

    private fun rejects(code: String, action: () -> Unit) =
        assertEquals(code, assertThrows(WebsiteUpdateFailure::class.java, action).code)

    @Test
    fun validateAcceptsOnlyAnExactReleaseOfThisApp() {
        WebsiteUpdatePolicy.validate(release, id, 26)
        // Each case breaks one rule: a different installed id, another app's release, minSdk 27 on
        // SDK 26, one byte over MAX_APK_BYTES, an upper-case hash, or a name that climbs out of
        // the directory.
        listOf(
            { WebsiteUpdatePolicy.validate(release, "$id.rn", 35) },
            { WebsiteUpdatePolicy.validate(release.copy(applicationId = "cn.other"), "cn.other", 35) },
            { WebsiteUpdatePolicy.validate(release.copy(minSdk = 27), id, 26) },
            { WebsiteUpdatePolicy.validate(release.copy(sizeBytes = WebsiteUpdatePolicy.MAX_APK_BYTES + 1), id, 35) },
            { WebsiteUpdatePolicy.validate(release.copy(sha256 = "B".repeat(64)), id, 35) },
            { WebsiteUpdatePolicy.validate(release.copy(apk = "../update.apk"), id, 35) },
        ).forEach { rejects("MOB-UPDATE-MANIFEST-INVALID", it) }
    }

    @Test
    fun artifactUrlStaysInTheUpdateDirectory() {
        assertEquals("${base}latest.json", WebsiteUpdatePolicy.artifactUrl(base, "latest.json"))
        assertEquals(base + release.apk, WebsiteUpdatePolicy.artifactUrl(base, release.apk))
        // Refused are plain http, an explicit port, user info, a parent directory and a file name
        // starting with ../.
        listOf(
            "http://updates.example/downloads/android/website/" to "latest.json",
            "https://updates.example:8443/downloads/android/website/" to "latest.json",
            "https://user@updates.example/downloads/android/website/" to "latest.json",
            "https://updates.example/downloads/android/" to "latest.json",
            base to "../latest.json",
        ).forEach { (origin, file) -> rejects("MOB-UPDATE-CONFIG-INVALID") { WebsiteUpdatePolicy.artifactUrl(origin, file) } }
    }

    @Test
    fun verifyArchiveNeedsTheManifestsNewerVersionAndTheInstalledSigners() {
        val signers = setOf("c".repeat(64))
        WebsiteUpdatePolicy.verifyArchive(release, id, 5, 4, signers, signers)
        // Passing needs three things. The third argument must equal the release's versionCode,
        // that code must exceed the fourth, and the two signer sets must be equal and non-empty;
        // each case breaks one of these or names another package.
        listOf(
            { WebsiteUpdatePolicy.verifyArchive(release, "$id.rn", 5, 4, signers, signers) },
            { WebsiteUpdatePolicy.verifyArchive(release, id, 6, 4, signers, signers) },
            { WebsiteUpdatePolicy.verifyArchive(release.copy(versionCode = 4), id, 4, 4, signers, signers) },
            { WebsiteUpdatePolicy.verifyArchive(release, id, 5, 4, emptySet(), emptySet()) },
            { WebsiteUpdatePolicy.verifyArchive(release, id, 5, 4, signers, setOf("d".repeat(64))) },
        ).forEach { rejects("MOB-UPDATE-APK-REJECTED", it) }
    }
}
