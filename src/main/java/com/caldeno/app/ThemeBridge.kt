package com.caldeno.app

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ThemeBridge")
class ThemeBridge : Plugin() {

    @PluginMethod
    fun setThemeMode(call: PluginCall) {
        // An absent mode falls back to "auto", and the elvis also covers a null result.
        val mode = call.getString("mode", "auto") ?: "auto"

        // Le changement de thème recrée l'activité : il se fait sur le thread UI
        activity.runOnUiThread {
            (activity as MainActivity).setThemeModeAndSave(mode)
            call.resolve()
        }
    }
}
