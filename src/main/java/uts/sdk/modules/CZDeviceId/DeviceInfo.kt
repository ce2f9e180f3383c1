package uts.sdk.modules.CZDeviceId

import io.dcloud.uts.UTSObject

/**
 * Build fields of the device; the id slots are left null by getDeviceInfo.
 */
open class DeviceInfo(
    open var deviceId: String?,
    open var brand: String?,
    open var device: String?,
    open var imei: String?,
    open var meid: String?,
    open var oaid: String?,
    open var hardware: String?,
    open var bootloader: String?,
    open var cpuAbi: String?,
    open var display: String?,
    open var macAddress: String?,
    open var serial: String?,
    open var host: String?,
    open var fingerprint: String?,
) : UTSObject()
