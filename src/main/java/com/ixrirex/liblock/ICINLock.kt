/*
 * Lets an app scan for locks, connect to them and send them signed requests over Bluetooth LE,
 * through one lazily created instance. `init` must come first, since links and the key store need
 * its context; then `connect`, then `send`. Each lock gets a Link kept in `links` by lockId. A
 * Link opens GATT, discovers services, enables notifications and only then counts as ready. `send`
 * may first fetch the operator's private key and store it per lock, then signs the request. The
 * Link frames it, writes it in packets one at a time, and joins notified packets back into frames,
 * each parsed into a response for the current callback.
 */
package com.ixrirex.liblock

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.ixrirex.fastble.callback.BleScanCallback
import com.ixrirex.fastble.data.BleDevice
import com.ixrirex.liblock.listener.BleSendCallback
import com.ixrirex.liblock.request.AbsRequest
import com.ixrirex.liblock.request.AddFingerprintRequest
import com.ixrirex.liblock.request.AddUserRequest
import com.ixrirex.liblock.request.CommKeyRequest
import com.ixrirex.liblock.request.FirmwareUpdateRequest
import com.ixrirex.liblock.request.OpenLockRequest
import com.ixrirex.liblock.request.QueryFingerprintRequest
import com.ixrirex.liblock.request.QueryPasswordRequest
import com.ixrirex.liblock.request.ReadLockInfoRequest
import com.ixrirex.liblock.response.AbsResponse
import com.ixrirex.liblock.response.AddFingerprintResponse
import com.ixrirex.liblock.response.AddUserResponse
import com.ixrirex.liblock.response.CommKeyResponse
import com.ixrirex.liblock.response.FirmwareUpdateResponse
import com.ixrirex.liblock.response.OpenLockResponse
import com.ixrirex.liblock.response.QueryFingerprintResponse
import com.ixrirex.liblock.response.QueryPasswordResponse
import com.ixrirex.liblock.response.ReadLockInfoResponse
import com.ixrirex.liblock.util.AuthCodeHelper
import com.ixrirex.liblock.util.LockUtils
import java.nio.ByteBuffer
import java.util.UUID

/**
 * The lock SDK's core: scans for locks, keeps one GATT link per lock and sends requests over it.
 * A frame is [tag 1 byte][payload length 4 bytes, big-endian][payload], written in 20-byte
 * packets; the lock answers with frames of the same form on the notify characteristic.
 */
class ICINLock private constructor() {
    /**
     * Set by `init`; `keys` or `Link.open` before that throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var context: Context
    /**
     * GATT callbacks, scan stops and connect timeouts are all posted here, so link state changes
     * on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One entry per lockId, added by `connect` before the link opens and removed only by
     * `Link.close`.
     */
    private val links = HashMap<String, Link>()
    /**
     * The pending stop of the running scan, or null when no scan runs.
     */
    private var stopScan: Runnable? = null

    /** Keeps the context that links and the private-key store need. */
    fun init(application: Application) {
        context = application
    }

    fun isBluetoothEnable(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    /** Reports each device once, and the list when the scan stops after SCAN_TIME or cancelScan. */
    fun scanDevices(callback: BleScanCallback) {
        // A new scan first ends any running one, which still reports its own `onScanFinished`.
        cancelScan()
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        val found = ArrayList<BleDevice>()
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // A device advertising again is matched by MAC and not reported a second time.
                if (found.any { it.mac == result.device.address }) return
                val device = BleDevice(result.device.name, result.device.address, result.rssi)
                found.add(device)
                callback.onScanning(device)
            }
        }
        val stop = Runnable {
            // Cleared first, so a later `cancelScan` finds nothing to stop.
            stopScan = null
            scanner.stopScan(scanCallback)
            callback.onScanFinished(found)
        }
        stopScan = stop
        callback.onScanStarted(true)
        scanner.startScan(scanCallback)
        handler.postDelayed(stop, SCAN_TIME)
    }

    fun cancelScan() {
        // Removes the posted stop and runs it now, so `onScanFinished` fires once per scan
        // whichever comes first; with no scan running nothing happens.
        stopScan?.let {
            handler.removeCallbacks(it)
            it.run()
        }
    }

    /** Answers 0 once the lock is connected (at once if it is), or ERROR_CONNECT. */
    fun connect(lockId: String, callback: BleSendCallback) {
        val link = links[lockId]
        when {
            // The link is stored and the callback queued before `open`, so a second `connect`
            // during opening just joins `waiting`, and ready or close answers them all.
            link == null -> Link(lockId).also { links[lockId] = it; it.waiting.add(callback) }.open()
            link.ready -> callback.onResponse(0, null)
            else -> link.waiting.add(callback)
        }
    }

    /**
     * Sends the request over the lock's link. A request that carries a secret (authKey, else
     * authCode) is signed with the private key of its operator, fetched first with a
     * CommKeyRequest when none is stored.
     */
    fun send(request: AbsRequest, callback: BleSendCallback) {
        val link = links[request.lockId]
        // A missing link or one still opening is not waited on.
        if (link?.ready != true) {
            callback.onResponse(ERROR_CONNECT, null)
            return
        }
        // `authKey` wins when non-empty; e.g. an empty `authKey` and `authCode` "ab12" give
        // "ab12".
        val secret = if (request.authKey.isNullOrEmpty()) request.authCode else request.authKey
        // The key fetch is itself a CommKeyRequest, so it is sent unsigned here and cannot start
        // another fetch.
        if (request is CommKeyRequest || secret.isNullOrEmpty()) {
            link.send(request, callback)
            return
        }
        val operator = request.optionUserId
        // Stored keys are looked up by operator within the lock's own store, so each operator of
        // each lock has its own key.
        val key = keys(request.lockId).getString(operator, null)
        if (key != null) {
            link.send(sign(request, key), callback)
            return
        }
        val commKeyRequest = CommKeyRequest().apply {
            lockId = request.lockId
            keyId = request.keyId
            userId = operator
            authKey = secret
        }
        // `Link.send` replaces the link's callback, so the fetch's answer comes here and the
        // signed request then takes over with the caller's callback. On failure the caller gets
        // the lock's error code and response instead.
        link.send(commKeyRequest) { errorCode, response ->
            if (errorCode.toInt() != 0) {
                callback.onResponse(errorCode, response)
            } else {
                val commKey = (response as CommKeyResponse).commKey
                // Stored before signing, so later requests of the same operator skip the fetch.
                keys(request.lockId).edit().putString(operator, commKey).apply()
                link.send(sign(request, commKey), callback)
            }
        }
    }

    fun clearPrivateKey(lockId: String?, userId: String?) {
        // Removing an operator's key makes its next signed `send` fetch a new one with a
        // CommKeyRequest.
        keys(lockId).edit().remove(userId).apply()
    }

    fun clearPrivateKey(lockId: String?) {
        keys(lockId).edit().clear().apply()
    }

    fun disconnectAll() {
        // Copied first because each `close` removes its entry from `links`.
        links.values.toList().forEach { it.close() }
    }

    /**
     * One preferences file per lock, e.g. lockId "LOCK_1" gives "liblock_keys_LOCK_1". Its keys
     * are operator ids and its values private keys.
     */
    private fun keys(lockId: String?): SharedPreferences =
        context.getSharedPreferences("liblock_keys_$lockId", Context.MODE_PRIVATE)

    private fun sign(request: AbsRequest, key: String?): AbsRequest {
        // Unix seconds; the same token goes into the auth code and, through `putAuth`, into the
        // frame.
        request.token = (System.currentTimeMillis() / 1000).toInt()
        // The request itself is changed and returned, not a copy.
        request.authCode = AuthCodeHelper.generate(key, request.keyId, request.optionUserId, request.token)
        return request
    }

    /** The answer class that fits the request. */
    private fun responseFor(request: AbsRequest?): AbsResponse = when (request) {
        is AddUserRequest -> AddUserResponse(request.userType)
        is OpenLockRequest -> OpenLockResponse()
        is AddFingerprintRequest -> AddFingerprintResponse()
        is QueryPasswordRequest -> QueryPasswordResponse()
        is QueryFingerprintRequest -> QueryFingerprintResponse()
        is FirmwareUpdateRequest -> FirmwareUpdateResponse()
        is ReadLockInfoRequest -> ReadLockInfoResponse()
        is CommKeyRequest -> CommKeyResponse()
        else -> AbsResponse()
    }

    /**
     * The GATT link to one lock. GATT callbacks are handed to the main thread. The callback of the
     * last request stays until the next one, as some requests are answered several times.
     */
    private inner class Link(val lockId: String) : BluetoothGattCallback() {
        /**
         * Null until `open`.
         */
        var gatt: BluetoothGatt? = null
        /**
         * True only after the notify descriptor is written, and `send` refuses the link until
         * then.
         */
        var ready = false
        /**
         * Callers of `connect` waiting for the link to become ready or to close.
         */
        val waiting = ArrayList<BleSendCallback>()
        /**
         * The last request sent; `receive` uses its type to choose the response class.
         */
        var request: AbsRequest? = null
        /**
         * Kept after an answer so that further answers, such as fingerprint or firmware progress,
         * reach it too.
         */
        var callback: BleSendCallback? = null
        /**
         * False while the last request is owed an answer; starts true since nothing was sent, and
         * `close` fails only an unanswered request.
         */
        var answered = true
        /**
         * Pieces of at most PACKET_SIZE bytes still to be written, in frame order.
         */
        val packets = ArrayDeque<ByteArray>()
        /**
         * True while a write is in flight, so a new `send` queues rather than writing at once.
         */
        var writing = false
        /**
         * Bytes received that do not yet make a whole frame.
         */
        var received = ByteArray(0)
        /**
         * Closes a link that is not ready within CONNECT_TIME; removed once ready or closed.
         */
        val timeout = Runnable { close() }

        fun open() {
            // Posted before connecting, so a lock that never answers still releases its waiters
            // after 10 s.
            handler.postDelayed(timeout, CONNECT_TIME)
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LockUtils.getMacFromLockId(lockId))
            gatt = device.connectGatt(context, false, this)
        }

        /** Drops the link; whoever still waits for it gets ERROR_CONNECT. */
        fun close() {
            // A link already removed does nothing, so a second `close`, e.g. timeout then
            // disconnect, answers nobody twice.
            if (links[lockId] !== this) return
            links.remove(lockId)
            handler.removeCallbacks(timeout)
            gatt?.disconnect()
            gatt?.close()
            waiting.forEach { it.onResponse(ERROR_CONNECT, null) }
            waiting.clear()
            if (!answered) {
                answered = true
                callback?.onResponse(ERROR_CONNECT, null)
            }
        }

        fun send(request: AbsRequest, callback: BleSendCallback) {
            val payload = request.toBytes()
            // E.g. tag 2 and a 33-byte payload give 38 bytes: 02, 00 00 00 21, then the payload.
            val frame = ByteBuffer.allocate(5 + payload.size).put(request.tag).putInt(payload.size).put(payload).array()
            // From here on every answer frame is parsed as this request's response and goes to
            // this callback.
            this.request = request
            this.callback = callback
            answered = false
            // A 38-byte frame becomes packets of 20 and 18 bytes.
            for (i in frame.indices step PACKET_SIZE)
                packets.add(frame.copyOfRange(i, minOf(i + PACKET_SIZE, frame.size)))
            // While a write is in flight, `onCharacteristicWrite` will reach the new packets in
            // turn.
            if (!writing) writeNext()
        }

        fun writeNext() {
            val packet = packets.removeFirstOrNull()
            // An empty queue ends the chain and clears `writing`, so the next `send` starts it
            // again.
            writing = packet != null
            if (packet == null) return
            val characteristic = gatt!!.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID)
            characteristic.value = packet
            // A write the stack refuses drops the link and fails whoever waits on it.
            if (!gatt!!.writeCharacteristic(characteristic)) close()
        }

        /** Joins the packets; each whole frame is one answer to the current request. */
        fun receive(packet: ByteArray) {
            received += packet
            // Loops because one notification can finish a frame and begin the next.
            while (received.size >= 5) {
                // Bytes 1–4 are the length; the tag byte is skipped.
                val length = ByteBuffer.wrap(received, 1, 4).int
                // E.g. 7 bytes buffered with length 33: it waits for 31 more.
                if (received.size < 5 + length) return
                val payload = received.copyOfRange(5, 5 + length)
                // Bytes past this frame stay buffered as the start of the next one.
                received = received.copyOfRange(5 + length, received.size)
                val response = responseFor(request).fromBytes(payload)
                answered = true
                // The lock's status is passed on as the error code together with the parsed
                // response.
                callback?.onResponse(response.status, response)
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                // Any state other than connected, whatever the status, drops the link.
                if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices() else close()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                val notify = gatt.getService(SERVICE_UUID)?.getCharacteristic(NOTIFY_UUID)
                val descriptor = notify?.getDescriptor(CCC_UUID)
                // A missing service, characteristic or descriptor, or a refused local enable,
                // drops the link.
                if (descriptor == null || !gatt.setCharacteristicNotification(notify, true)) {
                    close()
                } else {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    // Notifications also need the descriptor written on the lock; readiness waits
                    // for `onDescriptorWrite`.
                    gatt.writeDescriptor(descriptor)
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    close()
                } else {
                    // The timeout is removed first so it cannot close a link that is now ready.
                    handler.removeCallbacks(timeout)
                    ready = true
                    waiting.toList().forEach { it.onResponse(0, null) }
                    waiting.clear()
                }
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Each write confirmation, whatever its status, releases the next packet, so only one
            // write is in flight.
            handler.post { writeNext() }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Read on the Bluetooth thread before posting, so the posted work gets this
            // notification's bytes even if the value changes meanwhile.
            val value = characteristic.value
            handler.post { receive(value) }
        }
    }

    companion object {
        /**
         * 16-bit ids 0xFFF0–0xFFF2 on the Bluetooth base UUID; 0x2902 is the standard Client
         * Characteristic Configuration descriptor.
         */
        val SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val WRITE_UUID: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        val NOTIFY_UUID: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Differs from 0, the success code that `connect` and lock statuses use.
         */
        const val ERROR_CONNECT: Byte = -1
        /**
         * Fits the default ATT MTU of 23 less its 3-byte header.
         */
        const val PACKET_SIZE = 20
        const val SCAN_TIME = 10_000L
        const val CONNECT_TIME = 10_000L

        /**
         * With the constructor private, this is the only instance and is built on first use.
         */
        val instance: ICINLock by lazy { ICINLock() }
    }
}
