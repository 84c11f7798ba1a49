/*
 * Starts LanHttpService through Robolectric with ACTION_START, then stops it with ACTION_STOP. The
 * service shadow records what the service did with its foreground state and notification.
 */
package com.briteria.tuanzhu

import android.app.Notification
import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanHttpServiceTest {
    @Test
    fun startPostsOngoingNotificationAndStopActionRemovesIt() {
        val service = Robolectric.buildService(
            LanHttpService::class.java,
            Intent().setAction(LanHttpService.ACTION_START),
        ).create().startCommand(0, 1).get()
        val shadow = shadowOf(service)
        // Both ACTION_START and ACTION_STOP reach the service through onStartCommand, and 41080 is
        // the id the service must use for its foreground notification.
        assertEquals(41080, shadow.lastForegroundNotificationId)
        val notification = shadow.lastForegroundNotification
        assertEquals("tuanzhu_lan_file", notification.channelId)
        assertEquals("电脑文件传输", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertFalse(shadow.isForegroundStopped)

        // Called directly on the instance so that the return value, START_NOT_STICKY, can be
        // checked.
        val result = service.onStartCommand(Intent().setAction(LanHttpService.ACTION_STOP), 0, 2)
        assertEquals(Service.START_NOT_STICKY, result)
        assertTrue(shadow.isStoppedBySelf)
        assertTrue(shadow.isForegroundStopped)
        // Checks that stopping foreground also asked for the notification to be removed, not just
        // detached.
        assertTrue(shadow.notificationShouldRemoved)
    }
}
