package com.dradatro.netops

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.shizuku.ShizukuServer
import java.io.File
import java.net.ServerSocket

/** Test helper: the phone's state (shell stand-in), Shizuku's server stand-in, the app and waits. */
object Phone {
    val dir = File(System.getenv("NETOPS_PHONE_DIR"))
    private var server: ShizukuServer? = null
    private val listening = ServerSocket(0)
    private val closedPort = ServerSocket(0).run { close(); localPort }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A fresh phone; Telemetry's probe targets a port here that answers when [online]. */
    fun reset(online: Boolean = true) {
        dir.deleteRecursively()
        dir.mkdirs()
        file("packages").writeText("com.dradatro.netops\n")
        file("proc/sys/kernel/tainted").writeText("0\n")
        // a phone patched this month
        file("build.prop").writeText(File("stubs/shell/build.prop").readText()
            .replace(Regex("security_patch=.*"), "security_patch=" + java.time.LocalDate.now().withDayOfMonth(1)))
        Telemetry.listener = null
        Telemetry.clearLog()
        Telemetry.probeTargets = listOf("127.0.0.1" to if (online) listening.localPort else closedPort)
    }

    fun file(name: String) = File(dir, name).also { it.parentFile!!.mkdirs() }
    /** Installs [name] on the phone: Robolectric's package manager and the shell stand-in's list. */
    fun install(name: String, vararg permissions: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            requestedPermissions = arrayOf(*permissions)
            firstInstallTime = System.currentTimeMillis()
        })
        file("packages").appendText("$name\n")
    }

    fun setting(namespace: String, key: String) = file("settings/$namespace/$key").run { if (exists()) readText() else "null" }

    /** A new Shizuku server hands its binder to the app; the old one stops and the app's service is dropped. */
    fun shizuku(granted: Boolean) {
        ShizukuManager.unbindService(app)
        server?.exit()
        server = ShizukuServer(granted).also { it.sendBinderTo(app) }
        idle()
    }

    /** The start: permissions granted, Shizuku's binder delivered, MainActivity shown (and bound when granted). */
    fun start(granted: Boolean = true): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
        shizuku(granted)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (granted) waitFor { ShizukuManager.service != null }
        return activity
    }

    /** Taps tab [index] and returns its view. */
    fun tab(activity: MainActivity, index: Int): View {
        activity.findViewById<View>(listOf(R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5)[index]).performClick()
        idle()
        return activity.supportFragmentManager.findFragmentByTag("tab$index")!!.requireView()
    }

    fun click(view: View, id: Int) { view.findViewById<View>(id).performClick(); idle() }

    /** Taps the latest dialog's positive (or negative) button. */
    fun answer(positive: Boolean = true) {
        (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(if (positive) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds: the jobs work on threads and post back. */
    fun waitFor(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        assertTrue("timed out", done())
    }
}
