/*
 * Carries a server-to-client snapshot of rental storages and citizens, tagged with the entity id
 * and UUID of the opened citizen. The record constructor enforces the same list bounds that the
 * decoder checks. An oversized snapshot therefore fails at construction with
 * IllegalArgumentException, and an out-of-range count read from the wire fails in decoding with
 * DecoderException. STREAM_CODEC writes and reads fields in one fixed order: opened id, opened
 * UUID, storage count and entries, then citizen count and entries. The encode and decode halves
 * must be changed together.
 */
package com.fenravan.iv.net.s2c.storage;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RentalStorageAssignmentsS2C(int openedCitizenId, UUID openedCitizenUuid, List<StorageInfo> storages, List<CitizenInfo> citizens)
        implements CustomPacketPayload {
        /**
         * Upper bounds shared by the constructor and by boundedCount in the decoder, so changing
         * one of them changes both checks.
         */
        public static final int MAX_STORAGES = 16;
        public static final int MAX_CITIZENS = 32;
        /**
         * Name cap in chars. CitizenInfo truncates to it, encode passes it to writeUtf, and decode
         * passes it to readUtf, so a name that passed the constructor is never too long to write.
         */
        private static final int MAX_NAME_CHARS = 80;

        public record StorageInfo(BlockPos pos, int role) {
                /**
                 * Stores an immutable copy of the position; a null pos throws NullPointerException
                 * here.
                 */
                public StorageInfo {
                        pos = pos.immutable();
                }
        }

        public record CitizenInfo(int entityId, UUID uuid, String name, BlockPos pos, BlockPos assignedStorage) {
                /**
                 * Normalises the name so that encoding cannot fail on it: null becomes the empty
                 * string, and anything over MAX_NAME_CHARS is cut, so a 100-char name keeps its
                 * first 80 chars. A null pos throws NullPointerException.
                 */
                public CitizenInfo {
                        if (name == null)
                                name = "";
                        if (name.length() > MAX_NAME_CHARS)
                                name = name.substring(0, MAX_NAME_CHARS);
                        pos = pos.immutable();
                        // assignedStorage may stay null, meaning no assignment, and the codec
                        // carries that as a presence flag.
                        if (assignedStorage != null)
                                assignedStorage = assignedStorage.immutable();
                }
        }

        public RentalStorageAssignmentsS2C(int openedCitizenId, UUID openedCitizenUuid, List<StorageInfo> storages,
                        List<CitizenInfo> citizens) {
                // Checked before copying; a null list throws NullPointerException at size()
                // instead of being treated as empty.
                if (storages.size() > MAX_STORAGES || citizens.size() > MAX_CITIZENS) {
                        throw new IllegalArgumentException("Rental storage snapshot exceeds bounds");
                }
                // List.copyOf yields unmodifiable lists and rejects null elements, so later
                // changes to the caller's lists do not reach the payload.
                storages = List.copyOf(storages);
                citizens = List.copyOf(citizens);
                this.openedCitizenId = openedCitizenId;
                this.openedCitizenUuid = openedCitizenUuid;
                this.storages = storages;
                this.citizens = citizens;
        }

        public static final Type<RentalStorageAssignmentsS2C> TYPE = new Type<>(
                        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rental_storage_assignments"));

        public static final StreamCodec<RegistryFriendlyByteBuf, RentalStorageAssignmentsS2C> STREAM_CODEC = new StreamCodec<>() {
                @Override
                public RentalStorageAssignmentsS2C decode(RegistryFriendlyByteBuf buf) {
                        int openedId = buf.readVarInt();
                        UUID openedUuid = buf.readUUID();
                        // The count is validated before the ArrayList is sized, so a negative or
                        // huge varint is rejected instead of driving the allocation.
                        int storageCount = boundedCount(buf.readVarInt(), MAX_STORAGES, "storages");
                        var storages = new ArrayList<StorageInfo>(storageCount);
                        for (int i = 0; i < storageCount; i++) {
                                storages.add(new StorageInfo(buf.readBlockPos(), buf.readVarInt()));
                        }
                        int citizenCount = boundedCount(buf.readVarInt(), MAX_CITIZENS, "citizens");
                        var citizens = new ArrayList<CitizenInfo>(citizenCount);
                        for (int i = 0; i < citizenCount; i++) {
                                int entityId = buf.readVarInt();
                                UUID uuid = buf.readUUID();
                                // readUtf with the cap throws on a string longer than 80 chars,
                                // matching the limit encode uses.
                                String name = buf.readUtf(MAX_NAME_CHARS);
                                BlockPos pos = buf.readBlockPos();
                                // A false flag means the citizen has no assigned storage; a
                                // BlockPos follows only a true flag.
                                BlockPos assigned = buf.readBoolean() ? buf.readBlockPos() : null;
                                citizens.add(new CitizenInfo(entityId, uuid, name, pos, assigned));
                        }
                        // Going through the constructor re-applies the bounds and turns the lists
                        // into unmodifiable copies.
                        return new RentalStorageAssignmentsS2C(openedId, openedUuid, storages, citizens);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, RentalStorageAssignmentsS2C msg) {
                        buf.writeVarInt(msg.openedCitizenId());
                        buf.writeUUID(msg.openedCitizenUuid());
                        buf.writeVarInt(msg.storages().size());
                        for (var storage : msg.storages()) {
                                buf.writeBlockPos(storage.pos());
                                buf.writeVarInt(storage.role());
                        }
                        buf.writeVarInt(msg.citizens().size());
                        for (var citizen : msg.citizens()) {
                                buf.writeVarInt(citizen.entityId());
                                buf.writeUUID(citizen.uuid());
                                buf.writeUtf(citizen.name(), MAX_NAME_CHARS);
                                buf.writeBlockPos(citizen.pos());
                                // Presence flag that decode reads back; the position is written
                                // only when it is true.
                                buf.writeBoolean(citizen.assignedStorage() != null);
                                if (citizen.assignedStorage() != null)
                                        buf.writeBlockPos(citizen.assignedStorage());
                        }
                }
        };

        /**
         * Returns count unchanged when it lies in 0..maximum. For example, a storage count of 17
         * against a maximum of 16 throws a DecoderException whose message names the field.
         */
        private static int boundedCount(int count, int maximum, String field) {
                if (count < 0 || count > maximum) {
                        throw new DecoderException("Invalid rental " + field + " count: " + count);
                }
                return count;
        }

        @Override
        public Type<RentalStorageAssignmentsS2C> type() {
                return TYPE;
        }
}
