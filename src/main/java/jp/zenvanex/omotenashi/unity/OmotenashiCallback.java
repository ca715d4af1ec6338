/*
 * Turns each RequestResponse from the core into a flat JSON object of string values and delivers
 * it to the Unity game object's CallbackOnRequestResult method.
 */
package jp.zenvanex.omotenashi.unity;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.CallbackBlock;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

class OmotenashiCallback implements CallbackBlock {

    private static final String CALLBACK_METHOD_REQUEST_RESULT = "CallbackOnRequestResult";
    private static final String SEND_GAME_OBJECT = "OmotePlugin";

    /**
     * An entry that JSONObject rejects is logged and skipped, so the remaining entries are still
     * sent.
     */
    private String createJson(Map<String, String> messages) {
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, String> entry : messages.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                OmoteLog.e("Cannot append JSON element: %s = %s", entry.getKey(), entry.getValue());
            }
        }
        return jsonObject.toString();
    }

    @Override
    public void onRequestResult(RequestResponse response) {
        final Map<String, String> messages = new HashMap<>();
        // The request type goes out as its enum ordinal, so Unity must use the same order; the
        // third constant is sent as "2".
        messages.put("type", String.valueOf(response.getRequestType().ordinal()));
        // A successful response is sent as "1" and any other as "0".
        messages.put("result", response.getIsSuceess() ? "1" : "0");

        messages.put("body", response.getBody().toString());
        messages.put("endpoint", response.getEndpoint());
        messages.put("statusCode", String.valueOf(response.getResponseCode()));
        // reason is always sent as an empty string.
        messages.put("reason", "");

        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, CALLBACK_METHOD_REQUEST_RESULT, createJson(messages));
    }
}
