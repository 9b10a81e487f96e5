/*
 * Sends the soldiers tied to a barracks position to the client, where the barracks screen receives
 * them. The list goes out as a varint count followed by each soldier's UUID, name, fixed-width int
 * level and type string, and the reader rebuilds it in that same order. The handler runs the
 * screen call on the main client thread and logs any failure.
 */
package com.fenravan.iv.net.s2c.barracks;

import com.fenravan.iv.client.screen.BarracksScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.LoggerFactory;

public record BarracksSoldiersS2C(BlockPos pos, List<SoldierInfo> soldiers) implements CustomPacketPayload {
    public static final Type<BarracksSoldiersS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "barracks_soldiers"));
    
    /**
     * SoldierInfo has no codec of its own; its four fields are written and read by hand in the
     * codec below.
     */
    public record SoldierInfo(UUID id, String name, int level, String type) {}
    
    public static final StreamCodec<RegistryFriendlyByteBuf, BarracksSoldiersS2C> STREAM_CODEC = StreamCodec.of(
        (buf, v) -> {
            buf.writeBlockPos(v.pos());
            buf.writeVarInt(v.soldiers().size());
            for (SoldierInfo s : v.soldiers()) {
                buf.writeUUID(s.id());
                buf.writeUtf(s.name());
                // level uses writeInt, a fixed four bytes, unlike the varint count above, so the
                // reader must use readInt to stay aligned with the two strings around it.
                buf.writeInt(s.level());
                buf.writeUtf(s.type());
            }
        },
        buf -> {
            BlockPos pos = buf.readBlockPos();
            // The count read here sizes the list up front. With a count of zero the loop is
            // skipped and an empty list reaches the screen.
            int n = buf.readVarInt();
            List<SoldierInfo> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(new SoldierInfo(buf.readUUID(), buf.readUtf(), buf.readInt(), buf.readUtf()));
            }
            return new BarracksSoldiersS2C(pos, list);
        }
    );
    
    @Override public Type<BarracksSoldiersS2C> type() { return TYPE; }

    public static void handle(final BarracksSoldiersS2C msg, final IPayloadContext ctx) {
        // The screen update is queued onto the main client thread. Any throwable is caught and
        // logged so it does not escape the queued task.
        ctx.enqueueWork(() -> {
            try {
                BarracksScreen.receiveSoldiers(msg.pos(), msg.soldiers());
            } catch (Throwable t) {
                LoggerFactory.getLogger("BarracksSoldiersSync").error("Error handling barracks soldiers sync packet: {}", t.getMessage(), t);
            }
        });
    }
}
