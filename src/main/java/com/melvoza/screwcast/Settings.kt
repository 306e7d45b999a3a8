package com.melvoza.screwcast

// Where the app connects: JVM system properties, the real addresses by default
object Settings {
    val ssdpTarget: String get() = System.getProperty("screwcast.ssdp", "239.255.255.250")
    val site: String get() = System.getProperty("screwcast.site", "https://castsite.example")
}
