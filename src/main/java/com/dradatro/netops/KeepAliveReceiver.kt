package com.dradatro.netops

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The keep-alive heartbeat (and boot): with keep-alive on, re-arms the next heartbeat and revives
 * the guardian when it is not running. With keep-alive off it does nothing.
 */
class KeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "com.dradatro.netops.HEARTBEAT" && intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!ctx.getSharedPreferences("netops", Context.MODE_PRIVATE).getBoolean("keep_alive", false)) return
        KeepAliveController.arm(ctx)
        if (!GuardianHolder.running) {
            ctx.startForegroundService(Intent(ctx, GuardianService::class.java).setAction("com.dradatro.netops.GUARDIAN_START"))
            Telemetry.log("KEEP-ALIVE", "ACT", "Heartbeat: guardian was not running — revived.")
        }
    }
}
