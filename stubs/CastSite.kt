// Stand-in for the cast web site (the maker's server) at [base]: POST /test/setcast.php keeps the form field url,
// GET /screwcast/version.json serves [version] as the newest.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

class CastSite(base: String, version: Int) : Closeable {
    /** The link last cast */
    @Volatile
    var url: String? = null

    private val server = URI(base).let { HttpServer.create(InetSocketAddress(it.host, it.port), 0) }.apply {
        createContext("/test/setcast.php") {
            val form = it.requestBody.reader().readText()
            url = URLDecoder.decode(form.substringAfter("url=").substringBefore('&'), "UTF-8")
            it.answer("OK")
        }
        createContext("/screwcast/version.json") { it.answer("{\"version\": $version}") }
        start()
    }

    override fun close() = server.stop(0)
}
