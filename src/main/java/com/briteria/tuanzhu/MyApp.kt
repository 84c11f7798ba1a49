/*
 * Initialises the MobSDK library and registers twelve high-importance notification channels, one
 * per bundled sound, when the application process starts. Each channel's ID is its sound name and
 * plays the raw resource of that name, so choosing a channel ID chooses the sound. All the
 * channels join one group, MyGroupId.
 */
package com.briteria.tuanzhu

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.net.Uri
import android.util.Log

import com.mob.MobSDK

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            MobSDK.init(this, "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET")
        } catch (t: Throwable) {
            // 初始化失败只记录日志，不阻塞应用启动
            Log.e("MyApp", "MobSDK.init failed", t)
        }
        // Runs even when SDK initialisation throws, since that failure is only logged.
        initSoundChannels()
    }

    private fun initSoundChannels() {
        val channels = arrayOf(
            "buguniao", "daxiangzhi", "dida", "dingdang", "dingdong", "fengling",
            "money", "niujiao", "qinqin", "weibolu", "xingsuo", "yuexuan"
        )
        for (channel in channels) {
            // For example, "dida" yields channel ID dida, the name "自定义通知 dida" and the sound
            // resource raw/dida.
            initSoundChannel(channel)
        }
    }

    private fun initSoundChannel(soundName: String) {
        // 兼容 8.0+,系统通知渠道相关
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
        if (manager != null) {
            val notificationChannelGroup = NotificationChannelGroup(
                "MyGroupId",
                "自定义通知组"
            )
            manager.createNotificationChannelGroup(notificationChannelGroup)

            val notificationChannel = NotificationChannel(
                soundName,
                "自定义通知 $soundName",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.group = "MyGroupId"
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(true)
            // The URI names the package explicitly, so it resolves only while the installed
            // package name is com.briteria.tuanzhu.
            val uri = Uri.parse("android.resource://com.briteria.tuanzhu/raw/$soundName")
            notificationChannel.setSound(uri, null)
            // Sound, lights and vibration apply only when the channel is first created; for an
            // existing ID the system keeps the channel's current settings.
            manager.createNotificationChannel(notificationChannel)
        }
    }


}
