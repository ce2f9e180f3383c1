/*
 * Collects Android device identifiers and exposes them to script callers through the ByJs
 * wrappers. getUniqueDeviceId tries its sources in a fixed order and returns the first non-empty
 * result: OAID, the secure settings ID, a MAC address, the hardware serial below Android Q, and
 * finally a random UUID. The MAC lookup runs three probes in turn: the wlan0 interface, the
 * interface that holds the first non-loopback IPv4 address, and WifiManager connection info. Each
 * probe reports failure with the same placeholder address, which isAddress rejects. The IMEI/MEID
 * lookup is asynchronous, because it first requests the phone-state permission and then answers
 * through a callback.
 */
package uts.sdk.modules.CZDeviceId

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import io.dcloud.uts.utsArrayOf
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.UUID

/**
 * Picks one of two possibly empty strings. It returns empty if both are empty, the non-empty one
 * if only one is set, and otherwise the lexicographically smaller one. For example, ("86123",
 * "86045") gives "86045" and (null, "5") gives "5".
 */
fun getMinOne(s0: String?, s1: String?): String {
	val b1 = TextUtils.isEmpty(s0)
	val b2 = TextUtils.isEmpty(s1)
	if (b1 && b2){
		return ""
	}
	if (!b1 && !b2){
		return if (s0!!.compareTo(s1!!) <=0) s0 else s1
	}
	if (!b1){
		return s0!!
	}
	return s1!!
}

/**
 * Rejects empty input and the placeholder address that the MAC probes return on failure.
 */
fun isAddress(address : String):Boolean{
	return if(TextUtils.isEmpty(address)){
		false
	} else {
		"02:00:00:00:00:00" != address
	}
}

/**
 * Returns the first probe result that passes isAddress, or empty when all three probes fail.
 */
fun getMacAddressByNet():String {
	var result = getMacAddressByNetworkInterface()
	if(isAddress(result)){
		return result
	}
	result = getMacAddressByInetAddress()
	if(isAddress(result)){
		return result
	}
	result = getMacAddressByWifiInfo()
	if(isAddress(result)){
		return result
	}
	return ""
}

fun getWifiEnabled(): Boolean{
	val context = UTSAndroid.getAppContext()!!
	val manager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
	return manager?.isWifiEnabled ?: false
}

/**
 * Skips the platform call when the service is missing or Wi-Fi is already in the requested state.
 */
fun setWifiEnabled(enabled : Boolean) {
	val context = UTSAndroid.getAppContext()!!
	val manager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
	if(manager == null){
		return
	}
	if (enabled == manager.isWifiEnabled){
		return
	}
	manager.setWifiEnabled(enabled)
}

fun getMacAddressByNetworkInterface(): String {
	try {
		val nis = NetworkInterface.getNetworkInterfaces()
		while (nis.hasMoreElements()) {
			val ni = nis.nextElement()//得到连接
			// Only the interface named wlan0, matched case-insensitively, is read.
			if (null != ni && ni.name.equals("wlan0", true)) {
				val macBytes = ni.hardwareAddress
				if (macBytes != null && macBytes.size > 0) {

					val res1 = StringBuilder()
					for (b in macBytes) {

						// Each byte becomes two hex digits and a colon, so bytes 0x0a and 0xff
						// build "0a:ff:". The substring below then drops the trailing colon to
						// give "0a:ff".
						res1.append(String.format("%02x:", b))
					}
					return res1.substring(0, res1.length - 1)
				}
			}
		}
	} catch (e: Throwable) {
		e.printStackTrace()
	}

	return "02:00:00:00:00:00"
}

fun getMacAddressByInetAddress(): String {
	try {
		val ia = getInetAddress()
		if (null != ia) {
			// Reads the hardware address of the interface bound to the address that getInetAddress
			// found.
			val macBytes =
				NetworkInterface.getByInetAddress(ia)?.hardwareAddress
			if (macBytes != null && macBytes.size > 0) {
				val res1 = StringBuilder()
				for (b in macBytes) {
					res1.append(String.format("%02x:", b))
				}
				return res1.substring(0, res1.length - 1)
			}
		}
	} catch (e: Throwable) {
		e.printStackTrace()
	}

	return "02:00:00:00:00:00"
}

fun getInetAddress(): InetAddress? {
	try {
		val nis = NetworkInterface.getNetworkInterfaces()
		while (nis.hasMoreElements()) {
			val ni = nis.nextElement()//得到连接
			// Interfaces that are down are skipped.
			if (!ni.isUp) {
				continue
			}
			val ias = ni.inetAddresses
			while (ias.hasMoreElements()) {
				val ia = ias.nextElement()
				if (!ia.isLoopbackAddress) {
					val hostAddress = ia.hostAddress
					// A textual address containing a colon is IPv6, so the first non-loopback IPv4
					// address on an up interface wins; the method returns null if there is none.
					if (hostAddress.indexOf(":") < 0) {
						return ia
					}
				}
			}
		}
	} catch (e: Throwable) {
		e.printStackTrace()
	}
	return null
}

fun getMacAddressByWifiInfo(): String {
	try {
		val context = UTSAndroid.getAppContext()!!
		val manager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
		if (manager != null) {
			val info = manager.connectionInfo
			if(info != null){
				val macAddress = info.getMacAddress()
				if (!TextUtils.isEmpty(macAddress)) {
					return macAddress
				}
			}
		}
	} catch (e: Throwable) {

		e.printStackTrace()
	}

	// An exception, a null service or an empty address string all end in the placeholder.
	return "02:00:00:00:00:00"
}

fun getUniqueDeviceId(): String {
	var result = getOAIDSync()
	if (TextUtils.isEmpty(result)) {
		result = getDeviceId()
	}
	if (TextUtils.isEmpty(result)) {
		result = getMacAddress()
	}
	// A blank result at every step falls through to a fresh random UUID, so that final fallback
	// differs on each call.
	if (TextUtils.isEmpty(result) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
		result = getSerial()
	}
	if (TextUtils.isEmpty(result)) {
		result = generateUUID()
	}
	return result;
}

fun getDeviceId(): String {
	val context = UTSAndroid.getAppContext()!!
	val id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
	// This specific value is treated as having no ID and becomes empty.
	if ("9774d56d682e549c" == id) {
		return ""
	}
	return id
}

fun getOAID(valueDone: (value: String) -> Unit) {
	valueDone(getOAIDSync())
}


fun getOAIDSync():String {
	// The OAID is logged before it is checked; the all-zero value means unavailable and is turned
	// into empty.
	val oaid = UTSAndroid.getOAID()
	console.log(oaid)
	if ("00000000-0000-0000-0000-000000000000" == oaid) {
		return ""
	}else{
		return oaid
	}
}

fun getImeiOrMeid(imei : Boolean,valueDone: (value: String) -> Unit)
{
	// From Android Q onward the callback receives empty without any permission request.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		//Android Q 不建议获取iemi或者meid
		valueDone("");
	} else {
		var permissionArray = utsArrayOf("android.permission.READ_PHONE_STATE")
		// Each path calls valueDone exactly once: granted, not granted, or the denial callback.
		UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissionArray,fun(allRight, _) {
			if (allRight) {

				val context = UTSAndroid.getAppContext()!!
				val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

				// From Android O onward, slots 0 and 1 are both read and getMinOne chooses between
				// them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if(imei){
						val result1 = manager.getImei(0)
						val result2 = manager.getImei(1)
						valueDone(getMinOne(result1, result2))
					} else {
						val result1 = manager.getMeid(0)
						val result2 = manager.getMeid(1)
						valueDone(getMinOne(result1, result2))
					}
				} else {
					val deviceId = manager.getDeviceId()
					if (imei) {
						// The older API returns a single device ID. A length of 15 or more counts
						// as an IMEI, exactly 14 counts as a MEID, and anything else yields empty.
						if (!TextUtils.isEmpty(deviceId) && deviceId.length >= 15) {
							valueDone(deviceId)
						} else {
							valueDone("")
						}
					} else {
						if (!TextUtils.isEmpty(deviceId) && deviceId.length == 14) {
							valueDone(deviceId)
						} else {
							valueDone("")
						}
					}
				}
			} else {
				valueDone("")
			}
		},fun(permissionIds, _) {
			valueDone("")
		},true);
	}
}



fun getMacAddress(): String {
	var result = getMacAddressByNet()
	// wifi 未开启时，开关一次 wifi 后重新获取
	if (TextUtils.isEmpty(result) && !getWifiEnabled()) {
		// Turning Wi-Fi on and then off again leaves it off, as it was, before the second probe
		// runs.
		setWifiEnabled(true);
		setWifiEnabled(false);
		result = getMacAddressByNet()
	}
	return result;
}

fun getSerial(): String{
	var serial = ""
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		try {
			serial = Build.getSerial()
		} catch (e: Throwable) {
			e.printStackTrace()
		}
	}
	// Below Android O the Build.SERIAL field is read. From O onward Build.getSerial is called, and
	// an exception there leaves the serial empty.
	if (TextUtils.isEmpty(serial)) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				serial = Build.getSerial()
			} catch (e: Throwable) {
				e.printStackTrace()
			}
		}
		else {
			serial = Build.SERIAL
		}
	}
	// 序列号为 unknown 时按照拿不到处理
	if ("unknown" != serial) {
		return serial
	}
	return ""
}

fun getDeviceInfo() : String {
	// Fields not filled from Build are passed as null, and the object is serialized to a JSON
	// string.
	val deviceInfo = DeviceInfo(null,Build.BRAND,Build.DEVICE,null,null,null,Build.HARDWARE, Build.BOOTLOADER, Build.CPU_ABI, Build.DISPLAY, null, null, Build.HOST, Build.FINGERPRINT)
	return JSON.stringify(deviceInfo)
}

fun generateUUID():String{
	return UUID.randomUUID().toString()
}
// 工具方法
//--------------------------------------------

//--------------------------------------------
// js 调用方法

fun getUniqueDeviceIdByJs():String {
	return getUniqueDeviceId()
}

fun getDeviceIdByJs():String{
	return getDeviceId()
}

fun getOAIDByJs(valueDone: UTSCallback) {
	// Adapts the Kotlin callback to the UTSCallback supplied by the script caller.
	getOAID(fun(value){
		valueDone.invoke(value)
	})
}

fun getOAIDSyncByJs():String {
	return getOAIDSync()
}

fun getImeiOrMeidByJs(imei : Boolean,valueDone: UTSCallback) {
	// Forwards the asynchronous IMEI or MEID value to the script callback once it arrives.
	getImeiOrMeid(imei,fun(value){
		valueDone.invoke(value)
	})
}

fun getMacAddressByJs():String {
	return getMacAddress()
}

fun getSerialByJs():String {
	return getSerial()
}

fun getDeviceInfoByJs():String {
	return getDeviceInfo()
}

fun generateUUIDByJs():String {
	return generateUUID()
}
