/*
 * Robolectric tests that drive the websockt_tool module through ModuleHost against an OkHttp
 * MockWebServer that upgrades requests to a WebSocket. The peer listener puts every frame the
 * module sends into serverGot and answers close frames. This lets the tests check text and bytes
 * in both directions, the 1 and 0 status values, reconnection after a failed handshake, and that
 * an activity destroy drops the connection.
 */
package com.example.websockt_tool;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.ByteString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vip.qiaoyun.v5.app.ModuleHost;
import vip.qiaoyun.v5.app.ModuleHost.Callback;

@RunWith(RobolectricTestRunner.class)
public class ToolSdkTest {
    private final ModuleHost host = new ModuleHost();
    private final MockWebServer server = new MockWebServer();
    /**
     * This queue is filled on OkHttp's threads and polled with a five-second timeout on the test
     * thread. Each assertion therefore waits for delivery instead of racing it.
     */
    private final BlockingQueue<Object> serverGot = new LinkedBlockingQueue<>();
    /**
     * This field is set only in onOpen, so the test uses it only after the state callback has
     * reported onOpen.
     */
    private WebSocket peer;

    private final WebSocketListener peerListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            peer = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            serverGot.add(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            serverGot.add(bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answering a close frame with the same code and reason completes the close handshake
            // from the server side.
            webSocket.close(code, reason);
        }
    };

    @After
    public void tearDown() throws Exception {
        // The destroy runs before the server shuts down, so the module lets go of its socket while
        // the peer is still there.
        host.instance.onActivityDestroy();
        server.shutdown();
    }

    private Callback connect(String options) throws Exception {
        host.call("websockt_tool", "initWS", JSONObject.parseObject(options).fluentPut("url", server.url("/ws").toString()));
        Callback state = new Callback();
        host.call("websockt_tool", "connect", state);
        return state;
    }

    private static String type(Object event) {
        return ((JSONObject) event).getString("type");
    }

    /**
     * The answer is flattened to "code msg" text, so one assertion covers both fields. Code 1
     * means sent and code 0 means not connected.
     */
    private String send(String method, String payload) throws Exception {
        Callback result = new Callback();
        host.call("websockt_tool", method, payload, result);
        JSONObject answer = (JSONObject) result.next();
        return answer.getInteger("code") + " " + answer.getString("msg");
    }

    @Test
    public void textAndBytesGoBothWaysUntilClosed() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(peerListener));
        Callback texts = new Callback();
        Callback bytes = new Callback();
        host.call("websockt_tool", "onSocketMessage", texts);
        host.call("websockt_tool", "onSocketByte", bytes);
        Callback state = connect("{pingInterval:0}");
        assertEquals("onOpen", type(state.next()));
        assertEquals(1, host.call("websockt_tool", "getCurrentStatus"));

        assertEquals("1 发送成功", send("sendMessage", "hello"));
        assertEquals("hello", serverGot.poll(5, TimeUnit.SECONDS));
        assertEquals("1 发送成功", send("sendByteString", ByteString.encodeUtf8("abc").base64()));
        assertEquals(ByteString.encodeUtf8("abc"), serverGot.poll(5, TimeUnit.SECONDS));
        // This send goes without a callback, and the bytes still have to reach the peer.
        host.call("websockt_tool", "sendByteString", ByteString.encodeUtf8("xyz").base64());
        assertEquals(ByteString.encodeUtf8("xyz"), serverGot.poll(5, TimeUnit.SECONDS));

        peer.send("from server");
        assertEquals("from server", texts.next());
        peer.send(ByteString.of((byte) 1, (byte) 2));
        // Bytes from the server reach the onSocketByte callback as base64. The bytes 01 02 become
        // "AQI=".
        assertEquals(ByteString.of((byte) 1, (byte) 2).base64(), bytes.next());

        // A second connect on the live socket answers onOpen at once, without a new socket.
        Callback again = new Callback();
        host.call("websockt_tool", "connect", again);
        assertEquals("onOpen", type(again.next()));
        // One request in total shows that the second connect did not open a new handshake.
        assertEquals(1, server.getRequestCount());

        host.call("websockt_tool", "closeWS");
        // After closeWS the status drops to 0, and both send methods answer code 0 instead of
        // writing.
        assertEquals(0, host.call("websockt_tool", "getCurrentStatus"));
        assertEquals("0 请先连接服务器", send("sendMessage", "late"));
        assertEquals("0 请先连接服务器", send("sendByteString", "AAAA"));
    }

    @Test
    public void connectBeforeInitToasts() throws Exception {
        host.call("websockt_tool", "connect", new Callback());
        assertEquals("需先初始化", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSocketReconnectsUntilDestroyed() throws Exception {
        // The queue order drives the event order. The first response drops the connection before
        // the upgrade, so onFailure and then onReconnect are expected, and the second response
        // upgrades, so onOpen follows.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().withWebSocketUpgrade(peerListener));
        // initWS also takes options without pingInterval.
        Callback state = connect("{}");
        assertEquals("onFailure", type(state.next()));
        assertEquals("onReconnect", type(state.next()));
        assertEquals("onOpen", type(state.next()));
        assertEquals(1, host.call("websockt_tool", "getCurrentStatus"));

        // The module instance is taken before the destroy so its status can still be read
        // afterwards.
        ToolSdk module = (ToolSdk) host.instance.getModule("websockt_tool");
        host.instance.onActivityDestroy();
        assertEquals(0, module.getCurrentStatus());
    }
}
