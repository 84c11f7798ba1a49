// Stand-in for the MobTech push SDK, which no registry reached here serves: only the call the app
// makes, init, which keeps what it is given. No push server is rebuilt; nothing is sent or received.
package com.mob

import android.content.Context

object MobSDK {
    var context: Context? = null
        private set
    var appKey: String? = null
        private set
    var appSecret: String? = null
        private set

    @JvmStatic
    fun init(context: Context, appKey: String, appSecret: String) {
        this.context = context.applicationContext
        this.appKey = appKey
        this.appSecret = appSecret
    }
}
