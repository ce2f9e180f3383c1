/*
 * Manages one client TCP connection, identified by an id, and the listener callbacks attached to
 * it. Writes run on the "io" dispatcher and only go out when _socket is set and _isConnected is
 * true; otherwise the error callback is called. close() runs on the same dispatcher. It fires the
 * close callback once, drops every callback and removes the id from _instances.
 */
package uts.sdk.modules.wttoTCPSocket

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import java.io.OutputStream
import java.net.Socket

open class WttoTcpSocket(id: String) {
  open var _socket: Socket? = null
  open var _messageCallback: ((data: UTSArray<Number>) -> Unit)? = null
  open var _closeCallback: (() -> Unit)? = null
  open var _errorCallback: ((error: Err) -> Unit)? = null
  open var _isClosing: Boolean = false
  open var _id: String = id
  open var _outputStream: OutputStream? = null
  open var _isConnected: Boolean = false
  open fun close() {
    UTSAndroid.getDispatcher("io").async { _ ->
      try {
        _isConnected = false
        val socket = _socket
        if (socket != null && !socket.isClosed) {
          _isClosing = true
          socket.close()
          _closeCallback?.invoke()
        }
        // Callbacks are cleared even when the socket was already closed, so nothing fires after
        // close.
        _closeCallback = null
        _messageCallback = null
        _errorCallback = null
        _socket = null
      }
       catch (error: Throwable) {
        val err = Err(error.toString())
        _errorCallback?.invoke(err)
      }
      // This runs outside the try, so the id is removed even if closing threw.
      _instances.delete(_id)
    }
  }
  open fun write(data: UTSArray<Number>) {
    if (_socket == null || !_isConnected) {
      val err = Err("TCP Socket客户端未运行")
      _errorCallback?.invoke(err)
      return
    }
    // A null stream on a connected socket drops the data without any error.
    if (_outputStream != null) {
      UTSAndroid.getDispatcher("io").async { _ ->
        try {
          val byteArray = ByteArray(data.length.toInt());
          // Each value is cut to its low byte, so 300 is sent as 44.
          data.forEach(fun(item: Number, i: Number) { byteArray[i.toInt()] = data[i].toByte() })
          _outputStream?.write(byteArray)
          _outputStream?.flush()
        }
         catch (error: Throwable) {
          val err = Err(error.toString())
          _errorCallback?.invoke(err)
        }
      }
    }
  }
  open fun writeString(data: String) {
    if (_socket == null || !_isConnected) {
      val err = Err("TCP Socket客户端未运行")
      _errorCallback?.invoke(err)
      return
    }
    if (_outputStream != null) {
      UTSAndroid.getDispatcher("io").async { _ ->
        try {
          // Kotlin's toByteArray encodes the string as UTF-8.
          _outputStream?.write(data.toByteArray())
          _outputStream?.flush()
        }
         catch (error: Throwable) {
          val err = Err(error.toString())
          _errorCallback?.invoke(err)
        }
      }
    }
  }
  /**
   * Only one listener is kept, so a new one replaces the last.
   */
  open fun onMessage(callback: (data: UTSArray<Number>) -> Unit) {
    _messageCallback = callback
  }
  open fun onClose(callback: () -> Unit) {
    _closeCallback = callback
  }
}
