/*
 * Error value carrying a message string, passed to error callbacks.
 */
package uts.sdk.modules.wttoTCPSocket

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class Err(
    @JsonNotNull
    open var errMsg: String,
) : UTSObject()
