// Stand-in for the uni-app runtime (host): the uni-app name of a JS function handed to a module.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
