/*
 * Checks that PushClickActivity and PushTransitActivity pass their extras on to MainActivity and
 * finish, both on first launch and on a new intent. When MainActivity cannot be resolved, they
 * fall back to the package's launch intent without the extras.
 */
package com.briteria.tuanzhu

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushForwardingTest {
    /**
     * The flags every forwarded intent must carry.
     */
    private val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP

    private fun assertForwarded(activity: Activity, msgId: String) {
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(msgId, next.getStringExtra("msgId"))
        // Masking lets other flags be present while requiring all three.
        assertEquals(flags, next.flags and flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bothEntryPointsForwardExtrasToMainActivityOnCreateAndOnNewIntent() {
        for (cls in listOf(PushClickActivity::class.java, PushTransitActivity::class.java)) {
            val controller = Robolectric.buildActivity(cls, Intent().putExtra("msgId", "m1")).setup()
            assertForwarded(controller.get(), "m1")
            // Sends a second intent to the same running activity, which uses the onNewIntent path.
            controller.newIntent(Intent().putExtra("msgId", "m2"))
            assertForwarded(controller.get(), "m2")
        }
    }

    @Test
    fun failedForwardFallsBackToTheLaunchIntentWithoutExtras() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        // Removing MainActivity from the package manager makes the forward impossible to resolve.
        pm.removeActivity(ComponentName(app, MainActivity::class.java))
        // A separate ACTION_MAIN/CATEGORY_LAUNCHER activity gives the fallback a launch intent to
        // resolve.
        val launcher = ComponentName(app.packageName, "com.briteria.tuanzhu.OtherLauncher")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        // Makes Robolectric throw on starting an activity it cannot resolve, so the failed forward
        // really fails.
        shadowOf(app).checkActivities(true)
        val activity = Robolectric.buildActivity(PushClickActivity::class.java, Intent().putExtra("msgId", "m1"))
            .setup().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(launcher, next.component)
        // The fallback intent carries no push extras.
        assertNull(next.getStringExtra("msgId"))
        assertTrue(activity.isFinishing)
    }
}
