package com.tellanex.english;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.function.Function;

public final /* synthetic */ class DictionaryDisplay$$ExternalSyntheticLambda0 implements Function {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ DictionaryDisplay$$ExternalSyntheticLambda0(int i) {
        this.$r8$classId = i;
    }

    @Override // java.util.function.Function
    public final Object apply(Object key) {
        // Id 0 yields an unordered HashSet and any other id a LinkedHashSet that keeps insertion
        // order. The key argument is ignored.
        switch (this.$r8$classId) {
            case 0:
                return new HashSet();
            default:
                return new LinkedHashSet();
        }
    }
}
