/*
 * Runs the app under Robolectric as a manual host for a real browser rather than as a check.
 */
package com.briteria.tuanzhu

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start command, not a test (surefire's default includes skip it): does the host's part of
 * starting the app under Robolectric, taps the transfer button, prints the status and serves for
 * -Dserve.seconds=N seconds. `mvn -B test -Dtest=AppHost -Dserve.seconds=300`
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun serve() {
        // Sends android Log output, including MainActivity's push-extras line, to the console.
        ShadowLog.stream = System.out
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = screen(controller.get())
        // Child 1 is the transfer button, so this click starts the server exactly as a tap would.
        root.getChildAt(1).performClick()
        println("status: ${(root.getChildAt(0) as android.widget.TextView).text}")
        println("open http://127.0.0.1:${MainActivity.PORT}/ on this machine")
        // Falls back to 60 seconds when serve.seconds is not given; for example, 300 sleeps 300000
        // ms.
        Thread.sleep(System.getProperty("serve.seconds", "60").toLong() * 1000)
        // Destroying runs onDestroy, which stops the transfer while serving is true.
        controller.pause().stop().destroy()
    }
}
