package com.welleno.nuiplugin_ble_lock;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.lock.StandInLock;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: does the Weex runtime's part for a calls file under Robolectric, one line
 * "method {json}" a call, and prints what each callback gets. ${name} in a line is the last printed
 * value of that name.
 * mvn test -Dtest=WeexHost [-Dcalls=example/calls.txt] [-DlockId=LOCK_0a1b2c3d4e5f -Dmac=5F:4E:3D:2C:1B:0A]
 */
@RunWith(RobolectricTestRunner.class)
public class WeexHost {
    /**
     * Holds the fields of every callback's "data" object by name. A later answer overwrites an
     * earlier one with the same name, and substitute reads from here.
     */
    private final Map<String, Object> last = new HashMap<>();

    /**
     * A stand-in lock nearby, Bluetooth on and permissions granted (as the phone's user would), the
     * app started; returns TestModule on an Activity, as Weex builds it.
     */
    public static TestModule start(String lockId, String mac) {
        Application application = RuntimeEnvironment.getApplication();
        // The lock is placed before Bluetooth is switched on and before the app's onCreate runs.
        StandInLock.place(lockId, mac);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new BleLockAppProxy().onCreate(application);
        TestModule module = new TestModule();
        // The module reaches its context through mWXSDKInstance, set here the way Weex sets it, on
        // a started Activity.
        module.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        return module;
    }

    /** Calls the @JSMethod name as JavaScript would; false when it takes no callback. */
    public static boolean call(TestModule module, String name, JSONObject options, JSCallback callback) throws Exception {
        // getMethods lists public and inherited methods. The first one with this name that carries
        // @JSMethod is called.
        for (Method method : TestModule.class.getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JSMethod.class))
                continue;
            // A method with no parameters is taken to have no callback. Any other method is called
            // with (options, callback).
            if (method.getParameterCount() == 0) {
                method.invoke(module);
                return false;
            }
            method.invoke(module, options, callback);
            return true;
        }
        throw new IllegalArgumentException("no @JSMethod " + name);
    }

    /** Runs the main looper past the scan time, then waits a little for a callback still open. */
    public static void settle(BooleanSupplier closed) throws InterruptedException {
        // Eleven seconds is past ICINLock.SCAN_TIME of 10 s, so a scan started by the call has
        // stopped and reported. After that it waits up to 100 rounds of 20 ms, about 2 s, for the
        // callback to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        for (int i = 0; i < 100 && !closed.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        TestModule module = start(System.getProperty("lockId", "LOCK_0a1b2c3d4e5f"),
                System.getProperty("mac", "5F:4E:3D:2C:1B:0A"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            // Blank lines and lines starting with # are skipped.
            if (line.isBlank() || line.startsWith("#"))
                continue;
            // The first run of whitespace splits the method name from its JSON. A line with no
            // JSON gets "{}".
            String[] parts = line.trim().split("\\s+", 2);
            String options = substitute(parts.length > 1 ? parts[1] : "{}");
            System.out.println("> " + parts[0] + " " + options);
            // A one-element array, so the callback and the lambda can both set it.
            boolean[] closed = {false};
            JSCallback callback = new JSCallback() {
                @Override
                public void invoke(Object data) {
                    print(data, "invoke");
                    closed[0] = true;
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    print(data, "invokeAndKeepAlive");
                }
            };
            // A call without a callback counts as closed at once, so settle does not wait for it.
            closed[0] = !call(module, parts[0], JSON.parseObject(options), callback);
            settle(() -> closed[0]);
        }
    }

    private void print(Object data, String how) {
        System.out.println("  " + how + " " + data);
        // Every callback payload must be a JSONObject. Only a "data" field that is itself an
        // object is recorded.
        Object values = ((JSONObject) data).get("data");
        if (values instanceof JSONObject)
            last.putAll((JSONObject) values);
    }

    private String substitute(String text) {
        Matcher matcher = Pattern.compile("\\$\\{(\\w+)}").matcher(text);
        StringBuilder out = new StringBuilder();
        // A name never printed becomes "null". quoteReplacement keeps any $ or \ in a value
        // literal.
        while (matcher.find())
            matcher.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(last.get(matcher.group(1)))));
        return matcher.appendTail(out).toString();
    }
}
