/*
 * Backs a tab of repair buttons: each click either runs an operation directly or, for the
 * disruptive ones, first shows a confirmation dialog whose EXECUTE button starts it. Single
 * operations go through exec, which starts a worker thread, gets the Shizuku service, chooses a
 * branch by operation key and posts the resulting text. The full repair goes through fullRepair,
 * which runs four steps in a fixed order with pauses between them. Every status line reaches the
 * screen through append, which switches to the UI thread and keeps only the newest 16,000
 * characters of the shared output view.
 */
package com.dradatro.netops

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

/** FIX tab — radio, network-mode, APN and helper repair actions; the heavier ones ask for confirmation first. */
class FixFragment : Fragment() {

    /**
     * Set in onViewCreated. append and the clear button both write to it, so neither may run
     * before the view exists or the lateinit access throws.
     */
    private lateinit var output: TextView
    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself.
     */
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, b: Bundle?) = i.inflate(R.layout.tab_fix, c, false)

    override fun onViewCreated(v: View, b: Bundle?) {
        super.onViewCreated(v, b)
        output = v.findViewById(R.id.tvFixOutput)

        // Runs only after confirmation. The dialog text lists the same four steps, in the same
        // order, that fullRepair performs.
        v.findViewById<Button>(R.id.btnFullRepair).setOnClickListener {
            confirm("FULL REPAIR SEQUENCE",
                "Runs the complete repair ladder:\n" +
                        "1. Radio restart (3s airplane cycle, guaranteed restore)\n" +
                        "2. Data radio cycle\n" +
                        "3. Re-validation check (live probe)\n" +
                        "4. Current-state telephony dump\n\n" +
                        "Do not run during an active call. This uses real ADB-level commands.") { fullRepair() }
        }
        v.findViewById<Button>(R.id.btnRadioRestart).setOnClickListener {
            confirm("RADIO RESTART", "Airplane-mode cycle: 3 seconds off, then guaranteed restore. Briefly kills calls on both SIMs.") { exec("radio-restart") }
        }
        v.findViewById<Button>(R.id.btnDataCycle).setOnClickListener {
            confirm("DATA RADIO CYCLE", "svc data disable → 2s → enable. Forces mobile data re-registration.") { exec("data-cycle") }
        }
        v.findViewById<Button>(R.id.btnWifiCycle).setOnClickListener { confirm("WI-FI RADIO CYCLE", "svc wifi disable → 2s → enable.") { exec("wifi-cycle") } }
        v.findViewById<Button>(R.id.btnLockLte).setOnClickListener {
            confirm("LOCK TO 4G LTE", "Applies the LTE-only modem preset (bitmask + classic mode). Kills 5G/4G ping-pong indoors. Undo with FULL AUTO on the OPS tab.") { exec("lock-lte") }
        }
        v.findViewById<Button>(R.id.btnUnlockAll).setOnClickListener {
            confirm("FULL AUTO (unlock all RATs)", "Restores the full-coverage modem preset (2G→5G).") { exec("auto-all") }
        }
        v.findViewById<Button>(R.id.btnApnSettings).setOnClickListener {
            // Needs no Shizuku service. If no activity handles the intent, startActivity throws
            // and the message goes to the output instead.
            try { startActivity(Intent(Settings.ACTION_APN_SETTINGS)); append("→ Opening APN settings…") }
            catch (e: Exception) { append("ERROR: ${e.message}") }
        }
        // A read-only query, so it skips the confirmation dialog.
        v.findViewById<Button>(R.id.btnViewApn).setOnClickListener { exec("query-apn") }
        v.findViewById<Button>(R.id.btnHelperRam).setOnClickListener {
            confirm("FREE SYSTEM RAM (HELPER)", "Stops all cached background processes (am kill-all) via Shizuku. Apps are not uninstalled — they simply restart when opened.") { exec("helper-ram") }
        }
        v.findViewById<Button>(R.id.btnHelperCaches).setOnClickListener {
            confirm("TRIM APP CACHES (HELPER)", "Asks the system to trim app caches down to reclaim storage (pm trim-caches).") { exec("helper-caches") }
        }
        v.findViewById<Button>(R.id.btnHelperBattery).setOnClickListener {
            confirm("EXEMPT DRADATRO SUITE FROM DOZE (HELPER)", "Adds every installed DRADATRO app to the system doze whitelist (dumpsys deviceidle add) so nothing throttles the suite in deep sleep.") { exec("helper-battery") }
        }
        // Writes the view directly because click listeners already run on the UI thread.
        v.findViewById<Button>(R.id.btnClearOutput).setOnClickListener { output.text = "" }
    }

    /**
     * The "slot" key defaults to 1.
     */
    private fun prefsSlot(): Int =
        requireContext().getSharedPreferences("netops", Context.MODE_PRIVATE).getInt("slot", 1)

    /**
     * The action runs only when EXECUTE is tapped, and it runs on the UI thread, so exec and
     * fullRepair start their own threads for the blocking work. CANCEL has a null listener, which
     * just dismisses the dialog.
     */
    private fun confirm(title: String, msg: String, action: () -> Unit) {
        AlertDialog.Builder(requireContext(), R.style.DRADATRODialog)
            .setTitle(title).setMessage(msg)
            .setPositiveButton("EXECUTE") { _, _ -> action() }
            .setNegativeButton("CANCEL", null).show()
    }

    private fun exec(op: String) {
        // The separator is appended before the thread starts, so it always precedes the result
        // block that arrives later.
        append("\n──────────────────────────")
        Thread {
            val svc = ShizukuManager.service
            // With no bound service, nothing runs: the thread ends after this message and no
            // "[op]" block is written.
            if (svc == null) { append("ERROR: Shizuku not running/authorized. Start Shizuku via wireless debugging, grant DRADATRO NetOps, then retry."); return@Thread }
            // An exception from any branch becomes the result text, so the "[op]" block is still
            // appended, for example "[data-cycle]\nERROR: …".
            val r = try {
                when (op) {
                    "radio-restart" -> { Telemetry.log("FIX", "ACT", "Radio restart (3s airplane cycle)"); svc.radioRestart(3) }
                    "data-cycle" -> { Telemetry.log("FIX", "ACT", "Data radio cycle"); svc.dataCycle() }
                    "wifi-cycle" -> { Telemetry.log("FIX", "ACT", "Wi-Fi radio cycle"); svc.wifiCycle() }
                    "auto-all" -> {
                        Telemetry.log("FIX", "ACT", "Full AUTO restored from FIX tab")
                        // Both calls run in order and their outputs are joined by a newline. The
                        // allowed-types string and the preferred type are passed exactly as
                        // written, for the slot read from preferences.
                        svc.setAllowedNetworkTypes(prefsSlot(), "11001111101111111111") + "\n" +
                            svc.setPreferredNetworkType("33")
                    }
                    "query-apn" -> svc.executeCommand("content query --uri content://telephony/carriers/preferapn")
                    "lock-lte" -> {
                        Telemetry.log("FIX", "ACT", "LTE lock applied from FIX tab")
                        // Same two-call shape as auto-all, with a different allowed-types string
                        // and preferred type. Only the stored slot is affected.
                        svc.setAllowedNetworkTypes(prefsSlot(), "01000001000000000000") + "\n" +
                            svc.setPreferredNetworkType("11")
                    }
                    "helper-caches" -> { Telemetry.log("HELPER", "ACT", "Trim caches"); svc.executeCommand("pm trim-caches 1024M") }
                    "helper-ram" -> { Telemetry.log("HELPER", "ACT", "Free RAM (am kill-all)"); svc.executeCommand("am kill-all") + "\n--- free memory ---\n" + svc.executeCommand("cat /proc/meminfo | head -3") }
                    "helper-battery" -> {
                        Telemetry.log("HELPER", "ACT", "Doze-exempt DRADATRO suite")
                        // The installed package list is read on the worker thread.
                        val pm = requireContext().packageManager
                        val sb = StringBuilder()
                        try {
                            for (pi in pm.getInstalledPackages(0)) {
                                // Only packages whose name starts with "com.dradatro" are
                                // whitelisted, one output line each. A failure stops the loop and
                                // appends ERR after the lines already written.
                                if (pi.packageName.startsWith("com.dradatro")) {
                                    sb.append(pi.packageName).append(": ").append(svc.executeCommand("dumpsys deviceidle add ${pi.packageName}").trim()).append("\n")
                                }
                            }
                        } catch (e: Exception) { sb.append("ERR: ${e.message}") }
                        // When no package carries the prefix, the result is empty and the block
                        // shows only the "[helper-battery]" header.
                        sb.toString()
                    }
                    else -> "unknown op"
                }
            } catch (e: Exception) { "ERROR: ${e.message}" }
            // Joins the op key and its result into one block, which append posts to the UI thread.
            append("[$op]\n$r")
        }.start()
    }

    /** Radio restart, data cycle, live probe and telephony dump, run one after another. */
    private fun fullRepair() {
        append("\n════ FULL REPAIR SEQUENCE ════")
        Thread {
            val svc = ShizukuManager.service
            if (svc == null) { append("ERROR: Shizuku not running/authorized."); return@Thread }
            Telemetry.log("FIX", "ACT", "Full repair sequence started.")

            append("[1/4] Radio restart (3s airplane cycle)…")
            // A failing step becomes an ERROR line and the sequence carries on. Only the first
            // line of each step's output is shown.
            val restart = try { svc.radioRestart(3) } catch (e: Exception) { "ERROR: ${e.message}" }
            append(restart.lines().firstOrNull() ?: "done")
            // Waits 6 seconds after the restart before cycling data. An interrupted sleep is
            // ignored and the next step starts at once.
            try { Thread.sleep(6000) } catch (e: Exception) {}

            append("[2/4] Data radio cycle…")
            val cycle = try { svc.dataCycle() } catch (e: Exception) { "ERROR: ${e.message}" }
            append(cycle.lines().firstOrNull() ?: "done")
            try { Thread.sleep(3000) } catch (e: Exception) {}

            append("[3/4] Live probe…")
            // This result also chooses which completion message is logged at the end.
            val reachable = Telemetry.internetProbe()
            append("Internet reachable: ${if (reachable) "YES" else "NO"}")
            try {
                // Any snapshot failure is skipped silently. An RSRP of Int.MIN_VALUE counts as "no
                // reading" and is shown as n/a.
                val s = Telemetry.snapshot(requireContext())
                append("State: data=${s.dataState} validated=${s.validated} RAT=${s.rat} RSRP=${if (s.rsrp != Int.MIN_VALUE) "${s.rsrp}dBm" else "n/a"}")
            } catch (e: Exception) {}

            append("[4/4] Telephony snapshot…")
            // The full dump is appended without trimming, so it is limited only by the
            // 16,000-character cap in append.
            append(try { svc.telephonyDump() } catch (e: Exception) { "ERROR: ${e.message}" })

            Telemetry.log("FIX", "OK", if (reachable) "Full repair complete — link restored." else "Full repair complete — probe still down.")
            append("════ SEQUENCE COMPLETE ════")
        }.start()
    }

    private fun append(text: String) {
        // Reading and writing the view on the UI thread keeps appends from worker threads in
        // order. takeLast keeps the newest text, so 16,020 characters become the last 16,000. With
        // no attached activity, the line is dropped.
        activity?.runOnUiThread { output.text = (output.text.toString() + "\n" + text).takeLast(16_000) }
    }
}
