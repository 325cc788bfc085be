package com.dradatro.netops

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import com.dradatro.netops.Repairs.Finding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RepairsTest {
    @Test
    fun `splitExit reads the exit line and leaves other output whole`() {
        // With an exit line, the code and the rest come apart. With only an exit line, the body is
        // empty. Without one, the code is 0 and the whole text is kept minus its trailing newline.
        assertEquals(2 to "ok", splitExit("Exit: 2\nok"))
        assertEquals(-1 to "", splitExit("Exit: -1"))
        assertEquals(0 to "Exit code unknown", splitExit("Exit code unknown\n"))
    }

    @Test
    fun `the report grades what is still unresolved`() {
        // Arguments are key, message, severity (3 highest here), fixable, and optional manual
        // steps.
        val boot = Finding("boot", "Bootloader unlocked.", 3, false, manual = "Relock it.")
        val acc = Finding("acc", "Accessibility on.", 2, true)
        val notif = Finding("notif", "Listener on.", 1, true)
        val dns = Finding("dns", "Private DNS off.", 0, true)
        // No findings gives A; all findings fixed also gives A; only severity 1 left gives B; a
        // failed severity-2 fix gives C; an unfixable severity-3 finding gives D.
        assertTrue(Repairs.friendlyReport(emptyList(), emptyMap()).endsWith("GRADE: A — all clear."))
        assertTrue(Repairs.friendlyReport(listOf(acc, dns), mapOf("acc" to true, "dns" to true))
            .endsWith("GRADE: A — everything found has been fixed"))
        assertTrue(Repairs.friendlyReport(listOf(notif, dns), mapOf("dns" to true)).endsWith("GRADE: B — minor issues remain"))
        val failed = Repairs.friendlyReport(listOf(acc, dns), mapOf("acc" to false, "dns" to true))
        assertTrue(failed, failed.contains("⚠ FIX FAILED (needs manual action):\nAccessibility on.") &&
            failed.endsWith("GRADE: C — high-severity issues remain"))
        val manual = Repairs.friendlyReport(listOf(boot, dns), mapOf("dns" to true))
        assertTrue(manual, manual.contains("Bootloader unlocked.\n     HOW TO FIX: Relock it.") &&
            manual.contains("GRADE: D — serious issues need your attention") && manual.contains("AUTHORITY SCOPE"))
    }

    @Test
    fun `a device admin is found, and its fix counts only when dpm removes it`() {
        Phone.reset()
        // Private DNS set to hostname mode, so the admin is the only finding and single() holds.
        Phone.file("settings/global/private_dns_mode").writeText("hostname")
        Phone.start()
        val admin = ComponentName("com.spy.app", "com.spy.app.Admin")
        shadowOf(Phone.app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        val finding = Repairs.detect(Phone.app).single()
        // The key is "admin:" plus the flattened component, with severity 2.
        assertEquals("admin:com.spy.app/com.spy.app.Admin" to 2, finding.key to finding.severity)

        val (refused, report) = Repairs.apply(finding)
        assertFalse(refused)
        // An empty admin list makes dpm answer "No active admin", so the first element is false
        // and the report says nothing succeeded.
        assertTrue(report, report.contains("No active admin") && report.endsWith("no command succeeded — reported as-is, nothing invented."))

        Phone.file("admins").writeText("com.spy.app/com.spy.app.Admin\n")
        assertTrue(Repairs.apply(finding).first)
        assertEquals("", Phone.file("admins").readText())
        // A finding marked not fixable returns false with "not fixable".
        assertEquals(false to "not fixable", Repairs.apply(finding.copy(fixable = false)))
    }
}
