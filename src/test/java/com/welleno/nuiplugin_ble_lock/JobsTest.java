/*
 * Runs each plugin job through TestModule the way a script would, against the lock StandInLock
 * places at MAC. It checks the message and data each callback receives, and what the lock records.
 * Most tests call bind first, which registers admin001 and user001 and clears the lock's command
 * log, so later counts see only the test's own commands. Scan and fingerprint jobs answer more
 * than once, so their Answers hold several payloads in order.
 */
package com.welleno.nuiplugin_ble_lock;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One short test a job, as JavaScript calls it, against the stand-in lock. */
public class JobsTest extends PluginHarness {

    /**
     * Robolectric's record of the GATT objects made for the lock's device, in the order they were
     * opened. The tests read index 0 as the first link and index 1 as the second.
     */
    private List<BluetoothGatt> gatts() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
    }

    @Test
    public void scanReportsTheLockUntilCancelled() {
        Answers answers = new Answers();
        module.scanDevice(null, answers);
        // Scan results arrive through the main looper, so it must be idled before any answer is
        // present.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOCK, answers.data().getString("lockId"));
        assertEquals(MAC, answers.data().getString("mac"));
        // keyId is the lockId followed directly by the MAC.
        assertEquals(LOCK + MAC, answers.data().getString("keyId"));
        // Still open: the scan answers with invokeAndKeepAlive, and only cancelScan closes it.
        assertFalse(answers.closed);
        module.cancelScan();
        assertEquals("扫描结束！", answers.msg());
        // One report plus the closing message; a second report would make this 3.
        assertEquals(2, answers.all.size());
    }

    @Test
    public void actionLockConnectsAndDisconnectAllCloses() throws InterruptedException {
        assertEquals("门锁连接成功！", run(module::actionLock, options()).msg());
        module.disconnectAll();
        // disconnectAll has to close the GATT, not only disconnect it.
        assertTrue(shadowOf(gatts().get(0)).isClosed());
    }

    @Test
    public void bluetoothOffDropsTheLinksOnlyWhileRegistered() throws InterruptedException {
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        module.registerReceiver();
        run(module::actionLock, options());
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(gatts().get(0)).isClosed());

        // After unregistering, the second link, gatts().get(1), must survive the same broadcast.
        module.unregisterReceiver();
        run(module::actionLock, options());
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(gatts().get(1)).isClosed());
    }

    @Test
    public void checkPermissionAsksForLocation() {
        // Without fine location granted, checkPermission must request it through the host
        // Activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.checkPermission();
        Activity activity = (Activity) module.mWXSDKInstance.getContext();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void registeredUsersOpenTheLock() throws InterruptedException {
        // The time field travels with the bind, and the lock sets its clock from it.
        Answers superAdmin = run(module::registerSuperAdmin, options("time", 1767225600));
        assertEquals("门锁绑定成功！", superAdmin.msg());
        // Stored in the harness field so every later options() call carries it. 32 upper-case hex
        // characters are the 16 key bytes as written by byte2HexStr.
        authKey = superAdmin.data().getString("authKey");
        assertTrue(authKey.matches("[0-9A-F]{32}"));

        // A second user, manager01, whose authCode is never stored.
        Answers admin = run(module::registerAdmin, options("userId", "manager01"));
        assertEquals("管理员注册成功！", admin.msg());
        Answers user = run(module::registerUser, options());
        assertEquals("用户注册成功！", user.msg());
        // Stored the same way, so the opens below sign as user001.
        authCode = user.data().getString("authCode");
        assertTrue(authCode.matches("[0-9A-F]{32}"));

        Answers open = run(module::openLock, options());
        assertEquals("开锁成功！", open.msg());
        // 99, because the lock starts at power 100 and loses one on each open.
        assertEquals(99, open.data().getIntValue("power"));
        // manager01 is sent with user001's authCode, so the lock refuses with status 0x13. The
        // message prints the code in hex, which is why it reads 13.
        assertEquals("操作异常，错误码 13", run(module::openLock, options("userId", "manager01")).msg());
    }

    @Test
    public void deletedUserCannotOpen() throws InterruptedException {
        bind();
        // This open fetches user001's comm key before the delete.
        run(module::openLock, options());
        assertEquals("用户删除成功！", run(module::deleteUser, options("delUserId", "user001")).msg());
        // 0x12 rather than 0x13: after the delete the comm key is requested again, and the lock
        // answers an unknown user with 0x12. An open signed with the old key would have got 0x13.
        assertEquals("操作异常，错误码 12", run(module::openLock, options()).msg());
    }

    @Test
    public void passwordsAreAddedListedAndDeleted() throws InterruptedException {
        bind();
        // useCountLimit -1 needs no start or end time, while RulesTest shows that 2 needs both.
        Answers added = run(module::addPassword, options("pwdNo", 3, "pwd", "246810", "useCountLimit", -1));
        assertEquals("密码添加成功！", added.msg());
        // Each password comes back as a map holding pwdNo and pwd.
        assertEquals("[{\"pwdNo\":3,\"pwd\":\"246810\"}]", JSON.toJSONString(run(module::queryPasswords, options()).data().get("passwords")));
        // Without pwdNo, the plugin refuses the delete with this message.
        assertEquals("密码序号不能为空！", run(module::deletePassword, options()).msg());
        assertEquals("密码删除成功！", run(module::deletePassword, options("pwdNo", 3)).msg());
        assertEquals("[]", JSON.toJSONString(run(module::queryPasswords, options()).data().get("passwords")));
    }

    @Test
    public void fingerprintsAreEnrolledListedAndDeleted() throws InterruptedException {
        bind();
        Answers added = run(module::addFingerPrint, options());
        // Three answers: the lock reports each of its three presses, and only the last one carries
        // the number.
        assertEquals(3, added.all.size());
        assertEquals("指纹录入成功！", added.msg());
        int fingerprintNo = added.data().getIntValue("fingerprintNo");
        Answers listed = run(module::queryFingerPrints, options());
        // fingerprints serialises as a JSON array of the numbers.
        assertEquals("[" + fingerprintNo + "]", listed.data().getString("fingerprints"));
        assertEquals("指纹删除成功！", run(module::deleteFingerPrint, options("fingerprintNo", fingerprintNo)).msg());
        assertEquals(0, run(module::queryFingerPrints, options()).data().getIntValue("totalCnt"));
    }

    @Test
    public void lockInfoCountsWhatHappenedAndUploadClearsRecords() throws InterruptedException {
        bind();
        run(module::openLock, options("openTime", 1767230000));
        run(module::addPassword, options("pwdNo", 1, "pwd", "123456", "useCountLimit", -1));
        Answers info = run(module::readLockInfo, options());
        assertEquals("锁状态获取成功！", info.msg());
        // Two app users: admin001 and user001 from bind.
        assertEquals(2, info.data().getIntValue("appUserCount"));
        assertEquals(1, info.data().getIntValue("pwdCount"));
        // The one open left a record not yet uploaded; adding a password adds none.
        assertEquals(1, info.data().getIntValue("notUploadCount"));
        // lockTime is the openTime of the last open.
        assertEquals(1767230000, info.data().getIntValue("lockTime"));
        // The lock writes its lockId into the serial field, and its major version 15 lets the SDK
        // read it.
        assertEquals(LOCK, info.data().getString("lockSN"));

        assertEquals("记录上传成功！", run(module::uploadLockRecord, options()).msg());
        info = run(module::readLockInfo, options());
        // Uploading marks records as sent but keeps them, so remainCount stays 1 while
        // notUploadCount drops to 0.
        assertEquals(1, info.data().getIntValue("remainCount"));
        assertEquals(0, info.data().getIntValue("notUploadCount"));
    }

    @Test
    public void nbGatewayIsSet() throws InterruptedException {
        bind();
        assertEquals("NB网络设置成功！", run(module::nbGateway, options("nbGwIp", "127.0.0.1", "nbGwPort", "5683")).msg());
        // nbStat turns to 1 once a gateway is set.
        assertEquals(1, run(module::readLockInfo, options()).data().getIntValue("nbStat"));
    }

    @Test
    public void firmwareUpdateReportsProgressToTheEnd() throws InterruptedException {
        bind();
        Answers update = run(module::firmwareUpdate, options("fileVersion", 0x0F020000, "filePath", "file:example/firmware.bin"));
        // Four progress answers of 25 each mean the lock counted four 64-byte blocks, so the file
        // holds between 193 and 256 bytes.
        assertEquals("[25, 50, 75, 100]", update.all.stream().map(a -> a.getJSONObject("data").getIntValue("progress")).toList().toString());
        assertEquals("固件升级成功！", update.msg());
        // The lock takes fileVersion as its new software version.
        assertEquals(0x0F020000, run(module::readLockInfo, options()).data().getIntValue("softVersion"));
    }

    @Test
    public void resetLockLetsTheLockBeBoundAgain() throws InterruptedException {
        bind();
        assertEquals("恢复出厂设置成功！", run(module::resetLock, options()).msg());
        // Reset clears the super admin, so a second bind succeeds instead of failing with 0x11.
        assertEquals("门锁绑定成功！", run(module::registerSuperAdmin, options()).msg());
    }

    @Test
    public void clearPrivateKeyFetchesANewOne() throws InterruptedException {
        bind();
        run(module::openLock, options());
        // Called directly with a fresh callback, so its answer is not awaited.
        module.clearPrivateKey(options(), new Answers());
        run(module::openLock, options());
        // bind emptied the log, so two requests mean the second open fetched a new key.
        assertEquals(2, commKeyRequests());
    }
}
