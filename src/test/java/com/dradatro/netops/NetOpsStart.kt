package com.dradatro.netops

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (see README): MainActivity under Robolectric with Shizuku's server stand-in delivering
 * its binder and the phone-shell stand-in on PATH; a tap on OPS's request button grants Shizuku and
 * binds the privileged service; then it prints the OPS tab and the event log.
 */
@RunWith(RobolectricTestRunner::class)
class NetOpsStart {
    @Test
    fun start() {
        Phone.reset()
        val activity = Phone.start(granted = false)
        val ops = Phone.tab(activity, 0)
        Phone.click(ops, R.id.btnOpsRequestShizuku)
        Phone.waitFor { ShizukuManager.service is NetOpsServiceImpl && Phone.text(ops, R.id.tvOps).isNotEmpty() }
        println(Phone.text(ops, R.id.tvOps))
        println("SERVICE    : ${ShizukuManager.service?.javaClass?.simpleName}")
        println(Telemetry.fullLog())
    }
}
