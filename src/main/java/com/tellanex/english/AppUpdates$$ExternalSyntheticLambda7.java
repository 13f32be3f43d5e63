package com.tellanex.english;

import android.content.DialogInterface;

public final class AppUpdates$$ExternalSyntheticLambda7 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AppUpdates f$0;
    public final /* synthetic */ MainActivity f$1;
    public final /* synthetic */ AppRelease f$2;

    public /* synthetic */ AppUpdates$$ExternalSyntheticLambda7(AppUpdates appUpdates, MainActivity mainActivity, AppRelease appRelease, int i) {
        this.$r8$classId = i;
        this.f$0 = appUpdates;
        this.f$1 = mainActivity;
        this.f$2 = appRelease;
    }

    @Override
    public final void onClick(DialogInterface p, int w) {
        // Both ids start a download with no replacement fingerprint.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.download(this.f$1, this.f$2, null);
                return;
            default:
                this.f$0.download(this.f$1, this.f$2, null);
                return;
        }
    }
}
