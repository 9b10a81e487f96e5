/*
 * Sets a lumberjack hut's work area from its work radius when the client asks for a scan. After
 * dropping null, unloaded or distant positions, it builds a box centred horizontally on the hut,
 * stores the two corners on the hut, and tells the player the radius used. No world blocks are
 * read here; the sync handler later scans the stored corners.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.lumberjackhut.LumberjackHutScanC2S;
import com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class LumberjackHutScanC2SHandler {
    
    public static void handlePacket(LumberjackHutScanC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                BlockPos hutPos = packet.hutPos();
                if (hutPos == null || !player.level().isLoaded(hutPos)
                        || player.distanceToSqr(Vec3.atCenterOf(hutPos)) > 512.0 * 512.0) {
                    return;
                }
        BlockEntity blockEntity = player.level().getBlockEntity(hutPos);
        
        if (blockEntity instanceof LumberjackHutBlockEntity hut) {
            // Get the work radius from the hut
            int radius = hut.getWorkRadius();
            
            // Calculate the work area bounds
            int minX = hutPos.getX() - radius;
            int maxX = hutPos.getX() + radius;
            int minZ = hutPos.getZ() - radius;
            int maxZ = hutPos.getZ() + radius;
            
            // Span from 5 blocks below to 20 blocks above the hut
            int y = hutPos.getY();
            // The box spans 26 layers, from y-5 to y+20. For example, a hut at (100,64,200) with
            // radius 10 gets corners (90,59,190) and (110,84,210).
            BlockPos corner1 = new BlockPos(minX, y - 5, minZ);
            BlockPos corner2 = new BlockPos(maxX, y + 20, maxZ);
            
            // Set the work area corners
            hut.setWorkArea1(corner1);
            hut.setWorkArea2(corner2);
            
            // This message is sent only when a hut was found; any other block entity gets no
            // reply.
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.lumberjack.area_scanned", radius));
        }
            }
        });
    }
}
