package com.briteria.tuanzhu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

/**
 * 主界面（启动入口）。推送中转 Activity 把推送的 extras 转发到这里：
 * 新建时在 onCreate 读取 intent，已在运行时经 onNewIntent 收到并用 setIntent 保存。
 */
class MainActivity : Activity() {
    companion object {
        private const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handlePushExtras(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handlePushExtras(intent)
    }

    private fun handlePushExtras(source: Intent?) {
        Log.d(TAG, "push extras=${source?.extras}")
    }
}
