/*
 * onCreate loads each setting from RingReporter's preferences into the screen, and the save click
 * writes all of them back. The texts map and the modes list are used for both loading and saving.
 * showRecent rebuilds the pending count and the recent-report list from the same store on every
 * resume and after each save.
 */
package net.cyrivia.chefpos_caller

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray

/** Ayarlar: RingReporter'ın okuduğu ayarları yazar; son bildirimleri ve kuyruğu gösterir. */
class MainActivity : Activity() {
    /**
     * Maps each text field to its preference key. The loading loop in onCreate and the save
     * handler both walk this map, so a key changed here changes both directions.
     */
    private val texts = mapOf(
        R.id.host to "host", R.id.token to "token",
        R.id.cloudUrl to "cloudUrl", R.id.cloudToken to "cloudToken"
    )
    /**
     * The order sets the spinner positions: the stored mode is looked up by its index, and the
     * saved value is the selected item's text.
     */
    private val modes = listOf("AUTO", "LAN", "CLOUD")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val prefs = RingReporter.prefs(this)
        for ((id, key) in texts) findViewById<EditText>(id)!!.setText(prefs.getString(key, ""))
        val port = findViewById<EditText>(R.id.port)!!
        port.setText(prefs.getInt("port", 8787).toString())
        val mode = findViewById<Spinner>(R.id.connMode)!!
        mode.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, modes)
        // A stored mode that is missing or unknown makes indexOf return -1, and coerceAtLeast
        // turns that into position 0, which is AUTO.
        mode.setSelection(modes.indexOf(prefs.getString("connMode", "AUTO")).coerceAtLeast(0))
        val enabled = findViewById<CheckBox>(R.id.enabled)!!
        enabled.isChecked = prefs.getBoolean("enabled", true)
        findViewById<View>(R.id.save)!!.setOnClickListener {
            val edit = prefs.edit()
            for ((id, key) in texts) edit.putString(key, findViewById<EditText>(id)!!.text.toString().trim())
            // Input that is not a number falls back to 8787, so "yok" is saved as 8787.
            edit.putInt("port", port.text.toString().trim().toIntOrNull() ?: 8787)
                .putString("connMode", mode.selectedItem.toString())
                .putBoolean("enabled", enabled.isChecked)
                .apply()
            showRecent()
        }
        // Arayan numarası yalnızca bu izinlerle gelir.
        requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG), 1)
    }

    override fun onResume() {
        super.onResume()
        showRecent()
    }

    private fun showRecent() {
        // If "recent" holds malformed JSON, the screen shows an empty list instead of failing.
        val recent = runCatching { JSONArray(RingReporter.prefs(this).getString("recent", "[]")) }.getOrElse { JSONArray() }
        val lines = (0 until recent.length()).mapNotNull { recent.optJSONObject(it) }.map {
            // For example, {"phone":"0532","ok":true,"route":"lan"} becomes "0532 — lan", while an
            // entry whose ok is false shows its error text after the dash.
            it.optString("phone") + " — " + if (it.optBoolean("ok")) it.optString("route") else it.optString("error")
        }
        findViewById<TextView>(R.id.recent)!!.text =
            (listOf("Bekleyen: ${RingReporter.pendingCount(this)}") + lines).joinToString("\n")
    }
}
