/*
 * Talks to the DataWedge scanning service only on devices whose manufacturer name starts with
 * Zebra, and does nothing on others. registerReceivers creates and registers one ScannerReceiver
 * for status replies and for the caller's scan output action. requestLaserScannerStatus broadcasts
 * a scanner enumeration request whose reply comes back as a result broadcast to that receiver, so
 * registration should come first. setReceiverListener points results at a new listener without
 * registering again.
 */
package com.sap.cloud.mobile.fiori.qrcode

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

internal class ScannerUtil {
    /**
     * Stays null on other devices, where getReceiver returns null and setReceiverListener does
     * nothing.
     */
    private var myBroadcastReceiver: ScannerReceiver? = null

    fun registerReceivers(context: Context, listener: ScannerReceiver.OnResultReceivedListener, intentOutputAction: String) {
        if (isZebraDevice()) {
            val filter = IntentFilter()
            filter.addAction("com.symbol.datawedge.api.RESULT_ACTION")
            // The receiver gets the same action and uses it to tell scan results apart from status
            // replies.
            filter.addAction(intentOutputAction)
            filter.addCategory(Intent.CATEGORY_DEFAULT)

            myBroadcastReceiver = ScannerReceiver(listener, intentOutputAction)
            // DataWedge is another app: from API 33 the receiver must say that it takes others' broadcasts
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(myBroadcastReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(myBroadcastReceiver, filter)
            }
        }
    }

    fun getReceiver(): ScannerReceiver? {
        return myBroadcastReceiver
    }

    fun requestLaserScannerStatus(context: Context) {
        if (isZebraDevice()) {
            val i = Intent()
            i.setAction("com.symbol.datawedge.api.ACTION")
            i.putExtra("com.symbol.datawedge.api.ENUMERATE_SCANNERS", "")
            context.sendBroadcast(i)
        }
    }

    // Toggle the soft scan trigger on Zebra devices
    fun startSoftScan(context: Context) {
        if (isZebraDevice()) {
            val i = Intent()
            i.setAction("com.symbol.datawedge.api.ACTION")
            // Each call flips the trigger, so a second call stops a scan the first one started.
            i.putExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER", "TOGGLE_SCANNING")
            context.sendBroadcast(i)
        }
    }

    fun setReceiverListener(listener: ScannerReceiver.OnResultReceivedListener) {
        myBroadcastReceiver?.let {
            it.listener = listener
        }
    }

    private fun isZebraDevice(): Boolean {
        val deviceName = Build.MANUFACTURER
        // The match ignores case, so "ZEBRA TECHNOLOGIES" and "zebra" both count.
        return deviceName.startsWith("Zebra", ignoreCase = true)
    }
}
