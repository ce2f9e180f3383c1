/*
 * Late-initialised address and port that the JS wrappers copy into ConnectOptions.
 */
package uts.sdk.modules.wttoTCPSocket

import io.dcloud.uts.UTSJSONObject

open class ConnectOptionsJSONObject: UTSJSONObject() {
    open lateinit var address: String;
    open lateinit var port: Number;
}
