// Stand-in for the uni-app runtime (host): a JS function handed to a module method.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers JS once; the host drops the function afterwards. */
    void invoke(Object data);

    /** Answers JS and keeps the function for later answers. */
    void invokeAndKeepAlive(Object data);
}
