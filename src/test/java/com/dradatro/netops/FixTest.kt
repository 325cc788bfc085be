package com.dradatro.netops

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FixTest {
    /**
     * A fresh phone directory and an empty Telemetry log for each test.
     */
    @Before fun reset() = Phone.reset()

    private fun fix() = Phone.tab(Phone.start(), 1)
    private fun output(fix: android.view.View) = Phone.text(fix, R.id.tvFixOutput)

    @Test
    fun `the full repair sequence runs all four steps through the service`() {
        val fix = fix()
        Phone.click(fix, R.id.btnFullRepair)
        Phone.answer()
        // A longer limit, because the sequence chains several steps that sleep between radio off
        // and radio on.
        Phone.waitFor(60) { output(fix).contains("SEQUENCE COMPLETE") }
        val out = output(fix)
        assertTrue(out, out.contains("Internet reachable: YES") && out.contains("mDataConnectionState=2"))
        val radio = Phone.file("radio.log").readText()
        // The regex checks order too: the airplane cycle finishes before the data cycle starts.
        assertTrue(radio, Regex("airplane mode enabled[\\s\\S]*airplane mode disabled[\\s\\S]*svc data disable[\\s\\S]*svc data enable").containsMatchIn(radio))
        assertTrue(Telemetry.fullLog().contains("Full repair complete — link restored."))
    }

    @Test
    fun `radio restart restores airplane mode, data cycle leaves data on, CLEAR empties the output`() {
        val fix = fix()
        Phone.click(fix, R.id.btnRadioRestart)
        Phone.answer()
        Phone.waitFor { output(fix).contains("[radio-restart]") }
        // "0" shows that the restore step turned airplane mode back off.
        assertEquals("0", Phone.setting("global", "airplane_mode_on"))

        Phone.click(fix, R.id.btnDataCycle)
        Phone.answer()
        Phone.waitFor { output(fix).contains("[data-cycle]") }
        // "1" shows that the cycle ended with mobile data enabled.
        assertEquals("1", Phone.setting("global", "mobile_data"))
        assertTrue(Phone.file("radio.log").readText().contains("svc data disable"))

        Phone.click(fix, R.id.btnClearOutput)
        // CLEAR needs no confirmation; the output is empty right after the click.
        assertEquals("", output(fix))
    }

    @Test
    fun `CANCEL runs nothing, LTE lock goes to the slot in prefs`() {
        val fix = fix()
        // The first request is cancelled and the second confirmed. The single log line below shows
        // that the cancelled one ran nothing.
        Phone.click(fix, R.id.btnLockLte)
        Phone.answer(positive = false)
        Phone.click(fix, R.id.btnLockLte)
        Phone.answer()
        Phone.waitFor { output(fix).contains("[lock-lte]") }
        // allowed/1 is written because the slot preference defaults to 1 and no slot was chosen.
        assertEquals("01000001000000000000", Phone.file("allowed/1").readText().trim())
        assertEquals("11", Phone.setting("global", "preferred_network_mode"))
        assertEquals(1, Telemetry.fullLog().lines().count { it.contains("LTE lock applied from FIX tab") })
    }

    @Test
    fun `APN settings open, and the preferred APN is read from the phone`() {
        Phone.file("preferapn").writeText("_id=3, name=Visible, apn=vzwinternet")
        val fix = fix()
        Phone.click(fix, R.id.btnApnSettings)
        // APN settings opens a system activity at once, without a dialog.
        assertEquals(Settings.ACTION_APN_SETTINGS, shadowOf(Phone.app).nextStartedActivity.action)
        Phone.click(fix, R.id.btnViewApn)
        Phone.waitFor { output(fix).contains("Row: 0 _id=3, name=Visible, apn=vzwinternet") }
    }

    @Test
    fun `the helper doze-exempts each installed suite app, and only those`() {
        // One suite package and one unrelated package, so the test can show that only the first is
        // exempted.
        listOf("com.dradatro.helper", "org.other.app").forEach { Phone.install(it) }
        val fix = fix()
        Phone.click(fix, R.id.btnHelperBattery)
        Phone.answer()
        Phone.waitFor { output(fix).contains("[helper-battery]") }
        assertTrue(output(fix), output(fix).contains("com.dradatro.helper: Exit: 0\nAdded: com.dradatro.helper"))
        // The set must hold exactly these two entries; org.other.app must be absent.
        assertEquals(setOf("com.dradatro.netops", "com.dradatro.helper"), Phone.file("deviceidle").readLines().toSet())
    }
}
