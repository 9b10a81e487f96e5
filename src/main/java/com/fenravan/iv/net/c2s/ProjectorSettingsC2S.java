/*
 * Carries a projector's settings from client to server: a block position, a URL of up to 2048
 * characters and four floats, written and read in a fixed order by the hand-written codec. On the
 * server, handle queues work for the main thread. That work applies the settings only when the
 * sender is a server player less than 8 blocks from a projector block entity and the URL passes
 * the allowlist check. Numeric values are clamped into fixed ranges before they are stored.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.security.NetworkAllowlist;
import com.fenravan.iv.world.level.block.entity.ProjectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectorSettingsC2S(BlockPos pos, String url, float distance, float screenWidth, float screenHeight, float angle) implements CustomPacketPayload {
    public static final Type<ProjectorSettingsC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "projector_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectorSettingsC2S> STREAM_CODEC = new StreamCodec<RegistryFriendlyByteBuf, ProjectorSettingsC2S>() {
        @Override
        public ProjectorSettingsC2S decode(RegistryFriendlyByteBuf buf) {
            // decode must read fields in exactly the order encode writes them; reordering either
            // side shifts every later field.
            BlockPos pos = buf.readBlockPos();
            // The 2048 cap matches the limit in encode, and a longer string fails to read.
            String url = buf.readUtf(2048);
            float distance = buf.readFloat();
            float screenWidth = buf.readFloat();
            float screenHeight = buf.readFloat();
            float angle = buf.readFloat();
            return new ProjectorSettingsC2S(pos, url, distance, screenWidth, screenHeight, angle);
        }
        
        @Override
        public void encode(RegistryFriendlyByteBuf buf, ProjectorSettingsC2S pkt) {
            buf.writeBlockPos(pkt.pos);
            buf.writeUtf(pkt.url, 2048);
            buf.writeFloat(pkt.distance);
            buf.writeFloat(pkt.screenWidth);
            buf.writeFloat(pkt.screenHeight);
            buf.writeFloat(pkt.angle);
        }
    };

    /**
     * Delegates to NetworkAllowlist. When this returns false, handle returns before any setter
     * runs, so a rejected URL leaves every setting unchanged, numbers included.
     */
    private static boolean isSafeProjectorUrl(String url) {
        return NetworkAllowlist.isAllowedProjectorUrl(url);
    }

    public static void handle(ProjectorSettingsC2S pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (player instanceof ServerPlayer sp) {
                BlockEntity be = sp.level().getBlockEntity(pkt.pos);
                if (be instanceof ProjectorBlockEntity projector) {
                    // This is the squared distance from the block centre, so 64 means strictly
                    // under 8 blocks. For example, a player 7 blocks away gives 49 and passes,
                    // while exactly 8 gives 64 and fails.
                    if (sp.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) < 64) {
                        // Safety: Reject unsafe URLs before storing
                        if (!isSafeProjectorUrl(pkt.url)) return;
                        projector.setUrl(pkt.url);
                        // Clamped into [1, 16], so a requested 20 becomes 16 and 0 becomes 1.
                        projector.setProjectionDistance(Math.max(1.0f, Math.min(16.0f, pkt.distance)));
                        // Width and height are each clamped into [0.5, 10]. For example, 12
                        // becomes 10.
                        projector.setScreenWidth(Math.max(0.5f, Math.min(10.0f, pkt.screenWidth)));
                        projector.setScreenHeight(Math.max(0.5f, Math.min(10.0f, pkt.screenHeight)));
                        // Clamped into [-90, 90], so 120 becomes 90 and -135 becomes -90.
                        projector.setAngle(Math.max(-90, Math.min(90, pkt.angle)));
                    }
                }
            }
        });
    }
    @Override
    public Type<ProjectorSettingsC2S> type() {
        return TYPE;
    }
}
