package com.ixrirex.liblock.request

import java.nio.ByteBuffer

/**
 * 添加用户: the super admin binds the lock (userType 1) and then, signed with its authKey, adds
 * admins (2) and users (3).
 */
class AddUserRequest : AbsRequest() {
    /**
     * 1 is the super admin, 2 an admin and 3 a user. AddUserResponse picks its field by this
     * value.
     */
    var userType: Byte = 0
    var nowTime = 0
    var nbIp: String? = null
    var nbPort: String? = null

    init {
        cmdID = 0x3001
    }

    /**
     * Reports the super admin as the operating user, since it adds every user.
     */
    override fun getOptionUserId(): String? {
        // So the super admin's stored key signs every AddUserRequest.
        return superAdminId
    }

    override fun toBytes(): ByteArray {
        // cmd, lockId, superAdminId, keyId, userId, type, time, NB ip and port, token, code length,
        // then the code.
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 20 + 40 + 20 + 1 + 4 + 20 + 8 + 4 + 1 + authCodeLen)
        byteBuffer.putShort(cmdID)
        putText(byteBuffer, lockId, 40)
        putText(byteBuffer, superAdminId, 20)
        putText(byteBuffer, keyId, 40)
        putText(byteBuffer, userId, 20)
        byteBuffer.put(userType)
        byteBuffer.putInt(nowTime)
        putText(byteBuffer, nbIp, 20)
        putText(byteBuffer, nbPort, 8)
        putAuth(byteBuffer)
        return byteBuffer.array()
    }

    companion object {
        /** Binds the lock; time sets the lock's clock. */
        fun registerSuperAdminRequest(
            lockId: String?, keyId: String?, superAdminId: String?, time: Int?, nbIp: String?, nbPort: String?
        ) = AddUserRequest().apply {
            this.lockId = lockId
            this.keyId = keyId
            this.superAdminId = superAdminId
            // The super admin is both the operator and the user added.
            userId = superAdminId
            // No authKey or authCode is set, so send passes this on unsigned. putAuth then writes
            // token 0 and a zero code.
            userType = 1
            nowTime = time ?: 0
            this.nbIp = nbIp
            this.nbPort = nbPort
        }

        fun registerAdminRequest(lockId: String?, superAdminId: String?, keyId: String?, userId: String?, authKey: String?) =
            addedBySuperAdmin(2, lockId, superAdminId, keyId, userId, authKey)

        fun registerUserRequest(lockId: String?, superAdminId: String?, keyId: String?, userId: String?, authKey: String?) =
            addedBySuperAdmin(3, lockId, superAdminId, keyId, userId, authKey)

        private fun addedBySuperAdmin(
            type: Byte, lockId: String?, superAdminId: String?, keyId: String?, userId: String?, authKey: String?
        ) = AddUserRequest().apply {
            this.lockId = lockId
            this.keyId = keyId
            this.superAdminId = superAdminId
            this.userId = userId
            this.authKey = authKey
            userType = type
            // Seconds, truncated to Int.
            nowTime = (System.currentTimeMillis() / 1000).toInt()
        }
    }
}
