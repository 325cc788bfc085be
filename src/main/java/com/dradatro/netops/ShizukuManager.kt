/*
 * Keeps a single process-wide connection to the app's privileged user service started through
 * Shizuku, along with the checks that gate it. Callers check that Shizuku is installed, running
 * and permitted, request permission if needed, and then call bindService. bindService reuses the
 * cached proxy if a cheap call on it succeeds. Otherwise it starts a fresh bind, and the
 * ServiceConnection stores the new proxy. The service property exposes that cached proxy to code
 * such as the shell tab. unbindService and onServiceDisconnected clear it.
 */
package com.dradatro.netops

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder

import rikka.shizuku.Shizuku

/**
 * Wraps Shizuku bind/unbind and permission requests.
 * Shizuku must be installed, running, and authorized separately on the device.
 */
object ShizukuManager {

    private const val PERMISSION_REQUEST_CODE = 2101
    private const val SHIZUKU_PKG = "moe.shizuku.privileged.api"

    private var activeService: INetOpsService? = null
    private var activeConnection: ServiceConnection? = null

    fun isShizukuInstalled(context: Context): Boolean = try {
        // A missing package makes getPackageInfo throw NameNotFoundException, which becomes false.
        context.packageManager.getPackageInfo(SHIZUKU_PKG, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    fun isShizukuRunning(): Boolean = try {
        Shizuku.pingBinder()
    } catch (_: Exception) {
        false
    }

    fun hasPermission(): Boolean = try {
        // The running check comes first, so checkSelfPermission is only reached once the Shizuku
        // binder answers.
        isShizukuRunning() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    } catch (_: Exception) {
        false
    }

    /** Requests the Shizuku permission if Shizuku is running. */
    fun requestPermission() {
        try {
            if (isShizukuRunning()) {
                // The grant arrives asynchronously. This returns at once, and a later
                // hasPermission call reflects the user's choice.
                Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
            }
        } catch (_: Exception) {}
    }

    /**
     * Binds to the privileged user service through Shizuku.
     * [onBound] is called with the bound service, or null on failure.
     */
    fun bindService(context: Context, onBound: (INetOpsService?) -> Unit) {
        if (activeService != null) {
            // Already bound — verify it is still alive
            try {
                // Reading this property makes a binder call. If the remote process is gone it
                // throws, the cached state is cleared, and the method falls through to a fresh
                // bind.
                activeService!!.preferredNetworkType // lightweight liveness probe
                onBound(activeService)
                return
            } catch (_: Exception) {
                activeService = null
                activeConnection = null
            }
        }
        // When gated, onBound(null) is called synchronously inside bindService.
        if (!isShizukuRunning() || !hasPermission()) {
            onBound(null)
            return
        }

        // These arguments must match the ones built in unbindService so that both refer to the
        // same service.
        val args = Shizuku.UserServiceArgs(
            ComponentName(context, NetOpsServiceImpl::class.java)
        )
            .processNameSuffix("netops")
            .debuggable(false)
            .version(1)

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                if (binder != null) {
                    val svc = INetOpsService.Stub.asInterface(binder)
                    activeService = svc
                    activeConnection = this
                    // On success, onBound fires from this connection callback after
                    // bindUserService has returned, not inside bindService itself.
                    onBound(svc)
                } else {
                    onBound(null)
                }
            }
            override fun onServiceDisconnected(name: ComponentName?) {
                activeService = null
                activeConnection = null
            }
        }

        try {
            Shizuku.bindUserService(args, connection)
            // Storing the connection right away lets unbindService release a bind that has not
            // connected yet.
            activeConnection = connection
        } catch (_: Exception) {
            onBound(null)
        }
    }

    fun unbindService(context: Context) {
        activeConnection?.let {
            try {
                // The true argument asks Shizuku to remove the service as well as detach this
                // connection.
                Shizuku.unbindUserService(
                    Shizuku.UserServiceArgs(
                        ComponentName(context, NetOpsServiceImpl::class.java)
                    ).processNameSuffix("netops").debuggable(false).version(1),
                    it,
                    true
                )
            } catch (_: Exception) {}
        }
        // The cached state is cleared even if unbinding threw or no connection existed.
        activeService = null
        activeConnection = null
    }

    /**
     * Null whenever no bind has completed or the service has been unbound or disconnected.
     */
    val service: INetOpsService? get() = activeService
}
