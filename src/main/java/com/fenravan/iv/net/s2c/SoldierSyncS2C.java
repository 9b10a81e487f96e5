/*
 * Carries a soldier's command state to the client: entity id, whether it is under command, a
 * formation index, a follow flag and a behavior index. The codec writes these in record order,
 * with ints as VarInts and flags as booleans. handle runs on the main thread. It finds the entity
 * in the player's level and checks that it is a soldier whose menu the player currently has open.
 */
package com.fenravan.iv.net.s2c;

import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.inventory.SoldierMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SoldierSyncS2C(int entityId, boolean underCommand, int formationIdx, boolean isFollow, int behaviorIdx) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SoldierSyncS2C> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SoldierSyncS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public SoldierSyncS2C decode(RegistryFriendlyByteBuf buf) {
            // Arguments are read in the same order encode writes them. The booleans sit between
            // the VarInts, so swapping any read shifts every later field.
            return new SoldierSyncS2C(
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readVarInt()
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SoldierSyncS2C v) {
            buf.writeVarInt(v.entityId());
            buf.writeBoolean(v.underCommand());
            buf.writeVarInt(v.formationIdx());
            buf.writeBoolean(v.isFollow());
            buf.writeVarInt(v.behaviorIdx());
        }
    };

    @Override
    public CustomPacketPayload.Type<SoldierSyncS2C> type() {
        return TYPE;
    }

    public static void handle(SoldierSyncS2C payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            var player = context.player();
            // Drops the packet when there is no player or level to look the entity up in.
            if (player == null || player.level() == null) return;
            var entity = player.level().getEntity(payload.entityId());
            if (entity instanceof BaseSoldierEntity soldier) {
                var menu = player.containerMenu;
                // Matches only when the open menu is a SoldierMenu for this same entity id, so a
                // sync for another soldier is passed over.
                if (menu instanceof SoldierMenu sm && sm.entityId == payload.entityId()) {
                    // No client-side state is updated from this packet.
                }
            }
        });
    }
}
