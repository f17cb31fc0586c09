// Stand-in for the lock (a device, not rebuilt): plays a door lock for the tests and the example
// host, with the least state that makes its answers come from what it is sent.
package standin.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * A lock at a MAC, advertising its lockId as its name. It joins the written packets into frames
 * ([tag][length 4][payload]) and answers each with frames of the same form whose payload is
 * cmdID, status (0 = ok) and a body. It issues the super admin's authKey, users' authCodes and comm
 * keys, and refuses a frame signed with anything else.
 */
public class StandInLock {
    public static final byte ALREADY_BOUND = 0x11;
    public static final byte UNKNOWN = 0x12;
    public static final byte AUTH_FAILED = 0x13;
    private static final int FIRMWARE_BLOCK = 64;
    private static final int FINGER_PRESSES = 3;
    private static final Map<String, StandInLock> LOCKS = new HashMap<>();

    /** The command IDs received, in order. */
    public final List<Short> commands = new ArrayList<>();
    private final String lockId;
    private final Random random = new Random();
    private final Map<String, User> users = new HashMap<>();
    private final List<Boolean> uploaded = new ArrayList<>();
    private String superAdminId;
    private int clock;
    private int softVersion = 0x0F010000;
    private int power = 100;
    private int nextFingerprint = 1;
    private String gateway;
    private byte[] frame = new byte[0];

    private static class User {
        final byte[] secret;
        byte[] commKey;
        String keyId;
        final TreeMap<Byte, String> passwords = new TreeMap<>();
        final TreeSet<Short> fingerprints = new TreeSet<>();

        User(byte[] secret) {
            this.secret = secret;
        }
    }

    private StandInLock(String lockId) {
        this.lockId = lockId;
    }

    /** Puts a new lock at mac, where a scan finds it, in place of any lock placed before. */
    public static StandInLock place(String lockId, String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(lockId);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        LOCKS.clear();
        StandInLock lock = new StandInLock(lockId);
        LOCKS.put(mac, lock);
        return lock;
    }

    public static StandInLock at(String mac) {
        return LOCKS.get(mac);
    }

    /** Takes a written packet; returns the answer frames of each frame it completes. */
    List<byte[]> receive(byte[] packet) {
        frame = concat(frame, packet);
        List<byte[]> out = new ArrayList<>();
        while (frame.length >= 5) {
            ByteBuffer header = ByteBuffer.wrap(frame);
            byte tag = header.get();
            int length = header.getInt();
            if (frame.length < 5 + length)
                break;
            ByteBuffer payload = ByteBuffer.wrap(Arrays.copyOfRange(frame, 5, 5 + length));
            frame = Arrays.copyOfRange(frame, 5 + length, frame.length);
            short cmdID = payload.getShort();
            commands.add(cmdID);
            for (byte[] answer : answer(cmdID, payload))
                out.add(ByteBuffer.allocate(7 + answer.length).put(tag).putInt(2 + answer.length)
                        .putShort(cmdID).put(answer).array());
        }
        return out;
    }

    /** Each answer is the status byte and the body. */
    private List<byte[]> answer(short cmdID, ByteBuffer in) {
        switch (cmdID) {
            case 0x3001: {
                text(in, 40);
                String adminId = text(in, 20), keyId = text(in, 40), userId = text(in, 20);
                byte type = in.get();
                int time = in.getInt();
                if (type == 1) {
                    if (superAdminId != null)
                        return status(ALREADY_BOUND);
                    superAdminId = adminId;
                    clock = time;
                    return ok(issue(adminId).secret);
                }
                in.position(in.position() + 28);
                if (!adminId.equals(superAdminId) || !signed(in, adminId, keyId))
                    return status(AUTH_FAILED);
                return ok(issue(userId).secret);
            }
            case 12435: {
                text(in, 40);
                String keyId = text(in, 40), userId = text(in, 20);
                int time = in.getInt();
                User user = users.get(userId);
                if (user == null)
                    return status(UNKNOWN);
                if (!Arrays.equals(code(in), md5(hex(user.secret) + keyId + userId + time)))
                    return status(AUTH_FAILED);
                user.commKey = random(16);
                user.keyId = keyId;
                return ok(user.commKey);
            }
            case 12290: {
                text(in, 40);
                String adminId = text(in, 20), keyId = text(in, 40), delUserId = text(in, 20);
                if (!adminId.equals(superAdminId) || !signed(in, adminId, keyId))
                    return status(AUTH_FAILED);
                return status(users.remove(delUserId) == null ? UNKNOWN : 0);
            }
            case 0x3003: {
                text(in, 40);
                String keyId = text(in, 40), userId = text(in, 20);
                in.get();
                int openTime = in.getInt();
                if (!signed(in, userId, keyId))
                    return status(AUTH_FAILED);
                clock = openTime;
                uploaded.add(false);
                return ok((byte) --power);
            }
            case 12292: {
                text(in, 40);
                String adminId = text(in, 20);
                if (!adminId.equals(superAdminId) || !signed(in, adminId, null))
                    return status(AUTH_FAILED);
                users.clear();
                uploaded.clear();
                superAdminId = null;
                gateway = null;
                clock = 0;
                return status(0);
            }
            case 0x3005: {
                text(in, 40);
                text(in, 20);
                String keyId = text(in, 40), userId = text(in, 20), ip = text(in, 20), port = text(in, 8);
                if (!signed(in, userId, keyId))
                    return status(AUTH_FAILED);
                gateway = ip + ":" + port;
                return status(0);
            }
            case 0x3006: {
                text(in, 40);
                String keyId = text(in, 40), userId = text(in, 20);
                int version = in.getInt(), size = in.getInt();
                in.position(in.position() + size);
                if (!signed(in, userId, keyId))
                    return status(AUTH_FAILED);
                softVersion = version;
                int blocks = Math.max(1, (size + FIRMWARE_BLOCK - 1) / FIRMWARE_BLOCK);
                List<byte[]> progress = new ArrayList<>();
                for (int i = 1; i <= blocks; i++)
                    progress.addAll(ok((byte) (i * 100 / blocks)));
                return progress;
            }
            case 0x3007:
                return extended(in);
            case 12296: {
                text(in, 40);
                if (!users.containsKey(text(in, 20)))
                    return status(UNKNOWN);
                uploaded.replaceAll(u -> true);
                return status(0);
            }
            case 12298:
                return ok(info());
            default:
                return status(UNKNOWN);
        }
    }

    /** Sub-commands: keyId and userId, then the sub-command's fields; no token or auth code. */
    private List<byte[]> extended(ByteBuffer in) {
        byte subCmdId = in.get();
        in.get();
        text(in, 40);
        User user = users.get(text(in, 20));
        if (user == null)
            return status(UNKNOWN);
        switch (subCmdId) {
            case 3:
                user.passwords.put(in.get(), text(in, 6));
                return status(0);
            case 4:
                return status(user.passwords.remove(in.get()) == null ? UNKNOWN : 0);
            case 5: {
                ByteBuffer body = ByteBuffer.allocate(1 + 7 * user.passwords.size()).put((byte) user.passwords.size());
                user.passwords.forEach((no, pwd) -> put(body.put(no), pwd, 6));
                return ok(body.array());
            }
            case 8: {
                short no = (short) nextFingerprint++;
                user.fingerprints.add(no);
                List<byte[]> presses = new ArrayList<>();
                for (int i = 1; i <= FINGER_PRESSES; i++)
                    presses.addAll(ok(ByteBuffer.allocate(5).put((byte) FINGER_PRESSES).put((byte) i)
                            .put((byte) (i == FINGER_PRESSES ? 1 : 0)).putShort(i == FINGER_PRESSES ? no : 0).array()));
                return presses;
            }
            case 9:
                return status(user.fingerprints.remove(in.getShort()) ? 0 : UNKNOWN);
            case 10: {
                ByteBuffer body = ByteBuffer.allocate(1 + 2 * user.fingerprints.size()).put((byte) user.fingerprints.size());
                user.fingerprints.forEach(body::putShort);
                return ok(body.array());
            }
            default:
                return status(UNKNOWN);
        }
    }

    /** The lock's state in the layout ReadLockInfoResponse reads. */
    private byte[] info() {
        int passwords = 0, fingerprints = 0;
        for (User user : users.values()) {
            passwords += user.passwords.size();
            fingerprints += user.fingerprints.size();
        }
        ByteBuffer body = ByteBuffer.allocate(4 + 3 + 40 + 2 + 2 + 4 + 3 + 4 + 1 + 6 + 8 + 8 + 20);
        body.putInt(softVersion).put((byte) power).put((byte) (gateway == null ? 0 : 1)).put((byte) 0);
        body.position(body.position() + 40);
        body.putShort((short) users.size()).put((byte) 0).put((byte) 0);
        body.putShort((short) uploaded.size()).putShort((short) uploaded.stream().filter(u -> !u).count());
        body.put((byte) passwords).put((byte) fingerprints).put((byte) 0).putInt(clock);
        body.position(body.position() + 1 + 6 + 8);
        if ((softVersion >>> 24) != 14) {
            put(body, "STANDIN", 8);
            put(body, lockId, 20);
        }
        return Arrays.copyOf(body.array(), body.position());
    }

    /** A new user with a new secret: the authKey of the super admin, the authCode of others. */
    private User issue(String userId) {
        User user = new User(random(16));
        users.put(userId, user);
        return user;
    }

    /** Reads token, code length and code; true when the code is MD5(comm key, keyId, operator, token). */
    private boolean signed(ByteBuffer in, String operator, String keyId) {
        int token = in.getInt();
        byte[] code = code(in);
        User user = users.get(operator);
        if (user == null || user.commKey == null)
            return false;
        String signedKeyId = keyId == null ? user.keyId : keyId;
        return Arrays.equals(code, md5(hex(user.commKey) + signedKeyId + operator + token));
    }

    private static byte[] code(ByteBuffer in) {
        byte[] code = new byte[in.get()];
        in.get(code);
        return code;
    }

    private static List<byte[]> status(int status) {
        return ok(new byte[0], (byte) status);
    }

    private static List<byte[]> ok(byte... body) {
        return ok(body, (byte) 0);
    }

    private static List<byte[]> ok(byte[] body, byte status) {
        List<byte[]> answers = new ArrayList<>();
        answers.add(ByteBuffer.allocate(1 + body.length).put(status).put(body).array());
        return answers;
    }

    private static String text(ByteBuffer in, int width) {
        byte[] field = new byte[width];
        in.get(field);
        int end = 0;
        while (end < width && field[end] != 0)
            end++;
        return new String(field, 0, end, StandardCharsets.UTF_8);
    }

    private static void put(ByteBuffer out, String text, int width) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.put(Arrays.copyOf(bytes, width));
    }

    private byte[] random(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02X", b));
        return text.toString();
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
