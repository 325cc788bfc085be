/*
 * Hosts six tab fragments in one container, building each one the first time it is shown and
 * hiding the others. It also links the app to Shizuku. On create it points Telemetry's log file
 * into app storage, shows tab 0 on a fresh start, asks for phone-state and location permissions,
 * and registers two Shizuku listeners that call bind once permission is present. requestShizuku is
 * the button-driven route to the same bind, and both listeners are removed in onDestroy.
 */
package com.dradatro.netops

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import rikka.shizuku.Shizuku
import java.io.File

/** The six tabs in `pager`, and the bridge to Shizuku that binds the privileged service. */
class MainActivity : AppCompatActivity() {

    /**
     * Constructor references, so a fragment is built only when its tab is first shown. Each index
     * matches tabIds and the "tab$i" tag.
     */
    private val tabs: List<() -> Fragment> = listOf(
        ::OpsFragment, ::FixFragment, ::SecFragment, ::ShellFragment, ::WatchFragment, ::AppsFragment
    )
    private val tabIds = listOf(R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5)

    /**
     * Because of the sticky registration below, this also runs at once when the binder arrived
     * before the activity.
     */
    private val binderListener = Shizuku.OnBinderReceivedListener {
        Telemetry.log("SHIZUKU", "INFO", "Shizuku binder received.")
        if (ShizukuManager.hasPermission()) bind()
    }
    /**
     * Only a grant leads to a bind; a denial is just logged, and the user must press the request
     * button again.
     */
    private val permissionListener = Shizuku.OnRequestPermissionResultListener { _, result ->
        if (result == PackageManager.PERMISSION_GRANTED) {
            Telemetry.log("SHIZUKU", "OK", "Shizuku permission granted.")
            bind()
        } else Telemetry.log("SHIZUKU", "WARN", "Shizuku permission denied.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Set before any tab or listener can log, so early events also reach the file.
        Telemetry.logFile = File(filesDir, "netops-guardian.log")
        tabIds.forEachIndexed { i, id -> findViewById<Button>(id).setOnClickListener { showTab(i) } }
        // After recreation the fragment manager restores the tabs itself, and adding tab 0 again
        // would duplicate it.
        if (savedInstanceState == null) showTab(0)
        requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION), 1)
        Shizuku.addRequestPermissionResultListener(permissionListener)
        Shizuku.addBinderReceivedListenerSticky(binderListener)
    }

    override fun onDestroy() {
        Shizuku.removeBinderReceivedListener(binderListener)
        Shizuku.removeRequestPermissionResultListener(permissionListener)
        super.onDestroy()
    }

    /** Shows tab [i]; the others stay hidden with their output, paused so their refreshers stop. */
    private fun showTab(i: Int) {
        val fm = supportFragmentManager
        val t = fm.beginTransaction()
        // Every existing fragment is hidden and capped at STARTED. This keeps its views and output
        // but stops whatever it runs only while resumed.
        fm.fragments.forEach { t.hide(it).setMaxLifecycle(it, Lifecycle.State.STARTED) }
        // The tag lookup reuses a fragment from an earlier show; only a miss builds and adds a new
        // one.
        val f = fm.findFragmentByTag("tab$i") ?: tabs[i]().also { t.add(R.id.pager, it, "tab$i") }
        // Only the shown tab may reach RESUMED. All the changes commit as one transaction.
        t.show(f).setMaxLifecycle(f, Lifecycle.State.RESUMED).commit()
    }

    /** OPS's request button: binds at once when permission is held, otherwise asks Shizuku for it. */
    fun requestShizuku() {
        // The permission check comes first, so a held permission binds without prompting; the
        // running check only decides between asking and warning.
        when {
            ShizukuManager.hasPermission() -> bind()
            ShizukuManager.isShizukuRunning() -> {
                Telemetry.log("SHIZUKU", "INFO", "Requesting Shizuku permission.")
                ShizukuManager.requestPermission()
            }
            else -> Telemetry.log("SHIZUKU", "WARN", "Shizuku not running. Start it via wireless debugging.")
        }
    }

    /**
     * The callback only logs the outcome. A null svc means the bind failed.
     */
    private fun bind() = ShizukuManager.bindService(applicationContext) { svc ->
        if (svc != null) Telemetry.log("SHIZUKU", "OK", "Privileged service bound.")
        else Telemetry.log("SHIZUKU", "WARN", "Privileged service bind failed.")
    }
}
