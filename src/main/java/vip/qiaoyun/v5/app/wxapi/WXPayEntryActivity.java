/*
 * Receives callbacks from the WeChat payment SDK, relying entirely on inherited behaviour.
 */
package vip.qiaoyun.v5.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity{

}
