/*
 * The panel's device-management calls for remote assistance: register this device, read its
 * pending assistance session, send a heartbeat and answer a session. Each is a POST through
 * XboardRepository with the stored auth token.
 */
package com.quanenor.vpn.data.repositories

import android.content.Context
import android.os.Build
import org.json.JSONObject

class DeviceManagementRepository(context: Context) {
    fun register(deviceId: String, token: String) {
        post("user/device/register", device(deviceId).put("name", "${Build.MANUFACTURER} ${Build.MODEL}"), token)
    }

    // The reply's data object; it carries session_id when a session waits for an answer.
    fun pending(deviceId: String, token: String): JSONObject =
        post("user/device/pending", device(deviceId), token).getJSONObject("data")

    fun heartbeat(deviceId: String, token: String) {
        post("user/device/heartbeat", device(deviceId), token)
    }

    fun respond(deviceId: String, sessionId: Long, approve: Boolean, token: String) {
        post("user/device/respond", device(deviceId).put("session_id", sessionId).put("approve", approve), token)
    }

    private fun device(deviceId: String) = JSONObject().put("device_id", deviceId)

    private fun post(path: String, body: JSONObject, token: String) =
        XboardRepository().request("https://panel.example", path, body, token)
}
