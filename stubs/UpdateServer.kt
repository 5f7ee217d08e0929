// Stand-in for the update server https://updates.example, which is not ours to have: it serves the files
// of a folder under /apk/ over HTTPS, with a certificate for updates.example, as an HTTP CONNECT tunnel
// proxy on 127.0.0.1 that the JVM's https.proxyHost and https.proxyPort point at.
package nl.galvinor.app

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class UpdateServer(private val folder: File) : Dispatcher(), Closeable {
    private val server = MockWebServer()

    init {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build()
        val tls = HandshakeCertificates.Builder()
            .heldCertificate(certificate)
            .addTrustedCertificate(certificate.certificate)
            .build()
        server.dispatcher = this
        server.useHttps(tls.sslSocketFactory(), tunnelProxy = true)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory())
    }

    // Each connection opens with a CONNECT, after which the socket turns to TLS.
    override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        val path = request.path.orEmpty()
        val file = File(folder, path.removePrefix("/apk/"))
        if (!path.startsWith("/apk/") || !file.isFile) return MockResponse().setResponseCode(404)
        return MockResponse().setBody(Buffer().write(file.readBytes()))
    }

    override fun close() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        server.shutdown()
    }
}
