/*
 * Opens TCP sockets on a background io task, keeps each one in a registry under a random UUID, and
 * routes later calls to it by that id. bindWifiConnect first finds a Wi-Fi network and binds the
 * socket to it, while connect uses the default route. Both report the id through
 * connectedCallback, then block while reading and forwarding chunks until the stream ends or
 * fails, and finally close the socket. The ByJs functions adapt JSON options and UTSCallback to
 * these typed functions.
 */
package uts.sdk.modules.wttoTCPSocket

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.resolveUTSKeyIterator

import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

/**
 * Registry from UUID string to socket instance; connect and bindWifiConnect add entries, and every
 * other function here looks instances up by id.
 */
var _instances: Map<String/** id */, WttoTcpSocket> = Map<String/** id */, WttoTcpSocket>()

fun bindWifiConnect(options: ConnectOptions, connectedCallback: ((id: String) -> Unit), errorCallback: ((err: Err) -> Unit)) {
    // Everything runs on the io dispatcher because the network lookup, the connect and the read
    // loop all block, so the caller returns at once.
    UTSAndroid.getDispatcher("io").async({
        val appContext = UTSAndroid.getAppContext()
        var network: Network? = null
        val connectivityManager: ConnectivityManager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networks = connectivityManager.getAllNetworks()
        // Picks the first network, in getAllNetworks order, that reports a Wi-Fi transport, and
        // skips networks with no capabilities.
        for (newNetwork in resolveUTSKeyIterator(networks)) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(newNetwork)
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // Wi-Fi 网络可用
                    network = newNetwork
                    break
                }
            }
        }
        // Without Wi-Fi, only errorCallback fires, and no id or socket is created.
        if(network == null){
            val err = Err("Wi-Fi 网络不可用")
            errorCallback(err)
            return@async
        }
        val thisId = UUID.randomUUID().toString();
        val thisSocket = WttoTcpSocket(thisId);
        // Registration happens inside the io task, so the caller learns the id only through
        // connectedCallback.
        _instances[thisSocket._id] = thisSocket
        thisSocket._socket = Socket()
        // 设置错误回调
        thisSocket._errorCallback = errorCallback
        try {
            // Binding must come before connect so that the socket's traffic goes over the Wi-Fi
            // network even when another network is the default.
            network.bindSocket(thisSocket._socket);
            val address = InetSocketAddress(options.address, options.port.toInt())
            thisSocket._socket!!.connect(address);
            thisSocket._outputStream = thisSocket._socket!!.getOutputStream()
            val inputStream = thisSocket._socket!!.getInputStream();
            thisSocket._isConnected = true
            connectedCallback(thisSocket._id)
            // Each read returns at most 1024 bytes, so a 3000-byte message may arrive as chunks of
            // 1024, 1024 and 952 bytes. Chunk boundaries follow read, not message boundaries.
            val buffer = ByteArray(1024);
            var bytes = inputStream.read(buffer);
            // The loop ends when read returns -1 or when _isConnected is cleared, but the flag is
            // checked only between reads. Closing the underlying socket makes a blocked read throw
            // into the catch.
            while (thisSocket._isConnected && bytes != -1 ) {
                val data = ByteArray(bytes)
                System.arraycopy(buffer, 0, data, 0, bytes)
                // A chunk that arrives before onMessage has set a callback is dropped.
                thisSocket._messageCallback?.invoke(UTSArray.fromNative(data));
                bytes = inputStream.read(buffer);
            }
            thisSocket.close()
        } catch(err: Throwable) {
            // An exception thrown while _isClosing is set counts as the result of a deliberate
            // close and is not reported.
            if (thisSocket._isClosing) {
                return@async;
            }
            // Other failures, such as a refused connection or a reset, reach the error callback as
            // their toString, and the socket is then closed.
            val uts_err = Err(err.toString())
            thisSocket._errorCallback?.invoke(uts_err)
            thisSocket.close()
        }
    })
}
fun connect(options: ConnectOptions, connectedCallback: ((id: String) -> Unit), errorCallback: ((err: Err) -> Unit)) {
    // Copying into nullable locals lets a null that slips past the non-null property types reach
    // the else branch.
    val address: String? = options.address
    val port: Number? = options.port
    if (address != null && port != null) {
        val thisId = UUID.randomUUID().toString();
        val thisSocket = WttoTcpSocket(thisId);
        // Unlike bindWifiConnect, the instance is registered synchronously, before the io task
        // starts.
        _instances[thisSocket._id] = thisSocket
        UTSAndroid.getDispatcher("io").async({
            // 设置错误回调
            thisSocket._errorCallback = errorCallback
            try {
                // Any earlier connection state on this instance is dropped, including its close
                // and message callbacks, before a new socket is opened.
                if (thisSocket._isConnected) {
                    thisSocket._isConnected = false
                    if(thisSocket._socket != null){
                        thisSocket._socket?.close()
                    }
                    thisSocket._closeCallback = null
                    thisSocket._messageCallback = null
                    thisSocket._socket = null
                }
                // This constructor resolves the host and connects in one blocking step over the
                // default network.
                thisSocket._socket = Socket(address, port.toInt())
                thisSocket._outputStream = thisSocket._socket!!.getOutputStream()
                val inputStream = thisSocket._socket!!.getInputStream();
                thisSocket._isConnected = true
                connectedCallback(thisSocket._id)
                val buffer = ByteArray(1024);
                var bytes = inputStream.read(buffer);
                while (thisSocket._isConnected && bytes != -1 ) {
                    val data = ByteArray(bytes)
                    System.arraycopy(buffer, 0, data, 0, bytes)
                    thisSocket._messageCallback?.invoke(UTSArray.fromNative(data));
                    bytes = inputStream.read(buffer);
                }
                thisSocket.close()
            } catch(err: Throwable) {
                if (thisSocket._isClosing) {
                    return@async;
                }
                val uts_err = Err(err.toString())
                thisSocket._errorCallback?.invoke(uts_err)
                thisSocket.close()
            }
        })
    } else {
        val err = Err("address和port不能为空")
        errorCallback(err)
    }
}
/**
 * An unknown id is ignored through the safe call, and write, writeString, onMessage and onClose
 * behave the same way.
 */
fun close(id: String) {
    _instances[id]?.close()
}
fun write(id: String, data: UTSArray<Number>) {
    _instances[id]?.write(data)
}
fun writeString(id: String, data: String) {
    _instances[id]?.writeString(data)
}
fun onMessage(id: String, callback: (data: UTSArray<Number>) -> Unit) {
    _instances[id]?.onMessage(callback)
}
fun onClose(id: String, callback: () -> Unit) {
    _instances[id]?.onClose(callback)
}
/**
 * Reading an unset lateinit field throws here, before bindWifiConnect runs.
 */
fun bindWifiConnectByJs(options: ConnectOptionsJSONObject, connectedCallback: UTSCallback, errorCallback: UTSCallback) {
    bindWifiConnect(ConnectOptions( options.address, options.port),{id ->
        connectedCallback.invoke(id);
    },{ err ->
        errorCallback.invoke(err)
    })
}
fun connectByJs(options: ConnectOptionsJSONObject, connectedCallback: UTSCallback, errorCallback: UTSCallback) {
    // The same lateinit reads happen here, so a missing field throws before connect's own null
    // check.
    connect(ConnectOptions(options.address, options.port),{id ->
        connectedCallback.invoke(id);
    },{ err ->
        errorCallback.invoke(err)
    })
}
fun closeByJs(id: String) {
    close(id)
}
fun writeByJs(id: String, data: UTSArray<Number>) {
    write(id, data)
}
fun writeStringByJs(id: String, data: String) {
    writeString(id, data)
}
fun onMessageByJs(id: String, callback: UTSCallback) {
    // Each chunk reaches JS as a UTSArray of numbers.
    onMessage(id, { data ->
        callback.invoke(data)
    })
}
fun onCloseByJs(id: String, callback: UTSCallback) {
    onClose(id, {
        callback.invoke()
    })
}
