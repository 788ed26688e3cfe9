/*
 * Checks the JSON request bodies built from the values held in SpManager. socketCmd returns the
 * token, the device number, an asyn flag and a data array; decoding that array with
 * DecodeServer.teaDecode gives the step number followed by the payload. The login and request
 * bodies are checked for the fields they must leave out when only an app id and app key are set.
 */
package com.calnelia.boss_client_flutter

import com.vallerex.cache.SpManager
import com.vallerex.utils.ReadCardUtils
import draraTra.draraTra.readcard.RequestBuilder
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.DecodeServer

@RunWith(RobolectricTestRunner::class)
class ReaderRequestTest {
    @Test
    fun cardStepRequestCarriesTheStepAndDataEncodedWithTheSessionToken() {
        SpManager.token = "tok-1"
        SpManager.deviceId = "dev-9"
        val json = JSONObject(ReadCardUtils.socketCmd(3, byteArrayOf(1, 2, 3))!!)
        assertEquals("tok-1", json.getString("token"))
        assertEquals("dev-9", json.getString("deviceNumber"))
        assertEquals("false", json.getString("asyn"))
        val data = json.getJSONArray("data")
        // TEA works on 8-byte blocks, so the encoded data length must be a multiple of 8.
        assertEquals(0, data.length() % 8)
        // Step 3 is put in front of the payload bytes 1, 2, 3.
        assertArrayEquals(byteArrayOf(3, 1, 2, 3), DecodeServer.teaDecode(ByteArray(data.length()) { data.getInt(it).toByte() }))
    }

    @Test
    fun withoutALicenceKeyLoginIsUnsignedAndRequestsCarryNoSdkCode() {
        SpManager.appid = "app-1"
        SpManager.appkey = "secret"
        val login = JSONObject(RequestBuilder.buildLoginData("dev-9"))
        assertEquals("app-1", login.getString("appId"))
        // An appkey is set, yet the login body carries neither appKey nor sign.
        assertFalse(login.has("appKey") || login.has("sign"))
        // The request body has no sdkCode field either.
        assertFalse(JSONObject(RequestBuilder.buildRequestBodyWithFlag(byteArrayOf(1))!!).has("sdkCode"))
    }
}
