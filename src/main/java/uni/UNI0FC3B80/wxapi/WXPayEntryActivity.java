/*
 * Declares no members of its own, so all behavior comes from AbsWXPayCallbackActivity.
 */
package uni.UNI0FC3B80.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
