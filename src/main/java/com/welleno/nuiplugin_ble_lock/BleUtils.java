package com.welleno.nuiplugin_ble_lock;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.ixrirex.liblock.ICINLock;
import com.ixrirex.liblock.listener.BleSendCallback;
import com.ixrirex.liblock.request.AbsRequest;
import com.taobao.weex.bridge.JSCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * What the jobs share: the JSON every callback gets, the location switch, the link to a lock and
 * the firmware download.
 */
public class BleUtils {

    public interface DownLoadCall {
        /** The file's bytes, or an empty array when the download failed; on the main thread. */
        void result(byte[] data);
    }

    public static JSONObject callbackResult(boolean success, String msg) {
        return callbackResult(success, msg, null);
    }

    /** {"success":…,"msg":…,"data":{…}}, data left out when null. */
    public static JSONObject callbackResult(boolean success, String msg, JSONObject data) {
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("msg", msg);
        if (data != null)
            result.put("data", data);
        return result;
    }

    /**
     * Either provider being on is enough.
     */
    public static boolean isLocationEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Connects to the lock and tells the script whether it worked. */
    public static void checkConnect(String lockId, JSCallback callback) {
        // Any errorCode but 0 reads as a failed connection; invoke closes the callback either way.
        ICINLock.Companion.getInstance().connect(lockId, (errorCode, response) -> {
            if (errorCode == 0)
                callback.invoke(callbackResult(true, "门锁连接成功！"));
            else
                callback.invoke(callbackResult(false, "门锁连接失败！"));
        });
    }

    /** Connects to the request's lock if needed, then sends; a failed connection answers errorCode. */
    public static void executeAfterCheckConnect(AbsRequest request, BleSendCallback callback) {
        // The request goes out only after a successful connect; on failure the callback gets a
        // null response.
        ICINLock.Companion.getInstance().connect(request.getLockId(), (errorCode, response) -> {
            if (errorCode != 0)
                callback.onResponse(errorCode, null);
            else
                ICINLock.Companion.getInstance().send(request, callback);
        });
    }

    /** Reads the URL off the main thread and hands the bytes back on it. */
    public static void downloadFile(String path, DownLoadCall call) {
        // Built on the calling thread but bound to the main looper, so the result always lands on
        // the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            byte[] data;
            try (InputStream in = new URL(path).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Stops at end of stream (-1); with a non-empty buffer a read never returns 0.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                data = out.toByteArray();
            } catch (IOException e) {
                // Any IOException, a malformed URL included, gives an empty array, which the
                // caller cannot tell from an empty file.
                data = new byte[0];
            }
            // An effectively final copy for the lambda.
            byte[] result = data;
            main.post(() -> call.result(result));
        }).start();
    }
}
