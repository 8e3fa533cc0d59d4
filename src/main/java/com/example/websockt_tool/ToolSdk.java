/*
 * Bridges a WebSocket connection to uni-app JavaScript. JS first calls initWS to store the URL and
 * build an OkHttp client, then connect, which creates a WsManager on that client and attaches the
 * shared status listener. Text and binary frames go out through sendMessage and sendByteString,
 * and binary data crosses the bridge as base64 strings in both directions. Incoming frames and
 * connection events are pushed to callbacks that JS registers, kept alive so they fire repeatedly.
 * closeWS and destroy stop the manager and drop it, so the next connect builds a new one.
 */
package com.example.websockt_tool;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.rabtman.wsmanager.WsManager;
import com.rabtman.wsmanager.listener.WsStatusListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import okio.ByteString;

public class ToolSdk extends UniDestroyableModule {
    /**
     * The single live connection, null before connect and after closeWS or destroy; every send
     * method checks it before use.
     */
    private WsManager wsManager;
    /**
     * Built by initWS and passed to each new WsManager, so changed ping settings apply only to
     * managers created afterwards.
     */
    private OkHttpClient okHttpClient;
    /**
     * Stays null until initWS runs, and connect refuses to start without it.
     */
    private String url;
    /**
     * Each register call overwrites the previous callback, so only the latest one receives frames
     * or events.
     */
    private UniJSCallback callback;
    private UniJSCallback callByte;
    private UniJSCallback connectStateback;

    @Override
    public void destroy() {
        if (wsManager != null) {
            wsManager.stopConnect();
            wsManager = null;
        }

    }

    @UniJSMethod(uiThread = true)
    public void initWS(JSONObject options) {
        url = options.getString("url");
        // The value is in seconds; a missing "pingInterval" gives 0, which turns OkHttp pings off.
        int pingInterval = options.getIntValue("pingInterval");

        // Without initWS this client stays null and connect stops early because url is also null.
        okHttpClient = new OkHttpClient().newBuilder()
                .pingInterval(pingInterval, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    @UniJSMethod(uiThread = true)
    public void onSocketByte(UniJSCallback callByte) {
        this.callByte = callByte;
    }

    @UniJSMethod(uiThread = true)
    public void sendByteString(String bytes) {

        // Unlike the two-argument overload, this one skips the isWsConnected check and reports
        // nothing back to JS.
        if (bytes == null || wsManager == null) {
            return;
        }
        // The payload arrives base64-encoded from JS
        ByteString byteString = ByteString.decodeBase64(bytes);
        wsManager.sendMessage(byteString);
    }


    @UniJSMethod(uiThread = true)
    public void connect(UniJSCallback callback) {
        if (url == null) {
            Toast.makeText(mWXSDKInstance.getContext(), "需先初始化", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored before the already-connected check, so the new callback gets the immediate onOpen
        // and all later events.
        connectStateback = callback;
        if (wsManager != null) {
            // An existing connected manager is reused rather than reconnected, and JS still
            // receives an onOpen.
            if (wsManager.isWsConnected()) {
                if (connectStateback != null) {
                    JSONObject data = new JSONObject();
                    data.put("type", "onOpen");
                    connectStateback.invokeAndKeepAlive(data);
                }
                return;
            }
            // A manager that exists but is not connected is stopped and replaced, so two managers
            // never run at once.
            wsManager.stopConnect();
            wsManager = null;
        }

        // With needReconnect enabled, dropped connections are retried and each retry is reported
        // as onReconnect.
        wsManager = new WsManager.Builder(mWXSDKInstance.getContext())
                .wsUrl(url)
                .needReconnect(true)
                .client(okHttpClient)
                .build();
        // The listener is attached before startConnect so the first open or failure reaches the JS
        // callbacks.
        wsManager.setWsStatusListener(wsStatusListener);
        wsManager.startConnect();
    }

    @UniJSMethod(uiThread = true)
    public void closeWS() {
        if (wsManager != null) {
            wsManager.stopConnect();
            wsManager = null;
        }
    }


    // 1 when connected, otherwise 0
    @UniJSMethod(uiThread = false)
    public int getCurrentStatus() {
        if (wsManager != null && wsManager.isWsConnected()) {
            return 1;
        }
        return 0;
    }


    @UniJSMethod(uiThread = true)
    public void onSocketMessage(UniJSCallback callback) {
        this.callback = callback;
    }

    /**
     * Replies once with {code, msg}: code 1 when the manager accepted the frame, 0 when not
     * connected or the send returned false.
     */
    @UniJSMethod(uiThread = true)
    public void sendByteString(String bytes, UniJSCallback callback) {
        if (wsManager == null || !wsManager.isWsConnected()) {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "请先连接服务器");
                callback.invoke(data);
            }
            return;
        }
        ByteString byteString = ByteString.decodeBase64(bytes);
        boolean isSend = wsManager.sendMessage(byteString);
        if (callback != null) {
            if (isSend) {
                JSONObject data = new JSONObject();
                data.put("code", 1);
                data.put("msg", "发送成功");
                callback.invoke(data);
            } else {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "发送失败");
                callback.invoke(data);
            }
        }
    }


    /**
     * Same reply shape as the binary overload, but the string is sent as a text frame unchanged.
     */
    @UniJSMethod(uiThread = true)
    public void sendMessage(String message, UniJSCallback callback) {
        if (wsManager == null || !wsManager.isWsConnected()) {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "请先连接服务器");
                callback.invoke(data);
            }

            return;
        }
        boolean isSend = wsManager.sendMessage(message);
        if (callback != null) {
            if (isSend) {
                JSONObject data = new JSONObject();
                data.put("code", 1);
                data.put("msg", "发送成功");
                callback.invoke(data);
            } else {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "发送失败");
                callback.invoke(data);
            }
        }
    }


    /**
     * Each connection event is forwarded as {type: name} through invokeAndKeepAlive, and events
     * are dropped while no callback is registered.
     */
    private WsStatusListener wsStatusListener = new WsStatusListener() {

        @Override
        public void onOpen(Response response) {
            if (connectStateback != null) {
                JSONObject data = new JSONObject();
                data.put("type", "onOpen");
                connectStateback.invokeAndKeepAlive(data);
            }
        }

        @Override
        public void onMessage(String text) {
            if (callback != null) {
                callback.invokeAndKeepAlive(text);
            }

        }

        @Override
        public void onMessage(ByteString bytes) {

            if (callByte != null) {
                // Binary frames are re-encoded to base64, the same format sendByteString expects
                // from JS.
                callByte.invokeAndKeepAlive(bytes.base64());
            }
        }

        @Override
        public void onReconnect() {

            if (connectStateback != null) {
                JSONObject data = new JSONObject();
                data.put("type", "onReconnect");
                connectStateback.invokeAndKeepAlive(data);
            }
        }

        // The close code and reason are not passed on; JS sees only the event type.
        @Override
        public void onClosing(int code, String reason) {
            if (connectStateback != null) {
                JSONObject data = new JSONObject();
                data.put("type", "onClosing");
                connectStateback.invokeAndKeepAlive(data);
            }
        }

        @Override
        public void onClosed(int code, String reason) {
            if (connectStateback != null) {
                JSONObject data = new JSONObject();
                data.put("type", "onClosed");
                connectStateback.invokeAndKeepAlive(data);
            }
        }

        // The throwable and response are not forwarded, so JS cannot tell why the connection
        // failed.
        @Override
        public void onFailure(Throwable t, Response response) {

            if (connectStateback != null) {
                JSONObject data = new JSONObject();
                data.put("type", "onFailure");
                connectStateback.invokeAndKeepAlive(data);
            }
        }
    };
}
