/*
 * Exposes Bluetooth lock operations to Weex JavaScript as asynchronous calls that report back
 * through a JSCallback. Most operations follow one path: checkPermission(JSCallback) confirms the
 * location permission and that Bluetooth is on, a request object is filled from the JSON options,
 * verify rejects empty required strings, and the request goes to
 * BleUtils.executeAfterCheckConnect. A response handler then turns the error code or typed
 * response into JSON with BleUtils.callbackResult. Credentials chain across calls:
 * registerSuperAdmin returns an authKey, registerAdmin and registerUser take that authKey and
 * return an authCode, and later operations read those keys from their options. Scanning,
 * fingerprint enrollment and firmware update use invokeAndKeepAlive so one callback can receive
 * several results.
 */
package com.welleno.nuiplugin_ble_lock;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ixrirex.fastble.callback.BleScanCallback;
import com.ixrirex.fastble.data.BleDevice;
import com.ixrirex.liblock.ICINLock;
import com.ixrirex.liblock.listener.BleSendCallback;
import com.ixrirex.liblock.request.AddFingerprintRequest;
import com.ixrirex.liblock.request.AddPasswordRequest;
import com.ixrirex.liblock.request.AddUserRequest;
import com.ixrirex.liblock.request.DeleteFingerprintRequest;
import com.ixrirex.liblock.request.DeletePasswordRequest;
import com.ixrirex.liblock.request.DeleteUserRequest;
import com.ixrirex.liblock.request.FirmwareUpdateRequest;
import com.ixrirex.liblock.request.NbGatewayRequest;
import com.ixrirex.liblock.request.OpenLockRequest;
import com.ixrirex.liblock.request.QueryFingerprintRequest;
import com.ixrirex.liblock.request.QueryPasswordRequest;
import com.ixrirex.liblock.request.ReadLockInfoRequest;
import com.ixrirex.liblock.request.ReadLockRecordRequest;
import com.ixrirex.liblock.request.ResetLockRequest;
import com.ixrirex.liblock.response.AbsResponse;
import com.ixrirex.liblock.response.AddFingerprintResponse;
import com.ixrirex.liblock.response.AddUserResponse;
import com.ixrirex.liblock.response.FirmwareUpdateResponse;
import com.ixrirex.liblock.response.OpenLockResponse;
import com.ixrirex.liblock.response.QueryFingerprintResponse;
import com.ixrirex.liblock.response.QueryPasswordResponse;
import com.ixrirex.liblock.response.ReadLockInfoResponse;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestModule extends WXModule {

    /**
     * Request code passed to requestPermissions. The user's answer arrives later in the Activity's
     * permission-result callback under this code, not in the method that made the request.
     */
    public static final int REQUEST_FINE_LOCATION = 1;
    /**
     * Null whenever no receiver is registered. registerReceiver and unregisterReceiver use it to
     * tell whether a receiver is registered, so it must be set back to null after unregistering.
     */
    private BleBroadCastReceiver receiver;


    @JSMethod(uiThread = true)
    public void registerReceiver() {
        // Registration happens only when the Weex context is an Activity. With any other context
        // the call does nothing and reports nothing.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // 注册广播
            // A receiver that is already registered is kept, so unregisterReceiver can remove it.
            if (receiver != null) return;
            receiver = new BleBroadCastReceiver();
            IntentFilter filter = new IntentFilter();
            // The receiver hears only Bluetooth adapter state changes, such as the adapter turning
            // on or off. Scan results and connection events do not reach it through this filter.
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mWXSDKInstance.getContext().registerReceiver(receiver, filter);
        }
    }

    @JSMethod(uiThread = true)
    public void unregisterReceiver() {
        // Unregistering is skipped for a non-Activity context, the same test registerReceiver
        // uses, so the two calls stay matched.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // 解除注册
            if (receiver != null) {
                mWXSDKInstance.getContext().unregisterReceiver(receiver);
                // Clearing the field allows a later registerReceiver to register a new receiver.
                // It also makes a second unregisterReceiver call do nothing instead of
                // unregistering twice.
                receiver = null;
            }
        }
    }

    @JSMethod(uiThread = true)
    public void initICINLock() {
        // Initialises the shared ICINLock instance with the application object stored in
        // BleLockAppProxy.application, not with the Weex instance's context.
        ICINLock.Companion.getInstance().init(BleLockAppProxy.application);
    }

    @JSMethod(uiThread = true)
    public void scanDevice(JSONObject options, JSCallback callback) {
        // The options argument is not read; every scan runs the same way. When the permission or
        // Bluetooth check fails, the callback has already been invoked, so returning here is
        // enough.
        if (!checkPermission(callback)) return;
        // The GPS message is only a toast. The scan starts whether or not location services are
        // enabled.
        if (!BleUtils.isLocationEnable(mWXSDKInstance.getContext()))
            Toast.makeText(mWXSDKInstance.getContext(), "请开启GPS定位，提高蓝牙连接成功率！", Toast.LENGTH_SHORT).show();
        ICINLock.Companion.getInstance().scanDevices(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice result) {
                // Each device found produces its own JSON object: the device name is sent as
                // lockId, the RSSI as signal and the device key as keyId.
                JSONObject object = new JSONObject();
                object.put("lockId", result.getName());
                object.put("mac", result.getMac());
                object.put("signal", result.getRssi());
                object.put("keyId", result.getKey());
                // invokeAndKeepAlive keeps the Weex callback valid, so the same JavaScript
                // function receives one call per device found during the scan.
                callback.invokeAndKeepAlive(BleUtils.callbackResult(true, "扫描到蓝牙设备！", object));
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // A plain invoke ends the callback's life, so this "scan finished" message is the
                // last one the caller gets. The list of devices is not sent again; the caller must
                // gather them from the earlier calls.
                callback.invoke(BleUtils.callbackResult(true, "扫描结束！"));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void actionLock(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        // Unlike the other operations, this method checks options for null before reading from it.
        // Only lockId is required here.
        if (options == null || TextUtils.isEmpty(options.getString("lockId"))) {
            callback.invoke(BleUtils.callbackResult(false, "门锁id不能为空！"));
            return;
        }
        // The connection check and its result are handled entirely by BleUtils.checkConnect, which
        // receives the callback directly.
        BleUtils.checkConnect(options.getString("lockId"), callback);
    }

    @JSMethod(uiThread = true)
    public void cancelScan() {
        // No callback is taken, so JavaScript gets no confirmation; the scan callback from
        // scanDevice may still receive its finishing call.
        ICINLock.Companion.getInstance().cancelScan();
    }

    @JSMethod(uiThread = true)
    public void registerSuperAdmin(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        // The factory receives the raw option values. Validation below reads them back from the
        // built request, so it sees what the factory stored rather than the options themselves.
        final AddUserRequest request = AddUserRequest.Companion.registerSuperAdminRequest(
                options.getString("lockId"),
                options.getString("keyId"),
                options.getString("superAdminId"),
                options.getInteger("time"),
                options.getString("nbIp"),
                options.getString("nbPort")
        );
        // Only lockId, keyId and superAdminId are checked. The literal "xxx" arguments are
        // non-empty and always pass, so time, nbIp and nbPort are not validated here.
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), "xxx", "xxx", "xxx", "xxx", callback))
            return;
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    // The byte is widened to int before formatting, so a negative code prints with
                    // sign extension. For example, errorCode 0x12 gives "12", but (byte) 0x81,
                    // which is -127, gives "ffffff81".
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                // time comes from the request's getNowTime, not from the options. authKey comes
                // from the lock's reply, and the cast assumes the reply for an AddUserRequest is
                // an AddUserResponse.
                object.put("time", request.getNowTime());
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                // The key name "authKey" matches the option read by registerAdmin, registerUser,
                // deleteUser and resetLock, so JavaScript can pass this value straight on to those
                // calls.
                object.put("authKey", ((AddUserResponse) response).getAuthKey());
                callback.invoke(BleUtils.callbackResult(true, "门锁绑定成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void registerAdmin(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        final AddUserRequest request = AddUserRequest.Companion.registerAdminRequest(
                options.getString("lockId"),
                options.getString("superAdminId"),
                options.getString("keyId"),
                options.getString("userId"),
                options.getString("authKey")
        );
        // Beyond the ids, this call requires userId and the authKey obtained from
        // registerSuperAdmin. authUserId and authCode receive "xxx", so they are not required.
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), "xxx", request.getUserId(), request.getAuthKey(), "xxx", callback))
            return;
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("userId", request.getUserId());
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                // authCode from the reply is returned under the option name that openLock,
                // addPassword, queryPasswords and other user-level calls read.
                object.put("authCode", ((AddUserResponse) response).getAuthCode());
                callback.invoke(BleUtils.callbackResult(true, "管理员注册成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void registerUser(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        final AddUserRequest request = AddUserRequest.Companion.registerUserRequest(
                options.getString("lockId"),
                options.getString("superAdminId"),
                options.getString("keyId"),
                options.getString("userId"),
                options.getString("authKey")
        );
        // Same checks as registerAdmin. The only differences are the factory used to build the
        // request and the success message; the returned JSON has the same shape.
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), "xxx", request.getUserId(), request.getAuthKey(), "xxx", callback))
            return;
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("userId", request.getUserId());
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                object.put("authCode", ((AddUserResponse) response).getAuthCode());
                callback.invoke(BleUtils.callbackResult(true, "用户注册成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void deleteUser(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        DeleteUserRequest request = new DeleteUserRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setDelUserId(options.getString("delUserId"));
        request.setAuthKey(options.getString("authKey"));
        // delUserId is checked in verify's userId position, so an empty delUserId produces the
        // user-id message.
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), "xxx", request.getDelUserId(), request.getAuthKey(), "xxx", callback))
            return;
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("userId", request.getDelUserId());
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                // The stored key for the deleted user on this lock is cleared only after the lock
                // reports error code 0, and before success is reported. When the lock returns an
                // error, the key is left in place.
                ICINLock.Companion.getInstance().clearPrivateKey(request.getLockId(), request.getDelUserId());
                callback.invoke(BleUtils.callbackResult(true, "用户删除成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void openLock(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        OpenLockRequest request = new OpenLockRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setUserId(options.getString("userId"));
        request.setAuthCode(options.getString("authCode"));
        // The open mode is always 0x00, so the check below always applies. In practice it reduces
        // to openTime being zero.
        request.setOpenMode((byte) 0x00);
        // getIntValue gives 0 for a missing key, so an openTime that is absent and one given as 0
        // are both rejected by the check below.
        request.setOpenTime(options.getIntValue("openTime"));
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), "xxx", request.getUserId(), "xxx", request.getAuthCode(), callback))
            return;
        if (request.getOpenMode() == 0x00 && request.getOpenTime() == 0) {
            callback.invoke(BleUtils.callbackResult(false, "校准门锁时间不能为空！"));
            return;
        }
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("userId", request.getUserId());
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                // The response cast assumes an OpenLockResponse. Its power reading is passed
                // through unchanged.
                object.put("power", ((OpenLockResponse) response).getPower());
                callback.invoke(BleUtils.callbackResult(true, "开锁成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void addPassword(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        AddPasswordRequest request = new AddPasswordRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setAuthUserId(options.getString("authUserId"));
        request.setUserId(options.getString("userId"));
        request.setAuthCode(options.getString("authCode"));
        // getByteValue gives 0 for a missing key, and the check below treats 0 as "no password
        // number".
        request.setPwdNo(options.getByteValue("pwdNo"));
        request.setPwd(options.getString("pwd"));
        request.setUseCountLimit(options.getByteValue("useCountLimit"));
        request.setStartTime(options.getIntValue("startTime"));
        request.setEndTime(options.getIntValue("endTime"));
        // This call requires authUserId as well as userId and authCode; only authKey gets "xxx".
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), request.getAuthUserId(), request.getUserId(), "xxx", request.getAuthCode(), callback))
            return;
        if (request.getPwdNo() == 0) {
            callback.invoke(BleUtils.callbackResult(false, "密码序号不能为空！"));
            return;
        }
        if (TextUtils.isEmpty(request.getPwd())) {
            callback.invoke(BleUtils.callbackResult(false, "密码不能为空！"));
            return;
        }
        // matches() must consume the whole string, so the password must be exactly six digits.
        // "123456" passes; "12345", "1234567" and "12a456" fail.
        Matcher matcher = Pattern.compile("\\d{6}").matcher(request.getPwd());
        if (!matcher.matches()) {
            callback.invoke(BleUtils.callbackResult(false, "密码为6位数字！"));
            return;
        }
        if (request.getUseCountLimit() == 0) {
            callback.invoke(BleUtils.callbackResult(false, "使用次数不能为空！"));
            return;
        }
        // A use count of -1 overrides any times the caller sent: start is forced to 0 and end to
        // -1. This runs before the time checks, so those checks see the overridden values.
        if (request.getUseCountLimit() == -1) {
            request.setStartTime(0);
            request.setEndTime(-1);
        }
        // Trace for useCountLimit 3, startTime 0: the limit is not -1 and start is 0, so the call
        // is rejected. For -1, this test is skipped, and the endTime of -1 set above is non-zero,
        // so the check below passes.
        if (request.getUseCountLimit() != -1 && request.getStartTime() == 0) {
            callback.invoke(BleUtils.callbackResult(false, "生效时间不能为空！"));
            return;
        }
        // Only zero is rejected. There is no check that endTime comes after startTime.
        if (request.getEndTime() == 0) {
            callback.invoke(BleUtils.callbackResult(false, "失效时间不能为空！"));
            return;
        }
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("userId", request.getUserId());
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                // pwdNo and pwd are echoed from the request. The lock's reply is not read beyond
                // its error code.
                object.put("pwdNo", request.getPwdNo());
                object.put("pwd", request.getPwd());
                callback.invoke(BleUtils.callbackResult(true, "密码添加成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void queryPasswords(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        QueryPasswordRequest request = new QueryPasswordRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setAuthUserId(options.getString("authUserId"));
        request.setUserId(options.getString("userId"));
        request.setAuthCode(options.getString("authCode"));
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), request.getAuthUserId(), request.getUserId(), "xxx", request.getAuthCode(), callback))
            return;
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("userId", request.getUserId());
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                // The password list from the QueryPasswordResponse is placed into the JSON as-is,
                // so its JSON form depends on how fastjson serialises that list.
                object.put("passwords", ((QueryPasswordResponse) response).getPasswords());
                callback.invoke(BleUtils.callbackResult(true, "密码列表获取成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void deletePassword(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        DeletePasswordRequest request = new DeletePasswordRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setAuthUserId(options.getString("authUserId"));
        request.setUserId(options.getString("userId"));
        // getByteValue yields 0 when the key is missing, so a missing pwdNo is rejected below.
        request.setPwdNo(options.getByteValue("pwdNo"));
        request.setAuthCode(options.getString("authCode"));
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), request.getAuthUserId(), request.getUserId(), "xxx", request.getAuthCode(), callback))
            return;
        // Password number 0 is treated as missing, the same rule addPassword applies.
        if (request.getPwdNo() == 0) {
            callback.invoke(BleUtils.callbackResult(false, "密码序号不能为空！"));
            return;
        }
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("userId", request.getUserId());
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                // The deleted number is echoed from the request, not from the lock's reply.
                object.put("pwdNo", request.getPwdNo());
                callback.invoke(BleUtils.callbackResult(true, "密码删除成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void addFingerPrint(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        AddFingerprintRequest request = new AddFingerprintRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setAuthUserId(options.getString("authUserId"));
        request.setUserId(options.getString("userId"));
        // alarmFinger is read with getByteValue, so a missing key sends 0. Unlike pwdNo, it is not
        // checked.
        request.setAlarmFinger(options.getByteValue("alarmFinger"));
        request.setAuthCode(options.getString("authCode"));
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), request.getAuthUserId(), request.getUserId(), "xxx", request.getAuthCode(), callback))
            return;
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("userId", request.getUserId());
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                // Every progress reply carries totalRecord and currRecord, so JavaScript can show
                // how far enrollment has progressed.
                object.put("totalRecord", ((AddFingerprintResponse) response).getTotalRecord());
                object.put("currRecord", ((AddFingerprintResponse) response).getCurrRecord());
                // A completeFlag of 0x00 means enrollment is still running: the callback stays
                // alive for the next reply. Any other flag ends the callback with a final message
                // that adds fingerprintNo. If the lock returns an error code mid-enrollment, the
                // plain invoke above ends the callback instead.
                if (((AddFingerprintResponse) response).getCompleteFlag() == 0x00) {
                    callback.invokeAndKeepAlive(BleUtils.callbackResult(true, "指纹录入中！", object));
                } else {
                    object.put("fingerprintNo", ((AddFingerprintResponse) response).getFingerprintNo());
                    callback.invoke(BleUtils.callbackResult(true, "指纹录入成功！", object));
                }


            }
        });
    }

    @JSMethod(uiThread = true)
    public void queryFingerPrints(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        QueryFingerprintRequest request = new QueryFingerprintRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setAuthUserId(options.getString("authUserId"));
        request.setUserId(options.getString("userId"));
        request.setAuthCode(options.getString("authCode"));
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), request.getAuthUserId(), request.getUserId(), "xxx", request.getAuthCode(), callback))
            return;
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("userId", request.getUserId());
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                // totalCnt and the fingerprint list are both taken from the reply. Neither is
                // checked against the other.
                object.put("totalCnt", ((QueryFingerprintResponse) response).getTotalCnt());
                object.put("fingerprints", ((QueryFingerprintResponse) response).getFingerprints());
                callback.invoke(BleUtils.callbackResult(true, "指纹列表获取成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void deleteFingerPrint(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        DeleteFingerprintRequest request = new DeleteFingerprintRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setAuthUserId(options.getString("authUserId"));
        request.setUserId(options.getString("userId"));
        request.setAuthCode(options.getString("authCode"));
        // getShortValue gives 0 for a missing key. Unlike deletePassword, no zero check follows,
        // so number 0 is sent to the lock.
        request.setFingerprintNo(options.getShortValue("fingerprintNo"));
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), request.getAuthUserId(), request.getUserId(), "xxx", request.getAuthCode(), callback))
            return;
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("userId", request.getUserId());
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                object.put("fingerprintNo", request.getFingerprintNo());
                callback.invoke(BleUtils.callbackResult(true, "指纹删除成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void readLockInfo(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        ReadLockInfoRequest request = new ReadLockInfoRequest();
        request.setLockId(options.getString("lockId"));
        // Only lockId is required: every other position receives "xxx". The request carries no
        // credentials.
        if (!verify(request.getLockId(), "xxx", "xxx", "xxx", "xxx", "xxx", "xxx", callback))
            return;
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("lockId", request.getLockId());
                // Each field of the ReadLockInfoResponse is copied under its own key. Values are
                // passed through without conversion, so their types follow the response getters.
                object.put("softVersion", ((ReadLockInfoResponse) response).getSoftVersion());
                object.put("power", ((ReadLockInfoResponse) response).getPower());
                object.put("nbStat", ((ReadLockInfoResponse) response).getNbStat());
                object.put("nbSignal", ((ReadLockInfoResponse) response).getNbSignal());
                object.put("nbIMEI", ((ReadLockInfoResponse) response).getNbIMEI());
                object.put("nbIMSI", ((ReadLockInfoResponse) response).getNbIMSI());
                object.put("appUserCount", ((ReadLockInfoResponse) response).getAppUserCount());
                object.put("remainCount", ((ReadLockInfoResponse) response).getRemainCount());
                object.put("notUploadCount", ((ReadLockInfoResponse) response).getNotUploadCount());
                object.put("pwdCount", ((ReadLockInfoResponse) response).getPwdCount());
                object.put("fingerPrintCount", ((ReadLockInfoResponse) response).getFingerPrintCount());
                object.put("lockTime", ((ReadLockInfoResponse) response).getLockTime());
                object.put("lockSN", ((ReadLockInfoResponse) response).getLockSN());
                callback.invoke(BleUtils.callbackResult(true, "锁状态获取成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void resetLock(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        ResetLockRequest request = new ResetLockRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setAuthKey(options.getString("authKey"));
        // Only the super-admin credentials are required: lockId, keyId, superAdminId and authKey.
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), "xxx", "xxx", request.getAuthKey(), "xxx", callback))
            return;
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                // The single-argument clearPrivateKey is called with the lock id alone, while
                // deleteUser passes a lock id and a user id. It runs only after the lock confirms
                // the reset.
                ICINLock.Companion.getInstance().clearPrivateKey(request.getLockId());
                callback.invoke(BleUtils.callbackResult(true, "恢复出厂设置成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void firmwareUpdate(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        FirmwareUpdateRequest request = new FirmwareUpdateRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setUserId(options.getString("userId"));
        request.setAuthCode(options.getString("authCode"));
        request.setFileVersion(options.getInteger("fileVersion"));
        // The file is fetched before anything else. All further steps, including field validation,
        // run inside the download callback.
        BleUtils.downloadFile(options.getString("filePath"), new BleUtils.DownLoadCall() {
            @Override
            public void result(byte[] data) {
                // An empty array is treated as a failed download, and the call ends with a failure
                // message.
                if (data.length == 0) {
                    callback.invoke(BleUtils.callbackResult(false, "升级文件下载失败！"));
                    return;
                }
                request.setData(data);
                // Validation runs only after the download completes. A missing id is therefore
                // reported only after the file has been fetched.
                if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), "xxx", request.getUserId(), "xxx", request.getAuthCode(), callback))
                    return;
                BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
                    @Override
                    public void onResponse(byte errorCode, AbsResponse response) {
                        if (errorCode != 0) {
                            callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                        } else {
                            JSONObject object = new JSONObject();
                            object.put("lockId", request.getLockId());
                            object.put("keyId", request.getKeyId());
                            // Trace: a reply with progress 40 keeps the callback alive with an
                            // empty message; a reply with progress 100 invokes it for the last
                            // time with the success message. An error code at any step ends the
                            // callback.
                            int progress = ((FirmwareUpdateResponse) response).getProgress();
                            object.put("progress", progress);
                            if (progress == 100)
                                callback.invoke(BleUtils.callbackResult(true, "固件升级成功！", object));
                            else
                                callback.invokeAndKeepAlive(BleUtils.callbackResult(true, "", object));
                        }
                    }
                });
            }
        });
    }

    @JSMethod(uiThread = true)
    public void nbGateway(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        NbGatewayRequest request = new NbGatewayRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setUserId(options.getString("userId"));
        request.setAuthCode(options.getString("authCode"));
        request.setNbGwIp(options.getString("nbGwIp"));
        request.setNbGwPort(options.getString("nbGwPort"));
        // Validation requires userId and authCode, not authKey or authUserId.
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), "xxx", request.getUserId(), "xxx", request.getAuthCode(), callback))
            return;
        // The gateway address and port are kept as strings. Only emptiness is checked, not their
        // format or range.
        if (TextUtils.isEmpty(request.getNbGwIp())) {
            callback.invoke(BleUtils.callbackResult(false, "网关ip不能为空！"));
            return;
        }
        if (TextUtils.isEmpty(request.getNbGwPort())) {
            callback.invoke(BleUtils.callbackResult(false, "网关端口不能为空！"));
            return;
        }
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("lockId", request.getLockId());
                object.put("keyId", request.getKeyId());
                callback.invoke(BleUtils.callbackResult(true, "NB网络设置成功！", object));
            }
        });
    }

    @JSMethod(uiThread = true)
    public void uploadLockRecord(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        ReadLockRecordRequest request = new ReadLockRecordRequest();
        request.setLockId(options.getString("lockId"));
        request.setKeyId(options.getString("keyId"));
        request.setSuperAdminId(options.getString("superAdminId"));
        request.setUserId(options.getString("userId"));
        request.setAuthCode(options.getString("authCode"));
        if (!verify(request.getLockId(), request.getKeyId(), request.getSuperAdminId(), "xxx", request.getUserId(), "xxx", request.getAuthCode(), callback))
            return;
        BleUtils.executeAfterCheckConnect(request, new BleSendCallback() {
            @Override
            public void onResponse(byte errorCode, AbsResponse response) {
                if (errorCode != 0) {
                    callback.invoke(BleUtils.callbackResult(false, "操作异常，错误码 " + Integer.toHexString(errorCode)));
                } else {
                    // Success returns only a message with no data object: this method does not
                    // read the contents of the lock's reply.
                    callback.invoke(BleUtils.callbackResult(true, "记录上传成功！"));
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void clearPrivateKey(JSONObject options, JSCallback callback) {
        if (!checkPermission(callback)) return;
        String lockId = options.getString("lockId");
        String userId = options.getString("userId");
        // Only lockId and userId are required, since every other position receives "xxx".
        if (!verify(lockId, "xxx", "xxx", "xxx", userId, "xxx", "xxx", callback))
            return;
        // The callback is invoked only on the failure paths above. Clearing the key reports
        // nothing back to JavaScript.
        ICINLock.Companion.getInstance().clearPrivateKey(lockId, userId);
    }


    @JSMethod(uiThread = true)
    public void disconnectAll() {
        // Takes no callback; JavaScript receives no confirmation that the connections were closed.
        ICINLock.Companion.getInstance().disconnectAll();
    }

    // Callers pass "xxx" for fields the request does not need, so only real fields are checked.
    public boolean verify(String lockId, String keyId, String superAdminId, String authUserId, String userId, String authKey, String authCode, JSCallback callback) {
        // Fields are checked in a fixed order, and only the first empty one is reported. For
        // example, lockId "L1" with an empty keyId and an empty userId yields only the key-id
        // message. The callback is invoked once, and false is returned so the caller stops.
        if (TextUtils.isEmpty(lockId)) {
            callback.invoke(BleUtils.callbackResult(false, "门锁ID不能为空！"));
            return false;
        }
        if (TextUtils.isEmpty(keyId)) {
            callback.invoke(BleUtils.callbackResult(false, "钥匙ID不能为空！"));
            return false;
        }
        if (TextUtils.isEmpty(superAdminId)) {
            callback.invoke(BleUtils.callbackResult(false, "超管ID不能为空！"));
            return false;
        }
        if (TextUtils.isEmpty(authUserId)) {
            callback.invoke(BleUtils.callbackResult(false, "授权用户ID不能为空！"));
            return false;
        }
        if (TextUtils.isEmpty(userId)) {
            callback.invoke(BleUtils.callbackResult(false, "用户ID不能为空！"));
            return false;
        }
        if (TextUtils.isEmpty(authKey)) {
            callback.invoke(BleUtils.callbackResult(false, "鉴权密钥不能为空！"));
            return false;
        }
        if (TextUtils.isEmpty(authCode)) {
            callback.invoke(BleUtils.callbackResult(false, "鉴权码不能为空！"));
            return false;
        }
        return true;
    }

    /**
     * This is the guard at the start of each operation. When it returns false it has already
     * invoked the callback. The check follows the permission request immediately, before the user
     * answers, so JavaScript must retry after permission is granted.
     */
    public boolean checkPermission(JSCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // The permission request needs the Weex context to be an Activity: this cast
                // throws for any other context. registerReceiver, by contrast, tests the context
                // type before using it.
                ActivityCompat.requestPermissions(((Activity) mWXSDKInstance.getContext()),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
                callback.invoke(BleUtils.callbackResult(false, "使用蓝牙，请获取位置权限！"));
                return false;
            }
        }
        // The Bluetooth-enabled check runs on all SDK levels. It only runs once the location
        // permission is held or not needed.
        if (!ICINLock.Companion.getInstance().isBluetoothEnable()) {
            callback.invoke(BleUtils.callbackResult(false, "手机蓝牙未打开！"));
            return false;
        }
        return true;
    }

    @JSMethod(uiThread = true)
    public void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(((Activity) mWXSDKInstance.getContext()),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
            }
        }
    }
}
