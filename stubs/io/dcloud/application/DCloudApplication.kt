// Stand-in for the uni-app host's Application class, named in the manifest: it records itself and
// the activity in front, which UTSAndroid hands to the plug-ins.
package io.dcloud.application

import android.app.Activity
import android.app.Application
import android.os.Bundle

open class DCloudApplication : Application(), Application.ActivityLifecycleCallbacks {
    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        frontActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        if (frontActivity === activity) frontActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        @Volatile var instance: Application? = null
        @Volatile var frontActivity: Activity? = null
    }
}
