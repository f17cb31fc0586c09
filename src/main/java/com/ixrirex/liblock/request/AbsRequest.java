package com.ixrirex.liblock.request;

import com.tmc.libprotocol.utils.CryptoUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A request to the lock: the frame tag, the command and the identities and secrets it is sent with.
 * A request sent for a user carries an authKey or an authCode; ICINLock turns it into the token and
 * authCode of the frame (see ICINLock.send).
 */
public abstract class AbsRequest {
    /**
     * The first byte of every frame ICINLock builds.
     */
    private byte tag = 2;
    private short cmdID;
    private String lockId;
    private String keyId;
    private String superAdminId;
    private String userId;
    private String authKey;
    private String authCode;
    /**
     * Subclasses size their buffers with this. An authCode of 32 hex characters fills the default
     * 16 bytes.
     */
    private byte authCodeLen = 16;
    /**
     * Seconds, set by ICINLock.sign. It stays 0 on a request sent unsigned.
     */
    private int token;

    /** The payload of the frame, starting with cmdID. */
    public abstract byte[] toBytes();

    /** Writes text as a zero-padded field of the given width; longer text makes put throw. */
    protected static void putText(ByteBuffer buffer, String text, int width) {
        // Shorter text leaves trailing zeros, and null leaves the whole field zero. For example,
        // "ab" at width 6 gives 61 62 00 00 00 00.
        byte[] field = new byte[width];
        if (text != null) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(bytes, 0, field, 0, bytes.length);
        }
        buffer.put(field);
    }

    /** Writes the token, the auth code length and the auth code; a null code leaves its bytes zero. */
    protected void putAuth(ByteBuffer buffer) {
        buffer.putInt(token);
        buffer.put(authCodeLen);
        // The hex must decode to authCodeLen bytes to fill the space the buffer leaves for it.
        if (authCode != null)
            buffer.put(CryptoUtils.hexStr2Byte(authCode));
    }

    /** The user the request is sent on behalf of, whose private key signs it. */
    public String getOptionUserId() {
        // Subclasses override this when another user's key signs the request.
        return userId;
    }

    public byte getTag() {
        return tag;
    }

    public void setTag(byte tag) {
        this.tag = tag;
    }

    public short getCmdID() {
        return cmdID;
    }

    public void setCmdID(short cmdID) {
        this.cmdID = cmdID;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getSuperAdminId() {
        return superAdminId;
    }

    public void setSuperAdminId(String superAdminId) {
        this.superAdminId = superAdminId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public byte getAuthCodeLen() {
        return authCodeLen;
    }

    public void setAuthCodeLen(byte authCodeLen) {
        this.authCodeLen = authCodeLen;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }
}
