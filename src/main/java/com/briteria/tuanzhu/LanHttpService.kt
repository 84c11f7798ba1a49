/*
 * Keeps the app process in the foreground while it waits for a computer to upload files over the
 * local network, by posting an ongoing low-importance notification. The companion's start uses
 * startForegroundService, so onStartCommand must reach startForeground promptly. The companion's
 * stop uses stopService, after which onDestroy removes the notification. An ACTION_STOP intent
 * arriving at onStartCommand removes the notification and stops the service itself. On Android 14
 * and later the foreground type is data sync, and a failed call is retried once without a type.
 */
package com.briteria.tuanzhu

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * 局域网传文件期间使用的前台服务。
 *
 * 通过常驻通知把进程提升为前台服务，使其在后台时继续存活、等待电脑上传。
 * 由 start / stop 通过 startForegroundService / stopService 控制。
 */
class LanHttpService : Service() {

    /**
     * START_STICKY lets the system recreate the service after its process is killed. It then
     * passes a null intent, whose null action falls through to startAsForeground. START_NOT_STICKY
     * after a stop keeps the service from coming back.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        startAsForeground()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startAsForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "电脑文件传输",
            NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
        nm?.createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("电脑文件传输")
            .setContentText("正在等待电脑上传，请勿锁屏")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .build()
        try {
            // The overload taking a service type exists from API 34, so
            // FOREGROUND_SERVICE_TYPE_DATA_SYNC is given only there; older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    NOTIFY_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(NOTIFY_ID, notification)
            }
        } catch (e: Exception) {
            // 带类型的 startForeground 失败时，回退为无类型的 startForeground，至少保证不崩溃。
            Log.e(TAG, "startForeground failed", e)
            try {
                startForeground(NOTIFY_ID, notification)
            } catch (e2: Exception) {
                Log.e(TAG, "startForeground fallback failed", e2)
            }
        }
    }

    override fun onDestroy() {
        // Removes the notification on every destruction, including the stopService path taken by
        // stop.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "LanHttpService"
        const val ACTION_START = "com.briteria.tuanzhu.LAN_HTTP_START"
        const val ACTION_STOP = "com.briteria.tuanzhu.LAN_HTTP_STOP"
        private const val CHANNEL_ID = "tuanzhu_lan_file"
        private const val NOTIFY_ID = 41080

        fun start(context: Context) {
            val intent = Intent(context, LanHttpService::class.java).setAction(ACTION_START)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LanHttpService::class.java).setAction(ACTION_STOP))
        }
    }
}
