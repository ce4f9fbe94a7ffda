/*
 * Fetches the update manifest and APK from a base URL and checks them. latest reads latest.json
 * into a capped in-memory buffer, parses it and passes the result to WebsiteUpdatePolicy.validate.
 * download streams the named APK to a file, then verify compares its length and SHA-256 with the
 * manifest. Both fetches go through transfer, which enforces a byte cap and a whole-call deadline,
 * and failures surface as WebsiteUpdateFailure codes.
 */
package cn.valvotix.app

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

internal class WebsiteUpdateDownload(
    private val baseUrl: String,
) {
    /**
     * Sends no cookies, answers no auth challenges and makes no connection retries; with redirects
     * off, a 3xx answer comes back as-is and then fails transfer's 200 check.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun latest(applicationId: String, sdk: Int): WebsiteRelease {
        val output = ByteArrayOutputStream()
        // The manifest is capped at 16 KiB and 15 seconds in total.
        transfer("latest.json", output, 16_384L, 15_000L)
        val body = JSONObject(output.toString(Charsets.UTF_8.name()))
        return WebsiteRelease(
            schemaVersion = body.integer("schemaVersion").toInt(),
            channel = body.getString("channel"),
            applicationId = body.getString("applicationId"),
            versionCode = body.integer("versionCode"),
            versionName = body.getString("versionName"),
            minSdk = body.integer("minSdk").toInt(),
            apk = body.getString("apk"),
            sizeBytes = body.integer("sizeBytes"),
            sha256 = body.getString("sha256"),
        ).also {
            WebsiteUpdatePolicy.validate(it, applicationId, sdk)
        }
    }

    /**
     * Accepts only JSON numbers whose text is a whole number in 0..Int.MAX_VALUE: 42 passes, 4.0
     * prints as "4.0" and fails toLongOrNull, and -1 is out of range, so all but the first fail; a
     * missing key throws from get instead.
     */
    private fun JSONObject.integer(name: String): Long =
        (get(name) as? Number)?.toString()?.toLongOrNull()
            ?.takeIf { it in 0L..Int.MAX_VALUE.toLong() }
            ?: throw WebsiteUpdateFailure("MOB-UPDATE-MANIFEST-INVALID")

    fun download(release: WebsiteRelease, target: File) {
        // The manifest's sizeBytes doubles as the download cap, so a longer body aborts before
        // verify runs.
        FileOutputStream(target).use { transfer(release.apk, it, release.sizeBytes, 300_000L) }
        verify(release, target)
    }

    fun verify(release: WebsiteRelease, target: File) {
        if (!target.isFile || target.length() != release.sizeBytes) {
            throw WebsiteUpdateFailure("MOB-UPDATE-INTEGRITY-FAILED")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        target.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes lowercase two-digit hex, so the comparison below is case-sensitive
        // against the manifest's sha256.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (target.length() != release.sizeBytes || actual != release.sha256) {
            throw WebsiteUpdateFailure("MOB-UPDATE-INTEGRITY-FAILED")
        }
    }

    private fun transfer(file: String, output: OutputStream, limit: Long, deadlineMs: Long) {
        val request = Request.Builder()
            .url(WebsiteUpdatePolicy.artifactUrl(baseUrl, file))
            .header("Accept-Encoding", "identity")
            .header("Cache-Control", "no-cache")
            .build()
        val call = client.newCall(request)
        // This deadline spans the whole call, including reading the body, on top of the client's
        // per-operation timeouts.
        call.timeout().timeout(deadlineMs, TimeUnit.MILLISECONDS)
        call.execute().use { response ->
            val body = response.body
                ?: throw WebsiteUpdateFailure("MOB-UPDATE-DOWNLOAD-FAILED")
            // contentLength is -1 when the size is unknown, so this early check only rejects
            // declared oversize bodies; the loop below enforces the cap for the rest.
            if (response.code != 200 || body.contentLength() > limit) {
                throw WebsiteUpdateFailure("MOB-UPDATE-DOWNLOAD-FAILED")
            }
            body.byteStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                var transferred = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    transferred += read
                    // Counted before writing, so the output never receives bytes past the limit;
                    // interrupting the calling thread also aborts the transfer here.
                    if (transferred > limit || Thread.currentThread().isInterrupted) {
                        throw WebsiteUpdateFailure("MOB-UPDATE-DOWNLOAD-LIMIT")
                    }
                    output.write(buffer, 0, read)
                }
            }
        }
    }
}
