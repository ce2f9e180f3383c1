/*
 * Runs both connect functions against a loopback ServerSocket that the test owns. It checks bytes
 * in each direction, closing from either end, and the error reports for missing Wi-Fi, a refused
 * port and an out-of-range port. Every callback writes into one queue, so next() reads the events
 * strictly in arrival order. After each test the peer is closed, and the test waits until
 * _instances is empty, which shows every connection removed itself.
 */
package uts.sdk.modules.wttoTCPSocket

import android.content.Context
import android.net.ConnectivityManager
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.utsArrayOf
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TcpSocketTest {
    /**
     * Port 0 picks a free port; the socket has a backlog of 1 and is bound to loopback only.
     */
    private val peer = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val events = LinkedBlockingQueue<Any>()
    /**
     * A call whose first argument is missing or null is recorded as closed, which is how close
     * events show up in the queue.
     */
    private val record = UTSCallback { args -> events.add(args.firstOrNull() ?: "closed") }

    private fun options(port: Int) = ConnectOptionsJSONObject().apply { address = "127.0.0.1"; this.port = port }

    /**
     * Throws rather than returning null, so a missing callback fails with a message.
     */
    private fun next(): Any = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no callback within 10 s")

    @After
    fun everyInstanceIsRemoved() {
        peer.close()
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        // Removal happens on the module's worker threads, so this polls every 10 ms for up to 10 s
        // before asserting.
        while (!_instances.isEmpty() && System.nanoTime() < end) Thread.sleep(10)
        assertTrue(_instances.isEmpty())
    }

    private fun roundTrip(connectFn: (ConnectOptionsJSONObject, UTSCallback, UTSCallback) -> Unit) {
        connectFn(options(peer.localPort), record, record)
        // The 10 s read timeout turns a missing write into a test failure rather than a hang.
        val remote = peer.accept().apply { soTimeout = 10_000 }
        val id = next() as String
        onMessageByJs(id, record)
        onCloseByJs(id, record)
        writeStringByJs(id, "你好")
        // Both characters take three bytes each in UTF-8, six bytes in all.
        assertArrayEquals("你好".toByteArray(), remote.getInputStream().readNBytes(6))
        writeByJs(id, utsArrayOf<Number>(300, -1))
        // Each number is narrowed to one byte: 300 wraps to 300 - 256 = 44, and -1 stays 0xFF.
        assertArrayEquals(byteArrayOf(44, -1), remote.getInputStream().readNBytes(2))
        remote.getOutputStream().write(byteArrayOf(1, 2, 3))
        assertEquals(listOf(1, 2, 3), (next() as List<*>).map { (it as Number).toInt() })
        closeByJs(id)
        assertEquals("closed", next())
        // A read of -1 means end of stream, showing that closeByJs closed the socket's side.
        assertEquals(-1, remote.getInputStream().read())
    }

    @Test
    fun connectSendsReceivesAndCloses() = roundTrip(::connectByJs)

    @Test
    fun bindWifiConnectSendsReceivesAndCloses() = roundTrip(::bindWifiConnectByJs)

    @Test
    fun peerClosingClosesTheSocket() {
        for (connectFn in listOf(::connectByJs, ::bindWifiConnectByJs)) {
            connectFn(options(peer.localPort), record, record)
            val remote = peer.accept()
            onCloseByJs(next() as String, record)
            remote.close()
            assertEquals("closed", next())
        }
    }

    @Test
    fun bindWifiConnectWithoutWifiReportsIt() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).clearAllNetworks()
        bindWifiConnectByJs(options(peer.localPort), record, record)
        assertEquals("Wi-Fi 网络不可用", (next() as Err).errMsg)
    }

    @Test
    fun connectionFailuresReachTheErrorCallback() {
        // Binds a free port and closes it at once, so nothing should be listening there.
        val closedPort = ServerSocket(0).use { it.localPort }
        for (connectFn in listOf(::connectByJs, ::bindWifiConnectByJs)) {
            connectFn(options(closedPort), record, record)
            assertTrue((next() as Err).errMsg.startsWith("java.net.ConnectException"))
            connectFn(options(70000), record, record)
            // The error message carries the exception's class name followed by its message.
            assertEquals("java.lang.IllegalArgumentException: port out of range:70000", (next() as Err).errMsg)
        }
    }
}
