package com.ixrirex.fastble.data

/**
 * A device found by a scan: its advertised name, MAC and signal strength.
 */
class BleDevice(val name: String?, val mac: String, val rssi: Int) {
    /** Name and MAC together, one key per device. */
    val key: String
        get() = name + mac
}
