// Stand-in for DataFixerUpper's MapCodec: only what this mod calls; the game itself is not served here.
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public A decode() { return value.get(); }
        };
    }

    public abstract A decode();
}
