/*
 * Checks the plugin's refusals and the key handling behind them. Empty or zero fields are named in
 * the message. Permission and Bluetooth state are checked. Lock status codes reach the script in
 * hex. Comm keys are cached per user and dropped with a reset. An absent lock and a failed
 * download are both reported. Several tests also read lock.commands to show that a refusal
 * happened before anything was sent.
 */
package com.welleno.nuiplugin_ble_lock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The checks, refusals and key handling that the jobs rest on. */
public class RulesTest extends PluginHarness {

    @Test
    public void emptyFieldsAreNamed() throws InterruptedException {
        String[][] cases = {{"lockId", "门锁ID不能为空！"}, {"keyId", "钥匙ID不能为空！"}, {"superAdminId", "超管ID不能为空！"},
                {"authUserId", "授权用户ID不能为空！"}, {"userId", "用户ID不能为空！"}, {"authCode", "鉴权码不能为空！"}};
        // authCode is set to x first so only the emptied field can fail. In the authCode case, the
        // empty value comes later and wins. The field name serves as the assertion message.
        for (String[] c : cases)
            assertEquals(c[0], c[1], run(module::queryPasswords, options("authCode", "x", c[0], "")).msg());
        // No bind has run, so authKey is still null, and deleteUser needs it.
        assertEquals("鉴权密钥不能为空！", run(module::deleteUser, options("delUserId", "user001")).msg());
        // actionLock words its check differently, with a lower-case id.
        assertEquals("门锁id不能为空！", run(module::actionLock, options("lockId", null)).msg());
    }

    @Test
    public void addPasswordChecksItsFields() throws InterruptedException {
        bind();
        // Each case changes one field. pwdNo 0 and useCountLimit 0 count as empty, and
        // useCountLimit 2 needs both startTime and endTime while -1 needs neither.
        Object[][] cases = {
                {"密码序号不能为空！", "pwdNo", 0, "pwd", "123456", "useCountLimit", 1},
                {"密码不能为空！", "pwdNo", 1, "pwd", "", "useCountLimit", 1},
                {"密码为6位数字！", "pwdNo", 1, "pwd", "12345a", "useCountLimit", 1},
                {"使用次数不能为空！", "pwdNo", 1, "pwd", "123456", "useCountLimit", 0},
                {"生效时间不能为空！", "pwdNo", 1, "pwd", "123456", "useCountLimit", 2, "endTime", 1767312000},
                {"失效时间不能为空！", "pwdNo", 1, "pwd", "123456", "useCountLimit", 2, "startTime", 1767225600},
                {"密码添加成功！", "pwdNo", 1, "pwd", "123456", "useCountLimit", -1}};
        for (Object[] c : cases) {
            Object[] pairs = java.util.Arrays.copyOfRange(c, 1, c.length);
            assertEquals(c[0], run(module::addPassword, options(pairs)).msg());
        }
    }

    @Test
    public void missingOpenTimeOrGatewayIsRefusedBeforeSending() throws InterruptedException {
        bind();
        assertEquals("校准门锁时间不能为空！", run(module::openLock, options("openTime", 0)).msg());
        assertEquals("网关ip不能为空！", run(module::nbGateway, options("nbGwPort", "5683")).msg());
        assertEquals("网关端口不能为空！", run(module::nbGateway, options("nbGwIp", "127.0.0.1")).msg());
        // bind cleared the log, so zero commands show that all three were refused before sending.
        assertEquals(0, lock.commands.size());
    }

    @Test
    public void permissionAndBluetoothAreChecked() throws InterruptedException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("手机蓝牙未打开！", run(module::actionLock, options()).msg());
        // Bluetooth is still off here, yet the permission message comes back, so permission is
        // checked first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("使用蓝牙，请获取位置权限！", run(module::actionLock, options()).msg());
    }

    @Test
    public void lockRefusalReachesScript() throws InterruptedException {
        bind();
        // Binding a lock that is already bound gives status 0x11, shown as 11.
        assertEquals("操作异常，错误码 11", run(module::registerSuperAdmin, options()).msg());
    }

    @Test
    public void privateKeyIsFetchedOnceAndClearedWithItsUserOrLock() throws InterruptedException {
        bind();
        run(module::openLock, options());
        run(module::openLock, options());
        // The second open reuses the comm key the first open fetched.
        assertEquals(1, commKeyRequests());

        run(module::resetLock, options());
        bind();
        // After the reset and a new bind, the users are new and hold no comm key. This open
        // succeeds only if the cached key was dropped and a new one fetched.
        assertEquals("开锁成功！", run(module::openLock, options()).msg());
    }

    @Test
    public void unreachableLockFailsAfterTheConnectTime() throws InterruptedException {
        // No lock is placed at this ID's MAC, so its GATT never reports a connection.
        String absent = "LOCK_112233445566";
        assertEquals("门锁连接失败！", run(module::actionLock, options("lockId", absent)).msg());
        // authCode 00 passes the empty check, and the failure code -1 prints as ffffffff.
        assertEquals("操作异常，错误码 ffffffff", run(module::openLock, options("lockId", absent, "authCode", "00")).msg());
    }

    @Test
    public void failedDownloadIsReported() throws InterruptedException {
        bind();
        // A missing file makes downloadFile hand back an empty array, and the job reports that as
        // a failed download.
        assertEquals("升级文件下载失败！", run(module::firmwareUpdate, options("filePath", "file:example/none.bin")).msg());
    }
}
