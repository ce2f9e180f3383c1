/*
 * Checks that the manifest's application is a DCloudApplication and is the same context UTSAndroid
 * hands out. It also checks that both callback activities can be started from outside by component
 * name and finish at once, the payment one with RESULT_CANCELED.
 */
package uni.UNI0FC3B80.wxapi

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import io.dcloud.application.DCloudApplication
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uni.UNI0FC3B80.R

@RunWith(RobolectricTestRunner::class)
class WXCallbackTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the activity by component name, as WeChat does. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(name: String): Activity {
        // The package is spelled out rather than taken from the context, as an outside caller
        // would do.
        val intent = Intent().setComponent(ComponentName("uni.UNI0FC3B80", "uni.UNI0FC3B80.wxapi.$name"))
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // An activity that is not exported could not be started by another app.
        assertTrue(info.exported)
        return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
    }

    @Test
    fun appIsTheManifestsApplication() {
        assertTrue(app is DCloudApplication)
        // Same instance, since DCloudApplication.onCreate stores itself where getAppContext reads
        // it.
        assertSame(app, UTSAndroid.getAppContext())
        assertEquals("UNI0FC3B80", app.applicationInfo.loadLabel(app.packageManager).toString())
        // The label must come from the string resource rather than from a literal.
        assertEquals(R.string.app_name, app.applicationInfo.labelRes)
    }

    @Test
    fun loginCallbackFinishes() {
        assertTrue(launch("WXEntryActivity").isFinishing)
    }

    @Test
    fun payCallbackFinishesUnpaid() {
        val activity = launch("WXPayEntryActivity")
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
