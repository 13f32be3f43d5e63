package com.tellanex.english;

import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * Button handler that starts the download of the captured book. The flag decides whether the book
 * opens once it is saved.
 */
public final class WordbookUi$$ExternalSyntheticLambda18 implements DialogInterface.OnClickListener {
    public final /* synthetic */ WordbookUi f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ boolean f$2;

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda18(WordbookUi wordbookUi, JSONObject jSONObject, boolean z) {
        this.f$0 = wordbookUi;
        this.f$1 = jSONObject;
        this.f$2 = z;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0.download(this.f$1, this.f$2);
    }
}
