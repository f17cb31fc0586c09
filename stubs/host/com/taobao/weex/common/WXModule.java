// Stand-in for the Weex SDK (the host that loads this plugin): the base of a native module.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    /** Set by the host before any JavaScript call reaches the module. */
    public WXSDKInstance mWXSDKInstance;
}
