/*
 * Sets a ranch block's working area from its upgrade level when the client asks for a scan: the
 * area is a square centred on the block, stored as two opposite corners at the block's own height.
 * The player then gets a chat message naming the radius used, while a position without a
 * RancherBlockEntity is ignored without any message.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.rancherblock.RancherBlockScanC2S;
import com.fenravan.iv.world.level.block.entity.RancherBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles scanning the area around a ranch block and storing it as the ranch area.
 */
public class RancherBlockScanC2SHandler {

    public static void handlePacket(
        RancherBlockScanC2S packet,
        IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (contextPlayer instanceof ServerPlayer player) {
                BlockPos ranchPos = packet.ranchPos();
                BlockEntity blockEntity = player
                    .level()
                    .getBlockEntity(ranchPos);

                if (blockEntity instanceof RancherBlockEntity ranch) {
                    // Calculate ranch area based on scanning pattern
                    int radius = 20 + (ranch.getUpgradeLevel() - 1) * 10; // Base 20 blocks + 10 per upgrade

                    // Scan area around block position
                    int minX = ranchPos.getX() - radius;
                    // Each level adds 10 blocks: level 1 gives radius 20 and level 3 gives 20 + 2
                    // * 10 = 40, so at level 3 a block at x=100 spans x 60 to 140, 81 blocks
                    // across.
                    int maxX = ranchPos.getX() + radius;
                    int minZ = ranchPos.getZ() - radius;
                    int maxZ = ranchPos.getZ() + radius;
                    int y = ranchPos.getY();

                    BlockPos corner1 = new BlockPos(minX, y, minZ);
                    BlockPos corner2 = new BlockPos(maxX, y, maxZ);

                    // The two corners are stored separately and both carry the block's y, so the
                    // area itself has no height.
                    ranch.setRancherArea1(corner1);
                    ranch.setRancherArea2(corner2);

                    player.sendSystemMessage(
                        Component.translatable(
                            "message.intelligentvillagers.rancher.area_scanned",
                            radius
                        )
                    );
                }
            }
        });
    }
}
