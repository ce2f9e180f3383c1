// Stand-in for the uni-app UTS runtime (io.dcloud.uts) that hosts the plug-ins: only the members
// that the plug-ins call, each doing the work its callers expect.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.Gson
import io.dcloud.application.DCloudApplication
import java.util.concurrent.ConcurrentHashMap

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

/** A function of the app's JS, called with any number of arguments. */
fun interface UTSCallback {
    fun invoke(vararg args: Any?)
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

object JSON {
    fun stringify(value: Any?): String = Gson().toJson(value)
}

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    operator fun get(index: Number): E = get(index.toInt())

    fun forEach(callback: (item: E, index: Number) -> Unit) {
        for (i in indices) callback(get(i), i)
    }

    companion object {
        fun fromNative(bytes: ByteArray): UTSArray<Number> = UTSArray<Number>().apply { bytes.forEach { add(it) } }
    }
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

fun <T> resolveUTSKeyIterator(array: Array<T>): Iterable<T> = array.asIterable()

/** A JS Map; concurrent, since the io dispatcher's threads add and remove entries. */
open class Map<K : Any, V : Any> : ConcurrentHashMap<K, V>() {
    fun delete(key: K): Boolean = remove(key) != null
}

object UTSAndroid {
    /** Every task gets a daemon thread of its own, since a connection's read loop holds one for its whole life. */
    class Dispatcher(val name: String) {
        fun async(task: (Any?) -> Unit) {
            Thread({ task(null) }, name).apply { isDaemon = true }.start()
        }
    }

    fun getDispatcher(name: String) = Dispatcher(name)

    fun getAppContext(): Context? = DCloudApplication.instance

    fun getUniActivity(): Activity? = DCloudApplication.frontActivity

    /** The device's OAID from the setting `oaid`; unset, the all-zero id a phone without an OAID service answers. */
    fun getOAID(): String = System.getProperty("oaid") ?: "00000000-0000-0000-0000-000000000000"

    /** Decided by what the app holds, with no dialog. */
    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        granted: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        denied: (permissionIds: UTSArray<String>, doNotAskAgain: Boolean) -> Unit,
        showTips: Boolean,
    ) {
        val missing = permissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) granted(true, permissions) else denied(utsArrayOf(*missing.toTypedArray()), false)
    }
}
