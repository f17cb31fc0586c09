/*
 * Receives a scan's progress: a start report, each newly found device, then the whole list.
 */
package com.ixrirex.fastble.callback

import com.ixrirex.fastble.data.BleDevice

interface BleScanCallback {
    fun onScanStarted(success: Boolean)

    /** Each device found, once. */
    fun onScanning(result: BleDevice)

    fun onScanFinished(scanResultList: List<BleDevice>)
}
