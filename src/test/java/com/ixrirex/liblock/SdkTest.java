/*
 * Checks two lock SDK helpers without a device. One derives a MAC from a lock ID. The other parses
 * a lock-info answer built byte by byte, in which the top byte of the software version decides
 * whether the model and serial are read.
 */
package com.ixrirex.liblock;

import com.ixrirex.liblock.response.ReadLockInfoResponse;
import com.ixrirex.liblock.util.LockUtils;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SdkTest {

    @Test
    public void macIsTheReversedTailOfTheLockId() {
        assertEquals("5F:4E:3D:2C:1B:0A", LockUtils.Companion.getMacFromLockId("LOCK_0a1b2c3d4e5f"));
        assertEquals("CC:BB:AA", LockUtils.Companion.getMacFromLockId("aabbcc"));
    }

    /**
     * Lays out an answer the way ReadLockInfoResponse reads it: command ID, status 0, version,
     * power 80, then 72 bytes of other fields left zero. The tail starts at offset 80, with the
     * 8-byte model field followed by the serial, and the rest of the 200 bytes stays zero.
     */
    private static byte[] info(int softVersion, String tail) {
        ByteBuffer buffer = ByteBuffer.allocate(200).putShort((short) 12298).put((byte) 0).putInt(softVersion).put((byte) 80);
        buffer.position(buffer.position() + 2 + 20 + 20 + 2 + 2 + 4 + 3 + 4 + 1 + 6 + 8);
        buffer.put(tail.getBytes(StandardCharsets.UTF_8));
        return buffer.array();
    }

    @Test
    public void modelAndSerialFollowUnlessMajorVersionIs14() {
        ReadLockInfoResponse v15 = (ReadLockInfoResponse) new ReadLockInfoResponse().fromBytes(info(0x0F000000, "M1\0\0\0\0\0\0SN42"));
        assertEquals("M1", v15.getLockModel());
        assertEquals("SN42", v15.getLockSN());
        assertEquals(80, v15.getPower());
        // A top byte of 0x0E is 14, so the same tail goes unread and both fields stay null. With
        // 0x0F (15), as above, they are read.
        ReadLockInfoResponse v14 = (ReadLockInfoResponse) new ReadLockInfoResponse().fromBytes(info(0x0E000000, "M1\0\0\0\0\0\0SN42"));
        assertNull(v14.getLockModel());
        assertNull(v14.getLockSN());
    }
}
