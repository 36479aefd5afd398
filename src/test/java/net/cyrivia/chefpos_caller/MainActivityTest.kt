/*
 * This test drives MainActivity under Robolectric. It fills every field, saves, and checks the
 * preferences RingReporter reads. It then checks the port fallback and that a recorded report
 * appears on a newly built screen.
 */
package net.cyrivia.chefpos_caller

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun savesSettingsAndShowsRecentReports() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val values = mapOf(
            R.id.host to "127.0.0.1", R.id.port to "9000", R.id.token to "cihaz",
            R.id.cloudUrl to "http://127.0.0.1:9001", R.id.cloudToken to "bulut"
        )
        for ((id, text) in values) screen.findViewById<EditText>(id)!!.setText(text)
        // Position 1 in the modes list is LAN, which the assertion below expects as connMode.
        screen.findViewById<Spinner>(R.id.connMode)!!.setSelection(1)
        screen.findViewById<CheckBox>(R.id.enabled)!!.isChecked = false
        screen.findViewById<View>(R.id.save)!!.performClick()

        val prefs = RingReporter.prefs(screen)
        assertEquals(
            listOf("127.0.0.1", "cihaz", "http://127.0.0.1:9001", "bulut", "LAN"),
            listOf("host", "token", "cloudUrl", "cloudToken", "connMode").map { prefs.getString(it, null) }
        )
        assertEquals(9000, prefs.getInt("port", 0))
        assertFalse(prefs.getBoolean("enabled", true))

        // The test expects a port that is not a number to be saved as the 8787 default.
        screen.findViewById<EditText>(R.id.port)!!.setText("yok")
        screen.findViewById<View>(R.id.save)!!.performClick()
        assertEquals(8787, prefs.getInt("port", 0))

        RingReporter.report(screen, "05321112233", "call", force = true)
        // A second activity is built so that its onCreate and onResume show the report recorded
        // after the first screen was set up.
        val shown = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val text = shown.findViewById<TextView>(R.id.recent)!!.text.toString()
        assertTrue(text, text.contains("05321112233 — ${RingReporter.TAMPERED_ERROR}"))
    }
}
