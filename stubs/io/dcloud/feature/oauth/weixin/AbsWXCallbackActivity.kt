// Stand-in for the uni-app WeChat sign-in service (not rebuilt): the callback activity takes
// WeChat's intent and finishes.
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
