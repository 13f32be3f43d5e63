/*
 * Shared OkHttp client with short connect, read, write and call timeouts, and no redirects or
 * connection retries.
 */
package com.tellanex.english;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class DefaultTranslation {
	private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
			.connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS)
			.followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build();
}
