/*
 * Loads four page URLs from a JSON config on a server, falling back to the last copy cached in
 * SharedPreferences, then sets up bottom navigation and shows the home fragment with the first
 * URL. The config fetch and a version check run in separate coroutines on one IO scope, which
 * onDestroy cancels. UI work is moved onto Main. webConfig is the state they share: it is written
 * when the config arrives and read by the navigation listener. The version check compares the
 * server's dotted version with the build's version name and shows a blocking dialog that opens a
 * download link.
 */
package com.caltevan.dompettogel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.caltevan.dompettogel.databinding.ActivityMainBinding
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other use, so later !! accesses rely on onCreate having run
     * first.
     */
    var binding: ActivityMainBinding? = null
    /**
     * Stays null until a config arrives; until then, navigation taps show nothing.
     */
    private var webConfig: WebConfig? = null
    /**
     * This scope is not tied to the lifecycle, which is why onDestroy must cancel it.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    companion object {
        private const val CONFIG_URL = "https://config.example/apk/config/config.json"
        private const val APK_URL = "https://downloads.example/apk/app.apk"
        private const val versiApp = BuildConfig.VERSION_NAME

        private const val VERSION_URL = "https://config.example/apk/version.txt"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("VersionCheck", "BuildConfig.VERSION_NAME: ${BuildConfig.VERSION_NAME}")
        Log.d("VersionCheck", "BuildConfig.VERSION_CODE: ${BuildConfig.VERSION_CODE}")
        Log.d("VersionCheck", "BuildConfig.APPLICATION_ID: ${BuildConfig.APPLICATION_ID}")
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        disableTooltip(binding!!.bottomNavigationView)

        binding?.progressBar?.visibility = View.GONE

        // If both the server and the cache fail, the callback never runs, so the spinner stays up
        // and no fragment is shown.
        showLoading(true)

        // The navigation listener is attached only here, after webConfig is set, so taps cannot
        // arrive before there is a config.
        fetchAndCacheConfig { config ->
            setupBottomNavigation()
            replaceFragment(HomeFragment.newInstance(config.moneysite)) // Fragment pertama ditampilkan
            showLoading(false)
        }

        // Runs alongside the config fetch; neither waits for the other.
        checkForUpdates()
    }

    override fun onDestroy() {
        // withContext checks for cancellation before it switches threads, so no Main block starts
        // after this. A network read that is already blocking is not interrupted.
        coroutineScope.cancel()
        super.onDestroy()
    }

    private fun setupBottomNavigation() {
        // Returning true marks the tapped item as selected. Tapping the current item again
        // rebuilds its fragment.
        binding!!.bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.home -> webConfig?.let { replaceFragment(HomeFragment.newInstance(it.moneysite)) }
                R.id.jp -> webConfig?.let { replaceFragment(JPFragment.newInstance(it.jp)) }
                R.id.lc -> webConfig?.let { replaceFragment(LCFragment.newInstance(it.livechat)) }
                R.id.rtp -> webConfig?.let { replaceFragment(RTPFragment.newInstance(it.rtp)) }
            }
            return@setOnItemSelectedListener true
        }
    }

    private fun fetchAndCacheConfig(onConfigFetched: (WebConfig) -> Unit) {
        coroutineScope.launch {
            // Coba mengambil data dari server terlebih dahulu
            var config = fetchConfigFromServer()

            // Jika gagal, coba menggunakan cache
            if (config == null) {
                // The cache holds only text that parsed earlier, because it is written after
                // parseConfig succeeds.
                config = loadCachedConfig()
            }

            // Jika berhasil mendapatkan data, eksekusi callback
            config?.let {
                // webConfig is set on the main thread before the callback, so the listener
                // installed by the callback sees it.
                withContext(Dispatchers.Main) {
                    webConfig = it
                    onConfigFetched(it)
                }
            }
        }
    }

    private suspend fun fetchConfigFromServer(): WebConfig? {
        return withContext(Dispatchers.IO) {
            try {
                // Mengambil data dari server
                val url = URL(CONFIG_URL)
                val connection = url.openConnection()
                val inputStream = connection.getInputStream()
                // use closes the stream after the whole body has been read into one string.
                val jsonConfig = inputStream.bufferedReader().use { it.readText() }

                // Only a config that parses is cached
                val config = parseConfig(jsonConfig)

                // Cache data yang diperoleh
                withContext(Dispatchers.Main) {
                    getSharedPreferences("AppConfig", MODE_PRIVATE)
                        .edit()
                        .putString("config", jsonConfig)
                        .apply()
                }

                return@withContext config
            } catch (e: Exception) {
                // Any failure here, whether network, malformed JSON or a missing key, becomes
                // null, so the caller tries the cache.
                null
            }
        }
    }

    private fun loadCachedConfig(): WebConfig? {
        // Load data dari cache
        val cachedJson = getSharedPreferences("AppConfig", MODE_PRIVATE)
            .getString("config", null)
        return cachedJson?.let { parseConfig(it) }
    }

    private fun parseConfig(jsonConfig: String): WebConfig {
        // getString throws when a key is absent, so all four keys are required.
        val jsonObject = JSONObject(jsonConfig)
        return WebConfig(
            moneysite = jsonObject.getString("moneysite"),
            livechat = jsonObject.getString("livechat"),
            rtp = jsonObject.getString("rtp"),
            jp = jsonObject.getString("jp")
        )
    }

    private fun showLoading(show: Boolean) {
        binding?.apply {
            // While loading, the navigation is hidden so it cannot be tapped before a config
            // exists.
            progressBar?.visibility = if (show) View.VISIBLE else View.GONE
            bottomNavigationView.visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    private fun checkForUpdates() {
        coroutineScope.launch {
            try {
                // Ambil nomor versi terbaru dari server
                val latestVersion = withContext(Dispatchers.IO) {
                    val url = URL(VERSION_URL)
                    val connection = url.openConnection()
                    val reader = BufferedReader(InputStreamReader(connection.getInputStream()))
                    // Only the first line is used. An empty body gives null, which skips the
                    // update prompt.
                    reader.use { it.readLine() }  // Misalnya "1.1"
                }

                // Logcat untuk memantau nomor versi terbaru
                Log.d("Coroutine", "Latest version number: $latestVersion")


                // Cek apakah versi di server lebih baru
                if (latestVersion != null && isUpdateAvailable(latestVersion)) {
                    withContext(Dispatchers.Main) {
                        showUpdateNotification()
                    }
                }
            } catch (e: Exception) {
                // Tangani error jika gagal mengambil data dari server
                Log.e("MainActivity", "Error fetching version number", e)
            }
        }
    }

    fun showUpdateNotification() {
        Log.d("MainActivity", "Showing update notification")
        // Because it is not cancelable, back and outside taps cannot dismiss it. Only the Update
        // button closes it.
        val alertDialog = AlertDialog.Builder(this)
            .setTitle("Versi terbaru tersedia!")
            .setMessage("Update aplikasi untuk menghindari error dalam aplikasi!")
            .setPositiveButton("Update") { _, _ ->
                // Tindakan jika tombol Update ditekan
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(APK_URL))
                startActivity(intent)
            }
            .setCancelable(false)
            .create()

        alertDialog.show()
    }

    private fun isUpdateAvailable(latestVersion: String): Boolean {
        return try {
            Log.d("VersionCheck", "Comparing current version $versiApp with latest version $latestVersion")

            // Parts that are not numbers count as 0, so "1.2a" becomes [1, 0].
            val currentVersionParts = versiApp.split(".").map { it.toIntOrNull() ?: 0 }
            val latestVersionParts = latestVersion.split(".").map { it.toIntOrNull() ?: 0 }

            // Loop through each part of the version number to compare
            for (i in 0 until maxOf(currentVersionParts.size, latestVersionParts.size)) {
                val currentPart = currentVersionParts.getOrElse(i) { 0 }
                val latestPart = latestVersionParts.getOrElse(i) { 0 }

                if (currentPart < latestPart) {
                    return true
                } else if (currentPart > latestPart) {
                    return false
                }
            }

            // Equal versions mean no update.
            false
        } catch (e: Exception) {
            Log.e("MainActivity", "Error comparing versions: ${e.message}")
            false
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frame_layout, fragment)
        // Allows the commit after state is saved, for example when the config callback arrives
        // while the activity is in the background. Such a change may not survive a restore.
        fragmentTransaction.commitAllowingStateLoss()
    }

    fun disableTooltip(bottomNavigationView: BottomNavigationView) {
        // Takes the first child to be the container of item views. If it is not a ViewGroup,
        // nothing is changed.
        val content = bottomNavigationView.getChildAt(0)

        if (content is ViewGroup) {
            for (i in 0 until content.childCount) {
                val view = content.getChildAt(i)
                // Disable long click to prevent tooltips
                view.setOnLongClickListener { true } // Prevent long press
                view.isHapticFeedbackEnabled = false // Remove haptic feedback on long press
            }
        }
    }

}
