/*
 * Sends a sorter index from client to server as one VarInt and hands each decoded message to a new
 * AutoSorterToggleC2SHandler. The codec itself does no range check.
 */
package com.fenravan.iv.net.c2s.autosorter;

import com.fenravan.iv.net.handler.AutoSorterToggleC2SHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client toggles a sorter at given index. */
public record AutoSorterToggleC2S(int id) implements CustomPacketPayload {

    public static final Type<AutoSorterToggleC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "autosorter_toggle"));

    /**
     * TYPE's path must differ from the other autosorter payloads' paths, because the type id is
     * how the receiver picks which codec decodes the bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AutoSorterToggleC2S> STREAM_CODEC =
            StreamCodec.of((buf, p) -> buf.writeVarInt(p.id()), (buf) -> new AutoSorterToggleC2S(buf.readVarInt()));

    @Override public Type<AutoSorterToggleC2S> type() { return TYPE; }

    public static void handle(AutoSorterToggleC2S msg, IPayloadContext ctx) {
        new AutoSorterToggleC2SHandler().handle(msg, ctx);
    }
}
