/*
 * Drives each device-id and TCP socket function once under Robolectric and prints what it answers.
 * The Android ID, serial, address and port come from JVM system properties when they are given.
 * Socket callbacks feed blocking queues that the main thread waits on for up to five seconds, so a
 * missing answer prints null rather than stalling. Each connection is written to twice and then
 * closed, with one event awaited after every step. Last, both callback activities are resolved
 * through the package manager and started, and their finishing state and result are printed.
 */
package uni.UNI0FC3B80

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.utsArrayOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import uts.sdk.modules.CZDeviceId.*
import uts.sdk.modules.wttoTCPSocket.*
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * The start: plays the uni-app host, calling each plug-in's ByJs functions as the app's JS does and
 * starting the WeChat callback activities as WeChat does. Not a test; see README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Builds a callback that prints its label followed by every argument it receives, comma
     * separated.
     */
    private fun printing(name: String) = UTSCallback { args -> println("$name -> ${args.joinToString()}") }

    /**
     * Returns null when nothing arrives within five seconds.
     */
    private fun <T> LinkedBlockingQueue<T>.await(): T? = poll(5, TimeUnit.SECONDS)

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // A phone always has an ANDROID_ID: a random 64-bit hex value unless one is given.
        val androidId = System.getProperty("androidId") ?: "%016x".format(Random.nextLong())
        // Written into Robolectric's secure settings, where the device-id calls below read it, as
        // DeviceIdTest's setAndroidId cases show.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        // Build's serial is overridden only when the serial property is set.
        System.getProperty("serial")?.let { ShadowBuild.setSerial(it) }
        println("getUniqueDeviceIdByJs -> ${getUniqueDeviceIdByJs()}")
        println("getDeviceIdByJs -> ${getDeviceIdByJs()}")
        getOAIDByJs(printing("getOAIDByJs"))
        println("getOAIDSyncByJs -> ${getOAIDSyncByJs()}")
        getImeiOrMeidByJs(true, printing("getImeiOrMeidByJs(imei)"))
        getImeiOrMeidByJs(false, printing("getImeiOrMeidByJs(meid)"))
        println("getMacAddressByJs -> ${getMacAddressByJs()}")
        println("getSerialByJs -> ${getSerialByJs()}")
        println("getDeviceInfoByJs -> ${getDeviceInfoByJs()}")
        println("generateUUIDByJs -> ${generateUUIDByJs()}")

        val options = ConnectOptionsJSONObject().apply {
            address = System.getProperty("address", "127.0.0.1")
            port = System.getProperty("port", "7000").toInt()
        }
        for ((name, connect) in listOf("connectByJs" to ::connectByJs, "bindWifiConnectByJs" to ::bindWifiConnectByJs)) {
            val ids = LinkedBlockingQueue<String>()
            // The error callback queues an empty id so that await returns at once instead of
            // waiting out its timeout.
            connect(options, { args -> ids.add(args[0] as String) }, { args -> println("$name error -> ${(args[0] as Err).errMsg}"); ids.add("") })
            val id = ids.await()
            // Skips this connect function on error (empty id) or timeout (null).
            if (id.isNullOrEmpty()) continue
            println("$name connected -> $id")
            val events = LinkedBlockingQueue<String>()
            onMessageByJs(id) { args -> events.add("onMessageByJs -> ${args[0]}") }
            onCloseByJs(id) { events.add("onCloseByJs -> closed") }
            writeStringByJs(id, "hello 你好")
            // Prints the first event after the write, or null if none came within five seconds.
            println(events.await())
            // Each number is narrowed to one byte, so 300 goes out as 300 - 256 = 44, as
            // TcpSocketTest asserts.
            writeByJs(id, utsArrayOf<Number>(1, 2, 300))
            println(events.await())
            closeByJs(id)
            println(events.await())
        }

        for (name in listOf("WXEntryActivity", "WXPayEntryActivity")) {
            val intent = Intent().setComponent(ComponentName(app, "uni.UNI0FC3B80.wxapi.$name"))
            // The non-null assertion fails here if the manifest declares no activity under that
            // name.
            val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
            // Any result other than RESULT_CANCELED, including RESULT_OK, prints ok.
            val result = if (shadowOf(activity).resultCode == Activity.RESULT_CANCELED) "canceled" else "ok"
            println("$name -> finished=${activity.isFinishing}, result=$result")
        }
    }
}
