// Stand-in for the uni-app runtime (host): a uni-app module that the host destroys with its page.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKEngine;

public abstract class UniDestroyableModule extends WXSDKEngine.DestroyableModule {
}
