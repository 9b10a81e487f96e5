/*
 * Client-to-server payload that asks for the storage-assignment view of the rented citizen whose
 * menu the player has open. It also holds the helpers that RentalStorageAssignC2S relies on.
 * resolveOpened and resolveTarget check ownership, liveness, remaining rental days and distance.
 * sendSnapshot builds a RentalStorageAssignmentsS2C from the shared storage index and nearby
 * citizens. The flow is handle, then resolveOpened, then sendSnapshot, ending in one reply to the
 * same player.
 */
package com.fenravan.iv.net.c2s.storage;

import com.fenravan.iv.citizen.SharedRentalStorageIndex;
import com.fenravan.iv.net.s2c.storage.RentalStorageAssignmentsS2C;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.inventory.RentalCitizenMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RentalStorageRequestC2S(int openedCitizenId, UUID openedCitizenUuid) implements CustomPacketPayload {

    /**
     * A squared 64-block radius (4096), compared against distanceToSqr so no square root is
     * needed.
     */
    private static final double UI_RADIUS_SQ = 64.0 * 64.0;

    public static final Type<RentalStorageRequestC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rental_storage_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RentalStorageRequestC2S> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public RentalStorageRequestC2S decode(RegistryFriendlyByteBuf buf) {
                    return new RentalStorageRequestC2S(buf.readVarInt(), buf.readUUID());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RentalStorageRequestC2S msg) {
                    buf.writeVarInt(msg.openedCitizenId());
                    buf.writeUUID(msg.openedCitizenUuid());
                }
            };

    @Override
    public Type<RentalStorageRequestC2S> type() {
        return TYPE;
    }

    public static void handle(RentalStorageRequestC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            RentalCitizenEntity opened = resolveOpened(player, msg.openedCitizenId(), msg.openedCitizenUuid());
            if (opened == null) {
                return;
            }

            sendSnapshot(player, opened);
        });
    }

    /**
     * Returns the citizen only if the player's open container is a RentalCitizenMenu for this
     * entity id, and the entity with that id is a live RentalCitizenEntity with the same UUID,
     * owned by this player, with rental days left and within 64 blocks of the player; otherwise
     * null.
     */
    static RentalCitizenEntity resolveOpened(ServerPlayer player, int entityId, UUID entityUuid) {
        if (!(player.containerMenu instanceof RentalCitizenMenu menu)) {
            return null;
        }
        // The UUID is checked as well as the id, so an entity id that now points at a different
        // entity is rejected. A null UUID is caught here before equals is called on it.
        if (menu.getCitizenEntityId() != entityId || entityUuid == null) {
            return null;
        }

        Entity entity = player.serverLevel().getEntity(entityId);
        if (!(entity instanceof RentalCitizenEntity rental)) {
            return null;
        }
        if (!rental.isAlive()
                || !entityUuid.equals(rental.getUUID())
                || rental.getOwnerUUID() == null
                || !rental.getOwnerUUID().equals(player.getUUID())
                || rental.getRentalDaysLeft() <= 0) {
            return null;
        }
        if (player.distanceToSqr(rental) > UI_RADIUS_SQ) {
            return null;
        }
        return rental;
    }

    /**
     * Unlike resolveOpened, no open menu is required here, and distance is measured from the
     * opened citizen rather than the player. For example, a target 70 blocks from the opened
     * citizen (4900 > 4096) is rejected even if the player stands beside it.
     */
    static RentalCitizenEntity resolveTarget(ServerPlayer player, RentalCitizenEntity opened, int entityId, UUID entityUuid) {
        if (entityUuid == null) {
            return null;
        }
        Entity entity = player.serverLevel().getEntity(entityId);
        if (!(entity instanceof RentalCitizenEntity rental)) {
            return null;
        }
        if (!rental.isAlive()
                || !entityUuid.equals(rental.getUUID())
                || !player.getUUID().equals(rental.getOwnerUUID())
                || rental.getRentalDaysLeft() <= 0) {
            return null;
        }
        if (opened.distanceToSqr(rental) > UI_RADIUS_SQ) {
            return null;
        }
        return rental;
    }

    static void sendSnapshot(ServerPlayer player, RentalCitizenEntity opened) {
        SharedRentalStorageIndex index = SharedRentalStorageIndex.get(player.serverLevel());
        UUID owner = player.getUUID();
        // Storages come from the index for this owner around the opened citizen's position,
        // reduced to position and role for the packet.
        List<RentalStorageAssignmentsS2C.StorageInfo> storages = index.nearby(owner, opened.blockPosition(), 64, 16).stream()
                .map(entry -> new RentalStorageAssignmentsS2C.StorageInfo(entry.pos(), entry.role()))
                .toList();

        // The inflated box is only a coarse prefilter, and the predicate applies the exact
        // 64-block sphere. The opened citizen is inside the box too, so it normally appears first,
        // at distance 0.
        AABB area = opened.getBoundingBox().inflate(64.0);
        List<RentalCitizenEntity> nearby = player.serverLevel().getEntitiesOfClass(RentalCitizenEntity.class, area,
                citizen -> citizen.isAlive()
                        && owner.equals(citizen.getOwnerUUID())
                        && opened.distanceToSqr(citizen) <= UI_RADIUS_SQ);
        // Ties in distance are broken by UUID, so the order is the same between requests.
        nearby.sort(Comparator.comparingDouble((RentalCitizenEntity citizen) -> opened.distanceToSqr(citizen))
                .thenComparing(Entity::getUUID));

        // At most the 32 nearest citizens are sent, and fewer when fewer match.
        int count = Math.min(nearby.size(), 32);
        List<RentalStorageAssignmentsS2C.CitizenInfo> citizens = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            RentalCitizenEntity rental = nearby.get(i);
            citizens.add(new RentalStorageAssignmentsS2C.CitizenInfo(
                    rental.getId(),
                    rental.getUUID(),
                    rental.getRentalCitizenName(),
                    rental.blockPosition(),
                    index.assignedStoragePosition(owner, rental.getUUID())
            ));
        }

        // The reply echoes the opened citizen's id and UUID alongside the storage and citizen
        // lists.
        PacketDistributor.sendToPlayer(player, new RentalStorageAssignmentsS2C(
                opened.getId(),
                opened.getUUID(),
                storages,
                citizens
        ));
    }
}
