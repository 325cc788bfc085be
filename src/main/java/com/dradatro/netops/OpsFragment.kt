/*
 * Shows a live cellular status panel, tracks how long the current radio access technology has been
 * held, keeps a SIM-slot choice and applies network-type presets to that slot. The refresh path
 * runs from onResume, which posts the self-rescheduling refresher on the main handler, to refresh,
 * which takes a Telemetry snapshot on a worker thread, updates the RAT timer under a lock and
 * formats text with tvOpsText; post then hands that text back to the UI thread. Slot choice lives
 * under the "slot" key of the "netops" preferences, written by the slot buttons and read by
 * paintSlots and confirmPreset. Preset commands go through the Shizuku service on a worker thread
 * once the user confirms the dialog.
 */
package com.dradatro.netops

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

class OpsFragment : Fragment() {

    /**
     * Main-looper handler that drives the periodic refresh; onPause removes the pending callback
     * so polling stops while the fragment is not visible.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * RAT string from the previous snapshot. It stays null until the first refresh, which keeps
     * that first sighting out of the log. Worker threads share it, and it is read and written only
     * inside synchronized(this).
     */
    private var lastRat: String? = null
    /**
     * Wall-clock millis at which the current RAT was first seen. The shown age is (now − ratSince)
     * / 1000, so 125,400 ms elapsed displays as 125 s.
     */
    private var ratSince = 0L
    /**
     * Assigned in onViewCreated; post writes to it, so text must not be delivered before the view
     * exists.
     */
    private lateinit var tv: TextView

    /**
     * Re-posts itself after each run, so one post from onResume yields one refresh every two
     * seconds until onPause removes it.
     */
    private val refresher = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 2000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.tab_ops, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound before any refresh can run, because onResume (which starts polling) comes after
        // onViewCreated.
        tv = view.findViewById(R.id.tvOps)

        // A manual tap starts its own worker thread, so it may overlap with the timer's refresh;
        // the synchronized block in refresh serializes their RAT bookkeeping.
        view.findViewById<Button>(R.id.btnOpsRefresh).setOnClickListener { refresh() }
        // The request only reaches the activity when it is a MainActivity; under any other host
        // the tap does nothing.
        view.findViewById<Button>(R.id.btnOpsRequestShizuku).setOnClickListener {
            (activity as? MainActivity)?.requestShizuku()
        }

        // ---- SIM-slot selector (target for presets) ----
        val prefs = requireContext().getSharedPreferences("netops", Context.MODE_PRIVATE)
        // Each button stores its slot and repaints. confirmPreset reads the stored value when
        // tapped, so a new choice applies to the next preset without rebuilding the view.
        view.findViewById<Button>(R.id.btnSlot0).setOnClickListener { selectSlot0(prefs, view, it) }
        view.findViewById<Button>(R.id.btnSlot1).setOnClickListener { selectSlot1(prefs, view, it) }
        // Paints the stored choice at startup; with nothing stored the default is slot 1.
        paintSlots(view, prefs)

        // ---- RAT presets: apply to the selected SIM slot ----
        view.findViewById<Button>(R.id.btnPresetLte).setOnClickListener {
            // Label, bitmask and preferred-mode strings are passed through unchanged to the
            // service calls in confirmPreset; nothing here interprets them.
            confirmPreset("LTE LOCK (4G only)", "01000001000000000000", "11")
        }
        view.findViewById<Button>(R.id.btnPresetNr).setOnClickListener {
            confirmPreset("5G ONLY (NR)", "10000000000000000000", "33")
        }
        view.findViewById<Button>(R.id.btnPresetNrLte).setOnClickListener {
            confirmPreset("5G + 4G (NR + LTE)", "11000001000000000000", "33")
        }
        view.findViewById<Button>(R.id.btnPresetAuto).setOnClickListener {
            confirmPreset("FULL AUTO (5G Auto, all RATs)", "11001111101111111111", "33")
        }
    }

    // Selected SIM slot; defaults to 1.
    private fun currentSlot(prefs: SharedPreferences): Int = prefs.getInt("slot", 1)

    /**
     * Marks the chosen slot with a highlight color and a filled circle and the other with grey and
     * a hollow circle. A stored value other than 0 or 1 leaves both buttons unmarked.
     */
    private fun paintSlots(view: View, prefs: SharedPreferences) {
        val b0 = view.findViewById<Button>(R.id.btnSlot0)
        val b1 = view.findViewById<Button>(R.id.btnSlot1)
        val on = 0xFF00FF88.toInt()
        val off = 0xFF999999.toInt()
        val sel = currentSlot(prefs)
        b0.setTextColor(if (sel == 0) on else off)
        b1.setTextColor(if (sel == 1) on else off)
        b0.text = if (sel == 0) "● SIM 1 · TRACFONE" else "○ SIM 1 · TRACFONE"
        b1.text = if (sel == 1) "● SIM 2 · VISIBLE" else "○ SIM 2 · VISIBLE"
    }

    private fun selectSlot0(prefs: SharedPreferences, view: View, b: View) {
        prefs.edit().putInt("slot", 0).apply(); paintSlots(view, prefs)
    }

    private fun selectSlot1(prefs: SharedPreferences, view: View, b: View) {
        prefs.edit().putInt("slot", 1).apply(); paintSlots(view, prefs)
    }

    /**
     * Starts polling at once on each resume; the refresher then keeps itself scheduled.
     */
    override fun onResume() { super.onResume(); handler.post(refresher) }
    override fun onPause() { super.onPause(); handler.removeCallbacks(refresher) }

    /**
     * Runs the snapshot off the main thread and returns silently when the fragment is detached and
     * has no context. Each call starts a new thread, so calls may run concurrently.
     */
    fun refresh() {
        val ctx = context ?: return
        Thread {
            // A failed snapshot posts an error line and skips the RAT bookkeeping, so the timer is
            // not reset by errors.
            val s = try { Telemetry.snapshot(ctx) } catch (e: Exception) {
                post("SNAPSHOT ERROR: ${e.message}"); return@Thread
            }
            // The first RAT seen only sets the baseline without a log entry; each later change is
            // logged and restarts the timer. Overlapping refreshes take turns here.
            val secs = synchronized(this) {
                // Example: lastRat null, rat "LTE" gives a baseline with no log entry. A later
                // "NR" is logged and the timer restarts. A repeat of "NR" leaves ratSince alone,
                // so secs keeps growing.
                if (s.rat != lastRat) {
                    if (lastRat != null) Telemetry.log("OPS", "INFO", "Serving cell: ${s.rat} ${s.band}")
                    lastRat = s.rat
                    ratSince = System.currentTimeMillis()
                }
                (System.currentTimeMillis() - ratSince) / 1000
            }
            // grade and formatting run outside the lock; only the RAT state needs to be shared.
            post(tvOpsText(Telemetry.grade(s), s, secs))
        }.start()
    }

    /**
     * Int.MIN_VALUE in a numeric field means no reading and is shown as "n/a". A null snapshot
     * gives an empty string, which post ignores.
     */
    private fun tvOpsText(grade: String, s: Telemetry.Snapshot?, secs: Long): String {
        if (s == null) return ""
        return buildString {
            appendLine("GRADE      : $grade")
            appendLine("BARS       : ${Telemetry.bars(s.level)}  (level ${s.level}/5)")
            appendLine("RSRP       : ${if (s.rsrp != Int.MIN_VALUE) "${s.rsrp} dBm" else "n/a"}")
            appendLine("RSRQ       : ${if (s.rsrq != Int.MIN_VALUE) "${s.rsrq} dB" else "n/a"}")
            appendLine("SINR       : ${if (s.sinrDb != Int.MIN_VALUE) "${s.sinrDb} dB" else "n/a"}")
            appendLine("CQI        : ${if (s.cqi != Int.MIN_VALUE) "${s.cqi}/15 (low = congestion/interference)" else "n/a (NR or idle)"}")
            appendLine()
            appendLine("RAT        : ${s.rat} ${if (s.band != "—") "on ${s.band}" else ""}")
            appendLine("ON RAT FOR : ${secs}s")
            appendLine("CHANNEL    : ${s.earfcn}")
            appendLine("CELL ID    : ${s.cid}   PCI ${s.pci}   TAC ${s.tac}")
            // A SIM operator of at least five characters is split after the third, so "310260"
            // prints as "310-260"; shorter values print unchanged.
            appendLine("PLMN NOW   : ${s.plmn}   SIM ${if (s.simOperator.length >= 5) "${s.simOperator.substring(0,3)}-${s.simOperator.substring(3)}" else s.simOperator}")
            appendLine("CARRIER    : ${s.carrierName}${if (s.roaming) "  [ROAMING]" else ""}")
            appendLine()
            appendLine("DATA       : ${s.dataState}")
            appendLine("VALIDATED  : ${if (s.validated) "yes — internet reachable" else "NO — validation failed"}")
            appendLine("VPN        : ${if (s.vpnActive) "⚠ VPN ACTIVE — see SEC tab" else "clear (no VPN transport)"}")
            appendLine("AIRPLANE   : ${if (s.airplane) "ON" else "off"}")
            appendLine("PRIV-DNS   : ${s.privateDnsMode}")
            appendLine()
            appendLine("SIM=${s.simOperator}  NET=${s.networkOperator}")
            // The note appears only when both codes are known (not "—") and differ.
            if (s.simOperator != "—" && s.networkOperator != "—" && s.simOperator != s.networkOperator) {
                appendLine("(network PLMN ≠ SIM PLMN → MVNO riding a host network, normal for Tracfone/Visible)")
            }
        }
    }

    /**
     * Marshals to the UI thread. A null activity drops the text, and empty text leaves the panel
     * unchanged.
     */
    private fun post(text: String) {
        activity?.runOnUiThread { if (text.isNotEmpty()) tv.text = text }
    }

    // Presets apply to the selected SIM slot via the direct modem path:
    //   cmd phone set-allowed-network-types-for-users -s <slot> <bitmask>
    // with the classic preferred-type path sent as fallback.
    private fun confirmPreset(label: String, bitmask: String, preferredMode: String) {
        // The slot is read when the dialog opens. simNumber shows it one-based: slot 1 appears as
        // SIM 2, and any other value appears as SIM 1.
        val slot = requireContext().getSharedPreferences("netops", Context.MODE_PRIVATE).getInt("slot", 1)
        val simNumber = if (slot == 1) "2" else "1"
        AlertDialog.Builder(requireContext(), R.style.DRADATRODialog)
            .setTitle("Apply $label to SIM $simNumber (slot $slot)?")
            .setMessage(
                "Android 15 ignores legacy global-DB profile edits, so this uses the direct modem " +
                "path: cmd phone set-allowed-network-types-for-users -s $slot $bitmask (the classic " +
                "preferred-type path is also sent as fallback). A brief data drop is normal."
            )
            .setPositiveButton("APPLY") { _, _ ->
                Thread {
                    // The service is checked on the worker thread at apply time, so a Shizuku
                    // connection made after the dialog opened is still picked up.
                    val svc = ShizukuManager.service
                    if (svc == null) {
                        post("\n\nERROR: Shizuku not ready. Start Shizuku (wireless debugging) and reopen NetOps.")
                        return@Thread
                    }
                    // Each call turns its exception into text, so the second path still runs when
                    // the first throws, and both results are shown.
                    val allowed = try { svc.setAllowedNetworkTypes(slot, bitmask) } catch (e: Exception) { "ERROR: ${e.message}" }
                    val pref = try { svc.setPreferredNetworkType(preferredMode) } catch (e: Exception) { "ERROR: ${e.message}" }
                    // Logged whether or not either command succeeded; the log records the request,
                    // not the outcome.
                    Telemetry.log("NET-TYPE", "ACT", "Preset requested on slot $slot: $label")
                    post("\n\n$label (SIM slot $slot)\n--- bitmask path (Android 15) ---\n$allowed\n--- classic path (fallback) ---\n$pref")
                }.start()
            }
            .setNegativeButton("CANCEL", null)
            .show()
    }
}
