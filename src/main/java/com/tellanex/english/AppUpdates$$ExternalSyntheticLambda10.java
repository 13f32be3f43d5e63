package com.tellanex.english;

import android.content.DialogInterface;

import okhttp3.Call;

/**
 * Cancel listener for the download dialog. It marks the download cancelled and aborts any call in
 * flight.
 */
public final class AppUpdates$$ExternalSyntheticLambda10 implements DialogInterface.OnCancelListener {
    public final /* synthetic */ AppUpdates f$0;

    public /* synthetic */ AppUpdates$$ExternalSyntheticLambda10(AppUpdates appUpdates) {
        this.f$0 = appUpdates;
    }

    @Override
    public final void onCancel(DialogInterface p) {
        // The flag comes first, so the worker stops even if the call has not been created yet.
        this.f$0.cancelled = true;
        Call call = this.f$0.downloadCall;
        if (call != null) call.cancel();
    }
}
