/*
 * Holds the app's integer version, which UpdateChecker compares against the remote number.
 */
package com.melvoza.screwcast

object Version {
    const val APP_VERSION = 1
}
