/*
 * Builds a two-view screen in code whose button toggles a LAN HTTP file server on PORT, sharing
 * files under filesDir/lan_files, together with the foreground service. The server object is made
 * on the first tap and kept, so every later start reuses the same instance. The serving flag is
 * the single switch: clicks, onDestroy and the status and button texts all follow it.
 */
package com.briteria.tuanzhu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * 主界面（启动入口）。推送中转 Activity 把推送的 extras 转发到这里：
 * 新建时在 onCreate 读取 intent，已在运行时经 onNewIntent 收到并用 setIntent 保存。
 * 界面上的按钮开启/关闭电脑文件传输（[LanHttpServer] 与前台服务 [LanHttpService]）。
 */
class MainActivity : Activity() {
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Fixed port; the tests and AppHost reach the server through this constant.
         */
        const val PORT = 8080
    }

    /**
     * Null until the first start, then kept after stop so that a later tap starts the same
     * instance again.
     */
    private var server: LanHttpServer? = null
    /**
     * Set only after start succeeds, so a failed start leaves the next tap trying to start again.
     */
    private var serving = false
    private lateinit var status: TextView
    private lateinit var button: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handlePushExtras(intent)
        status = TextView(this).apply { text = "电脑文件传输未开启" }
        button = Button(this).apply {
            text = "电脑文件传输"
            setOnClickListener { if (serving) stopTransfer() else startTransfer() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(button)
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handlePushExtras(intent)
    }

    override fun onDestroy() {
        // Ends the server and the foreground service with the screen, so neither outlives the
        // activity that controls them.
        if (serving) stopTransfer()
        super.onDestroy()
    }

    private fun handlePushExtras(source: Intent?) {
        Log.d(TAG, "push extras=${source?.extras}")
    }

    private fun startTransfer() {
        val lan = server ?: LanHttpServer(assets).also { server = it }
        // False when the server cannot begin, such as when the port is already taken; the service
        // is then never started and serving stays false.
        if (!lan.start(PORT, File(filesDir, "lan_files"))) {
            status.text = "电脑文件传输启动失败"
            return
        }
        serving = true
        // Started only after the server is listening, so the notification never shows for a
        // transfer that failed to start.
        LanHttpService.start(this)
        status.text = "在电脑浏览器打开 http://${lanIpv4()}:$PORT/"
        button.text = "停止传输"
    }

    private fun stopTransfer() {
        // Only stops the kept instance; it is not dropped, because startTransfer reuses it.
        server?.stop()
        LanHttpService.stop(this)
        serving = false
        status.text = "电脑文件传输未开启"
        button.text = "电脑文件传输"
    }

    /** The first non-loopback IPv4 address of the phone, which a computer on the same LAN opens. */
    private fun lanIpv4(): String =
        NetworkInterface.getNetworkInterfaces().asSequence()
            .flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress ?: "127.0.0.1"
}
