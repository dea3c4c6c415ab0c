package com.fenvovel.castin.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.fenvovel.castin.R
import com.fenvovel.castin.network.DlnaServer
import com.fenvovel.castin.util.SettingsStore
import java.util.concurrent.Executors

/**
 * The receiver's foreground service: it runs a DlnaServer while it lives. A DlnaServer cannot
 * start again after stop, so each (re)start makes a new one, off the main thread.
 */
class CastReceiverService : Service() {
    private val worker = Executors.newSingleThreadExecutor()
    private var server: DlnaServer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val restart = intent?.action == ACTION_RESTART
        worker.execute {
            if (server != null && !restart) return@execute
            server?.stop()
            server = DlnaServer(this, SettingsStore.getDeviceName(this), SettingsStore.getUdn(this)) { port ->
                Log.i(TAG, "HTTP port $port")
            }.also(DlnaServer::start)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        worker.execute {
            server?.stop()
            server = null
        }
        worker.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "CastinService"
        private const val CHANNEL_ID = "castin_receiver"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_RESTART = "com.fenvovel.castin.RESTART"

        /** Starts the receiver; with [restart], a running one is replaced, taking new settings. */
        fun start(context: Context, restart: Boolean = false) {
            val intent = Intent(context, CastReceiverService::class.java)
            if (restart) intent.action = ACTION_RESTART
            context.startForegroundService(intent)
        }
    }
}
