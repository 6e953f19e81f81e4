package com.sap.cloud.mobile.fiori.qrcode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

internal class ScannerReceiver(
        var listener: OnResultReceivedListener,
        private val intentOutputAction: String
): BroadcastReceiver() {

    interface OnResultReceivedListener {
        fun onScannerDetected(enabled: Boolean)
        fun onBarcodeDetected(barcode: String)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == "com.symbol.datawedge.api.RESULT_ACTION" && intent.hasExtra("com.symbol.datawedge.api.RESULT_ENUMERATE_SCANNERS")) {
            var isScannerEnabled = false
            // Get the list of scanner info bundles
            val scannerInfoList = intent.getSerializableExtra("com.symbol.datawedge.api.RESULT_ENUMERATE_SCANNERS") as ArrayList<*>?
            // Status reply contains information for all available scanners
            if (scannerInfoList!= null && scannerInfoList.size > 0) {
                for (scannerInfo in scannerInfoList) {
                    val scannerInfoBundle = scannerInfo as Bundle
                    // get the connection state of the scanner
                    val isConnected = scannerInfoBundle.getBoolean("SCANNER_CONNECTION_STATE")
                    // get the identifier of the scanner
                    val scannerIdentifier = scannerInfoBundle.getString("SCANNER_IDENTIFIER")
                    // check if the connected scanner is internal scanner
                    if (scannerIdentifier.equals("INTERNAL_IMAGER", ignoreCase = true) && isConnected) {
                            isScannerEnabled = true
                            break
                    }
                }
            }
            listener.onScannerDetected(isScannerEnabled)
        }

        if (action == intentOutputAction) {
            displayScanResult(intent)
        }

    }

    // Barcode data is sent via intent
    private fun displayScanResult(initiatingIntent: Intent) {
        val decodedData = initiatingIntent.getStringExtra("com.symbol.datawedge.data_string")
        listener.onBarcodeDetected(decodedData ?: "")
    }
}
