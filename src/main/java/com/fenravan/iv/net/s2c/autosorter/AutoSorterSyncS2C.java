/*
 * Sends one auto sorter's id, on/off flag and warehouse value to the client, where they go to the
 * sorter screen's sync handler. The encoding is hand-written, so the write and read lambdas must
 * keep the same field order: a varint id, a boolean, then a fixed eight-byte long.
 */
package com.fenravan.iv.net.s2c.autosorter;

import com.fenravan.iv.client.screen.AutoSorterScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.LoggerFactory;

public record AutoSorterSyncS2C(int id, boolean enabled, long warehouse) implements CustomPacketPayload {
    public static final Type<AutoSorterSyncS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "autosorter_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AutoSorterSyncS2C> STREAM_CODEC = StreamCodec.of(
        (buf, v) -> {
            buf.writeVarInt(v.id());
            buf.writeBoolean(v.enabled());
            // The warehouse value uses a fixed eight-byte long rather than a varint, so the reader
            // has to use readLong to stay aligned.
            buf.writeLong(v.warehouse());
        },
        buf -> new AutoSorterSyncS2C(buf.readVarInt(), buf.readBoolean(), buf.readLong())
    );

    @Override
    public Type<AutoSorterSyncS2C> type() { return TYPE; }

    public static void handle(final AutoSorterSyncS2C msg, final IPayloadContext ctx) {
        // Payload handlers may run off the main client thread, so enqueueWork moves the screen
        // update onto it. Any exception is caught inside the queued task and logged together with
        // the sorter id.
        ctx.enqueueWork(() -> {
            try {
                AutoSorterScreen.handleSyncClient(msg.id(), msg.enabled(), msg.warehouse());
            } catch (Throwable t) {
                LoggerFactory.getLogger("AutoSorterSync").error(
                    "Error handling autosorter sync packet (id={}): {}", msg.id(), t.getMessage(), t);
            }
        });
    }
}
