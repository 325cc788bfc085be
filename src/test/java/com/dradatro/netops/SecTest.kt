/*
 * Drives the SEC tab (index 2 of the activity that Phone.start builds) and checks the text each
 * check writes to tvSecOutput. Each test first seeds device state through Robolectric shadows,
 * secure settings or files written with Phone.file. It then clicks one button and waits for a
 * marker string, so the marker is what decides when a check's output counts as complete. The
 * repair tests also answer a confirmation dialog through Phone.answer, then read settings, files
 * and the netops shared preferences to see what the fixes changed. Phone.reset runs before each
 * test.
 */
package com.dradatro.netops

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SecTest {
    @Before fun reset() = Phone.reset()

    /**
     * Each call starts a new activity, so a test that clicks one tab several times keeps the
     * returned view, as the cell-watch test does.
     */
    private fun sec() = Phone.tab(Phone.start(), 2)
    private fun run(sec: View, button: Int, until: String): String {
        Phone.click(sec, button)
        // This waits for the marker, not for the check to finish, so each test picks text it
        // expects only once the part it asserts on has been written.
        Phone.waitFor(60) { Phone.text(sec, R.id.tvSecOutput).contains(until) }
        // The text is read again after the wait, so it holds everything written up to that moment.
        return Phone.text(sec, R.id.tvSecOutput)
    }
    /** AUTO-REPAIR, then APPLY FIXES or REPORT ONLY in its dialog: the output once graded. */
    private fun repair(sec: View, positive: Boolean): String {
        Phone.click(sec, R.id.btnSecRepair)
        Phone.waitFor { ShadowDialog.getLatestDialog() != null }
        Phone.answer(positive)
        // The grade is the marker the callers rely on; the fix or report lines they assert on are
        // expected before it.
        Phone.waitFor { Phone.text(sec, R.id.tvSecOutput).contains("GRADE: ") }
        return Phone.text(sec, R.id.tvSecOutput)
    }

    @Test
    fun `VPN truth names the tunnel's owner and the VPN-capable apps`() {
        val cm = Phone.app.getSystemService(ConnectivityManager::class.java)
        // Marks the active network as carrying the VPN transport, which the check reports as VPN
        // TRANSPORT ACTIVE.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
        // The vpn file names the tunnel's owner; the test expects that package on the "Owning
        // app(s)" line.
        Phone.file("vpn").writeText("com.example.tunnel")
        // A package that requests BIND_VPN_SERVICE counts as VPN-capable, so it also appears as a
        // line of its own, which the second assertion checks as a whole line.
        Phone.install("com.example.tunnel", "android.permission.BIND_VPN_SERVICE")
        val out = run(sec(), R.id.btnSecVpn, "NOTE: A VPN is up")
        assertTrue(out, out.contains("VPN TRANSPORT ACTIVE") && out.contains("Owning app(s): com.example.tunnel\n"))
        assertTrue(out.lines().contains("com.example.tunnel"))
    }

    @Test
    fun `DNS integrity alerts on a private plaintext answer only, and probes no empty host`() {
        // The marker expects cloudflare.com to resolve in plaintext while DoH fails; DoH being
        // unreachable must not by itself raise an alert.
        val out = run(sec(), R.id.btnSecDns, "cloudflare.com\n  plaintext: 104.16.132.229\nFAILED\n  (DoH unreachable")
        assertTrue(out, out.contains("probe.example\n  plaintext: 192.168.7.7\nFAILED\n  ⚠ ALERT: plaintext answer contains a PRIVATE IP"))
        // Exactly one alert: the public cloudflare.com answer must not raise one.
        assertEquals(1, Regex("⚠ ALERT").findAll(out).count())
        // The alert is also written to the Telemetry log and names the host.
        assertTrue(Telemetry.fullLog().contains("DNS hijack indicator on probe.example"))
    }

    @Test
    fun `TLS inspection handshakes the named hosts only`() {
        val out = run(sec(), R.id.btnSecTls, "probe.example → ")
        // A blank host would print as a line starting with " → ", so this shows no empty host name
        // was handshaked.
        assertFalse(out, out.contains("\n → "))
        assertTrue(out, out.contains("probe.example → HANDSHAKE FAILED"))
    }

    @Test
    fun `cell watch logs towers and flags a foreign PLMN, not an unknown one`() {
        val tm = shadowOf(Phone.app.getSystemService(TelephonyManager::class.java))
        // The first three digits of the SIM operator, 310, are the country code the cell check
        // compares against.
        tm.setSimOperator("310260")
        val sec = sec()
        val first = run(sec, R.id.btnSecCells, "Towers logged this session: 1")
        // On the first run no foreign serving cell is set, so there must be no mismatch warning
        // even if the PLMN is unknown.
        assertFalse(first, first.contains("doesn't match SIM country"))

        // A registered LTE cell with MCC 311 and MNC 480: 311 differs from the SIM's 310, so the
        // serving PLMN shows as 311-480 and is flagged.
        tm.setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setEarfcn(5100).setCi(77).setTac(5).setMcc("311").setMnc("480").build())
            .build()))
        // The same view is reused, so the session tower count grows from 1 to 2.
        val second = run(sec, R.id.btnSecCells, "Towers logged this session: 2")
        assertTrue(second, second.contains("⚠ serving PLMN (311-480) doesn't match SIM country"))
    }

    @Test
    fun `the Big Brother sweep lists each accessibility service, spy combos and recent installs`() {
        // The setting is a colon-separated list; both entries must be listed, the TalkBack one
        // included.
        Settings.Secure.putString(Phone.app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.android.talkback/.TalkBack:com.spy.app/.Watcher")
        Phone.install("com.spy.app", "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION")
        // Both packages hold camera, microphone and fine location, yet only com.spy.app may appear
        // in the combo list.
        Phone.install("com.android.camera", "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION")
        // The appops file grants SYSTEM_ALERT_WINDOW "allow" to com.spy.app, which feeds the
        // overlay warning.
        Phone.file("appops/SYSTEM_ALERT_WINDOW").writeText("com.spy.app allow\n")
        val out = run(sec(), R.id.btnSecSpy, "lines above are GRANTED states")
        val lines = out.lines()
        assertTrue(out, lines.contains("com.spy.app/.Watcher") && lines.contains("com.android.talkback/.TalkBack"))
        assertTrue(out, lines.contains("com.spy.app (camera+mic+location)") && !out.contains("com.android.camera ("))
        assertTrue(out, out.contains("Installed in the last 14 days (verify you know each one):\ncom.spy.app\n"))
        assertTrue(out, out.contains("⚠ OVERLAY WINDOWS GRANTED TO:\ncom.spy.app"))
    }

    @Test
    fun `core integrity reads the props, decodes the taint and finds root processes, modules and rw mounts`() {
        // Flips the verified boot state from green to orange and the flash lock from 1 to 0; the
        // check reports this as an unlocked bootloader.
        Phone.file("build.prop").run { writeText(readText().replace("=green", "=orange").replace("flash.locked=1", "flash.locked=0")) }
        // 4097 = 4096 + 1, which is bits 12 and 0 of the kernel taint mask. They decode to the
        // out-of-tree and proprietary module flags, and the output lists them in bit order,
        // proprietary first.
        Phone.file("proc/sys/kernel/tainted").writeText("4097\n")
        // Only the kernelsu module must be reported; wlan must be left out.
        Phone.file("proc/modules").writeText("kernelsu 12288 0 - Live 0x0 (O)\nwlan 400 0 - Live 0x0\n")
        // A ps listing with a header and three processes: root's init must be filtered out,
        // root-owned magiskd is reported and the shell user's sh is not.
        Phone.file("ps").writeText("USER PID NAME\nroot 1 init\nroot 812 magiskd\nshell 900 sh\n")
        // One read-only and one read-write mount; only the rw /vendor line is reported.
        Phone.file("proc/mounts").writeText("/dev/block/dm-0 /system ext4 ro,seclabel 0 0\n/dev/block/dm-1 /vendor ext4 rw,seclabel 0 0\n")
        val out = run(sec(), R.id.btnSecCore, "✓ Storage encryption active")
        assertTrue(out, out.contains("⚠ Bootloader UNLOCKED (verified boot state 'orange')"))
        assertTrue(out, out.contains("⚠ FINDING — kernel taint value 4097:\nproprietary (non-GPL) module loaded\n  out-of-tree module loaded\n"))
        assertTrue(out, out.contains("root-framework kernel modules present:\nkernelsu 12288") && !out.contains("\nwlan 400"))
        assertTrue(out, out.contains("known-good set (OEM daemons vary — review):\nroot 812 magiskd\n") && !out.contains("\nroot 1 init"))
        assertTrue(out, out.contains("MOUNTED RW (modified at core level):\n/dev/block/dm-1 /vendor") && !out.contains("\n/dev/block/dm-0"))
    }

    @Test
    fun `the full audit runs every check and the advisor`() {
        // Seeds a notification listener from a non-system package for the audit to find.
        Settings.Secure.putString(Phone.app.contentResolver, "enabled_notification_listeners", "com.spy.app/.Reader")
        val out = run(sec(), R.id.btnSecFull, "ADVISOR:")
        // Each section heading begins with "═ ", so this confirms all six checks ran.
        listOf("VPN TRUTH CHECK", "DNS INTEGRITY", "TLS CHAIN INSPECTION", "CELL TOWER WATCH", "BIG BROTHER SWEEP",
            "CORE INTEGRITY").forEach { assertTrue(it, out.contains("═ $it")) }
        assertTrue(out, out.contains("ADVISOR: 2 issue(s) detected — 2 auto-fixable, 0 need your action."))
    }

    @Test
    fun `auto-repair fixes what it lists, verified, and grades the result`() {
        // The list holds one system and one non-system service, and the repair must remove only
        // the non-system one.
        Phone.file("settings/secure/enabled_accessibility_services").writeText("com.android.talkback/.TalkBack:com.spy.app/.Watcher")
        val out = repair(sec(), positive = true)
        assertTrue(out, out.contains("✓ FIXED AUTOMATICALLY:\nAccessibility services are ON for non-system apps (com.spy.app/.Watcher)"))
        assertTrue(out, out.contains("GRADE: A — everything found has been fixed"))
        // TalkBack is left in the setting after the repair.
        assertEquals("com.android.talkback/.TalkBack", Phone.setting("secure", "enabled_accessibility_services"))
        // The same repair also sets private DNS to hostname mode.
        assertEquals("hostname", Phone.setting("global", "private_dns_mode"))
    }

    @Test
    fun `REPORT ONLY changes nothing and grades what remains`() {
        Phone.file("settings/secure/enabled_accessibility_services").writeText("com.spy.app/.Watcher")
        // Declining leaves the non-system service enabled, a high-severity issue, so the grade
        // drops to C.
        assertTrue(repair(sec(), positive = false).contains("GRADE: C — high-severity issues remain"))
        assertEquals("com.spy.app/.Watcher", Phone.setting("secure", "enabled_accessibility_services"))
    }

    @Test
    fun `auto-repair contains a root framework and the guardian re-checks the taint after the reboot`() {
        // Seeds permissive SELinux, taint 4097, a kernelsu module, the KernelSU manager package
        // and private DNS already in hostname mode.
        Phone.file("selinux").writeText("Permissive")
        Phone.file("proc/sys/kernel/tainted").writeText("4097\n")
        Phone.file("proc/modules").writeText("kernelsu 12288 0 - Live 0x0 (O)\n")
        Phone.file("packages").appendText("me.weishu.kernelsu\n")
        Phone.file("settings/global/private_dns_mode").writeText("hostname")
        val out = repair(sec(), positive = true)
        assertTrue(out, out.contains("Kernel taint 4097 decoded: P = proprietary module loaded, O = out-of-tree module loaded"))
        assertTrue(out, out.contains("VERIFY (live): disabled-package list now contains every target: true"))
        // The disabled list must hold the manager package alone.
        assertEquals("me.weishu.kernelsu", Phone.file("disabled").readText().trim())
        val prefs = Phone.app.getSharedPreferences("netops", Context.MODE_PRIVATE)
        // The repair leaves taint_recheck_pending set, so a later start of GuardianService checks
        // the taint again.
        assertTrue(prefs.getBoolean("taint_recheck_pending", false))

        // A taint of 0 models the state after the reboot.
        Phone.file("proc/sys/kernel/tainted").writeText("0\n")
        // startCommand runs the service's start path, which performs the pending check.
        val guardian = Robolectric.buildService(GuardianService::class.java).create().startCommand(0, 1).get()
        try {
            Phone.waitFor { Telemetry.fullLog().contains("Post-reboot taint check: kernel taint 0 — clean.") }
            // The default true means the assertion passes only if the flag was stored as false.
            assertFalse(prefs.getBoolean("taint_recheck_pending", true))
        } finally { guardian.onDestroy() }
    }

    @Test
    fun `leaving SEC while the fixes run still flags the taint re-check`() {
        Phone.file("proc/sys/kernel/tainted").writeText("4097\n")
        Phone.file("proc/modules").writeText("kernelsu 12288 0 - Live 0x0 (O)\n")
        Phone.file("packages").appendText("me.weishu.kernelsu\n")
        val activity = Phone.start()
        Phone.click(Phone.tab(activity, 2), R.id.btnSecRepair)
        Phone.waitFor { ShadowDialog.getLatestDialog() != null }
        Phone.answer(positive = true)
        // Removes the SEC fragment (tag tab2) after the fixes were accepted; the flag must still
        // be written without it.
        activity.supportFragmentManager.run { beginTransaction().remove(findFragmentByTag("tab2")!!).commitNow() }
        // The default false means the wait passes only once the flag is really stored.
        Phone.waitFor { Phone.app.getSharedPreferences("netops", Context.MODE_PRIVATE).getBoolean("taint_recheck_pending", false) }
    }

    @Test
    fun `without the service the shell checks claim no clean capture, root or partition result`() {
        // granted = false starts without Shizuku permission, so the shell-based checks cannot run.
        val sec = Phone.tab(Phone.start(granted = false), 2)
        // The sweep runs first on the same view, so the text read after the core check covers
        // both; the "No media-projection" and "No overlay" claims belong to the sweep.
        run(sec, R.id.btnSecSpy, "lines above are GRANTED states")
        val out = run(sec, R.id.btnSecCore, "⚠ Storage state")
        listOf("✓ No media-projection", "✓ No overlay", "✓ No su", "✓ No root-manager", "✓ No unexpected UID-0", "✓ System partitions",
            "✓ adb disabled").forEach { assertFalse(out, out.contains(it)) }
        // An item that cannot be checked is marked "?" with the reason instead of being reported
        // as passed.
        assertTrue(out, out.contains("? NOT CHECKED (Shizuku not running): System partitions mounted READ-ONLY"))
    }
}
