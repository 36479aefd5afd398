/*
 * These Robolectric tests check queue delivery against a local RegisterStub, which serves both the
 * LAN ring path and the cloud relay path on one port. register points the preferences at a fresh
 * stub, queue writes pending entries directly, and flush returns a count that the tests read as
 * rings still pending. Every stub reply carries a licence-locked header.
 */
package net.cyrivia.chefpos_caller

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.RegisterStub

/** Kopya denetiminin arkası: kuyruğa konmuş ziller yer tutucu kasaya/röleye teslim edilir. */
@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = RingReporter.prefs(app)
    private val stubs = mutableListOf<RegisterStub>()

    /**
     * Stopping every stub after each test frees the ports they bound.
     */
    @After
    fun stop() = stubs.forEach { it.server.stop(0) }

    /** Yeni bir yer tutucu başlatır; ayarları sıfırlayıp uygulamayı ona yöneltir. */
    private fun register(mode: String, offline: Boolean = false, token: String = "cihaz", cloudToken: String = "bulut") =
        RegisterStub(0, "cihaz", "bulut", offline).also {
            stubs += it
            prefs.edit().clear().putString("host", "127.0.0.1").putInt("port", it.port()).putString("token", token)
                .putString("cloudUrl", "http://127.0.0.1:${it.port()}/").putString("cloudToken", cloudToken)
                .putString("connMode", mode).apply()
        }

    /** Zilleri kuyruğa enqueue'nun yazdığı biçimde koyar. */
    private fun queue(vararg phones: String, at: Long = System.currentTimeMillis()) {
        val pending = JSONArray()
        for (phone in phones) pending.put(JSONObject().put("phone", phone).put("id", "id-$phone").put("at", at).put("source", "call"))
        prefs.edit().putString("pending", pending.toString()).apply()
    }

    private fun flush() = RingReporter.flushPendingBlocking(app)

    private fun latest() = JSONArray(prefs.getString("recent", "[]")).getJSONObject(0)

    @Test
    fun queuedRingReachesRegisterOverLanThenLicenceLockHoldsQueue() {
        val stub = register("LAN")
        queue("05321112233")
        assertEquals(0, flush())
        assertEquals(listOf("05321112233 lan"), stub.rings)
        assertEquals("lan", latest().getString("route"))

        queue("05324445566")
        // After the locked reply, the test expects this second ring to stay queued and never reach
        // the stub.
        assertEquals(1, flush())
        assertEquals(1, stub.rings.size)
        assertTrue(RingReporter.refreshLicense(app))
    }

    @Test
    fun routesFollowConnModeAndCloudAnswers() {
        var stub = register("CLOUD")
        queue("111")
        assertEquals(0, flush())
        assertEquals(listOf("111 cloud"), stub.rings)
        assertEquals("cloud", latest().getString("route"))

        // The offline stub accepts relay messages without ringing, so in AUTO mode the test
        // expects the ring to arrive over LAN instead.
        stub = register("AUTO", offline = true)
        queue("222")
        assertEquals(0, flush())
        assertEquals(listOf("222 lan"), stub.rings)

        register("CLOUD", cloudToken = "eski")
        queue("333")
        // With a wrong cloud token the relay answers 401. The test expects the ring to stay queued
        // and both cloud settings to be removed.
        assertEquals(1, flush())
        assertFalse(prefs.contains("cloudUrl") || prefs.contains("cloudToken"))
    }

    @Test
    fun queueKeepsRefusedRingsDropsOldOnesAndWaitsForLicence() {
        register("LAN", token = "eski")
        // This queues 0532000100 through 0532000120. With the device token refused, none is
        // delivered, and the test expects the oldest to be dropped, leaving 20 that start at
        // 0532000101.
        queue(*Array(21) { "0532000${100 + it}" })
        assertEquals(20, flush())
        assertEquals("0532000101", JSONArray(prefs.getString("pending", "[]")).getJSONObject(0).getString("phone"))

        var stub = register("LAN")
        // The test expects a ring 61 minutes old to be discarded, leaving nothing pending and
        // nothing delivered.
        queue("444", at = System.currentTimeMillis() - 61 * 60_000L)
        assertEquals(0, flush())
        assertEquals(emptyList<String>(), stub.rings)

        stub = register("LAN")
        // The test expects an expired licUntil to hold the ring in the queue without it reaching
        // the stub.
        prefs.edit().putLong("licUntil", System.currentTimeMillis() - 1).apply()
        queue("555")
        assertEquals(1, flush())
        assertEquals(emptyList<String>(), stub.rings)
    }
}
