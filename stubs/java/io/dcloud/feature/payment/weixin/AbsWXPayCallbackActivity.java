// Stand-in for the uni-app runtime (host): the WeChat Pay result screen. The payment service is
// not rebuilt; like the sign-in screen, it takes the intent WeChat started it with and closes.
package io.dcloud.feature.payment.weixin;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
}
