/*
 * Opens a WebSocket to the lesson Q&A backend and relays its traffic to a Listener on the main
 * thread. connect() checks the key and endpoint, then registers callbacks that parse frames as
 * JSON and turn failures and closes into messages for the user. send() and sendAudio() write on
 * the caller's thread. close() sets the shared closed flag, which every posted callback rechecks,
 * and shuts down the HTTP client.
 */
package com.tellanex.english;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/** WebSocket client for the realtime lesson question-and-answer service. */
final class LessonQaClient implements LessonQaTransport {
  interface Listener { void opened(); void event(JSONObject event); void failed(String message); }
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A zero read timeout keeps an idle session open, while 20-second pings detect dead connections.
   */
  private final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS).pingInterval(20, TimeUnit.SECONDS)
    .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build();
  private WebSocket socket; private volatile boolean closed;

  LessonQaClient(Listener listener) { this.listener = listener; }

  @Override
  public void connect(String endpoint, String key) throws Exception {
    if (key.trim().length() < 32) throw new IOException("请先在设置中连接 Echo 服务。");
    if (!endpoint.startsWith("wss://") || !endpoint.endsWith("/v1/realtime"))
      throw new IOException("后端实时地址无效。");
    // HttpUrl only parses http and https, so the wss scheme is swapped before the request is
    // built.
    HttpUrl url = HttpUrl.parse(endpoint.replace("wss://", "https://"));
    Request request = AppUpdates.headers(new Request.Builder().url(url))
      .header("Authorization", "Bearer " + key.trim()).build();
    socket = http.newWebSocket(request, new WebSocketListener() {
      @Override public void onOpen(WebSocket ws, Response response) { main.post(() -> { if (!closed) listener.opened(); }); }
      @Override public void onMessage(WebSocket ws, String text) {
        if (closed) return;
        // Frames longer than 2,000,000 characters are reported as an error instead of being
        // parsed.
        if (text.length() > 2_000_000) { error("服务返回内容过大，练习已结束。"); return; }
        try { JSONObject event = new JSONObject(text); main.post(() -> { if (!closed) listener.event(event); }); }
        catch (Exception ignored) { error("实时服务返回格式不兼容，请检查接口配置。"); }
      }
      @Override public void onMessage(WebSocket ws, ByteString bytes) { onMessage(ws, bytes.utf8()); }
      @Override public void onFailure(WebSocket ws, Throwable ignored, Response response) {
        // With no HTTP response, such as a network error before any reply, the code is 0 and the
        // generic message is used.
        int code = response == null ? 0 : response.code();
        if (code == 426) AppUpdates.rejected();
        error(code == 426 ? "请在设置中更新 Echo 后，再开始口语练习。"
          : code == 401 ? "登录已失效，请重新登录后开始。"
          : code == 403 ? "账号或当前地区无权使用此服务。"
          : code == 429 ? "额度或请求频率受限，请检查账户后再试。"
          : code == 404 ? "实时接口或模型不可用，请检查服务地址和模型权限。"
          : "实时连接失败，请检查网络及接口配置后重试。");
      }
      // Any server-initiated close goes through failed(), and code 1008 gets its own message.
      @Override public void onClosing(WebSocket ws, int code, String reason) {
        error(code == 1008 ? "实时服务拒绝了会话，请检查后端配置或额度。" : "实时连接已结束，已有文字记录保留。");
      }
    });
  }

  /**
   * Each Listener callback is posted to the main thread and dropped if close() has run by then.
   */
  private void error(String message) { main.post(() -> { if (!closed) listener.failed(message); }); }

  @Override public void send(JSONObject event) throws IOException {
    // socket.send returns false once the socket is closing or its queue is full, and that is
    // reported as a lost connection.
    if (closed || socket == null || !socket.send(event.toString())) throw new IOException("连接已断开，请重新开始练习。");
  }

  @Override public void sendAudio(byte[] pcm) throws Exception {
    long deadline = SystemClock.elapsedRealtime() + 10_000;
    // Backpressure: while more than 512,000 bytes wait to be sent, recheck every 20 ms for up to
    // 10 seconds.
    while (!closed && socket != null && socket.queueSize() > 512_000) {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      if (SystemClock.elapsedRealtime() > deadline) throw new IOException("网络上传缓慢，请稍后重试。");
      Thread.sleep(20);
    }
    send(LessonQaProtocol.audioChunk(pcm));
  }

  @Override public void close() {
    closed = true;
    if (socket != null) socket.cancel();
    // After these calls the client's threads and connections are released, so this instance cannot
    // connect again.
    http.dispatcher().cancelAll(); http.connectionPool().evictAll();
    http.dispatcher().executorService().shutdown();
  }
}
