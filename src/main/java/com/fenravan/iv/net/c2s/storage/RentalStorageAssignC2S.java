/*
 * Client-to-server payload that assigns a rented citizen to a storage position, or removes that
 * assignment. handle reuses the checks in RentalStorageRequestC2S. resolveOpened requires the
 * player's open menu to belong to the citizen named as "opened", and resolveTarget validates the
 * citizen being changed. The change goes into the world's SharedRentalStorageIndex under the
 * player's UUID. The map sync is marked dirty only when the index reports a change, and a fresh
 * snapshot is sent back so the client screen shows the server's state.
 */
package com.fenravan.iv.net.c2s.storage;

import com.fenravan.iv.citizen.SharedRentalStorageIndex;
import com.fenravan.iv.event.RentalStorageMapSync;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RentalStorageAssignC2S(int openedCitizenId, UUID openedCitizenUuid,
        int targetCitizenId, UUID targetCitizenUuid, BlockPos storagePos, boolean assign) implements CustomPacketPayload {

    public static final Type<RentalStorageAssignC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rental_storage_assign"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RentalStorageAssignC2S> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public RentalStorageAssignC2S decode(RegistryFriendlyByteBuf buf) {
                    // Decode reads the fields in the same order encode writes them: id, UUID, id,
                    // UUID, position, flag.
                    return new RentalStorageAssignC2S(buf.readVarInt(), buf.readUUID(),
                            buf.readVarInt(), buf.readUUID(), buf.readBlockPos(), buf.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RentalStorageAssignC2S msg) {
                    buf.writeVarInt(msg.openedCitizenId());
                    buf.writeUUID(msg.openedCitizenUuid());
                    buf.writeVarInt(msg.targetCitizenId());
                    buf.writeUUID(msg.targetCitizenUuid());
                    buf.writeBlockPos(msg.storagePos());
                    buf.writeBoolean(msg.assign());
                }
            };

    @Override
    public Type<RentalStorageAssignC2S> type() {
        return TYPE;
    }

    public static void handle(RentalStorageAssignC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            RentalCitizenEntity opened = RentalStorageRequestC2S.resolveOpened(
                    player,
                    msg.openedCitizenId(),
                    msg.openedCitizenUuid()
            );
            // No reply is sent here: without a valid opened citizen there is no screen to refresh
            // and no centre for the snapshot.
            if (opened == null) {
                return;
            }

            RentalCitizenEntity target = RentalStorageRequestC2S.resolveTarget(
                    player,
                    opened,
                    msg.targetCitizenId(),
                    msg.targetCitizenUuid()
            );
            if (target == null) {
                // A rejected target still gets a snapshot, so a client holding stale citizen data
                // is corrected.
                RentalStorageRequestC2S.sendSnapshot(player, opened);
                return;
            }

            SharedRentalStorageIndex index = SharedRentalStorageIndex.get(player.serverLevel());
            boolean changed;
            if (msg.assign()) {
                // The target's current block position goes to the index along with the
                // client-supplied storage position.
                changed = index.assignCitizen(player.getUUID(), target.getUUID(), target.blockPosition(), msg.storagePos());
            } else {
                changed = index.unassignCitizen(player.getUUID(), target.getUUID(), msg.storagePos());
            }
            // Only a real change in the index triggers the map sync, so repeated identical
            // requests cause no sync work.
            if (changed) {
                RentalStorageMapSync.markDirty(player.serverLevel(), player.getUUID());
            }

            // The snapshot is sent whether or not anything changed.
            RentalStorageRequestC2S.sendSnapshot(player, opened);
        });
    }
}
