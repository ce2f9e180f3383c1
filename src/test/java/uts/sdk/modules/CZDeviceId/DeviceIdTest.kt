/*
 * Pins each device-id function's answer by feeding it values through Robolectric: the secure
 * Android ID, the oaid system property, shadowed Build fields and Wi-Fi info. Values the test
 * cannot set, such as the interface MAC address, are checked only for format. A custom Build
 * shadow makes getSerial throw SecurityException, as it would for an app without phone-state
 * permission. The helper rules for choosing between two ids and for accepting a MAC address are
 * tested directly.
 */
package uts.sdk.modules.CZDeviceId

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class DeviceIdTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both patterns accept lowercase hex only, so an upper-case MAC or UUID fails these checks.
     */
    private val mac = Regex("([0-9a-f]{2}:){5}[0-9a-f]{2}")
    private val uuid = Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")

    private fun setAndroidId(id: String) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)

    @After
    fun clearOaid() {
        System.clearProperty("oaid")
    }

    @Test
    fun uniqueDeviceIdTakesSourcesInOrder() {
        setAndroidId("a1b2c3")
        System.setProperty("oaid", "oaid-1")
        // The OAID is answered first while it holds a usable value.
        assertEquals("oaid-1", getUniqueDeviceIdByJs())
        System.setProperty("oaid", "00000000-0000-0000-0000-000000000000")
        // Once the OAID holds this value instead, the Android ID is answered.
        assertEquals("a1b2c3", getUniqueDeviceIdByJs())
        setAndroidId("9774d56d682e549c")
        val macAddress = getMacAddressByJs()
        val id = getUniqueDeviceIdByJs()
        // The last fallback depends on the machine: the MAC address when one is found, otherwise a
        // fresh UUID.
        if (macAddress.isNotEmpty()) assertEquals(macAddress, id) else assertTrue(uuid.matches(id))
    }

    @Test
    fun deviceIdSkipsThePlaceholder() {
        setAndroidId("a1b2c3")
        assertEquals("a1b2c3", getDeviceIdByJs())
        setAndroidId("9774d56d682e549c")
        assertEquals("", getDeviceIdByJs())
    }

    @Test
    fun oaidAnswersBeforeReturningAndZeroCountsAsNone() {
        System.setProperty("oaid", "oaid-2")
        var got: Any? = null
        // The callback must run before getOAIDByJs returns, or got is still null on the next line.
        getOAIDByJs { args -> got = args[0] }
        assertEquals("oaid-2", got)
        assertEquals("oaid-2", getOAIDSyncByJs())
        System.clearProperty("oaid")
        assertEquals("", getOAIDSyncByJs())
    }

    @Test
    fun imeiAndMeidAreEmptyFromQ() {
        val got = mutableListOf<Any?>()
        getImeiOrMeidByJs(true) { args -> got.add(args[0]) }
        getImeiOrMeidByJs(false) { args -> got.add(args[0]) }
        assertEquals(listOf("", ""), got)
    }

    @Test
    fun macAddressFromInterfacesOrWifiInfo() {
        val address = getMacAddressByJs()
        // Passing the address as the message shows the bad value when the format check fails.
        assertTrue(address, address.isEmpty() || mac.matches(address))
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff")
        shadowOf(wifi).setConnectionInfo(info)
        // Reads back the shadowed connection info, so the configured address comes out unchanged.
        assertEquals("aa:bb:cc:dd:ee:ff", getMacAddressByWifiInfo())
    }

    @Test
    fun serialTreatsUnknownAsNone() {
        ShadowBuild.setSerial("SN123")
        assertEquals("SN123", getSerialByJs())
        // The literal unknown is reported as an empty string.
        ShadowBuild.setSerial("unknown")
        assertEquals("", getSerialByJs())
    }

    /** An app without READ_PHONE_STATE: the platform refuses the serial. */
    @Implements(Build::class)
    class SerialRefused {
        companion object {
            @JvmStatic @Implementation
            fun getSerial(): String = throw SecurityException("READ_PHONE_STATE not granted")
        }
    }

    @Test
    @Config(shadows = [SerialRefused::class])
    fun serialWithoutPermissionIsEmpty() {
        // The SecurityException does not propagate; the call answers an empty string instead.
        assertEquals("", getSerialByJs())
    }

    @Test
    fun deviceInfoHoldsBuildFields() {
        ShadowBuild.setBrand("Acme")
        ShadowBuild.setFingerprint("acme/fp")
        val json = getDeviceInfoByJs()
        // Checks substrings of the JSON, so field order and any other fields don't matter.
        assertTrue(json, json.contains("\"brand\":\"Acme\"") && json.contains("\"fingerprint\":\"acme/fp\""))
    }

    @Test
    fun generatedUuidsAreFresh() {
        val first = generateUUIDByJs()
        assertTrue(uuid.matches(first))
        // Each call must yield a new value; two equal consecutive ids fail the test.
        assertNotEquals(first, generateUUIDByJs())
    }

    @Test
    fun minOneAndAddressRules() {
        assertEquals("", getMinOne("", ""))
        // Of two non-empty values the smaller one, 35, is chosen; when one side is empty or null,
        // the other side is returned.
        assertEquals("35", getMinOne("86", "35"))
        assertEquals("86", getMinOne("86", ""))
        assertEquals("35", getMinOne("", "35"))
        assertEquals("86", getMinOne("86", null))
        assertFalse(isAddress(""))
        // This fixed address counts as no address, just like the empty string.
        assertFalse(isAddress("02:00:00:00:00:00"))
        assertTrue(isAddress("aa:bb:cc:dd:ee:ff"))
    }
}
