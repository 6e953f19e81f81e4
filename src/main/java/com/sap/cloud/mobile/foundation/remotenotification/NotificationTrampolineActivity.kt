/*
 * Invisible hop for notification taps: hands the launching or re-delivered intent to
 * PushUtil.processIntent and finishes straight away. onStop also finishes it, so it does not
 * linger once hidden.
 */
package com.sap.cloud.mobile.foundation.remotenotification

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

internal class NotificationTrampolineActivity : AppCompatActivity() {
    lateinit var pushService: BasePushService
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent here is ignored, and the activity stays open until onStop.
        if (intent == null) return
        PushUtil.processIntent(this, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        PushUtil.processIntent(this, intent)
        finish() // close the trampoline
    }

    override fun onStop() {
        super.onStop()
        finish() // close the trampoline
    }
}
