package net.cyrivia.chefpos_caller

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

/**
 * Kopya denetimi: uygulamanın imza sertifikasının SHA-256 özeti yayın sertifikasınınkiyle
 * karşılaştırılır. Tutmazsa RingReporter bildirim göndermez (TAMPERED_ERROR).
 */
object AppIntegrity {
    /** Yayın sertifikasının SHA-256 özeti (hex). Uygulamanın yapımcısına aittir, projede yoktur. */
    private const val RELEASE_CERT_SHA256 = ""

    fun genuine(ctx: Context): Boolean = runCatching {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        info.signingInfo?.apkContentsSigners.orEmpty().any { cert ->
            val digest = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())
            digest.joinToString("") { "%02x".format(it) }.equals(RELEASE_CERT_SHA256, ignoreCase = true)
        }
    }.getOrDefault(false)
}
