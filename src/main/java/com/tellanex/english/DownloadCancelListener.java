/*
 * Cancel listener for the download dialog: it marks the download cancelled and aborts the
 * in-flight call, as the handlers inside AppUpdates.download do.
 */
package com.tellanex.english;

import android.content.DialogInterface;

import okhttp3.Call;

public final class DownloadCancelListener implements DialogInterface.OnCancelListener {
    public final AppUpdates updates;

    public DownloadCancelListener(AppUpdates updates) {
        this.updates = updates;
    }

    @Override
    public final void onCancel(DialogInterface p) {
        this.updates.cancelled = true;
        Call call = this.updates.downloadCall;
        if (call != null) call.cancel();
    }
}
