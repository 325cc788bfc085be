/*
 * Builds a point-in-time record of the phone's cellular and connectivity state, and keeps a small
 * in-memory log that can also be mirrored to a file. snapshot fills its fields in layered passes:
 * SignalStrength, then service state, then registered cells from allCellInfo, then fallbacks.
 * Later passes either overwrite earlier values or fill only values still unset. grade and bars
 * turn a Snapshot into display text, and ratName, lteBand and nrBand map numeric codes to labels.
 * log writes to a bounded buffer, queues a file append on one background thread and notifies
 * listener. internetProbe checks reachability with plain TCP connects.
 */
package com.dradatro.netops

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Live snapshot of everything the phone knows about its own telephony stack,
 * read through the documented public Android API.
 */
object Telemetry {

    /**
     * Immutable result of one snapshot call. Unread numeric readings keep Int.MIN_VALUE, not just
     * rsrp, and unread text fields hold "—".
     */
    data class Snapshot(
        val timestamp: Long,            // elapsedRealtime ms
        val clock: String,              // wall clock HH:mm:ss
        // signal
        val level: Int,                 // 0..4 bars (TelephonyManager contract)
        val rsrp: Int,                  // dBm, Int.MIN_VALUE if unknown
        val rsrq: Int,                  // dB
        val sinrDb: Int,                // dB
        val cqi: Int,                   // 1..15
        // network
        val rat: String,                // "5G NR / 4G LTE / 3G WCDMA / 2G / CDMA"
        val band: String,               // "B7" / "n78" / "—"
        val earfcn: String,             // channel number if known
        val cid: String,
        val tac: String,
        val pci: String,
        val plmn: String,               // mcc-mnc
        val carrierName: String,
        val simOperator: String,
        val networkOperator: String,
        val roaming: Boolean,
        val airplane: Boolean,
        val dataState: String,          // connected / disconnected / suspended
        val networkAvailable: Boolean,
        val validated: Boolean,
        val vpnActive: Boolean,
        val callState: Int,             // 0 idle
        val privateDnsMode: String,
    )

    /**
     * Each platform read is wrapped so that a throwing API or a missing permission gives a default
     * instead of aborting. READ_PHONE_STATE gates service state, data network type and data state,
     * and fine location gates the allCellInfo pass.
     */
    fun snapshot(ctx: Context): Snapshot {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val canPhone = granted(ctx, Manifest.permission.READ_PHONE_STATE)
        val canLoc = granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

        // Defaults
        var level = 0
        /**
         * Int.MIN_VALUE means "not read yet"; later passes test rsrp against it to decide whether
         * they may fill it.
         */
        var rsrp = Int.MIN_VALUE; var rsrq = Int.MIN_VALUE; var sinr = Int.MIN_VALUE
        var cqi = Int.MIN_VALUE

        // SignalStrength: overall level, then the first NR reading (or else the first LTE one).
        if (Build.VERSION.SDK_INT >= 28) {
            // An exception is turned into null here too, so level then stays 0.
            val ss = try { tm.signalStrength } catch (_: Exception) { null }
            if (ss != null) {
                level = ss.level
                if (Build.VERSION.SDK_INT >= 29) {
                    for (c in ss.cellSignalStrengths) {
                        when (c) {
                            is CellSignalStrengthNr -> if (c.ssRsrp != CellInfo.UNAVAILABLE) {
                                // The break stops at the first NR entry with usable RSRP, so no
                                // later entry in the list can replace it.
                                rsrp = c.ssRsrp; rsrq = c.ssRsrq; sinr = c.ssSinr
                                break
                            }
                            is CellSignalStrengthLte -> if (c.rsrp != CellInfo.UNAVAILABLE && rsrp == Int.MIN_VALUE) {
                                // This branch runs only while rsrp is still unset and does not
                                // break, so a later NR entry can still overwrite it. LTE rssnr is
                                // stored as sinr.
                                rsrp = c.rsrp; rsrq = c.rsrq; sinr = c.rssnr
                            }
                        }
                    }
                }
            }
        }

        var rat = "—"; var roaming = false
        if (canPhone) {
            val ss = try { tm.serviceState } catch (_: Exception) { null }
            if (ss != null) {
                roaming = try { ss.roaming } catch (_: Exception) { false }
                // networkRegistrationInfoList needs API 30; on older versions rat stays "—" until
                // the cell or data-type fallback sets it.
                if (Build.VERSION.SDK_INT >= 30) {
                    rat = try {
                        // When several entries are registered, their list order decides which
                        // technology is used.
                        ss.networkRegistrationInfoList
                            .firstOrNull { it.isRegistered }?.accessNetworkTechnology
                            ?.let { ratName(it) } ?: "—"
                    } catch (_: Exception) { "—" }
                }
            }
        }

        // Live cell identity from allCellInfo (needs fine location)
        var band = "—"; var earfcn = "—"; var cid = "—"; var tac = "—"; var pci = "—"
        var plmn = "—"
        /**
         * This pass overwrites rat from service state whenever a registered cell of a handled type
         * appears. With several registered cells, the last one in the list wins for the identity
         * fields.
         */
        if (canLoc) {
            val cells: List<CellInfo> = try { tm.allCellInfo ?: emptyList() } catch (_: Exception) { emptyList() }
            for (c in cells) {
                // Neighbour cells are skipped; only serving or registered cells describe the
                // current connection.
                if (!c.isRegistered) continue
                when {
                    Build.VERSION.SDK_INT >= 29 && c is CellInfoNr -> {
                        // The casts are needed because on API 29 the NR getters return the base
                        // CellIdentity and CellSignalStrength types.
                        val id = c.cellIdentity as CellIdentityNr
                        val sig = c.cellSignalStrength as CellSignalStrengthNr
                        cid = safe { id.nci.toString() } ?: "—"
                        tac = safe { id.tac.toString() } ?: "—"
                        pci = safe { id.pci.toString() } ?: "—"
                        // Int.MAX_VALUE is the platform's unavailable marker, and it is also used
                        // when the getter throws, so the channel and band are then left as "—".
                        val arfcn = try { id.nrarfcn } catch (_: Exception) { Int.MAX_VALUE }
                        if (arfcn != Int.MAX_VALUE) {
                            earfcn = "NR-ARFCN $arfcn"
                            // The band list reported by the platform (API 30+) is preferred; if it
                            // is empty, the band is derived from the channel, e.g. arfcn 640000
                            // goes to nrBand and gives "n77".
                            band = (try { if (Build.VERSION.SDK_INT >= 30) id.bands else IntArray(0) } catch (_: Exception) { IntArray(0) })
                                .firstOrNull()?.let { "n$it" } ?: nrBand(arfcn)
                        }
                        // rsrp is filled only if the SignalStrength pass left it unset. level is
                        // replaced only when it is 0, so a real 0-bar reading can be overwritten
                        // by the cell's level.
                        if (rsrp == Int.MIN_VALUE && sig.ssRsrp != CellInfo.UNAVAILABLE) rsrp = sig.ssRsrp
                        if (level == 0) level = sig.level
                        rat = ratName(TelephonyManager.NETWORK_TYPE_NR)
                        plmn = plmn(id.mccString, id.mncString)
                    }
                    c is CellInfoLte -> {
                        val id = c.cellIdentity
                        val sig = c.cellSignalStrength
                        cid = id.ci.toString()
                        tac = safe { id.tac.toString() } ?: "—"
                        pci = id.pci.toString()
                        earfcn = "EARFCN ${id.earfcn}"
                        val b = (try { if (Build.VERSION.SDK_INT >= 30) id.bands else IntArray(0) } catch (_: Exception) { IntArray(0) }).firstOrNull()
                        // With no band list, earfcn 1300 falls in 1200..1949 and gives "B3".
                        band = if (b != null) "B$b" else lteBand(id.earfcn)
                        if (rsrp == Int.MIN_VALUE && sig.rsrp != CellInfo.UNAVAILABLE) rsrp = sig.rsrp
                        if (level == 0) level = sig.level
                        // Only a CQI in 1..15 is kept; anything else leaves cqi at Int.MIN_VALUE.
                        try { if (sig.cqi in 1..15) cqi = sig.cqi } catch (_: Exception) {}
                        rat = ratName(TelephonyManager.NETWORK_TYPE_LTE)
                        plmn = plmn(id.mccString, id.mncString)
                    }
                    // WCDMA and GSM cells set only rat, using one representative type from each
                    // family; their identity fields keep earlier values.
                    c is CellInfoWcdma -> {
                        rat = ratName(TelephonyManager.NETWORK_TYPE_HSDPA)
                    }
                    c is CellInfoGsm -> {
                        rat = ratName(TelephonyManager.NETWORK_TYPE_EDGE)
                    }
                }
            }
        }
        /**
         * This is a fallback for when neither service state nor cells gave a technology. A failed
         * read gives 0, which is NETWORK_TYPE_UNKNOWN and maps to "NONE".
         */
        if (canPhone && rat == "—") {
            rat = ratName(try { tm.dataNetworkType } catch (_: Exception) { 0 })
        }
        // Last resort: pull RSRP straight off SignalStrength.getCellSignalStrengths()
        if (rsrp == Int.MIN_VALUE && Build.VERSION.SDK_INT >= 29) {
            try {
                val ss = tm.signalStrength
                for (c in ss?.cellSignalStrengths ?: emptyList()) {
                    val dbm = c.dbm
                    if (dbm > -200) { rsrp = dbm; break }
                }
            } catch (_: Exception) {}
        }

        // Active network: available once its capabilities are readable
        var networkAvailable = false; var validated = false; var vpnActive = false
        try {
            // A null active network or null capabilities leaves all three flags false.
            val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            if (caps != null) {
                networkAvailable = true
                validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                vpnActive = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        } catch (_: Exception) {}

        /**
         * Both clocks are read at construction time. Private DNS is read by its raw settings key;
         * null gives "off" and an exception gives "unknown".
         */
        return Snapshot(
            timestamp = SystemClock.elapsedRealtime(),
            clock = clock(),
            level = level, rsrp = rsrp, rsrq = rsrq, sinrDb = sinr, cqi = cqi,
            rat = rat, band = band, earfcn = earfcn, cid = cid, tac = tac, pci = pci,
            plmn = plmn,
            carrierName = safe { tm.networkOperatorName } ?: "—",
            simOperator = safe { tm.simOperator } ?: "—",
            networkOperator = safe { tm.networkOperator } ?: "—",
            roaming = roaming,
            airplane = try { Settings.Global.getInt(ctx.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1 } catch (_: Exception) { false },
            dataState = if (canPhone) dataStateName(try { tm.dataState } catch (_: Exception) { 0 }) else "UNKNOWN (no perm)",
            networkAvailable = networkAvailable,
            validated = validated,
            vpnActive = vpnActive,
            callState = try { tm.callState } catch (_: Exception) { 0 },
            privateDnsMode = try { Settings.Global.getString(ctx.contentResolver, "private_dns_mode") ?: "off" } catch (_: Exception) { "unknown" },
        )
    }

    /**
     * Example: rsrp -110 fails the -90 and -105 tests and passes -115, giving "FAIR (indoor
     * typical)". With rsrp unknown, 3 or more bars still give "USABLE".
     */
    fun grade(s: Snapshot): String = when {
        s.rsrp == Int.MIN_VALUE -> if (s.level >= 3) "USABLE" else "UNKNOWN"
        s.rsrp >= -90  -> "EXCELLENT"
        s.rsrp >= -105 -> "GOOD"
        s.rsrp >= -115 -> "FAIR (indoor typical)"
        s.rsrp >= -125 -> "POOR (edge)"
        else           -> "CRITICAL"
    }

    /**
     * The result is always five characters: level 3 gives "▮▮▮▯▯", level 7 gives five filled and
     * level -1 five empty.
     */
    fun bars(level: Int) = "▮".repeat(level.coerceIn(0, 5)) + "▯".repeat((5 - level).coerceIn(0, 5))

    /**
     * Volatile so that a listener set on one thread is seen by log callers on others. It is called
     * on the caller's thread, outside the buffer lock.
     */
    @Volatile var listener: ((String) -> Unit)? = null
    /**
     * Holds at most 600 lines, oldest dropped first; every access synchronizes on the deque
     * itself.
     */
    private val logLines = ArrayDeque<String>(600)
    private fun clock() = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date())

    /**
     * severity goes only into the file line, not into the buffer or the listener text. logFile is
     * read when the queued task runs, so while it is null, lines reach only memory and the
     * listener.
     */
    fun log(tag: String, severity: String, msg: String) {
        val line = "${clock()} [$tag] $msg"
        synchronized(logLines) {
            if (logLines.size >= 600) logLines.removeFirst()
            logLines.addLast(line)
        }
        logExecutor.execute {
            try { logFile?.appendText("$severity $line\n") } catch (_: Exception) { }
        }
        listener?.invoke(line)
    }
    /**
     * Returns a newline-joined copy taken under the lock; clearLog empties memory only, not the
     * file.
     */
    fun fullLog(): String = synchronized(logLines) { logLines.joinToString("\n") }
    fun clearLog() = synchronized(logLines) { logLines.clear() }

    var logFile: java.io.File? = null
    /**
     * A single thread keeps file appends in the same order as the log calls.
     */
    private val logExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()

    /**
     * Codes not listed keep their number, e.g. 18 gives "UNKNOWN (18)".
     */
    fun ratName(t: Int) = when (t) {
        TelephonyManager.NETWORK_TYPE_NR -> "5G NR"
        TelephonyManager.NETWORK_TYPE_LTE -> "4G LTE"
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSDPA -> "3G WCDMA"
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_GSM -> "2G"
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B -> "CDMA"
        TelephonyManager.NETWORK_TYPE_UNKNOWN -> "NONE"
        else -> "UNKNOWN ($t)"
    }

    /**
     * Ranges are checked top down and the first match wins; a channel outside every range, e.g.
     * 70000, gives "B? (70000)".
     */
    fun lteBand(arfcn: Int) = when {
        arfcn in 0..599      -> "B1"
        arfcn in 600..1199   -> "B2"
        arfcn in 1200..1949  -> "B3"
        arfcn in 1950..2399  -> "B4"
        arfcn in 2400..2649  -> "B5"
        arfcn in 2750..3449  -> "B7"
        arfcn in 5010..5179  -> "B12"
        arfcn in 5180..5279  -> "B13"
        arfcn in 5280..5379  -> "B14"
        arfcn in 5730..5849  -> "B17"
        arfcn in 8040..8689  -> "B25"
        arfcn in 8690..9039  -> "B26"
        arfcn in 38650..39649 -> "B40"
        arfcn in 39650..41589 -> "B41"
        arfcn in 55240..56739 -> "B48 (CBRS)"
        arfcn in 66436..67335 -> "B66"
        arfcn in 68586..68935 -> "B71"
        else -> "B? ($arfcn)"
    }
    /**
     * None of these ranges overlap, so the order does not matter; e.g. 660000 lies in
     * 657000..691000 and gives "n78".
     */
    fun nrBand(arfcn: Int) = when {
        arfcn in 386000..398000 -> "n2"
        arfcn in 145800..149200 || arfcn in 173800..178800 -> "n5/n12"
        arfcn in 422000..440000 -> "n66"
        arfcn in 620000..654000 -> "n77"
        arfcn in 499200..537999 -> "n41"
        arfcn in 657000..691000 -> "n78"
        arfcn in 123400..130400 -> "n71 (600M)"
        arfcn in 205000..215000 -> "n26"
        else -> "n? ($arfcn)"
    }

    /**
     * If either part is null the result is "—"; otherwise "001" and "01" give "001-01".
     */
    private fun plmn(mcc: String?, mnc: String?) = if (mcc != null && mnc != null) "$mcc-$mnc" else "—"
    private fun granted(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
    /**
     * Inline so the block runs in the caller's frame. A thrown exception becomes null, which
     * callers replace with "—".
     */
    private inline fun safe(block: () -> String): String? = try { block() } catch (_: Exception) { null }

    /** Where internetProbe connects, in order: public DNS resolvers unless set otherwise. */
    var probeTargets = listOf("8.8.8.8" to 53, "1.1.1.1" to 53, "9.9.9.9" to 53, "8.8.8.8" to 443)

    /** Tries a TCP connection to public DNS resolvers; true as soon as one connects. */
    fun internetProbe(timeoutMs: Int = 1500): Boolean {
        // Targets are tried in list order, and each costs up to timeoutMs, so four failures take
        // about 6000 ms at the default. The call blocks, and Android rejects network I/O on the
        // main thread.
        for ((host, port) in probeTargets) {
            try {
                // Only a successful connect counts; no data is sent, and use closes the socket.
                Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
                return true
            } catch (_: Exception) { /* try next */ }
        }
        // Reached only after every target failed, or at once when probeTargets is empty.
        return false
    }

    /**
     * A failed dataState read passes 0, which equals DATA_DISCONNECTED and so maps to
     * "DISCONNECTED".
     */
    private fun dataStateName(i: Int) = when (i) {
        TelephonyManager.DATA_CONNECTED      -> "CONNECTED"
        TelephonyManager.DATA_SUSPENDED      -> "SUSPENDED"
        TelephonyManager.DATA_CONNECTING     -> "CONNECTING"
        TelephonyManager.DATA_DISCONNECTED   -> "DISCONNECTED"
        else                                 -> "UNKNOWN"
    }
}
