/*
 * Downloads version.json and compares its integer "version" with the built-in number. Network and
 * parse errors propagate to the caller.
 */
package com.melvoza.screwcast

import java.net.URL
import org.json.JSONObject

class UpdateChecker {

    fun isUpdateAvailable(): Boolean {

        val url = URL(Settings.site + "/screwcast/version.json")
        val response = url.readText()

        val json = JSONObject(response)

        val latestVersion = json.getInt("version")

        // For example, a remote 2 against the built-in 1 gives true, while equal values give
        // false.
        return latestVersion > Version.APP_VERSION
    }
}
