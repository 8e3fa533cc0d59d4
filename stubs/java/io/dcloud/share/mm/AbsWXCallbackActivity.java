// Stand-in for the uni-app runtime (host): the WeChat sign-in/share callback screen. WeChat's
// services are not rebuilt; the screen takes the intent WeChat started it with and closes.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WXCallback", String.valueOf(getIntent()));
        finish();
    }
}
