/*
 * Starts a channel on a Roku by sending an empty POST to its ECP launch endpoint on port 8060.
 */
package com.melvoza.screwcast

import java.net.HttpURLConnection
import java.net.URL

class RokuLauncher {

    fun launch(ip: String) {
        val apiUrl =
            "http://$ip:8060/launch/YOUR_CHANNEL_ID" +
                    "?contentId=YOUR_CONTENT_ID" +
                    "&mediaType=movie"

        val url = URL(apiUrl)
        val conn = url.openConnection() as HttpURLConnection

        conn.requestMethod = "POST"
        conn.doOutput = true

        // Reading responseCode sends the request and waits for the reply; the status itself is
        // ignored, so only connection errors reach the caller.
        conn.responseCode

        conn.disconnect()
    }
}
