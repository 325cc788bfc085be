/*
 * Gives a terminal-like tab that runs typed or preset shell commands through the privileged
 * service held by ShizukuManager and shows the results in a text view. The run button, each macro
 * button and the keyboard action all go through submit, which records and echoes the command and
 * hands it to exec. exec runs the command on a background thread and posts the result back to the
 * UI thread, where both exec and append cap the shown text. A live mode uses a main-looper Handler
 * to re-run a radio log dump every 4 seconds until the flag is cleared or the view is destroyed.
 */
package com.dradatro.netops

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

class ShellFragment : Fragment() {

    private lateinit var output: TextView
    private lateinit var input: EditText
    private val handler = Handler(Looper.getMainLooper())
    private val history = mutableListOf<String>()
    private var historyIndex = -1
    private var liveLog = false
    /**
     * Each run checks liveLog first, so clearing the flag ends the loop at its next tick without
     * removing the callback. Otherwise the runner reschedules itself 4000 ms later.
     */
    private val liveRunner = object : Runnable {
        override fun run() {
            if (!liveLog) return
            // silent = true replaces the whole output rather than appending to it, so each refresh
            // shows only the newest snapshot of the radio buffer.
            exec("logcat -b radio -d -v time -t 120 | tail -80", silent = true)
            handler.postDelayed(this, 4000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.tab_shell, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        output = view.findViewById(R.id.tvShellOutput)
        input = view.findViewById(R.id.etShellInput)

        view.findViewById<Button>(R.id.btnShellRun).setOnClickListener { submit() }

        // Quick macros: fill the input with a preset command and run it
        view.findViewById<Button>(R.id.btnQuickTelephony).setOnClickListener {
            input.setText("dumpsys telephony.registry | head -80")
            submit()
        }
        view.findViewById<Button>(R.id.btnQuickRadio).setOnClickListener {
            input.setText("dumpsys telephony.registry | grep -iE 'mSignalStrength|mCellIdentity|mServiceState|mDataConnectionState'")
            submit()
        }
        view.findViewById<Button>(R.id.btnQuickConn).setOnClickListener {
            input.setText("dumpsys connectivity | grep -E 'NetworkAgentInfo|VALIDATED|VPN' | head -30")
            submit()
        }
        view.findViewById<Button>(R.id.btnQuickMode).setOnClickListener {
            input.setText("cmd phone get-preferred-network-type 2>/dev/null; settings get global preferred_network_mode")
            submit()
        }
        view.findViewById<Button>(R.id.btnQuickApn).setOnClickListener {
            input.setText("content query --uri content://telephony/carriers/preferapn")
            submit()
        }
        view.findViewById<Button>(R.id.btnQuickIms).setOnClickListener {
            input.setText("dumpsys telephony.registry | grep -iE 'ImsReg|VoLTE|VoNR' | head -20")
            submit()
        }

        view.findViewById<Button>(R.id.btnLiveRadio).setOnClickListener {
            // Turning live mode off only clears the flag; a refresh already queued still runs once
            // and then returns without rescheduling.
            liveLog = !liveLog
            val btn = it as Button
            if (liveLog) {
                btn.text = "■ STOP LIVE RADIO LOG"
                btn.setTextColor(0xFFFF4444.toInt())
                append("\n── live radio log stream ON (4s refresh) ──")
                // Posting the runner runs the first dump at once; later refreshes come from the
                // runner itself. A refresh still queued from before is dropped, so one loop runs.
                handler.removeCallbacks(liveRunner)
                handler.post(liveRunner)
            } else {
                btn.text = "▶ LIVE RADIO LOG"
                btn.setTextColor(0xFF00FF88.toInt())
                append("\n── live radio log stream OFF ──")
            }
        }

        view.findViewById<Button>(R.id.btnShellClear).setOnClickListener {
            output.text = ""
        }

        // Returning true consumes every editor action, so any IME action key submits the input.
        input.setOnEditorActionListener { _, _, _ -> submit(); true }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        liveLog = false
        handler.removeCallbacksAndMessages(null)
    }

    private fun submit() {
        val cmd = input.text.toString().trim()
        // Blank or whitespace-only input does nothing and is not added to history.
        if (cmd.isEmpty()) return
        history.add(cmd)
        historyIndex = history.size
        input.setText("")
        // The echo line is queued before exec starts its thread, so the prompt line appears before
        // its result.
        append("\n$ $cmd")
        exec(cmd)
    }

    private fun exec(cmd: String, silent: Boolean = false) {
        // Each command gets its own thread, so results of commands run close together may arrive
        // in either order.
        Thread {
            // The service is read when the thread runs, so a bind that completes later is picked
            // up by the next command. A null service yields an error line instead of throwing.
            val svc = ShizukuManager.service
            val result = if (svc == null)
                "ERROR: Shizuku not running/authorized. Start Shizuku, grant DRADATRO NetOps, retry."
            else try {
                svc.executeCommand(cmd)
            } catch (e: Exception) {
                "ERROR: ${e.message}"
            }
            // If the fragment is detached, activity is null and the result is dropped.
            activity?.runOnUiThread {
                if (silent) {
                    output.text = result.takeLast(14000)
                } else {
                    // takeLast keeps the newest characters. For example, 19,990 shown chars plus a
                    // newline plus a 50-char result make 20,041 chars, so the first 41 are
                    // dropped.
                    output.text = (output.text.toString() + "\n" + result).takeLast(20000)
                }
            }
        }.start()
    }

    private fun append(text: String) {
        // Uses the same 20,000-character cap as non-silent exec output.
        activity?.runOnUiThread { output.text = (output.text.toString() + text).takeLast(20000) }
    }
}
