/*
 * Checks the JSON that event classes write, without a device or a server. It covers LevelResult's
 * keys and optional parameters, and how the push events leave out empty values and split their
 * progress string.
 */
package app

import app.level.LevelResult
import app.level.ProgressionFinishParams
import app.push.ButtonPushEvent
import app.push.PushEvent
import app.push.TokenEvent
import event.ResourceBalance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class EventJsonTest {
    @Test
    fun levelResultWritesItsParametersAndBalances() {
        // LevelResult gets sessionId 7, then 3, the name, the finish parameters, a spent balance
        // and a null earned balance, so "earned" is absent. The finish parameters are success,
        // duration 12, difficulty 2 and source "map".
        val json = JSONObject(
            LevelResult(7, 3, "boss", ProgressionFinishParams(true, 12, 2, "map"), ResourceBalance(mapOf("gold" to 5L)), null).getJson()
        )
        assertEquals("pe", json.getString("code"))
        assertEquals(7L, json.getLong("sessionId"))
        assertEquals("boss", json.getString("name"))
        assertEquals("{\"success\":true,\"source\":\"map\",\"difficulty\":2,\"duration\":12}", json.getJSONObject("parameters").toString())
        assertEquals(5L, json.getJSONObject("spent").getLong("gold"))
        assertFalse(json.has("earned"))

        val bare = JSONObject(LevelResult(7, 3, "boss", ProgressionFinishParams(false, null, null, null), null, null).getJson())
        // With null duration, difficulty and source, the parameters hold only success.
        assertEquals("{\"success\":false}", bare.getJSONObject("parameters").toString())
    }

    @Test
    fun pushEventsSplitProgressAndLeaveOutEmptyValues() {
        val button = JSONObject(ButtonPushEvent("bp", 1, 9, null, "ab").getJson())
        assertFalse(button.has("button"))
        // The progress string "ab" is split into one-character entries, and the null button is
        // left out.
        assertEquals("[\"a\",\"b\"]", button.getJSONArray("inProgress").toString())
        assertEquals("ok", JSONObject(ButtonPushEvent("bp", 1, 9, "ok", "").getJson()).getString("button"))
        // An empty progress string writes no inProgress key, while a non-null button is written.
        assertFalse(JSONObject(ButtonPushEvent("bp", 1, 9, "ok", "").getJson()).has("inProgress"))

        val push = JSONObject(PushEvent("ps", 2, 4, "xy").getJson())
        assertEquals(4, push.getInt("pushId"))
        assertEquals("[\"x\",\"y\"]", push.getJSONArray("inProgress").toString())
        assertFalse(JSONObject(PushEvent("ps", 2, 4, null).getJson()).has("inProgress"))

        val token = JSONObject(TokenEvent("other", 3, "tok", true).getJson())
        // TokenEvent writes the code "pt" even though it was given "other".
        assertEquals("pt", token.getString("code"))
        assertEquals("tok", token.getString("token"))
    }
}
