/*
 * Holds an app and a backend client; the LumaApp constructor builds a BackendClient from the
 * application and its secrets.
 */
package com.tellanex.english;

public final class WordbookDownloads {
    public final Object app;
    public final Object client;

    public WordbookDownloads(Object app, Object client) {
        this.app = app;
        this.client = client;
    }

    public WordbookDownloads(LumaApp application) {
        BackendClient client = new BackendClient(application, application.secrets);
        this.app = application;
        this.client = client;
    }
}
