// Stand-in for DataFixerUpper's Codec: only what this mod calls; the game itself is not served here.
package com.mojang.serialization;

import java.util.function.Function;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Codec<String> STRING = of(StringTag::valueOf, Tag::getAsString);
    /**
     * A tag that is not numeric throws ClassCastException here, where the library's int codec
     * returns an error result instead.
     */
    Codec<Integer> INT = of(IntTag::valueOf, tag -> ((NumericTag) tag).getAsInt());

    Tag encodeTag(A value);

    A decodeTag(Tag tag);

    static <A> Codec<A> of(Function<A, Tag> encoder, Function<Tag, A> decoder) {
        return new Codec<>() {
            @Override
            public Tag encodeTag(A value) { return encoder.apply(value); }

            @Override
            public A decodeTag(Tag tag) { return decoder.apply(tag); }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(value -> self.encodeTag(from.apply(value)), tag -> to.apply(self.decodeTag(tag)));
    }
}
