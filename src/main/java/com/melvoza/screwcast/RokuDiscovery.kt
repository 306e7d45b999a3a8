/*
 * Finds Roku devices with an SSDP M-SEARCH for the roku:ecp service. For each reply it fetches
 * device-info XML from the reply's LOCATION to read a friendly name. Replies are collected until a
 * receive times out. A failure on one reply is logged and skipped, while a failure in setup or
 * sending ends the search with whatever was already found. Devices are deduplicated by sender IP.
 */
package com.melvoza.screwcast

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

class RokuDiscovery {

    /**
     * This blocks the caller for at least 5 seconds, so it must not run on the main thread.
     */
    fun discover(): List<RokuDevice> {
        val devices = mutableListOf<RokuDevice>()

        try {
            val socket = DatagramSocket()
            // The timeout applies to each receive separately, so a steady stream of replies keeps
            // extending the search.
            socket.soTimeout = 5000

            Log.d("SCREWCAST", "SSDP search sent")

            // MX:3 asks responders to answer within 3 seconds, which falls inside the 5 second
            // receive window.
            val msg = "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST:239.255.255.250:1900\r\n" +
                    "MAN:\"ssdp:discover\"\r\n" +
                    "MX:3\r\n" +
                    "ST:roku:ecp\r\n" +
                    "\r\n"

            // msg.length counts characters, which equals the byte count here because the message
            // is ASCII.
            val sendPacket = DatagramPacket(
                msg.toByteArray(),
                msg.length,
                InetAddress.getByName(Settings.ssdpTarget),
                1900
            )

            socket.send(sendPacket)

            while (true) {
                try {
                    val buffer = ByteArray(4096)
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)

                    val response = String(packet.data, 0, packet.length)
                    Log.d("SCREWCAST", response)

                    val location = response.lines()
                        .firstOrNull { it.startsWith("LOCATION:", true) }
                        ?.replace("LOCATION:", "", true)
                        ?.trim()?.plus("query/device-info")
                    if (location != null) {
                        val url = URL(location)
                        val xml = url.readText()

                        val dbFactory = DocumentBuilderFactory.newInstance()
                        dbFactory.isExpandEntityReferences = false
                        val dBuilder = dbFactory.newDocumentBuilder()
                        val doc = dBuilder.parse(xml.byteInputStream())

                        // If the element is missing, item(0) is null and the resulting exception
                        // is caught below, so that reply is skipped.
                        val friendlyName =
                            doc.getElementsByTagName("friendly-device-name")
                                .item(0)
                                .textContent

                        // The stored IP is the UDP sender's address, not the host named in
                        // LOCATION.
                        val ip = packet.address.hostAddress
                        if (ip != null) {
                            if (devices.none { it.ip == ip }) {
                                devices.add(RokuDevice(friendlyName, ip))
                                Log.d("SCREWCAST", "Found Roku: $friendlyName $ip")
                            }
                        }
                    }

                } catch (e: SocketTimeoutException) {
                    // A timeout is the only normal way out of the loop.
                    socket.close()
                    break
                } catch (e: Exception) {
                    Log.e("SCREWCAST", "Device info failed", e)
                }
            }

        } catch (e: Exception) {
            Log.e("SCREWCAST", "Discovery failed", e)
        }

        return devices
    }
}
