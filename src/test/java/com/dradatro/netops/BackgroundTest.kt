package com.dradatro.netops

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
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
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * GuardianHolder.running is global, so a value left by an earlier test would make the receiver
     * skip its revive.
     */
    @Before fun reset() { GuardianHolder.running = false }

    private fun prefs() = Phone.app.getSharedPreferences("netops", Context.MODE_PRIVATE)

    /** Runs the guardian until [done] holds, then stops it. */
    private fun guardian(done: () -> Boolean) {
        val cm = Phone.app.getSystemService(ConnectivityManager::class.java)
        // Empty capabilities leave the network unvalidated. With reset(online = false) the probe
        // also fails, so the repair path runs.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())  // not validated
        val controller = Robolectric.buildService(GuardianService::class.java,
            Intent("com.dradatro.netops.GUARDIAN_START")).create().startCommand(0, 1)
        try {
            assertTrue(GuardianHolder.running)
            assertEquals(R.drawable.ic_stat_netops, shadowOf(controller.get()).lastForegroundNotification.smallIcon.resId)
            Phone.waitFor(done = done)
        } finally { controller.destroy() }
        assertFalse(GuardianHolder.running)
    }

    @Test
    fun `the guardian with the link down cycles data and obeys the switches`() {
        Phone.reset(online = false)
        Phone.start()
        // lastRat starts null, so the first tick's non-LTE RAT already counts as a change and the
        // lock goes to slot 0.
        prefs().edit().putBoolean("allow_radio_restart", false).putBoolean("auto_lte_lock", true).putInt("slot", 0).apply()
        Phone.file("settings/global/wifi_on").writeText("0")
        // The guardian asks WifiManager, so the shadow must report Wi-Fi off too, not only the
        // shell setting.
        Phone.app.getSystemService(WifiManager::class.java).isWifiEnabled = false
        // Waits until a data disable has been followed by an enable, that is, one full data cycle.
        guardian { Regex("svc data disable[\\s\\S]*svc data enable").containsMatchIn(Phone.file("radio.log").readText()) }
        val radio = Phone.file("radio.log").readText()
        // No "airplane" line shows that allow_radio_restart = false blocked the radio restart.
        assertTrue(radio, radio.contains("svc data disable") && radio.contains("svc wifi enable") && !radio.contains("airplane"))
        assertEquals("01000001000000000000", Phone.file("allowed/0").readText().trim())
        assertFalse(Telemetry.fullLog().contains("radio restart"))
    }

    @Test
    fun `the guardian with every switch off watches only, and says when Shizuku is missing`() {
        Phone.reset(online = false)
        Phone.start()
        prefs().edit().putBoolean("auto_repair", false).putBoolean("keep_connection", false).putBoolean("keep_wifi_on", false).apply()
        Phone.app.getSystemService(WifiManager::class.java).isWifiEnabled = false
        // Once the start message is logged, the sleep (which returns Unit, so the check holds)
        // gives the first tick time to act before radio.log is checked.
        guardian { Telemetry.fullLog().contains("Guardian watching the link.") && Thread.sleep(500) == Unit }
        assertFalse(Phone.file("radio.log").exists())

        // A new Shizuku server without permission drops the app's service, so the next run takes
        // the watch-only branch.
        Phone.shizuku(granted = false)
        guardian { Telemetry.fullLog().contains("Shizuku needed for repairs — watching only.") }
    }

    @Test
    fun `the heartbeat with keep-alive on re-arms and revives the guardian, off it does nothing`() {
        val alarms = shadowOf(Phone.app.getSystemService(AlarmManager::class.java))
        val heartbeat = Intent("com.dradatro.netops.HEARTBEAT")
        // keep_alive defaults to off, so the heartbeat schedules nothing and starts nothing.
        KeepAliveReceiver().onReceive(Phone.app, heartbeat)
        assertNull(alarms.nextScheduledAlarm)
        assertNull(shadowOf(Phone.app).nextStartedService)

        prefs().edit().putBoolean("keep_alive", true).apply()
        // Boot completion is accepted like a heartbeat.
        KeepAliveReceiver().onReceive(Phone.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The heartbeat is re-armed with the same pending intent that KeepAliveController hands
        // out.
        assertEquals(KeepAliveController.pending(Phone.app), alarms.nextScheduledAlarm!!.operation)
        assertEquals(GuardianService::class.java.name, shadowOf(Phone.app).nextStartedService.component!!.className)

        // With the guardian marked running, the receiver only re-arms and starts no service.
        GuardianHolder.running = true
        KeepAliveReceiver().onReceive(Phone.app, heartbeat)
        assertNull(shadowOf(Phone.app).nextStartedService)
    }
}
