/*
 * Builds authenticated requests against a backend base URL taken from settings and runs them
 * through one shared OkHttp client, turning HTTP failures into IOExceptions with user-facing
 * messages. request() validates the base URL once, pins it and the logged-in user to this client,
 * and attaches a bearer token. exchange() runs the call, refreshes the token once on a 401,
 * rechecks the pinned owner and reads the body under a byte limit. cancel() marks the client
 * cancelled and aborts the calls tracked in calls, and check() then stops reads. The AI,
 * task-polling, download and delete helpers all go through request() and then exchange().
 */
package com.tellanex.english;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendClient {
	/**
	 * Carries the message built by status() for a non-2xx reply; as an IOException it travels
	 * through the same throws clauses as network errors.
	 */
	public static final class HttpStatus extends IOException {
		public HttpStatus(String message) {
			super(message);
		}
	}

	/**
	 * Shared by every instance through the constructor, so the interceptor and connection pool are
	 * common to all backend clients.
	 */
	public static final OkHttpClient HTTP;

	static {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Adds the version code and channel headers to every request; a 426 reply posts an update
		// check to the main handler when AppUpdates has an instance, and the response is still
		// returned so exchange() maps 426 through status().
		builder.addInterceptor(chain -> {
			Request.Builder next = chain.request().newBuilder();
			next.header("X-Echo-Version-Code", Integer.toString(140));
			next.header("X-Echo-Channel", "public");
			Response response = chain.proceed(next.build());
			if (response.code() == 426) {
				AppUpdates updates = AppUpdates.instance;
				if (updates != null) updates.app.main.post(updates::check);
			}
			return response;
		});
		// The 60-second call timeout caps the whole call, body transfer included, even where the
		// 15/45-second per-phase limits would allow more.
		builder.connectTimeout(15, TimeUnit.SECONDS);
		builder.readTimeout(45, TimeUnit.SECONDS);
		builder.writeTimeout(45, TimeUnit.SECONDS);
		builder.callTimeout(60, TimeUnit.SECONDS);
		// Redirects are not followed, so a 3xx reply reaches exchange() and fails through
		// status(); connection failures are reported rather than retried.
		builder.followRedirects(false);
		builder.followSslRedirects(false);
		builder.retryOnConnectionFailure(false);
		HTTP = builder.build();
	}

	public final Secrets settings;
	public final AuthManager auth;
	public final OkHttpClient http;
	/**
	 * Calls running in exchange(); synchronized because cancel() iterates it from another thread
	 * while exchange() adds and removes entries.
	 */
	public final Set<Call> calls = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Validated on the first request() and kept for this client's lifetime; checkOwner() fails if
	 * the AuthManager base later differs.
	 */
	public String resolvedBase;
	/**
	 * User bound by the first successful checkOwner(); later calls made for a different user fail.
	 */
	public String owner;
	/**
	 * Set by cancel() and never reset here, so a cancelled client refuses every further exchange.
	 */
	public volatile boolean cancelled;

	public BackendClient(Context context, Secrets settings) {
		this.settings = settings;
		this.http = HTTP;
		// Requires the application context to be a LumaApp, whose AuthManager supplies tokens, the
		// base and the session.
		auth = ((LumaApp) context.getApplicationContext()).auth;
		// Opens the legacy task preferences; the result is not used.
		context.getSharedPreferences("backend_tasks_v1", Context.MODE_PRIVATE);
	}

	public final void cancel() {
		cancelled = true;
		synchronized (calls) {
			// Cancel every active call.
			for (Call call : calls) call.cancel();
		}
	}

	public final void check() throws InterruptedIOException {
		if (cancelled || Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("已取消");
		}
	}

	/**
	 * Codes without their own case, such as 500 or a 3xx redirect, get the generic message with
	 * the number appended.
	 */
	public static HttpStatus status(int code) {
		String message;
		if (code == 400) {
			message = "请求内容不符合服务要求，请检查后重试。";
		} else if (code == 401) {
			message = "请先登录，再使用这项云端功能。";
		} else if (code == 404) {
			message = "任务或文件已失效，请重试。";
		} else if (code == 403) {
			message = "账号暂不可用，请联系管理员。";
		} else if (code == 426) {
			message = "请在设置中更新 易扣每日英语 后，再使用云端功能。";
		} else if (code == 429) {
			message = "当前任务较多，请稍后重试。";
		} else {
			message = "后端服务暂时不可用（" + code + "），请稍后重试。";
		}
		return new HttpStatus(message);
	}

	/**
	 * Accepts only an https URI with a host and no user info, query, fragment or path other than a
	 * single slash; surrounding spaces and trailing slashes are removed, and a malformed string
	 * throws URISyntaxException.
	 */
	public static String validateUrl(String raw) throws IOException, URISyntaxException {
		URI uri = new URI(raw.trim());
		if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
				|| uri.getQuery() != null || uri.getFragment() != null) {
			throw new IOException("请填写 HTTPS 服务地址。");
		}
		String path = uri.getPath();
		if (path != null && !path.isEmpty() && !path.equals("/")) {
			throw new IOException("服务地址不要包含路径。");
		}
		// Strip trailing slashes from the ASCII form.
		return uri.toASCIIString().replaceAll("/+$", "");
	}

	/**
	 * Synchronized with request(), so the pinned base and owner are read and set as one step.
	 */
	public final synchronized void checkOwner() throws IOException, URISyntaxException {
		if (resolvedBase != null && !resolvedBase.equals(auth.base())) {
			throw new IOException("服务地址已更改，请重新执行这项操作。");
		}
		// Work started for one base URL and account must not continue after
		// either of them has been switched.
		AuthManager.Session session = auth.session;
		// A logged-out session yields an empty user, which throws AuthManager.Required before any
		// owner comparison.
		String currentUser = auth.loggedIn() ? session.user : "";
		if (currentUser.isEmpty()) throw new AuthManager.Required();
		if (owner != null && !owner.equals(currentUser)) {
			throw new IOException("账号已切换，请重新执行这项操作。");
		}
		// The first caller pins the owner; later calls only confirm it.
		owner = currentUser;
	}

	/**
	 * Returns a builder holding the base URL plus path and a bearer token; callers add the method
	 * and body.
	 */
	public final Request.Builder request(String path) throws IOException, URISyntaxException,
			InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		String base;
		synchronized (this) {
			// Resolved only once, so a later change to the backendUrl setting does not affect this
			// client.
			if (resolvedBase == null) {
				String raw = settings.get("backendUrl", "");
				if (raw.isEmpty()) throw new IOException("请先在设置中连接 易扣每日英语 服务。");
				resolvedBase = validateUrl(raw);
			}
			base = resolvedBase;
		}
		var request = new Request.Builder().url(base + path);
		String owner;
		// checkOwner() runs before and after fetching the token, so a token fetched across an
		// account switch is not attached.
		synchronized (this) {
			checkOwner();
			owner = auth.token();
			checkOwner();
		}
		request.header("Authorization", "Bearer " + owner);
		return request;
	}

	public final byte[] exchange(Request request, boolean retry) throws IOException, URISyntaxException,
			InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		return exchange(request, retry, 3_000_000);
	}

	/** As exchange(request, retry), with the body limited to limit bytes. */
	public final byte[] exchange(Request request, boolean retry, int limit) throws IOException, URISyntaxException,
			InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		String path = request.url().encodedPath();
		if (path.startsWith("/v1/jobs") || path.contains("realtime")) {
			// Job and realtime endpoints are not offered by this version.
			throw new IOException("当前版本不提供这项服务。");
		}
		// Fails fast when already cancelled, before any call is created.
		check();
		Call call = http.newCall(request);
		// Registered so cancel() can abort it; the finally block removes it whatever the outcome.
		calls.add(call);
		try (Response response = call.execute()) {
			int code = response.code();
			String authorization = request.header("Authorization");
			// Only authenticated requests get refresh handling; a 401 without Authorization falls
			// through to status().
			if (code == 401 && authorization != null) {
				// On the repeated request a second 401 clears the session and asks for login, so a
				// refresh happens at most once per exchange.
				if (!retry) {
					checkOwner();
					auth.clear();
					throw new AuthManager.Required();
				}
				checkOwner();
				// Drops the 7-character "Bearer " prefix to pass the rejected token to refresh().
				String failed = authorization.substring(7);
				response.close();
				String newToken = auth.refresh(failed);
				checkOwner();
				Request repeat = request.newBuilder().header("Authorization", "Bearer " + newToken).build();
				// Repeats with retry false and the same limit, recursing at most one level.
				return exchange(repeat, false, limit);
			}
			// Rechecks after the reply so a response that arrived after a base or account switch
			// is discarded.
			if (authorization != null) checkOwner();
			if (code < 200 || code >= 300) throw status(code);
			ResponseBody body = response.body();
			if (body == null) throw new IOException("服务没有返回内容。");
			try (InputStream input = body.byteStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1) {
					// Cancellation is also checked between chunks, so a long body stops within one
					// 8 KB read.
					check();
					// The limit is checked before writing. A body of up to limit bytes (3,000,000 for
					// JSON) is accepted; one byte more throws.
					if (output.size() + count > limit) throw new IOException("服务返回内容过大。");
					output.write(buffer, 0, count);
				}
				return output.toByteArray();
			}
		} finally {
			calls.remove(call);
		}
	}

	/**
	 * Serializes any object through toString(), such as a JSONObject, as a UTF-8 JSON body.
	 */
	public static RequestBody body(Object json) {
		return RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));
	}

	/**
	 * True only when the stored backendUrl passes validateUrl(); an empty or malformed value gives
	 * false.
	 */
	public static boolean configured(Secrets settings) {
		try {
			validateUrl(settings.get("backendUrl", ""));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses the reply as UTF-8 JSON under the default 3,000,000-byte limit with one token refresh
	 * allowed.
	 */
	public final JSONObject json(Request request) throws Exception {
		return new JSONObject(new String(exchange(request, true), StandardCharsets.UTF_8));
	}

	/** POST /v1/ai/{purpose}: the reply body as text. */
	public final String result(String purpose, Object input) throws Exception {
		return new String(exchange(request("/v1/ai/" + purpose).post(body(input)).build(), true), StandardCharsets.UTF_8);
	}

	/** The same call for a file reply, read up to maxBytes. */
	public final byte[] file(String purpose, JSONObject input, int maxBytes, CloudClient.Progress progress) throws Exception {
		return exchange(request("/v1/ai/" + purpose).post(body(input)).build(), true, maxBytes);
	}

	/**
	 * Hashes purpose and input joined by a newline, so the same pair always maps to the same path,
	 * letting await() rejoin a task and complete() delete it.
	 */
	static String task(String purpose, JSONObject input) throws Exception {
		return "/v1/tasks/" + CloudClient.hash(purpose + "\n" + input);
	}

	/** Starts (or rejoins) the task for this purpose and input and polls it once a second until done. */
	public final JSONObject await(String purpose, JSONObject input, CloudClient.Progress progress) throws Exception {
		String path = task(purpose, input);
		// PUT creates or rejoins the task; later polls use GET on the same path.
		JSONObject job = json(request(path).put(body(new JSONObject().put("purpose", purpose).put("input", input))).build());
		// Any status other than done or failed sleeps a second and polls again; a missing status
		// key throws JSONException.
		while (!job.getString("status").equals("done")) {
			if (job.getString("status").equals("failed")) throw new IOException(job.optString("error", null));
			// Progress is reported only when the reply carries a non-empty progress string.
			if (progress != null && !job.optString("progress").isEmpty()) progress.update(job.optString("progress"));
			Thread.sleep(1000);
			job = json(request(path).get().build());
		}
		return job;
	}

	public final byte[] download(JSONObject job, int maxBytes) throws Exception {
		// Uses the id field from the task JSON, not the hashed path, and caps the file at
		// maxBytes.
		return exchange(request("/v1/tasks/" + job.getString("id") + "/file").get().build(), true, maxBytes);
	}

	public final void complete(String purpose, JSONObject input) throws Exception {
		// Deletes the task under the same hashed path as await(); the reply body is discarded.
		exchange(request(task(purpose, input)).delete().build(), true);
	}
}
