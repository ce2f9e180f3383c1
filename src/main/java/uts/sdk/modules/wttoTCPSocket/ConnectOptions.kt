/*
 * Host address and port passed to the TCP connect functions.
 */
package uts.sdk.modules.wttoTCPSocket

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ConnectOptions(
    @JsonNotNull
    open var address: String,
    @JsonNotNull
    open var port: Number,
) : UTSObject()
