/*
 * An activity without UI that relays a push-notification tap to MainActivity: it copies the
 * incoming extras onto a MainActivity intent, starts it and finishes at once. onCreate and
 * onNewIntent run the same relay, so a tap that reaches an existing instance is forwarded too. If
 * starting MainActivity throws, the package's launcher intent is started instead, without the
 * extras.
 */
package com.briteria.tuanzhu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

/**
 * 推送点击中转 Activity（无 UI）。
 * 把收到的 Intent extras 转发到 MainActivity 后立即 finish()。
 */
class PushClickActivity : Activity() {
    companion object {
        private const val TAG = "PushClickActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        forwardToMainActivity(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the intent being forwarded.
        setIntent(intent)
        forwardToMainActivity(intent)
        finish()
    }

    private fun forwardToMainActivity(source: Intent?) {
        Log.d(TAG, "forwardToMainActivity, action=${source?.action}, extras=${source?.extras?.keySet()}")
        try {
            val target = Intent(this, MainActivity::class.java).apply {
                // 复用已有的 MainActivity：清掉其上方的 Activity，已在栈顶时不重复创建
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // A null source, or an intent without extras, forwards a bare MainActivity intent.
                source?.extras?.let { putExtras(it) }
            }
            startActivity(target)
            Log.d(TAG, "已转发到 MainActivity")
        } catch (e: Exception) {
            Log.e(TAG, "转发到 MainActivity 失败", e)
            // 兜底:尝试使用 LAUNCHER intent 重新启动
            try {
                // This is null when the package has no launcher activity, and then nothing is
                // started.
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
