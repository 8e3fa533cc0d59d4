// Stand-in for the uni-app runtime (host): the uni-app name of the module base.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.common.WXModule;

public abstract class UniModule extends WXModule {
}
