// Working replacement for the WsManager library: one WebSocket on OkHttp that reports its events
// to a WsStatusListener and, when asked, connects again after a failure.
package com.rabtman.wsmanager;

import android.content.Context;

import com.rabtman.wsmanager.listener.WsStatusListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WsManager {
    /** The wait before the n-th reconnect is n times this, up to ten times. */
    private static final long RECONNECT_INTERVAL_MS = 1000;

    private final String wsUrl;
    private final boolean needReconnect;
    private final OkHttpClient client;
    private final ScheduledExecutorService reconnectTimer = Executors.newSingleThreadScheduledExecutor();
    private WsStatusListener wsStatusListener;
    private WebSocket webSocket;
    private volatile boolean connected;
    private volatile boolean stopped;
    private int reconnectCount;

    private WsManager(Builder builder) {
        wsUrl = builder.wsUrl;
        needReconnect = builder.needReconnect;
        client = builder.client != null ? builder.client : new OkHttpClient();
    }

    public void setWsStatusListener(WsStatusListener wsStatusListener) {
        this.wsStatusListener = wsStatusListener;
    }

    public synchronized void startConnect() {
        stopped = false;
        webSocket = client.newWebSocket(new Request.Builder().url(wsUrl).build(), socketListener);
    }

    public synchronized void stopConnect() {
        stopped = true;
        reconnectTimer.shutdownNow();
        if (webSocket != null) {
            if (!webSocket.close(1000, "normal close")) {
                webSocket.cancel();
            }
            webSocket = null;
        }
        connected = false;
    }

    public boolean isWsConnected() {
        return connected;
    }

    /** True when the message was queued on a connected socket. */
    public boolean sendMessage(String message) {
        WebSocket socket = webSocket;
        return connected && socket != null && socket.send(message);
    }

    public boolean sendMessage(ByteString bytes) {
        WebSocket socket = webSocket;
        return connected && socket != null && bytes != null && socket.send(bytes);
    }

    private synchronized void reconnect() {
        if (!needReconnect || stopped) {
            return;
        }
        reconnectCount++;
        reconnectTimer.schedule(() -> {
            if (!stopped) {
                if (wsStatusListener != null) {
                    wsStatusListener.onReconnect();
                }
                startConnect();
            }
        }, Math.min(reconnectCount, 10) * RECONNECT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            connected = true;
            reconnectCount = 0;
            if (wsStatusListener != null) {
                wsStatusListener.onOpen(response);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (wsStatusListener != null) {
                wsStatusListener.onMessage(text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (wsStatusListener != null) {
                wsStatusListener.onMessage(bytes);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            connected = false;
            if (wsStatusListener != null) {
                wsStatusListener.onClosing(code, reason);
            }
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            connected = false;
            if (wsStatusListener != null) {
                wsStatusListener.onClosed(code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            connected = false;
            if (wsStatusListener != null) {
                wsStatusListener.onFailure(t, response);
            }
            reconnect();
        }
    };

    public static final class Builder {
        private String wsUrl;
        private boolean needReconnect = true;
        private OkHttpClient client;

        /**
         * The context argument is ignored in this stub, so reconnect attempts go ahead whatever
         * the network state, unlike the WsManager library, which keeps the context to check
         * whether the device has a network connection before it reconnects.
         */
        public Builder(Context context) {
        }

        public Builder wsUrl(String wsUrl) {
            this.wsUrl = wsUrl;
            return this;
        }

        public Builder needReconnect(boolean needReconnect) {
            this.needReconnect = needReconnect;
            return this;
        }

        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public WsManager build() {
            return new WsManager(this);
        }
    }
}
