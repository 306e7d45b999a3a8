package com.melvoza.screwcast

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The app's start (see the README): Robolectric opens MainActivity from the launcher, or on a VIEW intent of
// the property uri, and it prints what the screen shows once the app's threads are done
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = System.getProperty("uri")?.let { open(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } ?: open()
        waitFor(3) { false }
        val overlay = app.findViewById<View>(R.id.castOverlay).isShown
        println("status: ${app.status()}\nshown: ${if (overlay) "castOverlay" else "normalUI"}")
    }
}

// Shared with the tests

fun open(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("SCREWCAST", 0)

fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

/** Runs the main looper a task at a time until [done] holds or [seconds] pass */
fun waitFor(seconds: Int = 15, done: () -> Boolean): Boolean {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(seconds * 10) {
        if (done()) return true
        if (looper.isIdle) Thread.sleep(100) else looper.runOneTask()
    }
    return false
}

/** Taps findButton and waits for the dialog of the Rokus found */
fun MainActivity.find(): AlertDialog {
    val before = ShadowDialog.getLatestDialog()
    findViewById<View>(R.id.findButton).performClick()
    waitFor { ShadowDialog.getLatestDialog() !== before }
    return ShadowDialog.getLatestDialog() as AlertDialog
}
