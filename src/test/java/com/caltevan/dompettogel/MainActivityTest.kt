/*
 * Drives MainActivity under Robolectric against files served from a fresh temporary folder, and
 * checks what it shows for server config, cached config, tab choice, lifecycle and version files.
 * Each test writes the files it needs through start, which serves them and builds the activity;
 * idleUntil then runs the main looper until the expected state appears. The AppConfig preferences
 * are read or seeded directly to check caching, and a file that was not written makes the server
 * answer 404.
 */
package com.caltevan.dompettogel

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import kotlin.io.path.createTempDirectory

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Config with all four keys; the tests expect the moneysite URL on the home tab and every
     * other URL on its own tab.
     */
    private val config = """{"moneysite":"https://m.example/","livechat":"https://l.example/","rtp":"https://r.example/","jp":"https://j.example/"}"""

    private fun start(vararg files: Pair<String, String>): MainActivity {
        val folder = createTempDirectory().toFile()
        // Parent folders are created first so nested paths such as CONFIG can be written; with no
        // pairs the folder stays empty and every request gets 404.
        for ((path, text) in files) File(folder, path).apply { parentFile.mkdirs() }.writeText(text)
        return startApp(folder)
    }

    private fun cache() = RuntimeEnvironment.getApplication().getSharedPreferences("AppConfig", Context.MODE_PRIVATE)

    @Test
    fun startShowsHomeFromServerAndCachesConfig() {
        val activity = start(CONFIG to config)
        idleUntil { activity.shownUrl() != null }
        assertTrue(activity.shownFragment() is HomeFragment)
        assertEquals("https://m.example/", activity.shownUrl())
        assertEquals(View.VISIBLE, activity.binding!!.bottomNavigationView.visibility)
        assertEquals(View.GONE, activity.binding!!.progressBar.visibility)
        // The cached string must equal the served text exactly.
        assertEquals(config, cache().getString("config", null))
    }

    @Test
    fun tabsShowTheirFragmentWithTheirUrl() {
        val activity = start(CONFIG to config)
        idleUntil { activity.shownUrl() != null }
        // Home is checked last, so returning to it after the other tabs is covered; one looper
        // pass is enough for each switch.
        for ((tab, fragment, url) in listOf(
            Triple(R.id.jp, JPFragment::class, "https://j.example/"),
            Triple(R.id.lc, LCFragment::class, "https://l.example/"),
            Triple(R.id.rtp, RTPFragment::class, "https://r.example/"),
            Triple(R.id.home, HomeFragment::class, "https://m.example/"),
        )) {
            activity.binding!!.bottomNavigationView.selectedItemId = tab
            idleUntil(1)
            assertTrue(fragment.isInstance(activity.shownFragment()))
            assertEquals(url, activity.shownUrl())
        }
    }

    @Test
    fun offlineUsesCachedConfigElseKeepsLoading() {
        val uncached = start()
        // 50 passes with 20 ms sleeps give the failing fetch about a second; with no cache the
        // progress bar must still show and the tabs stay hidden.
        idleUntil(50)
        assertEquals(View.VISIBLE, uncached.binding!!.progressBar.visibility)
        assertEquals(View.GONE, uncached.binding!!.bottomNavigationView.visibility)

        // commit writes synchronously, so the next activity can read the cached config even though
        // the server still answers 404.
        cache().edit().putString("config", config).commit()
        val cached = start()
        idleUntil { cached.shownUrl() != null }
        assertEquals("https://m.example/", cached.shownUrl())
    }

    @Test
    fun configArrivingAfterLeavingShowsOnReturnNotWhenDestroyed() {
        start(CONFIG to config)
        // left is created, started and stopped, and gone is destroyed right after create; the
        // server still serves the folder from the first start.
        val left = Robolectric.buildActivity(MainActivity::class.java).create().start().stop()
        val gone = Robolectric.buildActivity(MainActivity::class.java).create().destroy().get()
        // left gets its fragment while stopped, and its URL is read only after start and resume.
        idleUntil { left.get().shownFragment() != null }
        assertEquals("https://m.example/", left.start().resume().get().shownUrl())
        idleUntil(25)
        // The destroyed activity must never reveal its tabs, even after 25 more passes.
        assertEquals(View.GONE, gone.binding!!.bottomNavigationView.visibility)
    }

    @Test
    fun longPressOnTabIsConsumedWithoutHapticFeedback() {
        // Child 0 of the BottomNavigationView holds one child per menu item, four here; the test
        // needs no served files.
        val tabs = start().binding!!.bottomNavigationView.getChildAt(0) as ViewGroup
        assertEquals(4, tabs.childCount)
        for (i in 0 until tabs.childCount) {
            assertTrue(tabs.getChildAt(i).performLongClick())
            assertFalse(tabs.getChildAt(i).isHapticFeedbackEnabled)
        }
    }

    @Test
    fun serverConfigThatFailsToParseKeepsTheCachedOne() {
        cache().edit().putString("config", config).commit()
        // This JSON has only moneysite; the test expects it to be rejected, so the cached
        // moneysite stays shown and the cache is not overwritten.
        val activity = start(CONFIG to """{"moneysite":"https://bad.example/"}""")
        idleUntil { activity.shownUrl() != null }
        assertEquals("https://m.example/", activity.shownUrl())
        assertEquals(config, cache().getString("config", null))
    }

    @Test
    fun newerVersionOffersUpdateThatOpensTheApk() {
        // 1.1 is newer than VERSION_NAME 1.0, so an update dialog is expected; it must not be
        // cancelable, and its positive button must start ACTION_VIEW for the APK download.
        val activity = start(VERSION to "1.1")
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(1)
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://downloads.example/apk/app.apk", intent.dataString)
    }

    @Test
    fun updateIsOfferedOnlyForANewerVersion() {
        // Against 1.0, 1.0.1 is newer, 1 counts as equal, 0.9 is older, and v2 and an empty file
        // must offer nothing.
        for ((version, offered) in listOf("1.0.1" to true, "1" to false, "0.9" to false, "v2" to false, "" to false)) {
            // Dialogs are compared by identity with the latest one before this start, so a dialog
            // from an earlier round does not count.
            val before = ShadowDialog.getLatestDialog()
            start(VERSION to version)
            // An empty file is expected to be logged as null; waiting for this log ensures the
            // version was read before the dialog is judged.
            val logged = "Latest version number: ${version.ifEmpty { null }}"
            idleUntil { ShadowLog.getLogsForTag("Coroutine").any { it.msg == logged } }
            idleUntil(10) { ShadowDialog.getLatestDialog() !== before }
            // version serves as the failure message and names the failing case.
            assertEquals(version, offered, ShadowDialog.getLatestDialog() !== before)
        }
    }

    companion object {
        /**
         * Paths under the served folder; the server answers any https request with the file at
         * that request's URL path.
         */
        const val CONFIG = "apk/config/config.json"
        const val VERSION = "apk/version.txt"
    }
}
