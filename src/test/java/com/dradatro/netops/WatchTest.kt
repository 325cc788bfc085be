/*
 * Checks the watch tab (index 4): the guardian toggle, its checkboxes and their netops
 * preferences, the battery exemption requests, the keep-alive alarm and the event log. Each test
 * acts on the tab, then checks what Robolectric recorded (started or stopped services, started
 * activities, scheduled alarms) along with the preferences, the Telemetry log and files.
 * GuardianHolder.running is cleared before each test together with Phone.reset, because the toggle
 * test reads and flips it.
 */
package com.dradatro.netops

import android.app.AlarmManager
import android.content.Context
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    @Before fun reset() { Phone.reset(); GuardianHolder.running = false }

    private fun watch() = Phone.tab(Phone.start(), 4)
    private fun prefs() = Phone.app.getSharedPreferences("netops", Context.MODE_PRIVATE)

    @Test
    fun `the toggle starts the guardian in the foreground and stops it`() {
        val watch = watch()
        val toggle = watch.findViewById<Button>(R.id.btnGuardianToggle)
        toggle.performClick()
        val start = shadowOf(Phone.app).nextStartedService
        // Starting sends an intent with the GUARDIAN_START action to GuardianService and sets
        // GuardianHolder.running.
        assertEquals("com.dradatro.netops.GUARDIAN_START", start.action)
        assertEquals(GuardianService::class.java.name, start.component!!.className)
        assertTrue(GuardianHolder.running)
        assertEquals("■ STOP GUARDIAN", toggle.text.toString())
        assertTrue(Phone.text(watch, R.id.tvWatchState).startsWith("GUARDIAN: ACTIVE"))

        toggle.performClick()
        // Stopping calls stopService on the same component and clears the flag.
        assertEquals(GuardianService::class.java.name, shadowOf(Phone.app).nextStoppedService.component!!.className)
        assertFalse(GuardianHolder.running)
        assertEquals("▶ START GUARDIAN", toggle.text.toString())
    }

    @Test
    fun `a guardian switch is kept in prefs, logged, and shown again`() {
        val watch = watch()
        watch.findViewById<CheckBox>(R.id.chkAutoRepair).performClick()
        watch.findViewById<CheckBox>(R.id.chkWifiKeep).performClick()
        // Reading with a default of true means only a stored false passes, so both checkboxes
        // start checked and the click turned them off.
        assertFalse(prefs().getBoolean("auto_repair", true))
        assertFalse(prefs().getBoolean("keep_wifi_on", true))
        assertTrue(Telemetry.fullLog().contains("Auto-repair DISARMED by operator."))
        assertTrue(Telemetry.fullLog().contains("WI-FI ANCHOR DISARMED"))
        // A new activity shows the stored states: auto-repair stays off, and the untouched
        // keep-connection box shows checked.
        val again = Phone.tab(Robolectric.buildActivity(MainActivity::class.java).setup().get(), 4)
        assertFalse(again.findViewById<CheckBox>(R.id.chkAutoRepair).isChecked)
        assertTrue(again.findViewById<CheckBox>(R.id.chkKeepConn).isChecked)
    }

    @Test
    fun `battery - the system exemption is asked for and the suite is doze-whitelisted`() {
        val watch = watch()
        Phone.click(watch, R.id.btnBattRequest)
        val ask = shadowOf(Phone.app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
        // The exemption request names this app's own package in a package: URI.
        assertEquals("package:com.dradatro.netops", ask.dataString)

        Phone.click(watch, R.id.btnBattShizuku)
        // The Shizuku route runs a whitelisting command for the package; the status shows its exit
        // code and "Added:".
        Phone.waitFor { Phone.text(watch, R.id.tvWatchState).contains("com.dradatro.netops: Exit: 0\nAdded: com.dradatro.netops") }
        // The deviceidle file then lists the package.
        assertEquals("com.dradatro.netops", Phone.file("deviceidle").readText().trim())
    }

    @Test
    fun `keep-alive arms the heartbeat and disarms it`() {
        val watch = watch()
        val alarms = shadowOf(Phone.app.getSystemService(AlarmManager::class.java))
        Phone.click(watch, R.id.chkKeepAlive)
        assertTrue(prefs().getBoolean("keep_alive", false))
        val alarm = alarms.nextScheduledAlarm!!
        // The scheduled alarm's operation equals KeepAliveController.pending, so cancelling with
        // that PendingIntent removes it.
        assertEquals(KeepAliveController.pending(Phone.app), alarm.operation)
        assertTrue(Telemetry.fullLog().contains("Heartbeat ARMED"))
        Phone.click(watch, R.id.chkKeepAlive)
        // Unchecking cancels the alarm, so none remains.
        assertNull(alarms.nextScheduledAlarm)
        assertTrue(Phone.text(watch, R.id.tvWatchState).endsWith("KEEP-ALIVE: OFF"))
    }

    @Test
    fun `the event log shows live lines, clears, and is exported to the log file`() {
        val watch = watch()
        Telemetry.log("TEST", "INFO", "a line for the log")
        Phone.idle()
        // Read after Phone.idle; the view shows the tag in brackets followed by the message.
        assertTrue(Phone.text(watch, R.id.tvWatchLog).endsWith("[TEST] a line for the log"))
        // Clearing empties only the view: the export below still contains the earlier line.
        Phone.click(watch, R.id.btnWatchClear)
        assertEquals("", Phone.text(watch, R.id.tvWatchLog))

        Phone.click(watch, R.id.btnWatchExport)
        val file = File(Phone.app.filesDir, "netops-guardian.log")
        // The export finishes asynchronously, so the test waits until the file holds an OK entry
        // and the export's own line naming the file's path.
        Phone.waitFor { file.exists() && file.readText().contains("OK ") && file.readText().contains("[EXPORT] Log file: ${file.absolutePath}") }
        // Levels are written out as words, so both INFO and OK entries appear in the file.
        assertTrue(file.readText().contains("INFO ") && file.readText().contains("[TEST] a line for the log"))
    }
}
