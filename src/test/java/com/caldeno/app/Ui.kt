/*
 * Helpers for the Robolectric tests: they run work queued on the main looper, find the latest
 * AlertDialog with its title, text fields and buttons, and walk a view tree to collect its texts.
 * click() and idleUntil() both idle the looper, so callbacks have run before the test checks
 * anything.
 */
package com.caldeno.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * Pre-order walk: each view comes before its children, so texts appear in layout order.
 */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * With no title view, toString() on null gives the string "null", which fails the test's
 * comparison.
 */
fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

fun AlertDialog.inputs() = views(window!!.decorView).filterIsInstance<EditText>()

/**
 * Idling after the click lets the dialog's listener and any toast it posts run.
 */
fun AlertDialog.click(which: Int) {
    getButton(which).performClick()
    idle()
}

/** Idles the main looper until [done] holds, for work that other threads hand back to it. */
fun idleUntil(done: () -> Boolean) {
    // The loop is capped at ten seconds so that a result that never arrives fails with "timed out"
    // instead of hanging the test.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
        idle()
    }
}
