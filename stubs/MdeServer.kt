// Stand-in for the MDE server, which cannot be had here: answers LoginActivity's
// GET /mde/?do=tcpserver over HTTPS on 127.0.0.1 for the logins it is started with,
// and keeps the sessions it opens. The keystore beside it is for localhost.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Collections
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class MdeServer(private val logins: Set<String>, port: Int = 0) {

    private val sessions = Collections.synchronizedSet(mutableSetOf<String>())
    private val menu = """["Wareneingang","Umlagerung","Inventur"]"""

    /** One line per request: modus, parameter and the four config flags. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port get() = server.address.port

    init {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/localhost.p12").inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/mde/") { exchange ->
            val body = answer(exchange.requestURI.rawQuery ?: "").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(query: String): String {
        val params = query.split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val protocol = params["protocol"].orEmpty().split("####")
        val sid = protocol[0]
        val modus = protocol.getOrElse(1) { "" }
        val parameter = protocol.getOrElse(2) { "" }
        val line = "$modus $parameter " + listOf("pdt", "articleid", "stock", "abmeldenfirst")
                .joinToString(" ") { "config_$it=${params["config_$it"]}" }
        println(line)
        requests.add(line)
        return when {
            modus == "Login" && parameter in logins -> {
                val id = UUID.randomUUID().toString().replace("-", "")
                sessions.add(id)
                """{"SessionID":"$id","Menu":$menu}"""
            }
            modus == "Login" -> """{"LogOut":"Benutzer unbekannt"}"""
            modus == "HauptMenu" && sid in sessions -> """{"Menu":$menu}"""
            else -> """{"LogOut":"Sitzung ungültig"}"""
        }
    }
}

/** Starts the stand-in: PORT LOGIN... (logins are 13-digit numbers or names). */
fun main(args: Array<String>) {
    val server = MdeServer(args.drop(1).toSet(), args[0].toInt()).start()
    println("MDE stand-in on https://localhost:${server.port}")
}
