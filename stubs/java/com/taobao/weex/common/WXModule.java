// Stand-in for the uni-app runtime (host): the base of every native module. The host sets the
// page instance under both names the modules read, and forwards activity results and permission
// answers to each module it has loaded.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
    public WXSDKInstance mUniSDKInstance;
    public String mModuleName;

    public String getModuleName() {
        return mModuleName;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
