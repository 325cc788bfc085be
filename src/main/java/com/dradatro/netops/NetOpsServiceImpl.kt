package com.dradatro.netops

import kotlin.system.exitProcess

/**
 * The privileged user service. Shizuku constructs it with the no-arg constructor in a process
 * that runs as the shell user, so every command here has ADB-shell authority.
 */
class NetOpsServiceImpl : INetOpsService.Stub() {

    /** Runs `sh -c cmd` with errors folded into the output; the first line is "Exit: N". */
    override fun executeCommand(cmd: String): String = try {
        val p = ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        "Exit: ${p.waitFor()}\n$out"
    } catch (e: Exception) {
        "Exit: -1\n${e.message}"
    }

    /** Airplane mode on, [seconds] of silence, then off: the restore runs even when a step fails. */
    override fun radioRestart(seconds: Int): String {
        val sb = StringBuilder("Radio restart (${seconds}s airplane cycle)\n")
        try {
            sb.append(executeCommand("cmd connectivity airplane-mode enable"))
            Thread.sleep(seconds * 1000L)
        } catch (e: Exception) {
            sb.append("ERROR: ${e.message}\n")
        } finally {
            sb.append(executeCommand("cmd connectivity airplane-mode disable"))
        }
        return sb.toString()
    }

    override fun dataCycle(): String = cycle("data")

    override fun wifiCycle(): String = cycle("wifi")

    private fun cycle(radio: String): String {
        val off = executeCommand("svc $radio disable")
        try { Thread.sleep(2000) } catch (_: InterruptedException) {}
        return "$radio cycle\n$off${executeCommand("svc $radio enable")}"
    }

    override fun setAllowedNetworkTypes(slot: Int, bitmask: String): String =
        executeCommand("cmd phone set-allowed-network-types-for-users -s $slot $bitmask")

    /** The classic path, which Android 15 may ignore. */
    override fun setPreferredNetworkType(mode: String): String =
        executeCommand("settings put global preferred_network_mode $mode")

    override fun getPreferredNetworkType(): String =
        executeCommand("settings get global preferred_network_mode")

    override fun telephonyDump(): String = executeCommand("dumpsys telephony.registry")

    override fun vpnDump(): String = executeCommand("dumpsys connectivity | grep -i vpn")

    override fun destroy() = exitProcess(0)
}
