// Stand-in for the uni-app runtime (host): holds the base of modules that the host destroys with
// their page.
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
