/*
 * Client-to-server payload that names a player build project by UUID; the composite codec writes
 * the id with the standard UUID codec, and decode rebuilds the record from it.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: toggles the opacity of the player build project with the
 * given id.
 */
public record TogglePlayerBuildOpacityC2S(UUID projectId)
        implements CustomPacketPayload {

    public static final Type<TogglePlayerBuildOpacityC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers",
                    "toggle_player_build_opacity"));

    /**
     * The UUID is the only field, so the wire form is just the UUID codec's bytes, and the
     * accessor and constructor pair map straight onto it.
     */
    public static final StreamCodec<ByteBuf, TogglePlayerBuildOpacityC2S> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, TogglePlayerBuildOpacityC2S::projectId,
                    TogglePlayerBuildOpacityC2S::new);

    @Override
    public Type<TogglePlayerBuildOpacityC2S> type() {
        return TYPE;
    }
}
