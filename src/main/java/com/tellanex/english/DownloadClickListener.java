/*
 * Dialog button that starts the update download of one release from the given activity, whichever
 * button was clicked.
 */
package com.tellanex.english;

import android.content.DialogInterface;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
    /**
     * Kind does not change the behaviour: kind 0 and every other value make the same download
     * call.
     */
    public final int kind;
    public final AppUpdates updates;
    public final MainActivity activity;
    public final AppRelease release;

    public DownloadClickListener(AppUpdates updates, MainActivity activity, AppRelease release, int kind) {
        this.kind = kind;
        this.updates = updates;
        this.activity = activity;
        this.release = release;
    }

    @Override
    public final void onClick(DialogInterface p, int w) {
        // Both ids start a download with no replacement fingerprint.
        switch (this.kind) {
            case 0:
                this.updates.download(this.activity, this.release, null);
                return;
            default:
                this.updates.download(this.activity, this.release, null);
                return;
        }
    }
}
