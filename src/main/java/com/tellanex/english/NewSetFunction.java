package com.tellanex.english;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.function.Function;

public final class NewSetFunction implements Function {
    public final int kind;

    public NewSetFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object key) {
        // Kind 0 yields an unordered HashSet and any other kind a LinkedHashSet that keeps insertion
        // order. The key argument is ignored.
        switch (this.kind) {
            case 0:
                return new HashSet();
            default:
                return new LinkedHashSet();
        }
    }
}
