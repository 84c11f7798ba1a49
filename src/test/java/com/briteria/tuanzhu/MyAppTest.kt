/*
 * Checks what MyApp sets up at startup: the MobSDK init call and one notification channel per raw
 * sound resource.
 */
package com.briteria.tuanzhu

import android.app.NotificationManager
import android.net.Uri
import com.mob.MobSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyAppTest {
    @Test
    fun startCreatesOneSoundChannelPerRawSound() {
        // Robolectric creates the manifest's application class, so this cast holds only while that
        // class is MyApp.
        val app = RuntimeEnvironment.getApplication() as MyApp
        // The stub MobSDK keeps the key passed to init, so this reads what MyApp passed.
        assertEquals("YOUR_MOB_APP_KEY", MobSDK.appKey)
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels
        // Exactly 12 channels are expected, one for each raw sound.
        assertEquals(12, channels.size)
        for (channel in channels) {
            assertEquals("MyGroupId", channel.group)
            assertEquals(Uri.parse("android.resource://com.briteria.tuanzhu/raw/${channel.id}"), channel.sound)
            // A nonzero identifier proves a raw resource named like the channel id exists; the id
            // is also the failure message.
            assertNotEquals(channel.id, 0, app.resources.getIdentifier(channel.id, "raw", app.packageName))
        }
        assertTrue(channels.any { it.id == "yuexuan" })
    }
}
