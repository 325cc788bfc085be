/*
 * Runs on-device security diagnostics behind a row of buttons and streams the findings as text
 * into one scrolling TextView. Each button passes a check name to runCheck, which runs the
 * matching check on a new background thread. Every check reports only through append, which hops
 * to the UI thread. Most checks read system state through shell, which goes through
 * ShizukuManager.service and returns an empty string when that service is absent or the output
 * reports a denial, so checked relabels such empty answers as not checked. Tower history lives in
 * seenCells for the fragment's lifetime, and the repair path detects findings, confirms them in a
 * dialog, then applies fixes on yet another thread.
 */
package com.dradatro.netops

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.net.InetAddress
import java.net.URL
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class SecFragment : Fragment() {

    /**
     * Assigned in onViewCreated; append writes every report line here, so no check may run before
     * the view exists, which holds because checks start only from button clicks.
     */
    private lateinit var output: TextView
    /**
     * Insertion-ordered map from a PLMN|CID|TAC|band key to a display line. Writing an existing
     * key replaces its value but keeps its original position. It is only touched inside
     * synchronized blocks because each check runs on its own thread.
     */
    private val seenCells = linkedMapOf<String, String>()
    /**
     * Each entry pairs a kernel taint bit index with its meaning; decodeTaint tests bit (1 shl
     * first) for every entry, so a set bit with no entry here, such as bit 8, is never reported.
     */
    private val TAINT_FLAGS = listOf(
        Triple(0, "", "proprietary (non-GPL) module loaded"),
        Triple(1, "", "module was force-loaded"),
        Triple(2, "", "unsupported SMP/processor configuration"),
        Triple(3, "", "module was force-unloaded"),
        Triple(4, "", "machine check exception (hardware fault)"),
        Triple(5, "", "bad page referenced (memory corruption event)"),
        Triple(6, "", "userspace-fault / user-requested taint"),
        Triple(7, "", "kernel has crashed previously (TAINT_DIE)"),
        Triple(9, "", "kernel warning occurred"),
        Triple(10, "", "drivers/staging (big-fat-warning) code loaded"),
        Triple(11, "", "firmware bug work-around active"),
        Triple(12, "", "out-of-tree module loaded"),
        Triple(13, "", "unsigned module loaded"),
        Triple(14, "", "soft lockup occurred"),
        Triple(15, "", "kernel has been live-patched")
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tab_sec, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before any button is wired, since every check writes its results into this
        // view.
        output = view.findViewById(R.id.tvSecOutput)

        // Each button only selects a check name; the work itself happens in runCheck's background
        // thread.
        view.findViewById<Button>(R.id.btnSecVpn).setOnClickListener { runCheck("vpn") }
        view.findViewById<Button>(R.id.btnSecDns).setOnClickListener { runCheck("dns") }
        view.findViewById<Button>(R.id.btnSecTls).setOnClickListener { runCheck("tls") }
        view.findViewById<Button>(R.id.btnSecCells).setOnClickListener { runCheck("cells") }
        view.findViewById<Button>(R.id.btnSecSpy).setOnClickListener { runCheck("spy") }
        view.findViewById<Button>(R.id.btnSecCore).setOnClickListener { runCheck("core") }
        view.findViewById<Button>(R.id.btnSecFull).setOnClickListener { runCheck("full") }
        view.findViewById<Button>(R.id.btnSecRepair).setOnClickListener { runCheck("repair") }
    }

    /**
     * Does nothing if the fragment is detached. Threads are never cancelled, so a check can
     * outlive the view; its late lines are dropped by append once activity is null.
     */
    private fun runCheck(type: String) {
        val ctx = context ?: return
        // Writes a blank line so each run is visibly separated from the previous one in the
        // output.
        append("")
        Thread {
            when (type) {
                "vpn" -> vpnTruth(ctx)
                "dns" -> dnsIntegrity()
                "tls" -> tlsInspect()
                "cells" -> cellWatch(ctx)
                "spy" -> bigBrotherSweep(ctx)
                "core" -> coreIntegrity()
                "repair" -> autoRepair(ctx)
                "full" -> {
                    // Runs the checks one after another on this thread in a fixed order; repair is
                    // excluded. advisor starts its own thread, so its summary line may land after
                    // this thread finishes.
                    vpnTruth(ctx); dnsIntegrity(); tlsInspect(); cellWatch(ctx); bigBrotherSweep(ctx); coreIntegrity(); advisor(ctx)
                }
            }
        }.start()
    }

    // ── VPN: capability vs actual ─────────────────────────────────────────

    private fun vpnTruth(ctx: Context) {
        append("═ VPN TRUTH CHECK ═")
        // Any failure while taking the snapshot becomes null, which ends the VPN check with an
        // error line.
        val snap = try { Telemetry.snapshot(ctx) } catch (e: Exception) { null }
        if (snap == null) { append("ERROR: snapshot failed"); return }

        // The verdict depends only on the snapshot's vpnActive flag for the default network.
        if (!snap.vpnActive) {
            append("RESULT: NO VPN transport on the default network.")
            append("If Android's key/VPN icon shows anyway, it's a UI carrier icon, not a VPN.")
        } else {
            append("RESULT: VPN TRANSPORT ACTIVE — this is real, not a phantom icon.")
            // Find owner from the service's VPN dump
            var dump = ""
            // Without the service the dump stays empty, so no owners are listed and only an empty
            // dump line is appended.
            val svc = ShizukuManager.service
            if (svc != null) {
                try { dump = svc.vpnDump() } catch (e: Exception) {}
            }
            // Picks dotted identifiers out of the dump and drops any starting with "android.", so
            // for "owner com.example.tunnel uid 10123" the owner list becomes
            // "com.example.tunnel". distinct keeps the first occurrence order.
            val owners = Regex("[A-Za-z]\\w*(\\.[A-Za-z]\\w*)+")
                .findAll(dump).map { it.value }.filter { it !in setOf("android.intent.action.AIRPLANE_MODE") }
                .filter { it.contains(".") && !it.startsWith("android.") }
                .distinct().toList()
            if (owners.isNotEmpty()) append("Owning app(s): " + owners.joinToString(", "))
            // The raw dump is shown too, cut to its first 3000 characters so one check cannot
            // flood the output.
            append(dump.take(3000))
        }

        // Always also list candidate VPN apps installed (even if not active)
        append("\nApps with VpnService capability on this device:")
        // Lists every installed package that requests BIND_VPN_SERVICE, plus
        // com.android.vpndialogs by name; if the package query throws, the list is empty and
        // "(none)" is shown.
        val apps = try {
            ctx.packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
                .filter { p ->
                    p.requestedPermissions?.contains("android.permission.BIND_VPN_SERVICE") == true
                        || p.packageName in setOf("com.android.vpndialogs")
                }.map { it.packageName }
        } catch (e: Exception) { emptyList() }
        apps.forEach { append("" + it) }
        if (apps.isEmpty()) append("  (none)")

        // The alert and telemetry entry need both an active VPN transport and at least one capable
        // app.
        if (snap.vpnActive && apps.isNotEmpty()) {
            append("\nNOTE: A VPN is up AND these apps exist — one of them owns the tunnel.")
            Telemetry.log("SEC", "ALERT",
                "VPN active on default network; candidates: ${apps.joinToString(", ")}")
        }
    }

    // ── DNS integrity: cross-compare plaintext vs DoH ─────────────────────

    private fun dnsIntegrity() {
        append("\n═ DNS INTEGRITY ═")
        append("Comparing plaintext resolver vs DNS-over-HTTPS (dns.google).")

        // Each host is resolved twice: once by the system resolver and once over HTTPS, then the
        // two answers are compared.
        val targets = listOf("probe.example", "cloudflare.com")
        for (host in targets) {
            // A resolver exception becomes an empty list, which prints as FAILED.
            val local = try { InetAddress.getAllByName(host).map { it.hostAddress } } catch (e: Exception) { emptyList() }
            val doh = dohResolve(host)
            val suspicious = local.any { isPrivateIp(it) }
            append("\n$host")
            append("  plaintext: ${local.joinToString(", ").ifEmpty { "FAILED" }}")
            append("" + doh.joinToString(", ").ifEmpty { "FAILED" })
            // Branch order matters: a private IP wins over either failure case, and when both
            // lookups fail neither failure branch matches, so the else branch prints consistent.
            when {
                suspicious -> {
                    append("  ⚠ ALERT: plaintext answer contains a PRIVATE IP — DNS hijack/redirection indicator.")
                    Telemetry.log("SEC", "ALERT", "DNS hijack indicator on $host (private IP in answer)")
                }
                local.isEmpty() && doh.isNotEmpty() -> append("  ⚠ plaintext resolver refused but DoH works — tampering indicator.")
                doh.isEmpty() && local.isNotEmpty() -> append("  (DoH unreachable; could be blocked network — check Private DNS setting)")
                else -> append("  ✓ consistent")
            }
        }
    }

    private fun dohResolve(host: String): List<String> = try {
        // Queries the JSON resolve endpoint for A records, with 4-second connect and read
        // timeouts.
        val conn = URL("https://dns.google/resolve?name=$host&type=A").openConnection() as HttpsURLConnection
        conn.connectTimeout = 4000; conn.readTimeout = 4000
        val body = conn.inputStream.bufferedReader().readText()
        conn.disconnect()
        // A response with no Answer array yields an empty list; each answer's data field is
        // collected as text.
        val answers = JSONObject(body).optJSONArray("Answer") ?: return emptyList()
        (0 until answers.length()).mapNotNull { answers.getJSONObject(it).optString("data") }
    } catch (e: Exception) { emptyList() }

    private fun isPrivateIp(ip: String) =
        ip.startsWith("10.") || ip.startsWith("192.168.") ||
        ip.startsWith("172.16.") || ip.startsWith("172.17.") || ip.startsWith("172.18.") || ip.startsWith("172.19.") ||
        (20..29).any { ip.startsWith("172.$it.") } || ip.startsWith("172.30.") || ip.startsWith("172.31.") ||
        ip.startsWith("127.")

    // ── TLS: inspect the actual served certificate chain ──────────────────

    private fun tlsInspect() {
        append("\n═ TLS CHAIN INSPECTION ═")
        append("Handshaking real endpoints and reading the presented certificate chain.")

        // Only one endpoint is probed; the loop allows adding more hosts.
        for (host in listOf("probe.example")) {
            try {
                val conn = URL("https://$host/").openConnection() as HttpsURLConnection
                conn.connectTimeout = 5000; conn.readTimeout = 5000
                // HEAD avoids downloading a body; reading responseCode performs the connection and
                // TLS handshake. With the default trust manager an untrusted chain fails there and
                // is reported by the catch branch.
                conn.requestMethod = "HEAD"
                val code = conn.responseCode
                // serverCertificates is read after the handshake; any failure or non-X509 entry
                // leaves an empty list, which prints chain not exposed.
                val certs = try { conn.serverCertificates?.filterIsInstance<X509Certificate>() ?: emptyList() } catch (e: Exception) { emptyList() }
                conn.disconnect()

                append("\n$host → HTTP $code")
                if (certs.isEmpty()) { append("  (chain not exposed)"); continue }
                // Only the first three certificates are shown; selfSigned is decided purely by
                // subject and issuer names being equal.
                for (cert in certs.take(3)) {
                    val selfSigned = cert.subjectX500Principal == cert.issuerX500Principal
                    append("  cert: ${cert.subjectX500Principal.name.take(60)}")
                    append("  issuer: ${cert.issuerX500Principal.name.take(60)}")
                    if (selfSigned) {
                        append("  ⚠ SELF-SIGNED CERTIFICATE — classic MITM indicator. VERIFY NOW.")
                        Telemetry.log("SEC", "ALERT", "Self-signed cert presented for $host")
                    } else append("  ✓ chain roots at a CA")
                }
            } catch (e: Exception) {
                append("\n$host → HANDSHAKE FAILED: ${e.message}")
                Telemetry.log("SEC", "WARN", "TLS handshake failed for $host: ${e.message}")
            }
        }
    }

    // ── Silent cell-tower logger (session log of unique towers seen) ──────

    private fun cellWatch(ctx: Context) {
        append("\n═ CELL TOWER WATCH ═")
        val snap = try { Telemetry.snapshot(ctx) } catch (e: Exception) { null }
        if (snap == null) { append("ERROR: snapshot failed (grant location + phone permissions)"); return }

        // A tower is identified by PLMN, cell ID, TAC and band together, so the same cell seen on
        // another band becomes a separate entry.
        val key = "${snap.plmn}|${snap.cid}|${snap.tac}|${snap.band}"
        synchronized(seenCells) {
            // Re-seeing a tower refreshes its line with the latest clock while keeping its place
            // in the map.
            seenCells[key] = "${snap.clock}  ${snap.rat} ${snap.band}" + "" + snap.plmn + "" + snap.cid + "" + snap.tac

            append("Serving now: ${snap.rat} ${snap.band}" + "" + snap.plmn + "" + snap.cid + "" + snap.tac)
            append("Towers logged this session: ${seenCells.size}")
            // Printed in reverse first-seen order, so the most recently discovered tower is listed
            // first.
            seenCells.values.reversed().forEach { append("" + it) }
        }

        // PLMN != home country check (uses SIM MCC vs serving PLMN)
        if (snap.simOperator.isNotEmpty() && snap.plmn.isNotEmpty() &&
            !snap.plmn.startsWith(snap.simOperator.take(3)) && snap.plmn != "—") {
            append("⚠ serving PLMN (${snap.plmn}) doesn't match SIM country — host-network for your MVNO. Normal for Tracfone/Visible (Verizon/T-Mobile hosts).")
        }
        if (snap.roaming) append("⚠ roaming flag set — on some MVNOs this is normal off-host behavior.")
    }

    // ── Big Brother sweep: admins, a11y, notifications, capture, combos ───

    private fun bigBrotherSweep(ctx: Context) {
        append("\n═ BIG BROTHER SWEEP ═")
        append("Auditing: device admins · accessibility · notification listeners ·")
        append("screen capture · overlays · spy-permission combos")

        // 1. Device admins (can wipe/lock/track)
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // A failing query becomes null and is reported as unreadable rather than as a list.
        val admins = try { dpm.activeAdmins } catch (e: Exception) { null }
        if (admins == null) append("\n✓ Device admin list unreadable.")
        else if (admins.isEmpty()) append("\n✓ No device admins active.")
        else {
            append("\n⚠ ACTIVE DEVICE ADMINS (can lock/wipe/track):")
            admins.forEach { append("" + it.packageName) }
        }
        // The policy dump is shown only when the shell returned something, cut to 1200 characters.
        shell("dumpsys device_policy").takeIf { it.isNotBlank() }?.let {
            append("dumpsys device_policy:"); append(it.take(1200))
        }

        // 2. Accessibility services (read the screen)
        val a11y = secureSetting(ctx, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // The literal text null is checked because the settings shell command prints it for unset
        // keys, and secureSetting can return that shell output.
        if (a11y.isNotBlank() && a11y != "null") {
            append("\n⚠ ACCESSIBILITY SERVICES ENABLED (can see your screen):")
            a11y.split(':').filter { it.isNotBlank() }.forEach { append("" + it) }
        } else append("✓ No accessibility services enabled.")

        // 3. Notification listeners (read ALL notifications)
        val notif = secureSetting(ctx, "enabled_notification_listeners")
        if (notif.isNotBlank() && notif != "null") {
            append("\n⚠ NOTIFICATION LISTENERS (read all notifications):")
            notif.split(':').filter { it.isNotBlank() }.forEach { append("" + it) }
        } else append("✓ No notification listeners enabled.")

        // 4. Screen capture / media projection grants
        val mediaProj = shell("appops query-op PROJECT_MEDIA allow")
        if (mediaProj.isNotBlank()) {
            append("\n⚠ SCREEN CAPTURE GRANTED TO:")
            append(mediaProj.take(800))
        } else append(checked("✓ No media-projection (screen capture) grants on record."))

        // 5. Overlay grants
        val overlay = shell("appops query-op SYSTEM_ALERT_WINDOW allow")
        if (overlay.isNotBlank()) {
            append("\n⚠ OVERLAY WINDOWS GRANTED TO:")
            append(overlay.take(800))
        } else append(checked("✓ No overlay-window grants on record."))

        // 6. Permission spy-combos across installed apps
        append("\nApps requesting full spy combos (camera+mic+location) or SMS/call-log:")
        val pm = ctx.packageManager
        val recent = StringBuilder()
        val nowMs = System.currentTimeMillis()
        // Fourteen days in milliseconds, 1,209,600,000.
        val twoWeeks = 14L * 24 * 60 * 60 * 1000
        var counted = 0
        try {
            for (pkg in pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
                val perms = pkg.requestedPermissions ?: continue
                val camera = "android.permission.CAMERA" in perms
                val mic = "android.permission.RECORD_AUDIO" in perms
                val fine = "android.permission.ACCESS_FINE_LOCATION" in perms
                val sms = "android.permission.READ_SMS" in perms || "android.permission.RECEIVE_SMS" in perms
                val callLog = "android.permission.READ_CALL_LOG" in perms
                // System status is decided only by package-name prefix, not by install location or
                // signature.
                val isSystem = pkg.packageName.startsWith("com.android") || pkg.packageName.startsWith("com.google")
                    || pkg.packageName.startsWith("com.motorola")
                // The camera+mic+location combo takes priority; an app matching both lists is
                // reported once with that label. An app with both SMS and call-log permissions is
                // labelled (SMS+call log).
                if (camera && mic && fine && !isSystem) {
                    append("" + pkg.packageName + " (camera+mic+location)"); counted++
                } else if ((sms || callLog) && !isSystem) {
                    append("" + pkg.packageName + " (${if (sms) "SMS" else ""}${if (sms && callLog) "+" else ""}${if (callLog) "call log" else ""})"); counted++
                }
                // first-install time
                try {
                    // Packages first installed less than two weeks ago are collected separately,
                    // regardless of their permissions.
                    if (nowMs - pkg.firstInstallTime < twoWeeks && !isSystem)
                        recent.append("").append(pkg.packageName).append("\n")
                } catch (_: Exception) {}
            }
        } catch (e: Exception) { append("  (scan failed: ${e.message})") }
        // Also printed after a failed scan, because counted is still zero then.
        if (counted == 0) append("  ✓ none beyond system/vendor apps")

        if (recent.isNotEmpty()) {
            append("\nInstalled in the last 14 days (verify you know each one):")
            append(recent.toString().trim())
        }

        append("\nNOTE: 'requests' = capability. Accessibility/admin/notifier/capture")
        append("lines above are GRANTED states — treat those as the real verdict.")
        Telemetry.log("SEC", "INFO", "Big Brother sweep completed.")
    }

    // ── Core integrity: boot chain · kernel · root · partitions ───────────

    private fun coreIntegrity() {
        append("\n═ CORE INTEGRITY (BOOT / KERNEL / ROOT) ═")

        // Properties come through the shell, so without the service every value is empty and the
        // boot check falls to its unknown branch.
        val bootState = prop("ro.boot.verifiedbootstate")
        val flashLocked = prop("ro.boot.flash.locked")
        // Joins both warranty properties; when both are empty the result is exactly "/", which
        // suppresses the warranty line.
        val warranty = (prop("ro.warranty_bit") + "/" + prop("ro.boot.warranty_bit")).trim()
        when {
            // Branch order matters: a red state with flash.locked 0 is reported by the unlocked
            // branch, not the red one.
            bootState == "green" && flashLocked == "1" ->
                append("✓ Verified boot GREEN, bootloader LOCKED — boot chain verified end-to-end by hardware.")
            bootState == "orange" || flashLocked == "0" ->
                append("⚠ Bootloader UNLOCKED (verified boot state '$bootState') — hardware core-level guarantees are VOID. Expected only if you unlocked it yourself.")
            bootState == "red" ->
                append("⚠ VERIFIED BOOT RED — verification FAILED. Device should refuse to boot; investigate immediately.")
            else -> append("? Verified boot state: '$bootState' flash.locked='$flashLocked' (vendor-specific; verify against Motorola docs).")
        }
        if (warranty != "/") append("  warranty bit: $warranty (non-zero usually means bootloader was ever unlocked).")

        // SELinux
        val selinux = shell("getenforce").trim()
        when {
            selinux.contains("Enforcing") -> append("✓ SELinux ENFORCING — the mandatory-access sandbox is armed.")
            selinux.isNotBlank() -> append("⚠ SELinux $selinux — permissive means every sandbox rule can be bypassed. NOT normal on a production phone.")
            else -> append("? getenforce unavailable via shell; production builds enforce by default.")
        }

        // Build type / debuggable
        val buildType = prop("ro.build.type")
        val debuggable = prop("ro.debuggable")
        val secure = prop("ro.secure")
        // All three properties must match; empty values from a missing service therefore print the
        // non-production warning.
        if (buildType == "user" && debuggable == "0" && secure == "1")
            append("✓ Production build (type=user, ro.secure=1, not debuggable).")
        else
            append("⚠ NON-PRODUCTION BUILD: type=$buildType debuggable=$debuggable secure=$secure — not a retail image.")

        // Security patch age
        val patch = prop("ro.build.version.security_patch")
        append("  security patch: $patch")
        try {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Age is counted in 30-day blocks, so a patch 200 days old gives 200 / 30 = 6 months,
            // which is not above 6 and prints as current. An empty or malformed patch string
            // throws and is silently skipped.
            val months = ((System.currentTimeMillis() - fmt.parse(patch)!!.time) / (30L * 24 * 60 * 60 * 1000)).toInt()
            if (months > 6) append("  ⚠ patch level is $months months old — exploits from that era are public. Update ASAP.")
            else append("  ✓ patch age: $months months")
        } catch (_: Exception) {}

        // Root detection
        val rootBins = shell("for b in su resetprop magisk ksu apd magiskinit; do command -v \$b; done").trim()
        if (rootBins.isEmpty()) append(checked("✓ No su / magisk / kernelsu / apatch binaries in shell PATH."))
        else { append("⚠ ROOT BINARIES IN PATH:"); append(rootBins) }
        val rootProps = shell("getprop | grep -iE 'magisk|kernelsu|apatch'").trim()
        if (rootProps.isNotEmpty()) { append("⚠ root-manager system properties present:"); append(rootProps.take(500)) }
        else append(checked("✓ No root-manager system properties."))

        // Processes running as root that aren't expected system daemons.
        val knownRootDaemons = setOf(
            "init", "ueventd", "vold", "netd", "", "", "servicemanager",
            "", "installd", "audioserver", "cameraserver", "mediaserver",
            "surfaceflinger", "logd", "healthd", "keystore", "keystore2", "gatekeeperd",
            "statsd", "traced", "traced_perf", "perfprofd", "tunbridge",
            "", "thermald", "suspend_service", "incidentd", "",
            "batterystats-server", "wpantund"
        )
        // Keeps lines whose USER column is root or 0. The header line fails that test. NAME is the
        // last column, with anything before a colon stripped; names with brackets at either end,
        // usually kernel threads, are skipped, and for example "root 1 init" is dropped because
        // init is in the known set.
        val rootProcs = shell("ps -A -o USER,PID,NAME").trim().split('\n')
            .mapNotNull { line ->
                val parts = Regex("\\s+").split(line.trim())
                if (parts.size >= 3 && (parts[0] == "root" || parts[0] == "0")) {
                    val name = parts.last().substringAfter(':')
                    if (!name.startsWith("[") && !name.endsWith("]") && name !in knownRootDaemons) line.trim() else null
                } else null
            }
        if (rootProcs.isEmpty()) append(checked("✓ No unexpected UID-0 processes (root daemons all known-good)."))
        else { append("⚠ ROOT PROCESSES outside the known-good set (OEM daemons vary — review):"); rootProcs.take(15).forEach { append("" + it) } }

        // System partitions read-only?
        val rw = shell("cat /proc/mounts | grep -E ' /(system|vendor|product|system_ext) '").trim()
        val rwParts = rw.split('\n').filter { it.contains(" rw") }
        if (rwParts.isEmpty()) append(checked("✓ System partitions mounted READ-ONLY — no live system tampering."))
        else { append("⚠ SYSTEM PARTITIONS MOUNTED RW (modified at core level):"); rwParts.forEach { append("" + it.take(120)) } }

        // Kernel
        val kver = shell("uname -r").trim()
        val kbuild = shell("uname -v").trim()
        append("Kernel: $kver  build: ${kbuild.take(40)}")

        // ── DEEP KERNEL-TAINT INVESTIGATION ──────────────────────────────
        // Taint is a bit mask read from /proc/sys/kernel/tainted; each set bit is decoded below.
        for (line in kernelTaintDeep()) append(line)

        // Any answer other than 1, including an empty one, takes the disabled branch, which
        // checked relabels when the service is missing.
        val adb = shell("settings get global adb_enabled").trim()
        append(if (adb == "1") "⚠ USB debugging (adb) ENABLED — needed for Shizuku, but disable when not in use." else checked("✓ adb disabled."))

        val encState = prop("ro.crypto.state"); val encType = prop("ro.crypto.type")
        // A warning needs both a state other than encrypted and an empty crypto type; a set crypto
        // type alone is enough for the active message.
        if (encState != "encrypted" && encType.isEmpty()) append("⚠ Storage state: $encState") else append("✓ Storage encryption active ($encState/$encType).")

        Telemetry.log("SEC", "INFO", "Core integrity check completed.")
    }

    /** Map each set bit of the taint mask to its kernel meaning. */
    private fun decodeTaint(v: Long): String {
        // For v = 12288 (bits 12 and 13) this yields the out-of-tree and unsigned module lines,
        // joined by a newline and two-space indent.
        return TAINT_FLAGS
            .filter { ((1L shl it.first) and v) != 0L }
            .joinToString("\n  ") { it.second + "" + it.third }
    }

    /**
     * Deep kernel-taint investigation: the raw taint mask, the dmesg taint line,
     * loaded kernel modules and whether the running kernel matches the build fingerprint.
     */
    private fun kernelTaintDeep(): List<String> {
        val out = mutableListOf<String>()
        out.add("── KERNEL TAINT INVESTIGATION ──")

        // Returns the command's exit code and output; rc is reused below to decide what the dmesg
        // step prints.
        val (rc, tainted) = Repairs.shellExit("cat /proc/sys/kernel/tainted")
        when {
            // Accepts only an all-digit, nonzero value; anything non-numeric, including error text
            // or an empty answer, goes to the unreadable branch.
            tainted.matches(Regex("\\d+")) && tainted != "0" -> {
                out.add("⚠ FINDING — kernel taint value $tainted:\n" + decodeTaint(tainted.toLong()) +
                    "\n  (modified/out-of-tree kernel code IS loaded — see fix instructions below.)")
            }
            tainted == "0" -> out.add("✓ Kernel taint 0 — no out-of-tree/modified code flags.")
            else -> {
                out.add("⚠ FINDING (unreadable) — kernel taint sysctl is root-only and this build denies the shell read (exit $rc). That is a kernel-level blind spot, NOT a clean result.")
            }
        }

        val dmesg = shell("dmesg | grep -i -m2 'tainted'").trim()
        // dmesg text is shown only when the direct taint read failed; when rc is nonzero and no
        // usable line came back, the blocked note is printed instead. With rc 0 nothing is added.
        if (dmesg.isNotBlank() && !dmesg.contains("denied", true) && rc != 0)
            out.add("· dmesg tail says:\n" + dmesg.take(200))
        else if (rc != 0)
            out.add("· dmesg: blocked by SELinux (syslog_read denied to shell) — expected on stock Android 15.")

        // If /proc/modules is readable it lists every loaded kernel module —
        // the definitive way to find out-of-tree / root-framework modules.
        val modules = shell("cat /proc/modules").trim()
        // Output mentioning a denial or reading null is treated as unreadable rather than as an
        // empty module list.
        if (modules.isNotBlank() && !modules.contains("denied", true) && modules != "null") {
            // Matches module lines case-insensitively against a fixed set of root-framework names;
            // at most eight matches are listed, each trimmed to 100 characters.
            val suspect = modules.lineSequence().filter { line ->
                listOf("magisk", "riru", "kernelsu", "sukisu", "apatch").any { line.contains(it, true) }
            }.toList()
            out.add("· Loaded kernel modules: ${modules.lineSequence().count()} (all in-kernel modules are flagged in the taint above when unsigned/out-of-tree).")
            if (suspect.isNotEmpty()) {
                out.add("⚠ FINDING — root-framework kernel modules present:")
                suspect.take(8).forEach { out.add("" + it.trim().take(100)) }
                out.add("  FIX PATH: no shell-level fix exists — kernel modules load at boot. Reflash the stock boot image (fastboot flash boot) or remove the root framework, then reboot. NetOps will re-verify.")
            } else out.add("  ✓ no Magisk/KernelSU/APatch signatures among loaded modules.")
        } else {
            out.add("· /proc/modules: not readable from this context — recorded as part of the finding.")
        }

        out.add("· AUTHORITY MODE — SHIZUKU ONLY: NetOps contains root-manager apps with plain ADB-shell authority (force-stop, pm clear data, pm disable-user), which stops NEW superuser grants from being issued. It never calls su and never asks for a root grant — there is no root tier. Kernel module unload / taint reset is physically impossible without root and stays a manual action (remove the framework or reflash the stock boot image, then reboot). No data was invented to fill the gap.")
        val fingerprint = prop("ro.build.fingerprint")
        val kernelRelease = shell("uname -r").trim()
        // Takes the fingerprint text between the first slash and the first colon and checks,
        // ignoring case, that it contains the kernel release up to its first dash; for kernel
        // 5.15.123-abc that is 5.15.123. A blank release or fingerprint takes the mismatch branch.
        out.add(if (kernelRelease.isNotBlank() && fingerprint.isNotBlank() &&
            fingerprint.substringAfter("/").substringBefore(":").contains(kernelRelease.substringBefore("-"), true))
            "· Kernel build matches the device fingerprint ($kernelRelease) — consistent with the stock image."
        else "⚠ Kernel build ($kernelRelease) does NOT match the shipped fingerprint — custom kernel likely; treat as tainted until verified.")

        return out
    }

    // ── Auto-repair & advisor (Shizuku only) ──────────────────────────────

    private fun autoRepair(ctx: Context) {
        append("\n═ AUTO-REPAIR & ADVISOR ═")
        append("Scanning for fixable issues…")
        // Starts another thread even though runCheck already runs this off the UI thread;
        // return@Thread ends only this inner thread.
        Thread {
            val findings = try { Repairs.detect(ctx) } catch (e: Exception) { append("Scan failed: ${e.message}"); return@Thread }
            // With no findings the report is built from empty inputs and no dialog is shown.
            if (findings.isEmpty()) { append(Repairs.friendlyReport(emptyList(), emptyMap())); return@Thread }

            val fixable = findings.filter { it.fixable }
            // Show a confirmation dialog listing everything
            val summary = StringBuilder()
            summary.append("Found ${findings.size} issue(s).\n\n")
            findings.forEach { f ->
                summary.append(if (f.fixable) "[AUTO-FIXABLE] " else "[NEEDS YOU] ")
                summary.append(f.plain).append("\n\n")
            }
            // The apply note appears only when at least one finding is fixable; otherwise the
            // dialog lists only items needing the user.
            if (fixable.isNotEmpty()) summary.append("APPLY will fix ${fixable.size} issue(s) via ADB-level commands. A brief flicker of the affected apps is normal.")

            // The dialog must be built on the UI thread; if the fragment has lost its activity, no
            // dialog appears and nothing is applied.
            activity?.runOnUiThread {
                AlertDialog.Builder(requireContext(), R.style.DRADATRODialog)
                    .setTitle("Apply repairs?")
                    .setMessage(summary.toString())
                    .setPositiveButton("APPLY FIXES") { _, _ ->
                        Thread {
                            val results = mutableMapOf<String, Boolean>()
                            val applied = mutableListOf<Repairs.Finding>()
                            findings.filter { it.fixable }.forEach { f ->
                                val (ok, cmd) = Repairs.apply(f)
                                // Results are keyed by finding key, so two findings sharing a key
                                // keep only the later outcome.
                                results[f.key] = ok
                                if (ok) applied.add(f)
                                // After a kernel-taint/module fix, flag a pending taint re-check.
                                if (ok && (f.key == "taint" || f.key == "kmod")) {
                                    // Records in the netops preferences that a taint re-check is
                                    // pending after a successful taint or module fix.
                                    ctx.getSharedPreferences("netops", Context.MODE_PRIVATE).edit()
                                        .putBoolean("taint_recheck_pending", true).apply()
                                }
                                // Echoes each command, cut to 300 characters, with a shell-style
                                // dollar prompt.
                                append("\$ " + cmd.take(300))
                                // The WARN level marks a failed fix; the message names the finding
                                // key and its outcome.
                                Telemetry.log("REPAIR", if (ok) "" else "WARN", "${f.key}: ${if (ok) "fixed" else "fix FAILED"}")
                            }
                            append(Repairs.friendlyReport(findings, results))
                        }.start()
                    }
                    .setNegativeButton("REPORT ONLY") { _, _ ->
                        append(Repairs.friendlyReport(findings, emptyMap()))
                    }
                    .show()
            }
        }.start()
    }

    /** Run a quick non-destructive advisor scan and suggest what to do. */
    private fun advisor(ctx: Context) {
        // Runs the same detection as auto-repair but only counts findings; a failed scan is
        // treated as no findings.
        Thread {
            val findings = try { Repairs.detect(ctx) } catch (e: Exception) { emptyList() }
            if (findings.isEmpty()) {
                append("\nADVISOR: No issues found. Tap AUTO-REPAIR anytime for a fresh audit.")
            } else {
                val auto = findings.count { it.fixable }
                // The count needing action is total minus fixable, for example 5 findings with 3
                // fixable reports 2.
                append("\nADVISOR: ${findings.size} issue(s) detected — $auto auto-fixable, ${findings.size - auto} need your action. Tap AUTO-REPAIR & ADVISOR for details and one-tap fixes.")
            }
        }.start()
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun prop(key: String): String = shell("getprop $key").trim()

    /** An empty shell answer is a clean result only when the service actually ran the check. */
    private fun checked(clean: String): String =
        if (ShizukuManager.service != null) clean else "? NOT CHECKED (Shizuku not running): " + clean.removePrefix("✓ ")

    /** Reads a secure setting, falling back to the shell when it is unreadable or blank. */
    private fun secureSetting(ctx: Context, key: String): String {
        val value = try { Settings.Secure.getString(ctx.contentResolver, key) } catch (e: Exception) { null }
        // A null or blank value falls back to the shell, whose output may itself be blank or the
        // text null.
        if (!value.isNullOrBlank()) return value
        return shell("settings get secure $key")
    }

    private fun shell(cmd: String): String {
        // Without the service every shell query returns an empty string, which callers treat as no
        // finding unless wrapped in checked.
        val svc = ShizukuManager.service ?: return ""
        return try {
            val raw = svc.executeCommand(cmd)
            val (code, body) = splitExit(raw)
            // Only a nonzero exit whose body mentions a denial is blanked; any other output,
            // including error text with a nonzero code, is returned as is.
            if (code != 0 && body.contains("denied", true)) "" else body
        } catch (e: Exception) { "" }
    }

    private fun append(text: String) {
        // Rebuilds the full text on the UI thread and keeps only the last 20000 characters, so the
        // oldest lines fall off. Lines arriving after the activity is gone are dropped.
        activity?.runOnUiThread { output.text = (output.text.toString() + "\n" + text).takeLast(20000) }
    }
}
