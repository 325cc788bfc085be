/*
 * Runs a foreground service whose single worker thread calls tick in a loop. It sleeps 3 s between
 * ticks while the screen is interactive and 15 s otherwise, until onDestroy interrupts it. Each
 * tick needs the privileged service from ShizukuManager; without it the tick logs one warning and
 * returns. With it, a tick does the post-reboot taint read when that was pending at start, then
 * applies the WATCH preferences in order: Wi-Fi back on, mobile data back on, an LTE lock when the
 * RAT changes away from LTE, and repairs when the link is down. GuardianHolder.running mirrors
 * whether the service is alive, which lets KeepAliveReceiver revive it.
 */
package com.dradatro.netops

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager

/**
 * The background guardian: a foreground service that polls the link (every 3 s, every 15 s while
 * the screen is off) and acts on the WATCH switches through the privileged service.
 */
class GuardianService : Service() {

    /**
     * The single polling thread. Non-null means a loop already runs, so a repeated start command
     * does not spawn a second one.
     */
    private var worker: Thread? = null
    /**
     * The RAT seen on the previous tick. The LTE lock fires only on a change, so a phone that
     * stays on a non-LTE RAT gets one lock attempt rather than one per tick.
     */
    private var lastRat: String? = null
    /**
     * Set after the first tick without the service and cleared once the service is back, so each
     * loss of Shizuku is warned about once.
     */
    private var shizukuWarned = false
    /** SEC's auto-repair asks for a taint re-check after the reboot: done once per guardian start. */
    private var taintRecheck = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel and the foreground notification are set up on every start command. Only the
        // worker creation below is guarded.
        nm.createNotificationChannel(NotificationChannel("guardian", "Guardian", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "guardian")
            .setSmallIcon(R.drawable.ic_stat_netops)
            .setContentTitle("NetOps Guardian")
            .setContentText("Watching the link; auto-repair per the WATCH switches.")
            .setOngoing(true).build())
        GuardianHolder.running = true
        if (worker == null) {
            // The pending flag is read only when a new worker starts, so a start command that
            // reaches a running guardian does not repeat the recheck.
            taintRecheck = getSharedPreferences("netops", MODE_PRIVATE).getBoolean("taint_recheck_pending", false)
            worker = Thread { watch() }.apply { start() }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // The interrupt wakes the worker from its sleep and ends the loop through the caught
        // InterruptedException. The reference is then dropped so a later start creates a fresh
        // thread.
        worker?.interrupt()
        worker = null
        GuardianHolder.running = false
        Telemetry.log("GUARDIAN", "INFO", "Guardian service ended.")
        super.onDestroy()
    }

    private fun watch() {
        Telemetry.log("GUARDIAN", "INFO", "Guardian watching the link.")
        try {
            while (!Thread.currentThread().isInterrupted) {
                // A failing tick is logged and the loop carries on, so one bad command does not
                // stop the guardian.
                try { tick() } catch (e: Exception) { Telemetry.log("GUARDIAN", "WARN", "Guardian tick failed: ${e.message}") }
                // The interval is picked anew on each pass, so turning the screen off slows the
                // next wait without a restart.
                Thread.sleep(if (getSystemService(PowerManager::class.java).isInteractive) 3000 else 15000)
            }
        } catch (_: InterruptedException) {}
    }

    private fun tick() {
        val prefs = getSharedPreferences("netops", MODE_PRIVATE)
        val svc = ShizukuManager.service
        // Watch-only mode: nothing below runs until the privileged service is bound again.
        if (svc == null) {
            if (!shizukuWarned) Telemetry.log("GUARDIAN", "WARN", "Shizuku needed for repairs — watching only.")
            shizukuWarned = true
            return
        }
        shizukuWarned = false
        val s = Telemetry.snapshot(this)

        if (taintRecheck) {
            // The in-memory flag is cleared before the read, so a read that throws is not retried
            // on every later tick of this run.
            taintRecheck = false
            // Only the text after the exit line is used; the exit code is ignored.
            val raw = splitExit(svc.executeCommand("cat /proc/sys/kernel/tainted")).second
            val bits = raw.toLongOrNull()
            // Output that is not a number (for example an error message) gives null and is logged
            // as unreadable; 0 is OK; any other value is decoded bit by bit.
            Telemetry.log("GUARDIAN", if (bits == 0L) "OK" else "WARN", when (bits) {
                null -> "Post-reboot taint check: unreadable ($raw)."
                0L -> "Post-reboot taint check: kernel taint 0 — clean."
                else -> "Post-reboot taint check: taint $bits — " +
                    Repairs.taintDecode(bits).joinToString { "${it.first} = ${it.second}" }
            })
            prefs.edit().putBoolean("taint_recheck_pending", false).apply()
        }

        // keep_wifi_on, keep_connection and auto_repair default to on, auto_lte_lock to off, so a
        // fresh install repairs but does not lock.
        if (prefs.getBoolean("keep_wifi_on", true) && !getSystemService(WifiManager::class.java).isWifiEnabled) {
            Telemetry.log("GUARDIAN", "ACT", "Wi-Fi radio off — turning it back on (anchor).")
            svc.executeCommand("svc wifi enable")
        }
        // Only the exact state "DISCONNECTED" triggers; any other data state is left alone.
        if (prefs.getBoolean("keep_connection", true) && s.dataState == "DISCONNECTED") {
            Telemetry.log("GUARDIAN", "ACT", "Mobile data disconnected — turning it back on.")
            svc.executeCommand("svc data enable")
        }
        // "—" means no RAT reading and is skipped. Example: the previous tick saw "4G LTE" and
        // this one sees "5G NR", so the lock is applied; if the next tick sees "5G NR" again, it
        // equals lastRat and nothing repeats.
        if (prefs.getBoolean("auto_lte_lock", false) && s.rat != lastRat && s.rat != "4G LTE" && s.rat != "—") {
            // The slot defaults to 1 when none was chosen.
            val slot = prefs.getInt("slot", 1)
            Telemetry.log("GUARDIAN", "ACT", "Serving RAT left LTE (${s.rat}) — LTE lock on slot $slot.")
            svc.setAllowedNetworkTypes(slot, "01000001000000000000")
            svc.setPreferredNetworkType("11")
        }
        // Updated on every tick even with the switch off, so switching it on later does not fire
        // for a RAT that was already current.
        lastRat = s.rat

        // Both checks must fail. Because of short-circuiting, the internet probe runs only when
        // the switch is on and the network is not validated.
        if (prefs.getBoolean("auto_repair", true) && !s.validated && !Telemetry.internetProbe()) {
            Telemetry.log("GUARDIAN", "ACT", "Link down — data radio cycle.")
            svc.dataCycle()
            // The radio restart runs after the data cycle and only when allow_radio_restart
            // (default on) allows it.
            if (prefs.getBoolean("allow_radio_restart", true)) {
                Telemetry.log("GUARDIAN", "ACT", "Link down — radio restart (3s airplane cycle).")
                svc.radioRestart(3)
            }
        }
    }
}
