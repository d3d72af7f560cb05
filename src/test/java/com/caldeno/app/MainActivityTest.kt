/*
 * Tests MainActivity with its Capacitor bridge: the bundled page and the ThemeBridge plugin, the
 * night mode applied at start from the "themeMode" preference, and a setThemeMode call posted as
 * the page would post it. Night mode is static, process-wide state, so it is reset after each
 * test.
 */
package com.caldeno.app

import android.content.Context.MODE_PRIVATE
import android.content.pm.PackageInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import com.getcapacitor.MessageHandler
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * As a getter, this looks up the preferences of the current application each time it is read.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("agriplus_prefs", MODE_PRIVATE)

    @Before
    fun installWebView() {
        // A WebView package is registered so that code asking for the current WebView package
        // finds one.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0"
        })
    }

    @After
    fun resetNightMode() = AppCompatDelegate.setDefaultNightMode(MODE_NIGHT_FOLLOW_SYSTEM)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun bridgeLoadsTheBundledPageWithThemeBridge() {
        val bridge = start().bridge
        // The local server is asked for the loaded URL with a trailing slash. The page it serves
        // must contain the JavaScript proxy for ThemeBridge.setThemeMode, and the bridge must have
        // the plugin registered.
        val url = shadowOf(bridge.webView).lastLoadedUrl
        val page = bridge.localServer.shouldInterceptRequest(object : WebResourceRequest {
            override fun getUrl() = Uri.parse("$url/") // as the WebView asks for it
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }).data.reader().readText()

        assertTrue(page.contains("Capacitor.nativePromise('ThemeBridge', 'setThemeMode'"))
        assertNotNull(bridge.getPlugin("ThemeBridge"))
    }

    @Test
    fun savedThemeIsAppliedAtStart() {
        // "nuit" gives MODE_NIGHT_YES, "jour" gives MODE_NIGHT_NO, and no saved value gives
        // MODE_NIGHT_FOLLOW_SYSTEM.
        for ((saved, mode) in listOf("nuit" to MODE_NIGHT_YES, "jour" to MODE_NIGHT_NO, null to MODE_NIGHT_FOLLOW_SYSTEM)) {
            // commit() writes synchronously, so the value is stored before the activity reads it.
            // Putting null removes the key.
            prefs.edit().putString("themeMode", saved).commit()
            start()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun pageSwitchesAndSavesTheTheme() {
        val webView = start().bridge.webView
        // This is the message shape the page posts through the bridge's "androidBridge" interface,
        // naming plugin, method and options.
        val androidBridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler

        androidBridge.postMessage(
            """{"callbackId":"1","pluginId":"ThemeBridge","methodName":"setThemeMode","options":{"mode":"nuit"}}"""
        )
        // The plugin call comes back to the main thread through runOnUiThread, so the test idles
        // until the preference appears.
        idleUntil { prefs.getString("themeMode", null) != null }

        assertEquals("nuit", prefs.getString("themeMode", null))
        assertEquals(MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // Night mode is reset before restarting, so MODE_NIGHT_YES afterwards can only come from
        // the saved preference.
        AppCompatDelegate.setDefaultNightMode(MODE_NIGHT_FOLLOW_SYSTEM)
        start()
        assertEquals(MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
