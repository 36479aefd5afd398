/*
 * Reports an incoming caller's number to the ChefPos register and keeps a local history of each
 * attempt, with all settings and state held in one private SharedPreferences file. report
 * normalizes and deduplicates the number on the caller's thread. On a worker thread it then checks
 * the license, flushes queued rings and calls deliver, which walks the routes chosen by routes and
 * posts through postLan or postCloud into post. Failed rings go into the "pending" JSON array via
 * enqueue, and every outcome is written to the "recent" array by addRecent. The read-modify-write
 * steps on these arrays and on the dedupe keys run inside synchronized(this), so concurrent
 * reports do not lose entries.
 */
package net.cyrivia.chefpos_caller

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * ChefPos'a arayan bildirimi gönderir. İki yol vardır:
 *  • LAN: cihaz jetonuyla ana kasanın /caller/ring adresine.
 *  • İnternet: Bulut röle kanalına, Bearer jetonuyla /api/v1/relay/messages üzerinden.
 *
 * Yollar "connMode" seçimine göre sırayla denenir. Teslim hata verirse bildirim
 * yerel kuyruğa (pending) alınır ve sonraki bildirimde yeniden denenir.
 * Son 30 bildirim "recent" listesinde tutulur.
 */
object RingReporter {
    private const val TAG = "ChefPosCaller"
    private const val PREFS = "chefpos_caller"
    /**
     * A repeat of the same canonical number within 20 seconds of the last accepted one is dropped
     * unless forced.
     */
    private const val DEDUPE_MS = 20_000L
    private const val PENDING_MAX = 20
    /**
     * Queued rings older than one hour (60 × 60,000 ms) are discarded on flush instead of being
     * resent.
     */
    private const val PENDING_MAX_AGE_MS = 60 * 60_000L
    private const val RECENT_MAX = 30

    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** LAN yolu için yeterli (host+token) mı. Cloud ayrı kontrol edilir. */
    fun isConfigured(ctx: Context): Boolean {
        // Both "host" and "token" must be non-empty; a missing key and an empty string are treated
        // the same.
        val p = prefs(ctx)
        return p.getString("host", null).isNullOrEmpty().not() &&
                p.getString("token", null).isNullOrEmpty().not()
    }

    /**
     * Needs both a non-empty relay base URL and a bearer token; deliver clears both when the relay
     * answers 401 or 403, which makes this false afterwards.
     */
    fun cloudLinked(p: SharedPreferences): Boolean =
        p.getString("cloudUrl", null).isNullOrEmpty().not() &&
                p.getString("cloudToken", null).isNullOrEmpty().not()

    private const val LICENSE_LOCKED_HEADER = "X-ChefPos-License-Locked"
    private const val LICENSE_UNTIL_HEADER = "X-ChefPos-License-Until"

    /**
     * Arayan numarasını arka plan thread'inde teslim eder; iş bittiğinde onFinish çağrılır.
     */
    fun report(ctx: Context, rawPhone: String?, source: String, force: Boolean = false, onFinish: (() -> Unit)? = null) {
        // Only digits count for the key, so "+90 (532) 123-45-67" becomes "905321234567"; the
        // trimmed raw text is what gets sent and recorded.
        val raw = rawPhone?.trim().orEmpty()
        val key = raw.filter { it.isDigit() }
        // Kısa parça numara / maske / boş → sessizce yutma (log).
        if (key.length < 3 || !isConfigured(ctx)) {
            if (key.length < 3) Log.i(TAG, "Numara yok/gizli ($source)")
            onFinish?.invoke(); return
        }
        val prefs = prefs(ctx)
        // Kapalıyken yalnızca zorlanan bildirim gönderilir.
        if (!prefs.getBoolean("enabled", true) && !force) { onFinish?.invoke(); return }
        // Keeps the last ten digits so the same number with or without a prefix dedupes together,
        // e.g. "905321234567" becomes "5321234567".
        val canonical = if (key.length > 10) key.takeLast(10) else key
        val now = System.currentTimeMillis()
        // The check and the write of lastKey/lastAt happen under one lock, so two
        // near-simultaneous reports of the same number cannot both pass.
        synchronized(this) {
            if (!force && prefs.getString("lastKey", null) == canonical &&
                now - prefs.getLong("lastAt", 0L) < DEDUPE_MS) { onFinish?.invoke(); return }
            prefs.edit().putString("lastKey", canonical).putLong("lastAt", now).apply()
        }
        val app = ctx.applicationContext
        // When this check fails nothing is sent or queued; the attempt is only recorded in the
        // recent list with TAMPERED_ERROR.
        if (!AppIntegrity.genuine(app)) {
            val result = JSONObject()
                .put("ok", false)
                .put("error", TAMPERED_ERROR)
            addRecent(app, raw, source, result, now)
            onFinish?.invoke(); return
        }
        val id = UUID.randomUUID().toString()
        // Network work runs on a new plain thread, so onFinish is invoked from that thread, not
        // the caller's.
        Thread {
            // Lisans kilitliyse kasadan güncel durum sorulur; hâlâ kilitliyse gönderilmez.
            if (licenseLocked(prefs)) {
                // refreshLicense returns the lock state after asking the register, so a register
                // that now reports unlocked lets the ring continue.
                if (refreshLicense(app)) {
                    val result = JSONObject()
                        .put("ok", false)
                        .put("error", LICENSE_ERROR)
                    addRecent(app, raw, source, result, now)
                    onFinish?.invoke(); return@Thread
                }
            }
            // Older queued rings are sent before the new one.
            flushPendingBlocking(app)
            val result = deliver(app, raw, id, now)
            // Only the new ring is enqueued here; addRecent records it either way, with queued set
            // by deliver on failure.
            if (!result.optBoolean("ok")) enqueue(app, raw, id, now, source)
            addRecent(app, raw, source, result, now)
            onFinish?.invoke()
        }.start()
    }

    const val LICENSE_ERROR = "Ana kasanın lisansı yok — bildirim gönderilmedi"
    const val TAMPERED_ERROR = "Bu uygulama kopyası değiştirilmiş — bildirim gönderilmedi"

    /**
     * Locked if the register flagged it or if a stored expiry in epoch milliseconds has passed; a
     * licUntil of 0 means no expiry. runCatching guards against a value stored under that key with
     * another type.
     */
    fun licenseLocked(prefs: SharedPreferences, nowMs: Long = System.currentTimeMillis()): Boolean {
        val until = runCatching { prefs.getLong("licUntil", 0L) }.getOrDefault(0L)
        return prefs.getBoolean("licLocked", false) || (until > 0L && nowMs >= until)
    }

    fun refreshLicense(ctx: Context): Boolean {
        val prefs = prefs(ctx)
        // A malformed host makes URL construction throw, and the cached state is then returned
        // unchanged.
        val conn = runCatching {
            (URL("http://${prefs.getString("host", "")}:${prefs.getInt("port", 8787)}/health")
                .openConnection() as HttpURLConnection)
        }.getOrNull() ?: return licenseLocked(prefs)
        try {
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            // Reading responseCode forces the request so the headers can be read; the body is not
            // read.
            conn.responseCode
            saveLicense(prefs, conn)
        } catch (e: Exception) {
            Log.w(TAG, "Kasa lisans durumu alınamadı", e)
        } finally {
            conn.disconnect()
        }
        return licenseLocked(prefs)
    }

    private fun saveLicense(prefs: SharedPreferences, conn: HttpURLConnection) {
        // Without the lock header the stored state is left untouched. Only a trimmed "1" means
        // locked, and a missing or non-numeric until header removes licUntil, lifting the expiry
        // check.
        val locked = conn.getHeaderField(LICENSE_LOCKED_HEADER) ?: return
        val until = conn.getHeaderField(LICENSE_UNTIL_HEADER)?.trim()?.toLongOrNull()
        // The first apply is Kotlin's scope function on the editor; the trailing apply() is the
        // one that saves.
        prefs.edit().putBoolean("licLocked", locked.trim() == "1").apply {
            if (until == null) remove("licUntil") else putLong("licUntil", until)
        }.apply()
    }

    /** Saf yol kararı; Android prefs olmadan test edilebilir. */
    fun routes(mode: String?, linked: Boolean): List<String> = when (mode) {
        "LAN" -> listOf("lan")
        "CLOUD" -> if (linked) listOf("cloud") else emptyList()
        else -> if (linked) listOf("cloud", "lan") else listOf("lan")
    }

    /**
     * Bildirimi yollar. Yollar seçim sırasıyla denenir; tükenirse son hata döner.
     */
    private fun deliver(ctx: Context, phone: String, id: String, at: Long): JSONObject {
        val prefs = prefs(ctx)
        var lastError = "İnternet yolu hazır değil"
        var cloudTried = false
        // AUTO with cloud linked tries cloud, then lan; CLOUD without a link yields no routes, so
        // the loop is skipped and the initial lastError is returned. Each route has its own try,
        // so a failure moves on to the next route.
        for (route in routes(prefs.getString("connMode", "AUTO"), cloudLinked(prefs))) try {
            if (route == "cloud") {
                // Hub çevrimdışıysa sıradaki yol denenir.
                if (postCloud(prefs, phone, id, at)) {
                    return JSONObject().put("ok", true).put("route", "cloud")
                }
                cloudTried = true
                continue
            }
            // The LAN response body is returned with ok and route added, so fields such as known
            // and name reach addRecent.
            return postLan(prefs, phone, id, at).put("ok", true).put("route", "lan")
        } catch (e: Exception) {
            // Bulut kimlik doğrulamayı reddettiyse kayıtlı bulut bilgileri silinir.
            if ((e as? RouteFailure)?.auth == true && route == "cloud") {
                prefs.edit().remove("cloudUrl").remove("cloudToken").apply()
            }
            Log.w(TAG, "Bildirim $route yolundan gönderilemedi", e)
            lastError = (if (route == "cloud") "İnternet: " else "Yerel ağ: ") +
                "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}"
        }
        // Bulut mesajı kabul etti ama hub çevrimdışıydı: teslim edilmiş sayılır.
        if (cloudTried) return JSONObject().put("ok", true).put("route", "cloud")
        return JSONObject().put("ok", false).put("queued", true).put("error", lastError)
    }

    private fun postLan(prefs: SharedPreferences, phone: String, id: String, at: Long): JSONObject {
        val url = URL("http://${prefs.getString("host", "")}:${prefs.getInt("port", 8787)}/caller/ring")
        val body = JSONObject().put("phone", phone).put("id", id).put("at", at)
        // Passing prefs lets post store license headers from LAN responses; postCloud omits it, so
        // relay responses never change the license state.
        return post(url, "Device ${prefs.getString("token", "")}", body, 4000, 5000, prefs)
    }

    private fun postCloud(prefs: SharedPreferences, phone: String, id: String, at: Long): Boolean {
        val base = prefs.getString("cloudUrl", "")!!.trimEnd('/')
        val body = JSONObject()
            .put("id", id).put("type", "call")
            .put("payload", JSONObject().put("phone", phone).put("id", id).put("at", at))
        val url = URL("$base/api/v1/relay/messages")
        val resp = post(url, "Bearer ${prefs.getString("cloudToken", "")}", body, 5000, 8000)
        return resp.optJSONObject("hub")?.optBoolean("online") ?: false
    }

    private fun post(
        url: URL, authorization: String, body: JSONObject,
        connectTimeout: Int, readTimeout: Int,
        prefs: SharedPreferences? = null
    ): JSONObject {
        // Non-2xx statuses become RouteFailure; connection and timeout errors propagate as their
        // own exception types, which deliver reports by class name.
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                this.connectTimeout = connectTimeout
                this.readTimeout = readTimeout
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", authorization)
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // License headers are saved for error responses too, since this runs before the status
            // check.
            prefs?.let { saveLicense(it, conn) }
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // The message is the body's "error" field when the body is JSON; otherwise text
                // such as "HTTP 500" is used.
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw RouteFailure(msg.orEmpty().ifEmpty { "HTTP $code" }, code == 401 || code == 403)
            }
            // An empty successful body becomes an empty object, so callers can still add fields to
            // it.
            return JSONObject(text.ifEmpty { "{}" })
        } finally {
            conn.disconnect()
        }
    }

    /** Kasanın reddettiği (HTTP hata cevabı) gönderim — ağ/zaman aşımı değil. */
    class RouteFailure(message: String, val auth: Boolean = false) : Exception(message)

    /** Başarısız zili yerel kuyruğa ekler (sınırlı; aynı id'li eski kayıt çıkarılır). */
    private fun enqueue(ctx: Context, phone: String, id: String, at: Long, source: String) {
        synchronized(this) {
            val prefs = prefs(ctx)
            // A corrupt stored value is replaced by an empty array rather than failing.
            val arr = runCatching { JSONArray(prefs.getString("pending", "[]")) }.getOrElse { JSONArray() }
            val kept = JSONArray()
            for (i in 0 until arr.length())
                // Dropping any entry with the same id keeps a ring that fails again during a flush
                // from appearing twice.
                arr.optJSONObject(i)?.takeIf { it.optString("id") != id }?.let { kept.put(it) }
            kept.put(JSONObject().put("phone", phone).put("id", id).put("at", at).put("source", source))
            // Trims from the front, so with 20 entries already kept the oldest is dropped to make
            // room.
            while (kept.length() > PENDING_MAX) kept.remove(0)
            prefs.edit().putString("pending", kept.toString()).apply()
        }
    }

    /** Kuyruktaki zilleri boşaltır (arka plan thread'inde çağrılır). */
    fun flushPendingBlocking(ctx: Context): Int {
        val prefs = prefs(ctx)
        // While locked nothing is sent and the queue is left intact.
        if (licenseLocked(prefs)) return pendingCount(ctx)
        val items = synchronized(this) {
            val arr = runCatching { JSONArray(prefs.getString("pending", "[]")) }.getOrElse { JSONArray() }
            // Clearing the stored queue inside the lock before sending means rings enqueued during
            // the flush, including retries of these items, are kept rather than overwritten by a
            // later write of this snapshot.
            prefs.edit().putString("pending", "[]").apply()  // yeni eklenenleri ezmemek için hemen sıfırla
            arr
        }
        val now = System.currentTimeMillis()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optString("id")
            val phone = item.optString("phone")
            val at = item.optLong("at")
            // Uses the ring's original time, which is also passed to deliver so the register sees
            // when the call came in.
            if (now - at > PENDING_MAX_AGE_MS) continue  // bir saatten eski zil atılır
            val result = deliver(ctx, phone, id, at)
            // Successful retries are recorded in recent under their original time; failures go
            // back into the queue.
            if (result.optBoolean("ok")) addRecent(ctx, phone, item.optString("source"), result, at)
            else enqueue(ctx, phone, id, at, item.optString("source"))
        }
        // The count after the flush includes items re-enqueued during it.
        return pendingCount(ctx)
    }

    fun pendingCount(ctx: Context): Int = runCatching {
        JSONArray(prefs(ctx).getString("pending", "[]")).length()
    }.getOrDefault(0)

    private fun addRecent(
        ctx: Context, phone: String, source: String, result: JSONObject, at: Long
    ) {
        synchronized(this) {
            val prefs = prefs(ctx)
            val arr = runCatching { JSONArray(prefs.getString("recent", "[]")) }.getOrElse { JSONArray() }
            val next = JSONArray()
            next.put(
                JSONObject()
                    .put("phone", phone)
                    .put("source", source)
                    .put("at", at)
                    .put("ok", result.optBoolean("ok"))
                    .put("known", result.optBoolean("known"))
                    .put("name", result.optString("name", ""))
                    .put("error", result.optString("error", ""))
                    .put("route", result.optString("route", ""))
                    .put("queued", result.optBoolean("queued"))
            )
            // The new entry goes first and at most 29 old ones follow, so the list holds at most
            // 30 entries, newest first.
            for (i in 0 until minOf(arr.length(), RECENT_MAX - 1)) next.put(arr.get(i))
            prefs.edit().putString("recent", next.toString()).apply()
        }
    }
}
