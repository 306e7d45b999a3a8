/*
 * Runs the app's single screen. On launch it shows any Roku saved in the "SCREWCAST" preferences.
 * An incoming link's url query parameter is forwarded through SetCast, and then the saved Roku's
 * channel is launched. A button searches the network and lets the user pick a device. The picker
 * writes rokuName and rokuIp, and the link path reads rokuIp, so a device must be picked before
 * links can cast. Network calls run on plain background threads, and every view change is posted
 * back through runOnUiThread.
 */
package com.melvoza.screwcast

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content is drawn behind the system bars here, which is why the insets listener at the
        // end pads the root view.
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        val findButton = findViewById<Button>(R.id.findButton)
        val statusText = findViewById<TextView>(R.id.statusText)
        val normalUI = findViewById<LinearLayout>(R.id.normalUI)
        val castOverlay = findViewById<FrameLayout>(R.id.castOverlay)


        val prefs = getSharedPreferences("SCREWCAST", MODE_PRIVATE)
        val savedRokuName = prefs.getString("rokuName", null)
        val savedRokuIp = prefs.getString("rokuIp", null)

        // The picker writes both keys together, so the status turns green only when a complete
        // saved pair exists.
        if (savedRokuName != null && savedRokuIp != null) {
            statusText.text = "Connected to $savedRokuName"
            statusText.setTextColor(0xFF00E676.toInt())
        }

        val data = intent?.data

        // Any data URI switches to the overlay before the url parameter is checked, and the worker
        // starts only when that parameter is present.
        if (data != null) {
            val sharedUrl = data.getQueryParameter("url")
            normalUI.visibility = View.GONE
            castOverlay.visibility = View.VISIBLE

            if (sharedUrl != null) {
                Thread {
                    // This is read again on the worker thread and shadows the outer value read at
                    // startup.
                    val savedRokuIp = getSharedPreferences("SCREWCAST", MODE_PRIVATE)
                        .getString("rokuIp", null)

                    if (savedRokuIp == null) {
                        runOnUiThread {
                            castOverlay.visibility = View.GONE
                            normalUI.visibility = View.VISIBLE
                            statusText.text = "No Roku Linked"
                        }
                        return@Thread
                    }

                    // The && short-circuits, so the channel is launched only after SetCast returns
                    // true. runCatching turns any launch exception into failure, so a 200 from
                    // SetCast followed by a refused launch still shows Cast failed.
                    val success = SetCast().send(sharedUrl) && runCatching { RokuLauncher().launch(savedRokuIp) }.isSuccess

                    if (success) {
                        runOnUiThread {
                            moveTaskToBack(true)
                        }
                    } else {
                        runOnUiThread {
                            castOverlay.visibility = View.GONE
                            normalUI.visibility = View.VISIBLE
                            statusText.text = "Cast failed"
                        }
                    }
                }.start()
            }
        }

        // Discovery blocks for at least its 5 second receive timeout, so it runs on its own
        // thread.
        findButton.setOnClickListener {
            statusText.text = "Searching..."

            Thread {
                val rokuList = RokuDiscovery().discover()

                if (rokuList.isNotEmpty()) {
                    runOnUiThread {
                        // The names keep the list's order, so the dialog's which index maps
                        // straight back into rokuList.
                        val names = rokuList.map { it.name }.toTypedArray()

                        AlertDialog.Builder(this)
                            .setTitle("Choose a Roku")
                            .setItems(names) { _, which ->
                                val selected = rokuList[which]
                                val prefs = getSharedPreferences("SCREWCAST", MODE_PRIVATE)

                                // The update check runs independently, and every exception is
                                // swallowed, so a network or JSON failure leaves the status text
                                // unchanged.
                                Thread {
                                    try {
                                        val updateAvailable = UpdateChecker().isUpdateAvailable()
                                        if (updateAvailable) {
                                            runOnUiThread {
                                                statusText.text = "Update Available"
                                            }
                                        }
                                    } catch (_: Exception) { }
                                }.start()

                                // The device is saved before the launch is attempted, so it stays
                                // remembered even if the launch fails.
                                prefs.edit()
                                    .putString("rokuName", selected.name)
                                    .putString("rokuIp", selected.ip)
                                    .apply()

                                Thread {
                                    // runCatching discards any launch error, so the status below
                                    // reads connected whether or not the launch succeeded.
                                    runCatching { RokuLauncher().launch(selected.ip) }

                                    runOnUiThread {
                                        statusText.text = "Connected to ${selected.name}"
                                        statusText.setTextColor(0xFF00E676.toInt())
                                    }
                                }.start()
                            }
                            .setNegativeButton("Cancel", null)
                            .show()
                    }
                } else {
                    // An empty list also comes back when discovery itself fails, because discover
                    // logs the error and returns what it has collected.
                    runOnUiThread {
                        statusText.text = "No Roku Found"
                    }
                }

            }.start()
        }

        findViewById<TextView>(R.id.returnToSite).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://castsite.example"))
            startActivity(intent)
        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }
}
