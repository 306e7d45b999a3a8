/*
 * Holds one discovered Roku's display name and IP address; data class equality compares both
 * fields.
 */
package com.melvoza.screwcast

data class RokuDevice(
    val name: String,
    val ip: String
)
