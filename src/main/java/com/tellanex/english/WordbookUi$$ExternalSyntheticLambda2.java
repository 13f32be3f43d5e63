package com.tellanex.english;

import org.json.JSONObject;

/**
 * Deferred action on a catalog book. Id 0 downloads it and then opens it, 1 opens it, and any
 * other value downloads it without opening.
 */
public final class WordbookUi$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WordbookUi f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda2(WordbookUi wordbookUi, JSONObject jSONObject, int i) {
        this.$r8$classId = i;
        this.f$0 = wordbookUi;
        this.f$1 = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.$r8$classId;
        JSONObject jSONObject = this.f$1;
        WordbookUi wordbookUi = this.f$0;
        switch (i) {
            case 0:
                wordbookUi.download(jSONObject, true);
                break;
            case 1:
                wordbookUi.open(jSONObject);
                break;
            default:
                wordbookUi.download(jSONObject, false);
                break;
        }
    }
}
