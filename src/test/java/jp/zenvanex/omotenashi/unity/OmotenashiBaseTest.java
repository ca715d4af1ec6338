/*
 * Robolectric tests that drive OmotenashiBase, the layer that speaks to Unity, against a local
 * OmotenashiServer, and check both the requests the server logs and the messages passed back to
 * Unity. Before each test, the static ApiClient instance is cleared, the Unity host is launched, a
 * new base is initialized and a server is started at the URL the base reports; after each test the
 * server is closed. convert and requestResults are the shared helpers, and every asynchronous step
 * is awaited with UnityHost.waitFor on a condition rather than a fixed delay.
 */
package jp.zenvanex.omotenashi.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.zenvanex.testing.UnityHost;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.server.OmotenashiServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OmotenashiBaseTest {
    /**
     * Prefix of the Unity messages that carry a request result; requestResults parses the text
     * after it as JSON.
     */
    private static final String REQUEST_RESULT = "OmotePlugin.CallbackOnRequestResult: ";

    private OmotenashiBase base;
    private OmotenashiServer server;

    @Before
    public void start() throws IOException {
        // Clearing the static instance makes each test start with a new ApiClient instead of one
        // left behind by an earlier test.
        UnityHost.setField("jp.zenvanex.omotenashi.core.ApiClient", "sInstance", null);
        UnityHost.launch();
        base = new OmotenashiBase();
        base.initialize();
        // Runs the work queued by initialize before the server starts and the test body runs.
        UnityHost.idle();
        // The server listens at the base's own server URL, so every request the base makes is
        // recorded here.
        server = OmotenashiServer.start(base.getServerUrl());
    }

    @After
    public void stop() {
        server.close();
    }

    /** The install measurement; the app viewer id it brings. */
    private String convert() {
        base.sendConversion("install");
        // The app viewer id arrives only when the conversion answer comes back, so this polls
        // until it is no longer empty.
        UnityHost.waitFor(() -> !Omotenashi.getAppViewerId().isEmpty());
        return Omotenashi.getAppViewerId();
    }

    /**
     * Returns every request result sent to Unity so far, in order. A message that has the prefix
     * but holds bad JSON fails the test instead of being skipped.
     */
    private List<JSONObject> requestResults() {
        List<JSONObject> results = new ArrayList<>();
        for (String message : UnityHost.unityMessages()) {
            if (message.startsWith(REQUEST_RESULT)) {
                try {
                    results.add(new JSONObject(message.substring(REQUEST_RESULT.length())));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return results;
    }

    @Test
    public void conversionBringsTheAppViewerIdThenTheWaitingEventsAreSent() throws Exception {
        // The push flag is sent before any app viewer id exists. The asserts show it is held back:
        // nothing reaches the server until the conversion, and then it goes out as the second
        // request.
        base.getCore().sendIsEnablePush(true, null);
        UnityHost.idle();
        assertEquals("", Omotenashi.getAppViewerId());
        assertTrue(server.requests().isEmpty());

        convert();
        // The single result is the push event's (type 3), so the conversion itself adds no request
        // result message.
        UnityHost.waitFor(() -> requestResults().size() == 1);

        List<String> requests = server.requests();
        assertTrue(requests.get(0).startsWith("v1/Conversion {\"action\":\"install\""));
        assertTrue(requests.get(1).startsWith("v1/MeasurementEvent "));
        assertTrue(requests.get(1).contains("\"action\":\"IsEnabledPush\""));
        JSONObject result = requestResults().get(0);
        assertEquals("3", result.getString("type"));
        assertEquals("1", result.getString("result"));
    }

    @Test
    public void sessionResultReachesUnity() throws Exception {
        // Sandbox is set before the session, so the session body echoes sandbox true, and the
        // later conversion carries "sandbox":true as the second request, after the session.
        base.setSandbox(true);
        base.sendSession("ucl-api-key", "ucl-version-key");
        UnityHost.waitFor(() -> requestResults().size() == 1);

        JSONObject result = requestResults().get(0);
        assertEquals("0", result.getString("type"));
        assertEquals("1", result.getString("result"));
        assertEquals("/api/v2/session", result.getString("endpoint"));
        assertEquals("200", result.getString("statusCode"));
        assertTrue(new JSONObject(result.getString("body")).getBoolean("sandbox"));

        base.sendConversion("sandbox_install");
        UnityHost.waitFor(() -> !Omotenashi.getAppViewerId().isEmpty());
        assertTrue(server.requests().get(1).startsWith("v1/Conversion {\"action\":\"sandbox_install\",\"sandbox\":true"));
    }

    @Test
    public void unchangedTokenAndCountryAreNotSentAgain() throws Exception {
        convert();
        List<Boolean> answers = new ArrayList<>();
        Omotenashi core = base.getCore();

        // token-1/JP is sent and answered. The identical repeat sends nothing and gives no answer,
        // which is why answers reaches only 2 after the US call. The server sees 3 requests:
        // conversion, token-1/JP and token-1/US.
        core.sendUidAndToken("token-1", "JP", answers::add);
        UnityHost.waitFor(() -> answers.size() == 1);
        core.sendUidAndToken("token-1", "JP", answers::add);
        core.sendUidAndToken("token-1", "US", answers::add);
        UnityHost.waitFor(() -> answers.size() == 2);

        assertEquals(List.of(true, true), answers);
        List<String> requests = server.requests();
        assertEquals(3, requests.size());
        // The token travels as itemName and the country as orderId.
        assertTrue(requests.get(1).contains("\"itemName\":\"token-1\"") && requests.get(1).contains("\"orderId\":\"JP\""));
        assertTrue(requests.get(2).contains("\"orderId\":\"US\""));
    }

    @Test
    public void disabledRequestsStopConversionAndSessionAcrossRuns() throws Exception {
        // The disabled flag outlives the instance: a base initialized afterwards reads it as
        // false. While it is off, conversion and session are dropped, so once it is on again the
        // only request is the session.
        base.setRequestEnabled(false);
        OmotenashiBase nextRun = new OmotenashiBase();
        nextRun.initialize();
        UnityHost.idle();
        assertFalse(nextRun.isRequestEnabled());

        base.sendConversion("install");
        base.sendSession("ucl-api-key", "ucl-version-key");
        UnityHost.idle();
        base.setRequestEnabled(true);
        base.sendSession("ucl-api-key", "ucl-version-key");
        UnityHost.waitFor(() -> requestResults().size() == 1);

        assertEquals(1, server.requests().size());
        assertTrue(server.requests().get(0).startsWith("v2/session "));
    }

    @Test
    public void unregisterRemoteThenLocalClearsTheAppViewerId() throws Exception {
        String first = convert();
        base.unregister(false);
        // unregister(false) asks the server first and clears the local id once it succeeds.
        UnityHost.waitFor(() -> UnityHost.unityMessages().contains("OmotePlugin.CallbackUnregister: Success"));
        assertEquals("", Omotenashi.getAppViewerId());
        assertTrue(server.requests().get(1).startsWith("v1/Unregister "));

        // サーバーは ID を忘れたので、次のコンバージョンでは新しい ID になる
        assertNotEquals(first, convert());
        // unregister(true) clears only locally: the id is empty at once and Success is reported
        // with no new request. The count stays 3: conversion, Unregister and the second
        // conversion.
        base.unregister(true);
        assertEquals("", Omotenashi.getAppViewerId());
        assertEquals(2, UnityHost.unityMessages().stream().filter(m -> m.endsWith("CallbackUnregister: Success")).count());
        assertEquals(3, server.requests().size());
    }

    @Test
    public void unregisterAfterARelaunchSendsTheSavedAppViewerId() throws Exception {
        convert();
        // 再起動: ApiClient は新しく、保存済みの ID は残る
        UnityHost.setField("jp.zenvanex.omotenashi.core.ApiClient", "sInstance", null);
        OmotenashiBase relaunched = new OmotenashiBase();
        relaunched.initialize();
        UnityHost.idle();

        relaunched.unregister(false);
        UnityHost.waitFor(() -> UnityHost.unityMessages().contains("OmotePlugin.CallbackUnregister: Success"));
        assertTrue(server.requests().get(1).startsWith("v1/Unregister "));
        // A further relaunch still loads an empty id, so the remote unregister also cleared the
        // stored copy.
        UnityHost.setField("jp.zenvanex.omotenashi.core.ApiClient", "sInstance", null);
        new OmotenashiBase().initialize();
        UnityHost.idle();
        assertEquals("", Omotenashi.getAppViewerId());
    }

    @Test
    public void serverRefusalReachesUnityAsAFailure() throws Exception {
        String appViewerId = convert();
        // 再起動したサーバーは発行済みの ID を知らない
        server.close();
        server = OmotenashiServer.start(base.getServerUrl());

        base.unregister(false);
        UnityHost.waitFor(() -> UnityHost.unityMessages().contains("OmotePlugin.CallbackUnregister: Fail"));

        assertEquals(appViewerId, Omotenashi.getAppViewerId());
        JSONObject result = requestResults().get(0);
        assertEquals("0", result.getString("result"));
        assertEquals("403", result.getString("statusCode"));
    }

    @Test
    public void settingsAndVersions() throws Exception {
        assertEquals("http://127.0.0.1:18765/api/", base.getServerUrl());
        assertEquals("4.29.0", base.getSdkVersion());
        assertEquals("stand-in", base.getFcmVersion());
        assertEquals(0, base.getDebugRequestTimeoutMsec());
        assertEquals("OmotePlugin.CallbackUnregister: Fail", unregisterUninitialized());
    }

    /**
     * A base that was never initialized answers an unregister with Fail. This returns the last
     * Unity message.
     */
    private String unregisterUninitialized() {
        new OmotenashiBase().unregister(true);
        List<String> messages = UnityHost.unityMessages();
        return messages.get(messages.size() - 1);
    }
}
