/*
 * Capacitor bridge activity that registers ThemeBridge and applies the stored day or night mode at
 * startup. setThemeModeAndSave applies a mode and stores it under the same prefs file and key that
 * onCreate reads, so the choice is kept across launches.
 */
package com.caldeno.app

import android.os.Bundle

import androidx.appcompat.app.AppCompatDelegate

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enregistrer le plugin pour parler au WebView
        registerPlugin(ThemeBridge::class.java)

        // The plugin is registered before super.onCreate so the bridge includes it when it is
        // created.
        super.onCreate(savedInstanceState)

        // Appliquer le thème dès le démarrage
        val prefs = getSharedPreferences("agriplus_prefs", MODE_PRIVATE)
        val savedMode = prefs.getString("themeMode", "auto") ?: "auto"
        applyTheme(savedMode)
    }

    fun applyTheme(themeMode: String) {
        // Any value other than "jour" or "nuit", including "auto", follows the system setting.
        when (themeMode) {
            "jour" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "nuit" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    fun setThemeModeAndSave(themeMode: String) {
        applyTheme(themeMode)

        val prefs = getSharedPreferences("agriplus_prefs", MODE_PRIVATE)
        // apply saves the value in the background without blocking the caller.
        prefs.edit().putString("themeMode", themeMode).apply()
    }
}
