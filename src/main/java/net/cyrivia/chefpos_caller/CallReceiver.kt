/*
 * Whenever a phone-state broadcast reports the ringing state, this receiver passes the caller's
 * number to RingReporter.report with the source "call". Every other state returns at once.
 */
package net.cyrivia.chefpos_caller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/** Telefon çalınca (RINGING) arayan numarasını RingReporter'a iletir. */
class CallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != TelephonyManager.EXTRA_STATE_RINGING) return
        // goAsync keeps the broadcast open after onReceive returns, and the callback given to
        // report calls finish to release it.
        val pending = goAsync()
        @Suppress("DEPRECATION")
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        RingReporter.report(context, number, "call") { pending.finish() }
    }
}
