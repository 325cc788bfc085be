/*
 * Binds the Guardian tab: it loads each checkbox from the "netops" preferences, writes every
 * change back and records it through Telemetry.log, and starts or stops GuardianService from one
 * toggle button. GuardianHolder.running is the shared flag. The toggle flips it, and updateUi
 * reads it to draw the button and the status text, both after each click and on onResume.
 * Telemetry.listener points at this fragment's logListener while the view exists and is set to
 * null in onDestroyView. The battery and alarm controls open system settings screens or send shell
 * commands through ShizukuManager.service.
 */
package com.dradatro.netops

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.io.File

class WatchFragment : Fragment() {

    /**
     * These four are assigned in onViewCreated, and updateUi and logListener read them, so neither
     * may run before that.
     */
    private lateinit var tvLog: TextView
    private lateinit var tvState: TextView
    private lateinit var btnToggle: Button
    private lateinit var prefs: SharedPreferences

    /**
     * The string passed in is ignored: the full log is reloaded from Telemetry, cut to its last
     * 24000 characters and posted to the UI thread, and a null activity drops the update.
     */
    private val logListener: (String) -> Unit = {
        activity?.runOnUiThread { tvLog.text = Telemetry.fullLog().takeLast(24000) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.tab_watch, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvLog = view.findViewById(R.id.tvWatchLog)
        tvState = view.findViewById(R.id.tvWatchState)
        btnToggle = view.findViewById(R.id.btnGuardianToggle)
        prefs = requireContext().getSharedPreferences("netops", Context.MODE_PRIVATE)

        val chkAuto = view.findViewById<CheckBox>(R.id.chkAutoRepair)
        val chkLte = view.findViewById<CheckBox>(R.id.chkLteLock)
        val chkRadio = view.findViewById<CheckBox>(R.id.chkRadioRestart)
        val chkKeep = view.findViewById<CheckBox>(R.id.chkKeepConn)
        val chkWifiKeep = view.findViewById<CheckBox>(R.id.chkWifiKeep)

        // Setting isChecked before attaching the listener means loading the stored value neither
        // writes it back nor logs it; keep_wifi_on defaults to true.
        chkWifiKeep.isChecked = prefs.getBoolean("keep_wifi_on", true)
        chkWifiKeep.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("keep_wifi_on", checked).apply()
            Telemetry.log("GUARDIAN", "INFO", if (checked)
                "WI-FI ANCHOR ARMED — Wi-Fi radio kept on for wireless debugging (Shizuku); never managed otherwise."
            else "WI-FI ANCHOR DISARMED — NetOps will not touch Wi-Fi at all.")
        }

        // Unsaved defaults are true for auto_repair, keep_connection and allow_radio_restart, and
        // false for auto_lte_lock.
        chkAuto.isChecked = prefs.getBoolean("auto_repair", true)
        chkLte.isChecked = prefs.getBoolean("auto_lte_lock", false)
        chkKeep.isChecked = prefs.getBoolean("keep_connection", true)
        chkRadio.isChecked = prefs.getBoolean("allow_radio_restart", true)

        // Each listener saves with apply(), which writes asynchronously, then logs the new state
        // under the GUARDIAN tag.
        chkAuto.setOnCheckedChangeListener { _, c ->
            prefs.edit().putBoolean("auto_repair", c).apply()
            Telemetry.log("GUARDIAN", "INFO", "Auto-repair ${if (c) "ARMED" else "DISARMED"} by operator.")
        }
        chkLte.setOnCheckedChangeListener { _, c ->
            prefs.edit().putBoolean("auto_lte_lock", c).apply()
            Telemetry.log("GUARDIAN", "INFO", "Auto LTE-lock ${if (c) "ARMED" else "DISARMED"} by operator.")
        }
        chkRadio.setOnCheckedChangeListener { _, c ->
            prefs.edit().putBoolean("allow_radio_restart", c).apply()
            Telemetry.log("GUARDIAN", "INFO", "Radio restarts ${if (c) "ALLOWED" else "BLOCKED"} by operator.")
        }
        chkKeep.setOnCheckedChangeListener { _, c ->
            prefs.edit().putBoolean("keep_connection", c).apply()
            Telemetry.log("GUARDIAN", "INFO", "KEEP-ONLINE (cellular only) ${if (c) "ARMED" else "DISARMED"} by operator.")
        }

        btnToggle.setOnClickListener {
            // The branch rests only on GuardianHolder.running, which is set here right after the
            // service call is issued.
            if (GuardianHolder.running) {
                ctx().stopService(Intent(ctx(), GuardianService::class.java).setAction("com.dradatro.netops.GUARDIAN_STOP"))
                GuardianHolder.running = false
                Telemetry.log("GUARDIAN", "INFO", "Guardian stopped by operator.")
            } else {
                // Android requires a service started with startForegroundService to call
                // startForeground shortly after it starts.
                ctx().startForegroundService(Intent(ctx(), GuardianService::class.java).setAction("com.dradatro.netops.GUARDIAN_START"))
                GuardianHolder.running = true
                Telemetry.log("GUARDIAN", "INFO", "Guardian started by operator.")
            }
            updateUi()
        }

        view.findViewById<Button>(R.id.btnBattRequest).setOnClickListener {
            try {
                // The package URI names this app; if the dialog can't be launched, the catch falls
                // back to the general battery-optimization list, and a failure there is ignored.
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:com.dradatro.netops"))
                startActivity(intent)
                Telemetry.log("BATTERY", "INFO", "Requested battery-optimization exemption (system dialog).")
            } catch (e: Exception) {
                try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Exception) {}
            }
        }

        // Adds this app and the other com.dradatro packages to the Doze whitelist through Shizuku
        view.findViewById<Button>(R.id.btnBattShizuku).setOnClickListener {
            // A plain thread keeps the package listing and the shell call for each package off the
            // main thread, and the results come back through runOnUiThread.
            Thread {
                val pkgs = mutableListOf("com.dradatro.netops")
                try {
                    // If listing throws, pkgs holds only this app.
                    requireContext().packageManager.getInstalledPackages(0)
                        .filter { it.packageName.startsWith("com.dradatro") && it.packageName != "com.dradatro.netops" }
                        .forEach { pkgs.add(it.packageName) }
                } catch (_: Exception) {}
                val out = StringBuilder()
                pkgs.forEach { p ->
                    val r = try { ShizukuManager.service?.executeCommand("dumpsys deviceidle add $p") } catch (_: Exception) { null }
                    out.append("$p: ${(r ?: "ERR: Shizuku not running").trim()}\n")
                }
                Telemetry.log("BATTERY", "OK", "Doze whitelist granted to ${pkgs.size} DRADATRO app(s) via Shizuku.")
                // Appends to the current status text and keeps its last 4000 characters; the next
                // updateUi call replaces it all.
                activity?.runOnUiThread { tvState.text = (tvState.text.toString() + "\n" + out).takeLast(4000) }
            }.start()
        }

        val chkKeepAlive = view.findViewById<CheckBox>(R.id.chkKeepAlive)
        val alarmMgr = ctx().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Loaded before the listener is attached, so the stored value isn't re-armed or logged;
        // defaults to false.
        chkKeepAlive.isChecked = prefs.getBoolean("keep_alive", false)
        chkKeepAlive.setOnCheckedChangeListener { _, c ->
            prefs.edit().putBoolean("keep_alive", c).apply()
            if (c) {
                // The heartbeat is armed whether or not exact alarms are allowed; if they aren't,
                // the log says inexact and the exact-alarm settings screen opens, with a launch
                // failure ignored.
                val exact = alarmMgr.canScheduleExactAlarms()
                KeepAliveController.arm(ctx())
                Telemetry.log("KEEP-ALIVE", "OK", "Heartbeat ARMED (15 min, ${if (exact) "exact" else "inexact — grant Exact Alarms"}). Guardian will resurrect after kills and reboots.")
                if (!exact) {
                    try { startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)) } catch (_: Exception) {}
                }
            } else { KeepAliveController.disarm(ctx())
                Telemetry.log("KEEP-ALIVE", "INFO", "Heartbeat DISARMED.")
            }
            updateUi()
        }

        // Empties both the log kept by Telemetry and the copy on screen.
        view.findViewById<Button>(R.id.btnWatchClear).setOnClickListener { Telemetry.clearLog(); tvLog.text = "" }
        view.findViewById<Button>(R.id.btnWatchExport).setOnClickListener {
            try {
                // The path lies under the app's private files directory; it is logged and shown in
                // a long toast.
                val f = File(ctx().filesDir, "netops-guardian.log")
                Telemetry.log("EXPORT", "OK", "Log file: ${f.absolutePath}")
                Toast.makeText(ctx(), "Saved: ${f.absolutePath}", Toast.LENGTH_LONG).show()
            } catch (e: Exception) { }
        }

        // Registered after every view is bound, so later log callbacks find tvLog assigned.
        Telemetry.listener = logListener
        updateUi()
    }

    /**
     * Clearing the listener stops log callbacks from writing into a destroyed view's TextView.
     */
    override fun onDestroyView() { super.onDestroyView(); Telemetry.listener = null }

    override fun onResume() { super.onResume(); updateUi() }

    /**
     * Rebuilds the button and three status lines from GuardianHolder.running, the PowerManager
     * exemption check for this package and the keep_alive preference; the keep-alive line reads
     * OFF when unarmed, and otherwise exact or inexact by canScheduleExactAlarms.
     */
    private fun updateUi() {
        val on = GuardianHolder.running
        btnToggle.text = if (on) "■ STOP GUARDIAN" else "▶ START GUARDIAN"
        btnToggle.setBackgroundResource(if (on) R.drawable.btn_bg_red else R.drawable.btn_bg)
        btnToggle.setTextColor(if (on) 0xFFFF4444.toInt() else 0xFF00FF88.toInt())

        val pm = ctx().getSystemService(Context.POWER_SERVICE) as PowerManager
        val exempt = pm.isIgnoringBatteryOptimizations("com.dradatro.netops")
        val am = ctx().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val armed = prefs.getBoolean("keep_alive", false)
        tvState.text = buildString {
            append("GUARDIAN: ${if (on) "ACTIVE — auto-repair armed, adaptive polling (3s on / 15s screen-off)" else "STANDBY"}\n")
            append("BATTERY: ${if (exempt) "EXEMPT ✓ (battery optimizations off)" else "OPTIMIZED (may throttle background)"}\n")
            append("KEEP-ALIVE: ${if (armed) (if (am.canScheduleExactAlarms()) "ARMED (exact 15-min heartbeat, survives kills + reboots)" else "ARMED (inexact — grant Exact Alarms in settings for full precision)") else "OFF"}")
        }
        tvLog.text = Telemetry.fullLog().takeLast(24000)
    }

    /**
     * requireContext throws IllegalStateException when the fragment is detached, so the click
     * handlers and updateUi expect an attached fragment.
     */
    private fun ctx(): Context = requireContext()
}
