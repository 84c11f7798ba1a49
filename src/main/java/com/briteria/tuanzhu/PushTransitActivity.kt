/*
 * An activity without UI that takes a push-notification tap, forwards its extras to MainActivity,
 * then finishes immediately. A first tap arrives through onCreate, and a later one delivered to a
 * running instance arrives through onNewIntent; both take the same forwarding path. When starting
 * MainActivity throws, the launcher intent for the package is tried, carrying no extras, and a
 * second failure is only logged.
 */
package com.briteria.tuanzhu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

/**
 * 推送通知点击中转 Activity（无 UI）。
 * 把收到的 Intent extras 转发到 MainActivity 后立即 finish()。
 */
class PushTransitActivity : Activity() {
    companion object {
        private const val TAG = "PushTransitActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        forwardToMainActivity(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent matches the one being forwarded.
        setIntent(intent)
        forwardToMainActivity(intent)
        finish()
    }

    private fun forwardToMainActivity(source: Intent?) {
        // Only the extra keys are logged, not their values.
        Log.d(TAG, "forwardToMainActivity, action=${source?.action}, extras=${source?.extras?.keySet()}")
        try {
            val target = Intent(this, MainActivity::class.java).apply {
                // 与 PushClickActivity 相同：复用已有的 MainActivity，
                // 清掉其上方的 Activity，已在栈顶时不重复创建
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                source?.extras?.let { putExtras(it) }
            }
            startActivity(target)
            Log.d(TAG, "已转发到 MainActivity")
        } catch (e: Exception) {
            Log.e(TAG, "转发到 MainActivity 失败", e)
            // 兜底:尝试使用 LAUNCHER intent 重新启动
            try {
                // A null result, when no launcher activity exists, skips the fallback start.
                val launch = packageManager.getLaunchIntentForPackage(packageName)
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(launch)
                }
            } catch (e2: Exception) {
                Log.e(TAG, "fallback 也失败", e2)
            }
        }
    }
}
