/*
 * Taps the real MainActivity screen and checks its effects through live HTTP calls on
 * MainActivity.PORT and the application shadow's record of started and stopped services. Both
 * tests depend on that fixed port being free, or on holding it on purpose.
 */
package com.briteria.tuanzhu

import android.app.Activity
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainActivity's screen, built in code: the status line at 0, the transfer button at 1. */
internal fun screen(activity: Activity) =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun tapStartsTransferSecondTapStopsItAndARestartAfterAnUploadBinds() {
        // setup runs create, start and resume, so the screen built in onCreate is in place.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The application shadow queues every service start and stop for the checks below.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val root = screen(activity)
        val status = root.getChildAt(0) as TextView
        val button = root.getChildAt(1) as Button
        val port = MainActivity.PORT

        button.performClick()
        assertEquals(200, http(port, "GET", "/").first)
        assertEquals(LanHttpService::class.java.name, app.nextStartedService.component?.className)
        assertTrue(status.text.toString(), Regex("""http://[\d.]+:$port/""").containsMatchIn(status.text))
        assertEquals(200, upload(port, "filename=\"a.txt\"" to "hi".toByteArray()))
        // Uploads land under filesDir/lan_files, the folder startTransfer hands to the server.
        assertEquals("hi", File(activity.filesDir, "lan_files/a.txt").readText())

        button.performClick()
        assertEquals(LanHttpService::class.java.name, app.nextStoppedService.component?.className)
        // Once stopped, nothing listens on the port, so the connection is refused.
        assertThrows(ConnectException::class.java) { http(port, "GET", "/") }

        // The third tap restarts the kept server instance, which must be able to bind again after
        // serving an upload.
        button.performClick()
        assertEquals(200, http(port, "GET", "/").first)
        // Destroying stops the transfer and frees the port for later tests.
        controller.pause().stop().destroy()
    }

    @Test
    fun aTakenPortShowsTheFailedStartAndStartsNoService() {
        // Holding the port makes LanHttpServer.start return false.
        ServerSocket(MainActivity.PORT).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = screen(activity)
            root.getChildAt(1).performClick()
            assertEquals("电脑文件传输启动失败", (root.getChildAt(0) as TextView).text)
            // No queued service start shows the failed path returns before LanHttpService.start.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        }
    }
}
