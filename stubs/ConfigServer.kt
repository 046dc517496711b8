// Stand-in for the app's servers, which can't be reached here: it serves a folder's files on
// 127.0.0.1 (a missing one is a 404) and routes every https URL of the JVM to it by its path.
package com.caltevan.dompettogel.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler

object ConfigServer {
    // A JVM takes one URLStreamHandlerFactory, so the folder and port outlive Robolectric's sandboxes.
    private const val ROOT = "configserver.root"
    private const val PORT = "configserver.port"

    fun serve(folder: File) {
        System.setProperty(ROOT, folder.absolutePath)
        if (System.getProperty(PORT) != null) return
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val file = File(System.getProperty(ROOT), exchange.requestURI.path)
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        System.setProperty(PORT, server.address.port.toString())
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL) =
                    URL("http", "127.0.0.1", System.getProperty(PORT).toInt(), url.file).openConnection()
            }
        }
    }
}
