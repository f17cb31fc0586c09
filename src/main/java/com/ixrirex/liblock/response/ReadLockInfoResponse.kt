/*
 * Decodes a lock-information reply payload into mutable fields and can render a subset of them as
 * JSON. fromBytes must run first: it reads every field in sequence from one ByteBuffer, so each
 * read advances the position the next field depends on, and toJson and toString only read what
 * fromBytes stored.
 */
package com.ixrirex.liblock.response

import android.text.TextUtils
import com.ixrirex.liblock.util.StringUtils
import java.nio.ByteBuffer
import org.json.JSONObject

/**
 * 读锁信息应答
 * @property softVersion 硬件软件版本号
 * @property power 电量
 * @property nbStat NB状态
 * @property nbSignal NB信号强度
 * @property nbIMEI NB IMEI
 * @property nbIMSI NB IMSI
 * @property appUserCount APP用户数量
 * @property remainCount 剩余记录数量
 * @property notUploadCount 未上传记录数量
 * @property pwdCount 密码数量
 * @property fingerPrintCount 指纹数量
 * @property rfCount RF数量
 * @property lockTime 锁时间
 * @property lockMode 锁模式
 * @property lockTestRes 锁测试结果集合
 */
class ReadLockInfoResponse : AbsResponse() {
    var softVersion: Int = 0
    var power: Byte = 0
    var nbStat: Byte = 0
    var nbSignal: Byte = 0
    var nbIMEI: String? = null
    var nbIMSI: String? = null
    var appUserCount: Short = 0
    var blackListCount: Byte = 0
    var bleKeyCount: Byte = 0
    var remainCount: Short = 0
    var notUploadCount: Short = 0

    var pwdCount: Byte = 0
    var fingerPrintCount: Byte = 0
    var rfCount: Byte = 0
    var lockTime: Int = 0

    var lockMode: Byte = 0
    var lockModel: String? = null
    var lockTestRes: ByteArray? = null
    var reserve: String? = null
    var lockSN: String? =null
    override fun fromBytes(payload: ByteArray): AbsResponse {
        // ByteBuffer defaults to big-endian; the fixed part consumes 80 bytes (header 3, version
        // 4, status bytes 3, IMEI and IMSI 40, counters, time and mode 16, test results 6, reserve
        // 8), so a shorter payload throws BufferUnderflowException.
        with(ByteBuffer.wrap(payload)) {
            cmdID = short
            status = get()
            softVersion = int
            power = get()
            nbStat = get()
            nbSignal = get()
            val imeiBytes = ByteArray(20)
            get(imeiBytes)
            nbIMEI = StringUtils.fromFixedWidth(imeiBytes)
            val imsiBytes = ByteArray(20)
            get(imsiBytes)
            nbIMSI = StringUtils.fromFixedWidth(imsiBytes)
            appUserCount = short
            blackListCount = get()
            bleKeyCount = get()
            remainCount = short
            notUploadCount = short
            pwdCount = get()
            fingerPrintCount = get()
            rfCount = get()
            lockTime = int
            lockMode = get()
            // The six test result bytes are kept raw; toJson outputs neither them nor the NB
            // fields or reserve.
            lockTestRes = ByteArray(6)
            get(lockTestRes!!)
            // reserve is decoded with the platform default charset and, unlike the fixed-width
            // text fields, is not passed through StringUtils.
            reserve = String(ByteArray(8).apply{ get(this) })
            // The top byte of softVersion is the major version: 0x0E010203 gives 14 and skips the
            // extra 28 bytes, while any other major reads them and so needs a 108-byte payload.
            if((softVersion shr 24) and 0xFF != 14){
                // model and serial number are only present when the major version is not 14
                lockModel = StringUtils.fromFixedWidth(ByteArray(8).apply{ get(this) })
                val lockSns = ByteArray(20)
                get(lockSns)
                lockSN = StringUtils.fromFixedWidth(lockSns)
            }
        }
        return this
    }

    fun toJson(): JSONObject = JSONObject().apply {
        // Each byte of softVersion becomes one dotted part, most significant first, so 0x0E010203
        // prints as 14.1.2.3.
        put(
            "softVersion",
            "${(softVersion shr 24) and 0xFF}.${(softVersion shr 16) and 0xFF}.${(softVersion shr 8) and 0xFF}.${softVersion and 0xFF}"
        )
        put("power", power)
        put("appUserCount", appUserCount)
        put("remainCount", remainCount)
        put("notUploadCount", notUploadCount)
        put("pwdCount", pwdCount)
        put("fingerprintCount", fingerPrintCount)
        put("rfCount", rfCount)
        put("lockTime", lockTime)
        // When the major version is 14, lockModel and lockSN stay null, and org.json's put removes
        // a key given a null value, so both lockModel and lockSn are then absent.
        put("lockModel", lockModel)
        put("lockMode", lockMode)
        // lockSn falls back to lockModel when the serial number is null or empty.
        put("lockSn", if(TextUtils.isEmpty(lockSN)) lockModel else lockSN)
    }

    override fun toString(): String {
        return "ReadLockInfoResponse(softVersion=$softVersion, power=$power, nbStat=$nbStat, nbSignal=$nbSignal, nbIMEI=$nbIMEI, nbIMSI=$nbIMSI, appUserCount=$appUserCount,  remainCount=$remainCount, notUploadCount=$notUploadCount, pwdCount=$pwdCount, fingerPrintCount=$fingerPrintCount, lockTime=$lockTime, lockSN=$lockSN)"
    }
}
