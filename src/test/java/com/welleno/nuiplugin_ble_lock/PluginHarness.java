/*
 * Gives each test a fresh TestModule and the lock placed at MAC, then runs jobs one at a time. run
 * hands a job its options and an Answers callback, then waits until the callback closes. options
 * builds the fields every job reads and takes authKey and authCode from the harness fields. A test
 * that stores them after registering therefore signs its later jobs with them, and bind performs
 * the usual registration before a test's own steps.
 */
package com.welleno.nuiplugin_ble_lock;

import com.alibaba.fastjson.JSONObject;
import com.ixrirex.liblock.ICINLock;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import standin.lock.StandInLock;

/** TestModule as the example host starts it, with the stand-in lock, and a callback that keeps its answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHarness {
    static final String LOCK = "LOCK_0a1b2c3d4e5f";
    /**
     * MAC is LOCK's last 12 hex characters, paired and reversed, which is the mapping SdkTest
     * expects from getMacFromLockId.
     */
    static final String MAC = "5F:4E:3D:2C:1B:0A";
    TestModule module;
    StandInLock lock;
    /**
     * Null until a test stores a registration result; options() passes them as they stand.
     */
    String authKey;
    String authCode;

    /**
     * invoke closes the callback and invokeAndKeepAlive does not. all keeps every payload in
     * arrival order, and last(), msg() and data() read the latest one, throwing when none has
     * arrived.
     */
    static class Answers implements JSCallback {
        final List<JSONObject> all = new ArrayList<>();
        boolean closed;

        @Override
        public void invoke(Object data) {
            all.add((JSONObject) data);
            closed = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            all.add((JSONObject) data);
        }

        JSONObject last() {
            return all.get(all.size() - 1);
        }

        String msg() {
            return last().getString("msg");
        }

        JSONObject data() {
            return last().getJSONObject("data");
        }
    }

    @Before
    public void start() {
        // ICINLock's instance is static, so links a previous test left open are dropped before a
        // new module starts.
        ICINLock.Companion.getInstance().disconnectAll();
        module = WeexHost.start(LOCK, MAC);
        // Null unless WeexHost.start placed a lock at MAC.
        lock = StandInLock.at(MAC);
        module.initICINLock();
    }

    Answers run(BiConsumer<JSONObject, JSCallback> job, JSONObject options) throws InterruptedException {
        Answers answers = new Answers();
        job.accept(options, answers);
        // Returns once invoke has been called; keep-alive answers that arrived meanwhile stay in
        // all.
        WeexHost.settle(() -> answers.closed);
        return answers;
    }

    /** Every field the jobs read, for super admin admin001 and user user001; then the given pairs. */
    JSONObject options(Object... pairs) {
        JSONObject options = new JSONObject();
        options.put("lockId", LOCK);
        options.put("keyId", LOCK + MAC);
        options.put("superAdminId", "admin001");
        options.put("authKey", authKey);
        options.put("authUserId", "user001");
        options.put("userId", "user001");
        options.put("authCode", authCode);
        options.put("openTime", 1767229200);
        // Pairs are key then value, and later keys replace the defaults. An odd count throws.
        for (int i = 0; i < pairs.length; i += 2)
            options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    /**
     * Binds the lock to admin001 and registers user001, keeping their authKey and authCode; the
     * lock's command log starts after that.
     */
    void bind() throws InterruptedException {
        // registerUser reads the authKey stored just before it, so these two calls cannot swap
        // places.
        authKey = run(module::registerSuperAdmin, options("time", 1767225600)).data().getString("authKey");
        authCode = run(module::registerUser, options()).data().getString("authCode");
        // Clearing here lets counts such as commKeyRequests see only the test's own commands.
        lock.commands.clear();
    }

    long commKeyRequests() {
        // 12435 is the command StandInLock answers by issuing a fresh comm key, so this counts key
        // fetches.
        return lock.commands.stream().filter(cmd -> cmd == 12435).count();
    }
}
