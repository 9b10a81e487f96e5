/*
 * Handles a client request to mark one corner of an admin safe zone at the block position it
 * carries, which is the only field the codec sends. On the server, handle checks that the sender
 * is a ServerPlayer with permission level 2 and that AdminSafeZoneManager has them in selection
 * mode. It then converts the position to a chunk and passes it to markCorner, together with a
 * remove flag read from the player's persistent data. Results 0 and 1 each send a chat message,
 * and only result 1 also marks the world's saved data dirty.
 */
package com.fenravan.iv.network;

import com.fenravan.iv.admin.AdminSafeZoneManager;
import com.fenravan.iv.economy.VRealismSavedData;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AdminSafeZoneC2S(BlockPos pos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AdminSafeZoneC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "admin_safe_zone")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, AdminSafeZoneC2S> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public AdminSafeZoneC2S decode(RegistryFriendlyByteBuf buf) {
                    return new AdminSafeZoneC2S(buf.readBlockPos());
                }
                @Override
                public void encode(RegistryFriendlyByteBuf buf, AdminSafeZoneC2S pkt) {
                    buf.writeBlockPos(pkt.pos);
                }
            };

    @Override
    public CustomPacketPayload.Type<AdminSafeZoneC2S> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs the body on the main game thread rather than on the network thread that
     * decoded the packet, so player data and the safe-zone manager are only touched there.
     */
    public static void handle(AdminSafeZoneC2S pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            // Players below permission level 2 get a red refusal, and no corner is marked.
            if (!player.hasPermissions(2)) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.safezone.no_permission").withStyle(ChatFormatting.RED));
                return;
            }

            if (!AdminSafeZoneManager.isInSelectionMode(player.getUUID())) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.safezone.not_in_selection").withStyle(ChatFormatting.RED));
                return;
            }

            // ChunkPos divides block coordinates by 16, rounding down, so block x=-1, z=33 falls
            // in chunk (-1, 2).
            ChunkPos chunkPos = new ChunkPos(pkt.pos);
            // getBoolean returns false when the key is absent, so a player who never set the flag
            // is in add mode.
            boolean isRemoveMode = player.getPersistentData().getBoolean("iv_safezone_remove");

            // Any result other than 0 or 1 sends no message and does not mark the saved data
            // dirty.
            int result = AdminSafeZoneManager.markCorner(player.getUUID(), chunkPos, isRemoveMode);

            if (result == 0) {
                // First corner marked
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.safezone.first_corner",
                                chunkPos.x, chunkPos.z
                        ).withStyle(ChatFormatting.GREEN));
            } else if (result == 1) {
                // Second corner marked, zone created/removed
                if (isRemoveMode) {
                    player.sendSystemMessage(
                            Component.translatable("message.intelligentvillagers.safezone.zone_created",
                                    AdminSafeZoneManager.getProtectedCount()
                            ).withStyle(ChatFormatting.GREEN));
                    // Clear the remove flag
                    player.getPersistentData().remove("iv_safezone_remove");
                } else {
                    player.sendSystemMessage(
                            Component.translatable("message.intelligentvillagers.safezone.zone_created",
                                    AdminSafeZoneManager.getProtectedCount()
                            ).withStyle(ChatFormatting.GREEN));
                }

                // Mark saved data dirty so it gets written to disk
                markDataDirty(player);
            }
        });
    }

    /**
     * Looks up the saved data for the player's server level and flags it for saving; any exception
     * from the lookup or the marking is caught and dropped, so the corner already recorded in the
     * manager stays in place.
     */
    private static void markDataDirty(ServerPlayer player) {
        try {
            VRealismSavedData savedData = VRealismSavedData.get(player.serverLevel());
            savedData.markDirty();
        } catch (Exception ignored) {
        }
    }
}
