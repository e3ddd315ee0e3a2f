/* Stand-in for the gate server: HTTPS on localhost with the JVM's key and trust stores, requiring
 * a trusted client certificate; POST /attest answers with the hex and the client's subject. */
package org.evtavex.staff.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

object GateServer {
    fun start(handler: (HttpExchange) -> Unit = ::attest): HttpsServer = HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
        httpsConfigurator = object : HttpsConfigurator(SSLContext.getDefault()) {
            override fun configure(params: HttpsParameters) = params.setSSLParameters(sslContext.defaultSSLParameters.apply { needClientAuth = true })
        }
        createContext("/") { it.use(handler) }
        start()
    }

    private fun attest(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/attest") return exchange.sendResponseHeaders(404, -1)
        val hex = exchange.requestBody.readBytes().toString(Charsets.US_ASCII)
        val reply = "witnessed $hex for ${(exchange as HttpsExchange).sslSession.peerPrincipal.name}\n".toByteArray()
        exchange.sendResponseHeaders(200, reply.size.toLong())
        exchange.responseBody.write(reply)
    }
}
