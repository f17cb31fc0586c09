// Stand-in for the Weex SDK (the host that loads this plugin): the callback a JavaScript call hands in.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers the script and closes the callback. */
    void invoke(Object data);

    /** Answers the script and keeps the callback open for later answers. */
    void invokeAndKeepAlive(Object data);
}
