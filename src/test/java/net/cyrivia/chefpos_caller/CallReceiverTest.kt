/*
 * These Robolectric tests check the incoming-call path. ring sends a real phone-state broadcast
 * through CallReceiver, and the second test calls RingReporter.report directly. Both tests judge
 * the outcome only through the "recent" JSON list in RingReporter's preferences, after configure
 * has stored a host and a token.
 */
package net.cyrivia.chefpos_caller

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = RingReporter.prefs(app)

    private fun recent() = JSONArray(prefs.getString("recent", "[]"))

    @Before
    fun configure() {
        prefs.edit().putString("host", "127.0.0.1").putString("token", "cihaz").apply()
    }

    private fun ring(number: String) {
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        )
        // Idling the main looper runs the queued broadcast delivery before the assertions read the
        // preferences.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun incomingCallIsRecordedAsTamperedCopy() {
        ring("0532 111 22 33")
        val entry = recent().getJSONObject(0)
        assertEquals("0532 111 22 33", entry.getString("phone"))
        assertEquals("call", entry.getString("source"))
        assertEquals(RingReporter.TAMPERED_ERROR, entry.getString("error"))
        ring("12")  // gizli numara
        // The test expects the short number to add no entry, so the list still holds only the
        // first call.
        assertEquals(1, recent().length())
    }

    @Test
    fun reportSkipsUnconfiguredDisabledAndRepeatedCalls() {
        prefs.edit().remove("token").apply()
        RingReporter.report(app, "05321112233", "call")
        assertEquals(0, recent().length())

        prefs.edit().putString("token", "cihaz").putBoolean("enabled", false).apply()
        RingReporter.report(app, "05321112233", "call")
        assertEquals(0, recent().length())
        // With force set, the test expects one entry even though enabled is false.
        RingReporter.report(app, "05321112233", "call", force = true)
        assertEquals(1, recent().length())

        // Aynı numara (son 10 hane) 20 sn içinde tekrar bildirilmez, sonra bildirilir.
        prefs.edit().putBoolean("enabled", true).apply()
        // "+90 532 111 22 33" has the digits 905321112233 and the earlier 05321112233 shares its
        // last ten, 5321112233, so the test expects this call to count as a repeat.
        RingReporter.report(app, "+90 532 111 22 33", "call")
        assertEquals(1, recent().length())
        // Moving lastAt back 21 seconds puts the earlier report outside the window, so the same
        // number is expected to be recorded again.
        prefs.edit().putLong("lastAt", System.currentTimeMillis() - 21_000).apply()
        RingReporter.report(app, "+90 532 111 22 33", "call")
        assertEquals(2, recent().length())
    }
}
