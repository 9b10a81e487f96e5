/*
 * Sends the client a question from a rental citizen, together with a list of option labels and a
 * list of answers, for the entity with the given id.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RentalCitizenPromptS2C(
        int citizenEntityId,
        String question,
        List<String> labels,
        List<String> answers
) implements CustomPacketPayload {

    public static final Type<RentalCitizenPromptS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rental_citizen_prompt"));

    public static final int MAX_OPTIONS = 6;

    /**
     * The question is capped at 256 characters, each label at 64, each answer at 32, and each list
     * at six entries. The two lists are encoded separately, and their sizes are not checked
     * against each other.
     */
    public static final StreamCodec<ByteBuf, RentalCitizenPromptS2C> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            RentalCitizenPromptS2C::citizenEntityId,
            ByteBufCodecs.stringUtf8(256),
            RentalCitizenPromptS2C::question,
            ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(MAX_OPTIONS)),
            RentalCitizenPromptS2C::labels,
            ByteBufCodecs.stringUtf8(32).apply(ByteBufCodecs.list(MAX_OPTIONS)),
            RentalCitizenPromptS2C::answers,
            RentalCitizenPromptS2C::new
    );

    @Override
    public Type<RentalCitizenPromptS2C> type() {
        return TYPE;
    }
}
