/*
 * Stand-in for the outside servers the app and the module read, for the tests and the start
 * only: www.unicode.org (the Unicode Public index and emoji-test.txt), raw.githubusercontent.com
 * and cdn.jsdelivr.net (the Noto PNGs). An HTTPS file server on this machine that serves the
 * folder it is given, one subfolder per host name, with a plain listing for folder paths. The
 * code's URLs stay as they are: the JVM's jdk.net.hosts.file (stubs/hosts) points those names
 * here, and javax.net.ssl.trustStore holds the certificate the build made for them.
 */
package com.ixnono.sougou.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class HttpsFileServer(private val root: File, port: Int = 443) : AutoCloseable {
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(serverContext())
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.executor = executor
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = URLDecoder.decode(exchange.requestURI.rawPath, Charsets.UTF_8)
        val hostRoot = File(root, host).canonicalFile
        val file = File(hostRoot, path).canonicalFile
        when {
            host.isEmpty() || !file.path.startsWith(hostRoot.path) || !file.exists() -> reply(exchange, 404, "Not found".toByteArray())
            file.isDirectory -> reply(exchange, 200, listing(path, file).toByteArray(), "text/html; charset=utf-8")
            else -> reply(exchange, 200, file.readBytes(), if (file.extension == "png") "image/png" else "text/plain; charset=utf-8")
        }
    }

    private fun listing(path: String, directory: File): String =
        directory.listFiles().orEmpty().sortedBy { it.name }.joinToString(
            separator = "\n",
            prefix = "<html><body><h1>Index of $path</h1>\n",
            postfix = "\n</body></html>\n",
        ) { child ->
            val name = if (child.isDirectory) "${child.name}/" else child.name
            "<a href=\"$name\">$name</a>"
        }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String = "text/plain") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private companion object {
        /** The key pair the build made for the served host names (tools/stub-tls.sh). */
        fun serverContext(): SSLContext {
            val password = System.getProperty("stub.tls.password").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                FileInputStream(System.getProperty("stub.tls.keystore")).use { load(it, password) }
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password) }
                .keyManagers
            return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        }
    }
}
