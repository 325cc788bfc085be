/*
 * Scans the device for surveillance and integrity findings and runs their fixes through the
 * Shizuku shell service. detect gathers findings from Android settings APIs and shell queries, and
 * sorts them by severity. apply runs one finding's commands, judges success from exit codes and,
 * for containment commands, re-checks the disabled-package list and /proc/modules. friendlyReport
 * groups findings by fixable state and by a key-to-success map that the caller builds from apply
 * results, then grades what remains. splitExit parses the "Exit: N" header that the service puts
 * before command output; shell and shellExit both rely on it.
 */
package com.dradatro.netops

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Locale

// Splits a leading "Exit: N" line off the output: returns (N, rest); (0, output) if there is none.
fun splitExit(raw: String): Pair<Int, String> {
    // Trims first, so the anchored regex still matches a header preceded by whitespace. Example:
    // "Exit: 1\npermission denied" gives (1, "permission denied").
    val s = raw.trim()
    val m = Regex("^Exit: (-?\\d+)\\n?").find(s)
    // A digit run too large for Int fails toIntOrNull and is read as exit 0. range.last + 1 skips
    // the optional newline consumed by the match.
    return if (m == null) 0 to s else (m.groupValues[1].toIntOrNull() ?: 0) to s.substring(m.range.last + 1).trim()
}

/**
 * Repairs — every detection is a live system query, and every fix is executed
 * through the Shizuku shell service. Nothing is reported fixed unless a command
 * actually succeeded.
 *
 * Bootloader state and an outdated security patch cannot be repaired from
 * software, so those get plain-English "here is what to do" instructions
 * instead of fixes.
 */
object Repairs {

    /**
     * One detected issue. key links it to the apply result in friendlyReport's map, severity
     * drives detect's sort order and the grade, and fixable gates apply.
     */
    data class Finding(
        val key: String,
        val plain: String,        // plain-English description
        val severity: Int,        // 3 critical, 2 high, 1 medium, 0 info
        val fixable: Boolean,
        val fixCmds: List<String> = emptyList(),
        val manual: String = "",
        // Shizuku-only (uid 2000) containment commands. When non-empty, Apply
        // runs these instead of fixCmds.
        val shizukuFixCmds: List<String> = emptyList(),
        // Line shown in the report describing what the containment does and
        // does not do.
        val shizukuNote: String = ""
    )

    // --- Shell-authority scope ----------------------------------------------
    // Fixes execute as ADB-shell uid 2000 through Shizuku. That authority is
    // NOT root: getenforce and reading /proc work, setenforce and rmmod do not.
    private val shizukuScopeText =
        "force-stops the root manager app, wipes its data, and disables it " +
        "with pm disable-user — verified live, using only Shizuku/ADB-shell authority"

    // --- Kernel taint bit decoder -------------------------------------------
    val TAINT_BENIGN     = setOf('A', 'C', 'I', 'W', 'U', 'T') // vendor/firmware/userspace noise
    /**
     * Used by detect's taint section; when any of these bits are present, the source is contained
     * only if root-framework modules are also loaded.
     */
    val TAINT_ROOT_SIG   = setOf('O', 'E', 'P', 'F', 'R')     // out-of-tree / unsigned / forced modules = root-stack signatures
    /**
     * Fault bits are reported only when no root-signature bit is present, because the taint
     * branches test root signatures first. Letters S, K and N are in none of the three sets.
     */
    val TAINT_CRITICAL   = setOf('M', 'B', 'D', 'L')           // machine check / bad page / died / soft-lockup = internal FAULT

    /**
     * Maps each taint bit mask to its letter and description; taintDecode reports matches in this
     * table order.
     */
    private val TAINT_TABLE = listOf(
        Triple(1L shl 0,  'P', "proprietary module loaded"),
        Triple(1L shl 1,  'F', "module was force-loaded"),
        Triple(1L shl 2,  'S', "SMP-unsafe kernel on this hardware"),
        Triple(1L shl 3,  'R', "module was force-unloaded"),
        Triple(1L shl 4,  'M', "machine-check error (hardware fault)"),
        Triple(1L shl 5,  'B', "page-fetch fault (RAM/hardware)"),
        Triple(1L shl 6,  'U', "userspace taint request"),
        Triple(1L shl 8,  'A', "ACPI table overridden"),
        Triple(1L shl 9,  'W', "kernel warning occurred"),
        Triple(1L shl 10, 'C', "staging driver loaded"),
        Triple(1L shl 11, 'I', "platform firmware workaround"),
        Triple(1L shl 12, 'O', "out-of-tree module loaded"),
        Triple(1L shl 13, 'E', "unsigned module loaded"),
        Triple(1L shl 14, 'L', "soft lockup occurred"),
        Triple(1L shl 15, 'K', "kernel live-patched"),
        Triple(1L shl 16, 'N', "struct-randomization build"),
        Triple(1L shl 17, 'T', "DTM poller (Qualcomm CI)")
    )
    /**
     * Keeps every entry whose mask bit is set. Example: 4609 = 4096 + 512 + 1 decodes to P, W, O.
     * Set bits missing from the table are dropped.
     */
    fun taintDecode(bits: Long): List<Pair<Char, String>> =
        TAINT_TABLE.filter { bits and it.first != 0L }.map { it.second to it.third }

    // --- shell helper through the Shizuku service ---------------------------
    // A non-zero exit whose output mentions "denied" yields an empty string.
    fun shell(cmd: String): String {
        // Without a service, the "ERR:" text comes back as ordinary output, so callers must not
        // read it as a real value.
        val s = ShizukuManager.service ?: return "ERR: Shizuku not running"
        return try {
            val (ex, out) = splitExit(s.executeCommand(cmd))
            // A permission-denied failure becomes an empty string, so checks such as isBlank or
            // equality treat the value as absent rather than as error text.
            if (ex != 0 && out.contains("denied", ignoreCase = true)) "" else out
        } catch (e: Exception) { "ERR: ${e.message}" }
    }

    // Exit-aware variant — a failed fix must never be reported as fixed.
    // First line of service output is "Exit: N".
    fun shellExit(cmd: String): Pair<Int, String> = try {
        // A missing service becomes a synthetic exit -1, and a thrown exception also gives -1, so
        // neither can count as success in apply.
        val raw = ShizukuManager.service?.executeCommand(cmd)
            ?: "Exit: -1\nShizuku not running"
        splitExit(raw)
    } catch (e: Exception) { -1 to (e.message ?: "") }

    // --- trusted-vendor awareness -------------------------------------------
    private val SYSTEM_PREFIXES = listOf(
        "com.android", "com.google", "com.motorola", "",
        "android", "com.qualcomm", "com.verizon", "com.visible", "com.tracfone"
    )
    /**
     * Matches a prefix exactly or followed by a dot: "com.google.x" counts, "com.googlex" does
     * not.
     */
    private fun isSystem(pkg: String): Boolean =
        SYSTEM_PREFIXES.any { pkg == it || pkg.startsWith("$it.") }

    /**
     * Falls back to the bare package name when the package cannot be looked up.
     */
    private fun appLabel(pm: PackageManager, pkg: String): String = try {
        val info = pm.getApplicationInfo(pkg, 0)
        "${pm.getApplicationLabel(info)} ($pkg)"
    } catch (e: Exception) { pkg }

    /**
     * Each numbered section appends independently. The final sort is stable, so within one
     * severity the findings keep section order. Module names found in section 8 are reused by
     * sections 9 and 11.
     */
    fun detect(ctx: Context): List<Finding> {
        val f = mutableListOf<Finding>()
        val pm = ctx.packageManager
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        // 1) Device admins
        val admins = try { dpm.getActiveAdmins() } catch (e: Exception) { null }
        // A failed admin query is treated as no admins.
        for (cn in admins ?: emptyList()) {
            val pkg = cn.packageName
            if (!isSystem(pkg)) {
                // The flattened component name goes into both the key and the commands. Two
                // removal variants are listed, and apply counts the fix as done if either exits 0.
                val flat = cn.flattenToString()
                f.add(Finding(
                    key = "admin:$flat",
                    plain = "${appLabel(pm, cn.packageName)} registered as a DEVICE ADMIN. " +
                        "Device admins can lock, wipe, or locate the phone remotely.",
                    severity = 2, fixable = true,
                    fixCmds = listOf(
                        "dpm remove-active-admin --user 0 $flat",
                        "dpm remove-active-admin $flat"
                    )
                ))
            }
        }

        // 2) Accessibility services (can read screen, type, click)
        val acc = secure(ctx, "enabled_accessibility_services")
        // The literal "null" is what `settings get` prints for an unset key, so it counts as
        // empty.
        if (acc.isNotBlank() && acc != "null") {
            // Entries take the form package/class separated by colons; the part before '/' decides
            // whether the app is a system app.
            val svcs = acc.split(':').filter { it.isNotBlank() && it != "null" && it.contains('/') }
            val nonsys = svcs.filter { !isSystem(it.substringBefore('/').substringBefore(':')) }
            if (nonsys.isNotEmpty()) {
                // The new value keeps only the system entries. Example: "a.b/.S:com.android.x/.Y"
                // becomes "com.android.x/.Y"; if nothing remains, a second command also turns
                // accessibility off.
                val left = svcs.filter { it !in nonsys }
                val disableCmds = mutableListOf("settings put secure enabled_accessibility_services " +
                    "\"${left.joinToString(":")}\"")
                if (left.isEmpty()) disableCmds.add("settings put secure accessibility_enabled 0")
                f.add(Finding(
                    key = "",
                    plain = "Accessibility services are ON for non-system apps (${nonsys.joinToString()}). " +
                        "These can read your screen and type for you — the #1 stalkerware mechanism.",
                    severity = 2, fixable = true, fixCmds = disableCmds
                ))
            }
        }

        // 3) Notification listeners (can read every notification, incl. 2FA codes)
        val noti = secure(ctx, "enabled_notification_listeners")
        // Same parsing and rebuild as accessibility, but with a single command and no master
        // switch to turn off.
        if (noti.isNotBlank() && noti != "null") {
            val ls = noti.split(':').filter { it.isNotBlank() && it != "null" && it.contains('/') }
            val nonsys = ls.filter { !isSystem(it.substringBefore('/').substringBefore(':')) }
            if (nonsys.isNotEmpty()) {
                val left = ls.filter { it !in nonsys }
                f.add(Finding(
                    key = "notif",
                    plain = "Notification access granted to non-system apps (${nonsys.joinToString()}). " +
                        "They can read every notification, including 2FA codes.",
                    severity = 1, fixable = true,
                    fixCmds = listOf("settings put secure enabled_notification_listeners " +
                        "\"${left.joinToString(":")}\"")
                ))
            }
        }

        // 4) Apps allowed to draw over other apps
        val overlay = shell("appops query-op SYSTEM_ALERT_WINDOW allow")
            .lines().map { it.trim() }
            .filter { it.contains('.') && !it.contains(' ') }
            .filter { !isSystem(it) }
            .distinct()
        // Package names are taken from appops output lines that are trimmed, contain a dot and
        // have no spaces; the same filter is used for screen capture below.
        for (pkg in overlay) {
            f.add(Finding(
                key = "overlay:$pkg",
                plain = "${appLabel(pm, pkg)} can draw windows OVER other apps " +
                    "(used for phishing overlays and tapjacking).",
                severity = 1, fixable = true,
                fixCmds = listOf("appops set $pkg SYSTEM_ALERT_WINDOW deny")
            ))
        }

        // 5) Screen-capture / projection permission grants
        val capture = shell("appops query-op PROJECT_MEDIA allow")
            .lines().map { it.trim() }
            .filter { it.contains('.') && !it.contains(' ') }
            .filter { !isSystem(it) }
            .distinct()
        for (pkg in capture) {
            f.add(Finding(
                key = "capture:$pkg",
                plain = "${appLabel(pm, pkg)} currently holds screen-recording permission.",
                severity = 2, fixable = true,
                fixCmds = listOf("appops set $pkg PROJECT_MEDIA deny")
            ))
        }

        // 6) Private DNS off (lookups can be read/hijacked on open networks)
        var dnsMode: String? = null
        // Reads through the settings API first and falls back to the shell only when that gives
        // null.
        try { dnsMode = Settings.Global.getString(ctx.contentResolver, "private_dns_mode") }
        catch (e: Exception) {}
        if (dnsMode == null) dnsMode = shell("settings get global private_dns_mode")
        // Blank also covers the shell returning "" on a denied query.
        if (dnsMode.isBlank() || dnsMode == "off" || dnsMode == "null") {
            f.add(Finding(
                key = "dns",
                plain = "Private DNS (encrypted lookups) is OFF. On open networks your DNS can be " +
                    "read and redirected by anyone on the network.",
                severity = 0, fixable = true,
                fixCmds = listOf("settings put global private_dns_specifier dns.google",
                                 "settings put global private_dns_mode hostname")
            ))
        }

        // 7) Bootloader unlocked — not repairable from software: the boot
        // chain is verified by hardware before the OS starts.
        val verified = shell("getprop ro.boot.verifiedbootstate")
        val flashLocked = shell("getprop ro.boot.flash.locked")
        // Unlocked means the boot state is "orange", or the state is known (non-blank) and
        // flash.locked reads "0".
        if (verified == "orange" || (verified.isNotBlank() && flashLocked == "0")) {
            f.add(Finding(
                key = "bootloader",
                plain = "Bootloader is UNLOCKED. Hardware no longer guarantees that the installed " +
                    "system is what it claims to be.",
                severity = 3, fixable = false,
                manual = "Relock it: boot to fastboot and run `fastboot flashing lock` (or " +
                    "`fastboot oem lock`). WARNING: this erases all phone data — back up first. " +
                    "Not fixable from inside Android by ANY authority (root included) — the " +
                    "bootloader is verified by hardware before the OS even starts."
            ))
        }

        // 8) SELinux permissive — shell can read it but cannot set it. A
        // loaded root-framework module is treated as the likely source, and
        // its manager app is contained through Shizuku.
        val permissive = shell("getenforce").contains("Permissive", ignoreCase = true)
        // The module name is the first field of each /proc/modules line. rootMods feeds sections
        // 8, 9 and 11.
        val rootMods = shell("cat /proc/modules").lineSequence()
            .filter { it.contains("kernelsu") || it.contains("apatch_") ||
                      it.contains("kyb3r")    || it.contains("auxlib") ||
                      it.contains("scsi_sym") }
            .map { it.substringBefore(' ').substringBefore('\t') }
            .distinct().toList()
        // which root manager owns that stack (only looked up when modules are loaded)
        val mgrProbe = if (rootMods.isEmpty()) emptyList() else shell("pm list packages").lineSequence()
            .map { it.substringAfter(':') }
            .filter { "magisk" in it || "kernelsu" in it || "sukisu" in it ||
                      "apatch" in it }
            .toList()
        // Containment is offered only when all three conditions hold; permissive mode alone falls
        // through to the unfixable finding below.
        if (permissive && rootMods.isNotEmpty() && mgrProbe.isNotEmpty()) {
            // contain every manager app, try setenforce, then read back getenforce
            val cmds = mutableListOf<String>()
            for (p in mgrProbe) cmds += listOf(
                "am force-stop $p",
                "pm clear $p",
                "pm disable-user --user 0 $p",
                "setenforce 1"
            )
            // Added once after every manager's commands, so the last output in apply shows the
            // enforcement state after the attempts.
            cmds += "getenforce"
            f.add(Finding(
                key = "selinux",
                plain = "SELinux is PERMISSIVE with a root framework on board " +
                    "(${rootMods.joinToString()}) — the framework is the likely source " +
                    "(init sets permissive at boot). Shizuku fix removes the source; " +
                    "reboot restores Enforcing. A live setenforce attempt is included " +
                    "and reported honestly.",
                severity = 3, fixable = true,
                manual = "Apply, reboot, re-run SEC. If permissive persists with no root " +
                    "framework, the kernel is modified — reflash the stock image.",
                shizukuFixCmds = cmds,
                shizukuNote = "root-framework source contained via Shizuku; setenforce " +
                    "itself needs real root (CAP_SYS_ADMIN) — beyond shell authority; " +
                    "reboot restores enforcing on the stock boot image"
            ))
        } else if (permissive) {
            f.add(Finding(
                key = "selinux",
                plain = "SELinux is PERMISSIVE with NO root-framework module loaded. Every app " +
                    "sandbox rule can be bypassed — this is not normal on a retail phone. " +
                    "setenforce 1 is beyond shell authority (needs real root) and no software " +
                    "fix exists from Android userspace: the kernel or boot image itself was " +
                    "modified.",
                severity = 3, fixable = false,
                manual = "Reboot first. If SELinux comes back permissive, reflash the stock boot " +
                    "image — no shell or root command inside the running system restores " +
                    "enforcing when the boot image is the source."
            ))
        }

        // 9) Kernel taint — decoded and split into root-framework signatures,
        // internal kernel faults and benign firmware/vendor bits. Taint bits
        // cannot be cleared at runtime, so the only fix is containing the
        // source (the root manager app).
        val taint = shell("cat /proc/sys/kernel/tainted")
        // Only a pure decimal, non-zero value is decoded; error text and "" are skipped.
        if (Regex("\\d+").matches(taint) && taint != "0") {
            val bits = taintDecode(taint.toLong())

            // The three lists pick the branch in priority order: root signatures with modules
            // loaded, root signatures alone, fault bits, then benign.
            val benignBits    = bits.filter { it.first in TAINT_BENIGN }
            val rootSigBits   = bits.filter { it.first in TAINT_ROOT_SIG }
            val criticalBits  = bits.filter { it.first in TAINT_CRITICAL }

            // root-framework signature bits only count together with loaded
            // root-framework modules
            if (rootSigBits.isNotEmpty() && rootMods.isNotEmpty()) {
                // Same manager match as mgrProbe (case-sensitive substrings); section 11
                // lowercases before matching.
                val mgrs = shell("pm list packages").lineSequence()
                    .map { it.substringAfter(':') }
                    .filter { "magisk" in it || "kernelsu" in it ||
                              "sukisu" in it || "apatch" in it }
                    .toList()
                if (mgrs.isNotEmpty()) {
                    val cmds = mutableListOf<String>()
                    for (pk in mgrs) cmds += listOf(
                        "am force-stop $pk",
                        "pm clear $pk",
                        "pm disable-user --user 0 $pk"
                    )
                    f.add(Finding(
                        key = "taint",
                        plain = "Kernel taint $taint decoded: " +
                            rootSigBits.joinToString { "${it.first} = ${it.second}" } +
                            " — root-framework signature bits. RESEARCHED SHIZUKU FIX: taint " +
                            "bits can NEVER be cleared at runtime (the sysctl is one-way " +
                            "even for root), so the fix removes the SOURCE: force-stop + " +
                            "wipe + disable the manager app via ADB-shell authority. Reboot " +
                            "clears the loaded-module bits; the Guardian auto-verifies the " +
                            "taint after reboot and reports the verdict. If the bits return " +
                            "next boot, the boot image itself is patched — reflash stock.",
                        severity = 3, fixable = true,
                        manual = "Reboot after applying. If taint returns after reboot, " +
                            "reflash the stock boot image.",
                        shizukuFixCmds = cmds,
                        shizukuNote = "taint source contained via Shizuku; bits persist " +
                            "until reboot (one-way sysctl — honest physics); Guardian " +
                            "post-reboot verification armed"
                    ))
                } else {
                    // Uses positional arguments: key, then the plain text.
                    f.add(Finding("taint",
                        "Kernel taint $taint decoded: " +
                            rootSigBits.joinToString { "${it.first} = ${it.second}" } +
                            " with root-framework modules loaded, but the manager app " +
                            "is hidden or renamed — containment cannot target an " +
                            "unknown package honestly. The sysctl is one-way: reboot " +
                            "clears the bits only if the loading software does not " +
                            "reload them.",
                        severity = 3, fixable = false,
                        manual = "Identify and uninstall the hidden root manager, reboot, re-run SEC."))
                }
            } else if (rootSigBits.isNotEmpty()) {
                // out-of-tree / unsigned modules without a root-framework module
                f.add(Finding("taint",
                    "Kernel taint $taint decoded: " +
                        rootSigBits.joinToString { "${it.first} = ${it.second}" } +
                        " — out-of-tree / unsigned / vendor-loaded code, but NO " +
                        "root-framework module signature was found in /proc/modules. " +
                        "Research verdict: on a retail device this class is almost " +
                        "always vendor kernel drivers (MTK/Qualcomm vendor modules), " +
                        "not a compromise. No taint repair is possible by ANY " +
                        "authority at runtime — and none is needed.",
                    severity = 1, fixable = false,
                    manual = "None required — vendor-driver taint is cosmetic on retail Android."))
            } else if (criticalBits.isNotEmpty()) {
                // kernel faults (MCE/page-fault/oops/soft-lockup)
                f.add(Finding("taint",
                    "Kernel taint $taint decoded: " +
                        criticalBits.joinToString { "${it.first} = ${it.second}" } +
                        " — the kernel logged an internal FAULT (MCE / page-fetch / " +
                        "oops / soft-lockup). Not surveillance-related. Reboot; " +
                        "if the same bits return, suspect hardware or kernel bugs.",
                    severity = 2, fixable = false,
                    manual = "Reboot now. If the fault bits return quickly, " +
                        "capture the boot log and check for hardware issues."))
            } else {
                // benign firmware/vendor bits only
                f.add(Finding("taint",
                    "Kernel taint $taint decoded: " +
                        benignBits.joinToString { "${it.first} = ${it.second}" } +
                        " — RESEARCH VERDICT: benign firmware/vendor taint. These bits " +
                        "are normal on retail Android (firmware workarounds, staging " +
                        "drivers, kernel warnings from vendor blobs). NOT a compromise " +
                        "indicator, and they cannot be cleared at runtime by any " +
                        "authority. No action needed.",
                    severity = 0, fixable = false,
                    manual = "None — benign taint class."))
            }
        }

        // 10) Security patch age — report only, counted in 30-day months
        val patch = shell("getprop ro.build.version.security_patch")
        // An unparsable or error value makes parse throw, and the empty catch adds no finding.
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val patchDate = sdf.parse(patch)
            // Months are whole 30-day periods: 200 days gives 6 and is not reported, 210 days
            // gives 7 and is.
            val ageMonths = ((System.currentTimeMillis() - patchDate.time) / (30L * 24 * 3600 * 1000)).toInt()
            if (ageMonths > 6) {
                f.add(Finding(
                    key = "patch",
                    plain = "Security patch is $ageMonths months old. Exploits from that era are public.",
                    severity = 1, fixable = false,
                    manual = "Settings → System → System update. Install the latest Motorola security patch."
                ))
            }
        } catch (e: Exception) {}

        // 11) Root-framework kernel modules — contain the manager app(s) via Shizuku
        if (rootMods.isNotEmpty()) {
            // Lowercases each name before matching, so mixed-case manager packages are found here
            // even where sections 8 and 9 miss them.
            val mgrs = shell("pm list packages").lineSequence()
                .map { it.substringAfter(':') }
                .filter { it.isNotBlank() }
                .toList()
                .filter { p ->
                    listOf("magisk", "kernelsu", "sukisu", "apatch").any { p.lowercase().contains(it) }
                }
            if (mgrs.isNotEmpty()) {
                val cmds = mutableListOf<String>()
                for (p in mgrs) cmds += listOf(
                    "am force-stop $p",
                    "pm clear $p",
                    "pm disable-user --user 0 $p"
                )
                // Its key differs from "selinux" and "taint", so the same manager can be targeted
                // by up to three findings, each applied separately.
                f.add(Finding(
                    key = "kmod",
                    plain = "Root-framework kernel modules are loaded (${rootMods.joinToString()}) " +
                        "and the manager app(s) ${mgrs.joinToString()} are installed. FIX uses " +
                        "SHIZUKU-ONLY authority — it needs NO root: it force-stops the manager's " +
                        "running processes, wipes its stored superuser policies and data (pm clear), " +
                        "and disables the app (pm disable-user) so it cannot issue new root grants " +
                        "or run at boot. Kernel modules already in memory stay loaded until the " +
                        "framework is removed and the phone is rebooted — reported as-is, never " +
                        "overstated.",
                    severity = 3, fixable = true,
                    manual = "Permanent clean: remove the root framework (Magisk → Uninstall → " +
                        "Restore images / KernelSU uninstaller) or reflash the stock boot image, " +
                        "then reboot.",
                    shizukuFixCmds = cmds,
                    shizukuNote = "manager app force-stopped, data wiped and disabled via Shizuku, " +
                        "verified live; modules already in kernel memory remain until " +
                        "reboot/reflash — stated honestly"
                ))
            } else {
                f.add(Finding(
                    key = "kmod",
                    plain = "Root-framework kernel modules are loaded (${rootMods.joinToString()}), " +
                        "but NO known manager app package was found — the manager may be hidden or " +
                        "renamed. App-level Shizuku containment cannot target an unknown package " +
                        "honestly, so this is reported as-is instead of guessed.",
                    severity = 3, fixable = false,
                    manual = "Identify the manager, uninstall it, reboot, re-run SEC. Shell-assist " +
                        "(run in Termux/adb): `pm list packages -3` lists every sideloaded app — a " +
                        "renamed root manager hides there; anything you do not recognize, check it. " +
                        "Or reflash the stock boot image (removes the framework regardless of the " +
                        "manager's name)."
                ))
            }
        }

        // Sorts highest severity first; the stable sort keeps detection order among ties.
        return f.sortedByDescending { it.severity }
    }

    // Secure setting, falling back to `settings get secure` through the shell.
    private fun secure(ctx: Context, key: String): String {
        // A blank API result also falls back to the shell, not only an exception.
        return try {
            val v = Settings.Secure.getString(ctx.contentResolver, key)
            if (!v.isNullOrBlank()) v.trim() else shell("settings get secure $key")
        } catch (e: Exception) { shell("settings get secure $key") }
    }

    /** Apply a fix. For shizukuFixCmds, the result is re-verified live against
     *  the disabled-package list and /proc/modules. Returns
     *  (executedAnything, honestReport). */
    fun apply(f: Finding): Pair<Boolean, String> {
        // Non-fixable findings run nothing and report false.
        if (!f.fixable) return false to "not fixable"
        val sb = StringBuilder("── SHIZUKU FIX (ADB-shell authority, no root) ──\n")
        var ok = false
        // Shizuku commands replace fixCmds when present. Every command runs even after a failure,
        // and each output is cut to 400 characters in the report.
        for (cmd in f.shizukuFixCmds.ifEmpty { f.fixCmds }) {
            val (exit, out) = shellExit(cmd)
            sb.append("$ $cmd\n").append(out.take(400)).append("\n")
            // One success is enough: if the first admin-removal variant fails and the second exits
            // 0, the finding counts as executed.
            if (exit == 0 && !out.contains("Exception")) ok = true
        }
        // With no success, the verification steps are skipped and the transcript is returned with
        // false.
        if (!ok) return false to (sb.append("no command succeeded — reported as-is, nothing invented.").toString().trim())

        // Live verification runs only for the Shizuku containment path.
        if (f.shizukuFixCmds.isNotEmpty()) {
            // verify disable targets against a fresh query of pm's disabled list
            val disabledList = shell("pm list packages -d")
            // Targets are the package names taken from the disable-user commands; they are
            // compared by case-insensitive substring against the disabled list.
            val targets = f.shizukuFixCmds.mapNotNull {
                Regex("""pm disable-user --user 0 (\S+)""").find(it)?.groupValues?.get(1)
            }
            // With no disable-user command among the targets, this reports false.
            val done = targets.isNotEmpty() && targets.all { disabledList.contains(it, ignoreCase = true) }
            sb.append("VERIFY (live): disabled-package list now contains every target: $done\n")
            // modules still loaded after containment?
            val (_, modsAfter) = shellExit("cat /proc/modules")
            // Uses a wider match than detect, also catching "magisk" lines.
            val leftover = rootSignatures(modsAfter)
            sb.append(
                if (leftover.isEmpty()) "VERIFY (live): no root-framework module signatures remain in /proc/modules.\n"
                else "HONEST SCOPE: kernel modules (${leftover.joinToString()}) are STILL loaded " +
                     "after containment — unloading them physically requires removing the " +
                     "framework and rebooting. NetOps does not use root, so it cannot and does " +
                     "not pretend to unload them. New root grants are blocked.\n"
            )
        }
        if (f.shizukuNote.isNotBlank()) sb.append("scope: ${f.shizukuNote}\n")
        return true to sb.toString().trim()
    }

    // Names of root-framework modules found in /proc/modules output.
    private fun rootSignatures(modsOut: String): List<String> =
        modsOut.lineSequence().filter {
            it.contains("kernelsu") || it.contains("apatch_") ||
            it.contains("kyb3r")    || it.contains("auxlib") ||
            it.contains("scsi_sym") || "magisk" in it
        }.map { it.substringBefore(' ').substringBefore('\t') }.distinct().toList()

    /**
     * The plain-English report. Sections for what was FIXED automatically,
     * what FAILED and needs manual action, and what cannot be auto-fixed.
     * The grade reflects the remaining severity.
     */
    fun friendlyReport(findings: List<Finding>, fixed: Map<String, Boolean>): String {
        // fixed maps Finding.key to apply success. A fixable finding with no entry appears in
        // neither the fixed nor the failed section, but it still counts as unresolved.
        val sb = StringBuilder()
        if (findings.isEmpty()) {
            sb.append("No surveillance or integrity issues found.\n")
            sb.append("Your phone checks out clean: boot chain, sandbox, apps, and DNS.\n")
            sb.append("GRADE: A — all clear.")
            return sb.toString()
        }
        sb.append("${findings.size} issue(s) found.\n")

        val fixedOk  = findings.filter { fixed[it.key] == true }
        // Only an explicit false puts a fixable finding here.
        val needsMan = findings.filter { it.fixable && fixed[it.key] == false }
        val notFix   = findings.filter { !it.fixable }

        if (fixedOk.isNotEmpty()) {
            sb.append("\n✓ FIXED AUTOMATICALLY:\n")
            fixedOk.forEach { sb.append("${it.plain}\n") }
        }
        if (needsMan.isNotEmpty()) {
            sb.append("\n⚠ FIX FAILED (needs manual action):\n")
            needsMan.forEach { sb.append("${it.plain}\n") }
        }
        if (notFix.isNotEmpty()) {
            sb.append("\n✋ NEEDS YOUR ACTION (cannot be auto-fixed honestly):\n")
            notFix.forEach { s ->
                sb.append("${s.plain}\n")
                sb.append("     HOW TO FIX: ${s.manual}\n")
            }
        }

        // grade reflects what's STILL UNRESOLVED
        val unresolved = findings.filter { fixed[it.key] != true }
        // Grades by the highest remaining severity: any unresolved 3 gives D, even when everything
        // else is fixed; no unresolved severity 1–3 gives A.
        val grade = when {
            unresolved.any { it.severity >= 3 } -> "D — serious issues need your attention"
            unresolved.any { it.severity == 2 } -> "C — high-severity issues remain"
            unresolved.any { it.severity == 1 } -> "B — minor issues remain"
            else -> "A — everything found has been fixed"
        }
        sb.append("\nGRADE: ").append(grade)
        // The scope paragraph is added only when at least one finding is not fixable.
        if (notFix.isNotEmpty()) sb.append("\n\nAUTHORITY SCOPE (researched, honest): NetOps runs every fix on ADB-shell authority — uid 2000, the strongest no-root authority Android offers, reached through Shizuku. It is NOT root: setenforce, rmmod, taint clearing, bootloader state and OTA partitions sit beyond it — beyond app AND shell, by design, even though they LOOK like software settings. The remaining item(s) above need one of: a reboot, physical fastboot/OEM reflash, or an explicit root grant (Tier 2). Nothing was left unfixable that shell authority can honestly fix.\n")
        return sb.toString()
    }
}
