// Stand-in for Roku players (devices) on 127.0.0.2, 127.0.0.3, ...: each answers the SSDP search for roku:ecp on
// 127.0.0.1:1900, serves /query/device-info and takes POST /launch/... on port 8060
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class RokuPlayers(vararg names: String) : Closeable {
    private val addresses = names.indices.map { "127.0.0.${it + 2}" }

    /** Each launch taken, as "ADDRESS /launch/..." */
    val launches = CopyOnWriteArrayList<String>()

    private val ssdp = DatagramSocket(InetSocketAddress("127.0.0.1", 1900))

    private val players = names.zip(addresses) { name, address ->
        HttpServer.create(InetSocketAddress(address, 8060), 0).apply {
            createContext("/query/device-info") {
                // Unlike a real Roku, whose device-info reply lists many fields, this one gives
                // only friendly-device-name.
                it.answer("<device-info><friendly-device-name>$name</friendly-device-name></device-info>")
            }
            createContext("/launch/") {
                launches += "$address ${it.requestURI}"
                it.answer("")
            }
            start()
        }
    }

    init {
        thread(isDaemon = true) {
            val buffer = ByteArray(4096)
            while (!ssdp.isClosed) try {
                val search = DatagramPacket(buffer, buffer.size).also { ssdp.receive(it) }
                if ("ST:roku:ecp" !in String(buffer, 0, search.length)) continue
                for (address in addresses) DatagramSocket(InetSocketAddress(address, 0)).use {
                    // A real Roku's reply also carries headers such as USN and Cache-Control; this
                    // one sends only ST and LOCATION.
                    val answer = "HTTP/1.1 200 OK\r\nST: roku:ecp\r\nLOCATION: http://$address:8060/\r\n\r\n".toByteArray()
                    it.send(DatagramPacket(answer, answer.size, search.socketAddress))
                }
            } catch (_: IOException) {
            }
        }
    }

    override fun close() {
        ssdp.close()
        players.forEach { it.stop(0) }
    }
}

fun HttpExchange.answer(body: String) {
    sendResponseHeaders(200, body.length.toLong())
    responseBody.use { it.write(body.toByteArray()) }
}
