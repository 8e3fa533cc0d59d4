/*
 * Receives callbacks from the WeChat share SDK, relying entirely on inherited behaviour.
 */
package vip.qiaoyun.v5.app.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity{

}
