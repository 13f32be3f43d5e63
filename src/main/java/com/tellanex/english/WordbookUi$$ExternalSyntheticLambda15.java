package com.tellanex.english;

import java.util.function.IntConsumer;

/**
 * Called from the worker thread. Each value is posted to the main thread before any view is
 * touched.
 */
public final class WordbookUi$$ExternalSyntheticLambda15 implements IntConsumer {
    public final /* synthetic */ WordbookUi f$0;

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda15(WordbookUi wordbookUi) {
        this.f$0 = wordbookUi;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        WordbookUi wordbookUi = this.f$0;
        wordbookUi.a.handler.post(new WordbookUi$$ExternalSyntheticLambda19(wordbookUi, i));
    }
}
