/*
 * Posts a video URL as a form field to setcast.php on the configured site and reports whether HTTP
 * 200 came back. Any exception is logged and turned into false.
 */
package com.melvoza.screwcast

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class SetCast {

    fun send(videoUrl: String): Boolean {
        try {
            val url = URL(Settings.site + "/test/setcast.php")

            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true

            // URL-encoding keeps an & or = inside the video URL from splitting the form fields.
            val postData = "url=" + URLEncoder.encode(videoUrl, "UTF-8")
            val writer = OutputStreamWriter(conn.outputStream)

            writer.use {
                writer.write(postData)
                writer.flush()
            }

            val code = conn.responseCode
            conn.disconnect()

            println("SETCAST RESPONSE = $code")

            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // returns false.
            return code == 200

        } catch (e: Exception) {
            Log.e("SCREWCAST", "SetCast failed", e)
            return false
        }
    }
}
