/*
 * Holds the helpers the tests share and one runnable start that serves the stubs/config-server
 * folder and prints what the screen ends up showing. startApp serves a folder and builds
 * MainActivity through Robolectric's setup; idleUntil then pumps the main looper, and
 * shownFragment and shownUrl read what the frame_layout container displays.
 */
package com.caltevan.dompettogel

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.caltevan.dompettogel.stubs.ConfigServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The start: serves stubs/config-server, starts MainActivity and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = startApp(File("stubs/config-server"))
        // Waits for a loaded page and a Coroutine log, then runs 10 more passes so that a later
        // dialog can appear.
        idleUntil { activity.shownUrl() != null && ShadowLog.getLogsForTag("Coroutine").isNotEmpty() }
        idleUntil(10)
        val navigation = activity.binding!!.bottomNavigationView
        System.getProperty("tab")?.let {
            // The tab property holds an id name; getIdentifier returns 0 for an unknown name.
            navigation.selectedItemId = activity.resources.getIdentifier(it, "id", activity.packageName)
            idleUntil(1)
        }
        println("Shown: ${activity.shownFragment()?.javaClass?.simpleName} at ${activity.shownUrl()}")
        // Tabs are printed in menu order, with the selected one in brackets.
        println("Tabs: " + (0 until navigation.menu.size()).map { navigation.menu.getItem(it) }
            .joinToString(" | ") { if (it.itemId == navigation.selectedItemId) "[${it.title}]" else "${it.title}" })
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.run {
            println("Dialog: ${findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text}")
            println("        ${findViewById<TextView>(android.R.id.message)!!.text}")
        }
    }
}

fun startApp(folder: File): MainActivity {
    // ConfigServer keeps one server per JVM and swaps only its folder, so each call points every
    // https request at this folder.
    ConfigServer.serve(folder)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper, which the app's coroutines post to, until done or tries run out. */
fun idleUntil(tries: Int = 250, done: () -> Boolean = { false }) {
    // Each try idles the looper, checks done and sleeps 20 ms, so the default 250 tries wait about
    // 5 s; running out returns silently and leaves the asserts to the callers.
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
}

fun MainActivity.shownFragment() = supportFragmentManager.findFragmentById(R.id.frame_layout)

/**
 * Null when no fragment is shown, when its view is not a WebView, or when nothing has loaded yet.
 */
fun MainActivity.shownUrl() = (shownFragment()?.view as? WebView)?.let { shadowOf(it).lastLoadedUrl }
