/*
 * Schedules and cancels a single wake-up broadcast to KeepAliveReceiver, 900,000 ms (15 minutes)
 * of elapsed realtime ahead. arm and disarm build the same PendingIntent through pending, so
 * cancel matches whatever arm set. Each alarm fires once.
 */
package com.dradatro.netops

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Schedules the suite keep-alive heartbeat alarm, 15 minutes ahead. */
object KeepAliveController {
    /**
     * The request code, action and target are fixed, so every call yields the same PendingIntent.
     * Rearming therefore replaces the pending alarm instead of adding another.
     */
    fun pending(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 7021,
        Intent(ctx, KeepAliveReceiver::class.java).setAction("com.dradatro.netops.HEARTBEAT"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /** Arms the next heartbeat. Uses exact-while-idle when permitted, inexact otherwise. */
    fun arm(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return try {
            am.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 900_000L,
                pending(ctx)
            )
            true
        } catch (e: Exception) {
            // Inexact fallback, used when the exact alarm is refused. A failure here is swallowed,
            // and false still reports that no exact alarm was set.
            try { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 900_000L, pending(ctx)) } catch (_: Exception) {}
            false
        }
    }

    /** Cancels any pending heartbeat. */
    fun disarm(ctx: Context) = (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(ctx))
}
