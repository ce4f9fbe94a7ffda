// Stand-in for the website's update server, https://updates.example/downloads/android/website/,
// which can't be had here: an HTTPS static file server for updates.example on 127.0.0.1:443 that
// serves the files of a folder (latest.json and the APK files it names). The JVM resolves the name
// through the hosts file beside this one (-Djdk.net.hosts.file) and trusts the server's own CA
// through javax.net.ssl.trustStore, set before the app builds its first HTTP client.
package cn.valvotix.app

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

object UpdateServer {
    private const val DIRECTORY = "/downloads/android/website/"

    val server = MockWebServer()

    init {
        val authority = HeldCertificate.Builder().certificateAuthority(0).build()
        val host = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").signedBy(authority).build()
        val trustStore = File.createTempFile("updates-ca", ".p12").apply { deleteOnExit() }
        trustStore.outputStream().use {
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("updates-ca", authority.certificate)
            }.store(it, "updates".toCharArray())
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "updates")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val certificates = HandshakeCertificates.Builder().heldCertificate(host, authority.certificate).build()
        server.useHttps(certificates.sslSocketFactory(), false)
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    /** Serves the files of [folder] from now on; a missing file is 404. */
    fun serve(folder: File) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                val file = File(folder, path.removePrefix(DIRECTORY))
                return if (request.method == "GET" && path.startsWith(DIRECTORY) && file.parentFile == folder && file.isFile) {
                    MockResponse().setBody(Buffer().write(file.readBytes()))
                } else {
                    MockResponse().setResponseCode(404)
                }
            }
        }
    }
}
