// STAND-IN for Shizuku's server (the app on the phone that hands out shell-user rights), which can't
// run here. It hands its binder to the app through the app's ShizukuProvider, as the real server
// does, answers the permission handshake (a request is answered "allowed", as a person tapping
// Allow) and runs user services in this process instead of a shell-uid process. Members the client
// never calls here answer plain defaults. Not the real server.
package stubs.shizuku

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection

class ShizukuServer(granted: Boolean = false) : IShizukuService.Stub() {

    @Volatile var granted = granted
        private set
    @Volatile private var alive = true
    private val apps = mutableListOf<IShizukuApplication>()
    private val services = mutableMapOf<ComponentName, IBinder>()
    private val connections = mutableMapOf<ComponentName, MutableList<IShizukuServiceConnection>>()

    /** Hands this server's binder to the app, as the real server does once it runs. */
    fun sendBinderTo(context: Context) {
        context.contentResolver.call(Uri.parse("content://${context.packageName}.shizuku"), "sendBinder", null,
            Bundle().apply { putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(this@ShizukuServer)) })
    }

    override fun pingBinder() = alive
    override fun isBinderAlive() = alive

    override fun getVersion() = 13
    override fun getUid() = 2000
    override fun getSELinuxContext() = "u:r:shell:s0"

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        synchronized(apps) { apps += application }
        application.bindApplication(Bundle().apply {
            putInt("shizuku:attach-reply-version", 13)
            putInt("shizuku:attach-reply-patch-version", 5)
            putInt("shizuku:attach-reply-uid", 2000)
            putString("shizuku:attach-reply-secontext", "u:r:shell:s0")
            putBoolean("shizuku:attach-reply-permission-granted", granted)
            putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false)
        })
    }

    override fun checkSelfPermission() = granted

    override fun shouldShowRequestPermissionRationale() = false

    /** The real server shows a dialog and answers later: the answer is posted, "allowed". */
    override fun requestPermission(requestCode: Int) {
        Handler(Looper.getMainLooper()).post {
            granted = true
            val reply = Bundle().apply { putBoolean("shizuku:request-permission-reply-allowed", true) }
            synchronized(apps) { apps.toList() }.forEach { it.dispatchRequestPermissionResult(requestCode, reply) }
        }
    }

    /** Starts the named class with its no-arg constructor (once) and connects it. */
    override fun addUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
        val component = args.getParcelable("shizuku:user-service-arg-component", ComponentName::class.java)!!
        val binder = synchronized(services) {
            services.getOrPut(component) {
                (Class.forName(component.className).getDeclaredConstructor().newInstance() as IInterface).asBinder()
            }.also { connections.getOrPut(component) { mutableListOf() } += conn }
        }
        conn.connected(binder)
        return 0
    }

    /** Removal ends the service: its connections are told it died (no destroy: that exits the JVM). */
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle): Int {
        val component = args.getParcelable("shizuku:user-service-arg-component", ComponentName::class.java)!!
        val dropped = synchronized(services) {
            if (args.getBoolean("shizuku:user-service-remove")) services.remove(component)
            connections.remove(component).orEmpty()
        }
        dropped.forEach { it.died() }
        return 0
    }

    /** The server stops: its binder is dead, so a new server's binder is taken. */
    override fun exit() { alive = false }

    override fun checkPermission(permission: String?) = -1
    override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?): IRemoteProcess? = null
    override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
    override fun setSystemProperty(name: String?, value: String?) {}
    override fun attachUserService(binder: IBinder?, options: Bundle?) {}
    override fun dispatchPackageChanged(intent: android.content.Intent?) {}
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}
}
