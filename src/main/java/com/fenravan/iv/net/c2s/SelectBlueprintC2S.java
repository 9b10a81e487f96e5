/*
 * Tells the server which blueprint and level a citizen should use, along with names for wall, trim
 * and foundation materials. The codec writes six fields in record order: the id, the blueprint id
 * up to 512 characters, the level, then three material names of up to 64 characters each.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SelectBlueprintC2S(int citizenId, String blueprintId, int level, String wallMaterial, String trimMaterial, String foundationMaterial) implements CustomPacketPayload {
    
    // Uses the default oak/oak/cobblestone materials
    public SelectBlueprintC2S(int citizenId, String blueprintId, int level) {
        // Every packet on the wire carries all six fields, so these defaults are encoded just like
        // explicitly chosen names.
        this(citizenId, blueprintId, level, "oak", "oak", "cobblestone");
    }

    public static final Type<SelectBlueprintC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "select_blueprint_c2s")
    );

    /**
     * The field order here defines the wire format. The decoder passes values to the canonical
     * constructor in this order, so it must match the record components.
     */
    public static final StreamCodec<ByteBuf, SelectBlueprintC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SelectBlueprintC2S::citizenId,
            ByteBufCodecs.stringUtf8(512), SelectBlueprintC2S::blueprintId,
            ByteBufCodecs.VAR_INT, SelectBlueprintC2S::level,
            ByteBufCodecs.stringUtf8(64), SelectBlueprintC2S::wallMaterial,
            ByteBufCodecs.stringUtf8(64), SelectBlueprintC2S::trimMaterial,
            ByteBufCodecs.stringUtf8(64), SelectBlueprintC2S::foundationMaterial,
            SelectBlueprintC2S::new
    );

    @Override
    public Type<SelectBlueprintC2S> type() {
        return TYPE;
    }
}
