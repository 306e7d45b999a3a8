package com.melvoza.screwcast

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat.Builder
import androidx.core.view.WindowInsetsCompat.Type
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CastSite
import stubs.RokuPlayers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The space and the & force real URL encoding in the screwcast uri, so
     * castsTheLinkToTheLinkedRoku can check that the site gets the link back unchanged.
     */
    private val link = "https://video.example/a b.mp4?x=1&y=2"

    private fun linkRoku() = prefs().edit().putString("rokuName", "Den").putString("rokuIp", "127.0.0.2").commit()

    /**
     * The link goes in encoded, e.g. the space becomes + and each & becomes %26, so it stays one
     * query value.
     */
    private fun cast() = open(Intent(Intent.ACTION_VIEW, Uri.parse("screwcast://c?url=" + URLEncoder.encode(link, "UTF-8"))))

    /**
     * isShown is false when the view or any of its ancestors is not visible.
     */
    private fun MainActivity.shows(id: Int) = findViewById<View>(id).isShown

    @Test
    fun opensWithTheRokuLinkedBefore() {
        linkRoku()
        val app = open()
        assertTrue(app.shows(R.id.normalUI) && !app.shows(R.id.castOverlay))
        assertEquals("Connected to Den", app.status())
        // toInt turns the opaque ARGB literal, a Long in Kotlin, into the signed Int that
        // currentTextColor returns.
        assertEquals(0xFF00E676.toInt(), app.findViewById<TextView>(R.id.statusText).currentTextColor)
        val main = app.findViewById<View>(R.id.main)
        val bars = Insets.of(1, 2, 3, 4)
        // Sends system-bar insets of 1, 2, 3 and 4 to the root view, which must turn them into
        // padding of the same sizes.
        ViewCompat.dispatchApplyWindowInsets(main, Builder().setInsets(Type.systemBars(), bars).build())
        assertEquals(bars, Insets.of(main.paddingLeft, main.paddingTop, main.paddingRight, main.paddingBottom))
    }

    @Test
    fun returnToSiteOpensTheSite() {
        val app = open()
        app.findViewById<View>(R.id.returnToSite).performClick()
        val started = shadowOf(app).nextStartedActivity
        // Comparing one Pair checks both the action and the uri, the default of Settings.site.
        assertEquals(Intent.ACTION_VIEW to "https://castsite.example", started.action to started.dataString)
    }

    @Test
    fun linksTheRokuChosenFromThoseFound() = RokuPlayers("Den", "Attic").use { players ->
        val app = open()
        val dialog = app.find()
        assertEquals("Choose a Roku", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The adapter's order is not assumed, so the names are compared as a set.
        val names = (0 until dialog.listView.count).map { dialog.listView.adapter.getItem(it) }
        assertEquals(setOf("Den", "Attic"), names.toSet())
        // Attic is the second name, so RokuPlayers serves it on 127.0.0.3.
        dialog.listView.performItemClick(null, names.indexOf("Attic"), 0)
        assertTrue(waitFor { app.status() == "Connected to Attic" })
        assertEquals("Attic" to "127.0.0.3", prefs().getString("rokuName", null) to prefs().getString("rokuIp", null))
        // substringBefore keeps the address part of each launch, so exactly one launch must reach
        // the chosen player.
        assertEquals(listOf("127.0.0.3"), players.launches.map { it.substringBefore(' ') })
    }

    @Test
    fun linksTheRokuChosenThoughItRefusesTheLaunch() {
        val app = open()
        // use closes the players as soon as the dialog returns, so the launch after the click
        // finds no server, yet linking must still succeed.
        RokuPlayers("Den").use { app.find() }.listView.performItemClick(null, 0, 0)
        assertTrue(waitFor { app.status() == "Connected to Den" })
    }

    @Test
    fun saysSoWhenNoRokuAnswers() {
        val app = open()
        app.findViewById<View>(R.id.findButton).performClick()
        assertEquals("Searching...", app.status())
        // With no RokuPlayers, nothing answers the search, so it must end within waitFor's 15
        // seconds.
        assertTrue(waitFor { app.status() == "No Roku Found" })
    }

    // On choosing a Roku, shown only for a newer version
    @Test
    fun updateNotice() = RokuPlayers("Den").use {
        for (version in listOf(Version.APP_VERSION + 1, Version.APP_VERSION)) CastSite(Settings.site, version).use {
            val app = open()
            app.find().listView.performItemClick(null, 0, 0)
            // For the equal version waitFor gives false after 2 seconds, which matches the
            // expected false and keeps that pass short.
            assertEquals(version > Version.APP_VERSION, waitFor(2) { app.status() == "Update Available" })
        }
    }

    @Test
    fun castsTheLinkToTheLinkedRoku() = RokuPlayers("Den").use { player ->
        CastSite(Settings.site, 1).use { site ->
            linkRoku()
            val app = cast()
            assertTrue(app.shows(R.id.castOverlay) && !app.shows(R.id.normalUI))
            assertTrue(waitFor { player.launches.isNotEmpty() })
            assertEquals(link, site.url)
        }
    }

    @Test
    fun closesTheOverlayWithNoRokuLinked() {
        val app = cast()
        assertTrue(waitFor { app.status() == "No Roku Linked" })
        assertTrue(app.shows(R.id.normalUI) && !app.shows(R.id.castOverlay))
    }

    // With the site down, then with the Roku off
    @Test
    fun saysSoWhenTheCastFails() {
        linkRoku()
        for (up in listOf(false, true)) (if (up) CastSite(Settings.site, 1) else null).use {
            val app = cast()
            assertTrue(waitFor { app.status() == "Cast failed" })
        }
    }
}
