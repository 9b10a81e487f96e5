/*
 * Carries a client request to edit a defense ministry block: its position, one of six actions and
 * a player name of at most 64 characters. STREAM_CODEC writes the position, the action's ordinal
 * as a varint and the name, and decode reads them back in that same order. handle defers to the
 * server thread and drops requests from non-server players, from senders farther than 8 blocks, at
 * blocks that are not ministries, or in chunks claimed by another player. It then applies the
 * action: list actions first turn the name into a UUID through resolvePlayerUUID, and the toggles
 * ignore the name.
 */
package com.fenravan.iv.network;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.world.level.block.entity.DefenseMinistryBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DefenseMinistryPacket(BlockPos pos, Action action, String playerName) implements CustomPacketPayload {
    /**
     * The wire carries each constant's ordinal, so reordering or inserting constants changes which
     * action a given number decodes to on both sides.
     */
    public enum Action {
        ADD_BLACKLIST,
        REMOVE_BLACKLIST,
        ADD_WHITELIST,
        REMOVE_WHITELIST,
        TOGGLE_MONSTERS,
        TOGGLE_ENEMY_PLAYERS
    }

    public static final CustomPacketPayload.Type<DefenseMinistryPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "defense_ministry")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, DefenseMinistryPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public DefenseMinistryPacket decode(RegistryFriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            // A number outside 0 to 5 makes the values() index throw, so decoding fails instead of
            // producing an action.
            Action action = Action.values()[buf.readVarInt()];
            // The 64-character limit matches the one encode uses, so any name that encodes also
            // decodes.
            String name = buf.readUtf(64);
            return new DefenseMinistryPacket(pos, action, name);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, DefenseMinistryPacket pkt) {
            buf.writeBlockPos(pkt.pos);
            buf.writeVarInt(pkt.action.ordinal());
            buf.writeUtf(pkt.playerName, 64);
        }
    };

    @Override
    public CustomPacketPayload.Type<DefenseMinistryPacket> type() {
        return TYPE;
    }

    public static void handle(DefenseMinistryPacket pkt, IPayloadContext ctx) {
        // The checks and edits run inside enqueueWork, which defers them from the network thread
        // to the server thread, where the world and block entity are read.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Ignore senders more than 8 blocks away, before the block is read
            if (sp.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) > 64.0) return;
            BlockEntity be = sp.level().getBlockEntity(pkt.pos);
            if (!(be instanceof DefenseMinistryBlockEntity ministry)) return;
            // On claimed land only the chunk's owner may change the ministry
            UUID owner = ChunkOwnership.getChunkOwner(new ChunkPos(pkt.pos));
            // A null owner means the chunk is unclaimed, so any player who passed the distance
            // check may edit the ministry there.
            if (owner != null && !owner.equals(sp.getUUID())) return;

            switch (pkt.action) {
                case ADD_BLACKLIST -> {
                    // A name that resolves to no UUID, including a blank one, is dropped without
                    // any reply to the sender.
                    UUID uuid = resolvePlayerUUID(sp, pkt.playerName);
                    // The name is stored alongside its UUID, while removal below needs only the
                    // UUID.
                    if (uuid != null) ministry.addBlacklistedPlayer(uuid, pkt.playerName);
                }
                case REMOVE_BLACKLIST -> {
                    UUID uuid = resolvePlayerUUID(sp, pkt.playerName);
                    if (uuid != null) ministry.removeBlacklistedPlayer(uuid);
                }
                case ADD_WHITELIST -> {
                    UUID uuid = resolvePlayerUUID(sp, pkt.playerName);
                    if (uuid != null) ministry.addWhitelistedPlayer(uuid, pkt.playerName);
                }
                case REMOVE_WHITELIST -> {
                    UUID uuid = resolvePlayerUUID(sp, pkt.playerName);
                    if (uuid != null) ministry.removeWhitelistedPlayer(uuid);
                }
                // Each toggle flips the current value, so two identical packets cancel out.
                case TOGGLE_MONSTERS -> ministry.setTargetMonsters(!ministry.isTargetMonsters());
                case TOGGLE_ENEMY_PLAYERS -> ministry.setTargetEnemyPlayers(!ministry.isTargetEnemyPlayers());
            }
        });
    }

    /**
     * Looks the name up among online players first, then in the server's profile cache, and
     * returns null for a null or blank name, a missing server, or no match in either.
     */
    private static UUID resolvePlayerUUID(ServerPlayer sender, String name) {
        if (name == null || name.isBlank()) return null;
        MinecraftServer server = sender.getServer();
        if (server == null) return null;

        ServerPlayer profile = server.getPlayerList().getPlayerByName(name);
        if (profile != null) {
            return profile.getUUID();
        }

        // The profile cache can still resolve players who are offline, which the online player
        // list cannot.
        GameProfileCache profileCache = server.getProfileCache();
        if (profileCache != null) {
            java.util.Optional<com.mojang.authlib.GameProfile> opt = profileCache.get(name);
            if (opt.isPresent()) {
                return opt.get().getId();
            }
        }
        return null;
    }
}
