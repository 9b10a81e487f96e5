/*
 * Sets a mine block's Mine Area from its own mining radius and depth when a client asks, then
 * sends the player a message with both values. The work is deferred to the server thread, and
 * nothing happens unless the player is in reach and the position holds a MineBlockEntity.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.mine.MineScanC2S;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler dla MineScanC2S.
 * Server wylicza obszar kopalni i automatycznie ustawia Mine Area.
 */
public class MineScanC2SHandler {
    
    public static void handlePacket(MineScanC2S msg, IPayloadContext ctx) {
        final MineScanC2S packet = msg;
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            
            BlockPos minePos = packet.minePos();
            // Positions farther than 4 blocks past the player's normal interaction range are
            // ignored.
            if (!player.canInteractWithBlock(minePos, 4.0)) return;
            BlockEntity be = player.level().getBlockEntity(minePos);
            
            if (be instanceof MineBlockEntity mine) {
                // Pobierz parametry miningu
                int radius = mine.getMiningRadius();
                int depth = mine.getMiningDepth();
                
                // Oblicz Mine Area
                int minX = minePos.getX() - radius;
                int maxX = minePos.getX() + radius;
                int minZ = minePos.getZ() - radius;
                int maxZ = minePos.getZ() + radius;
                int y = minePos.getY();
                
                // Ustaw obszar: od poziomu kopalni w dół do głębokości
                BlockPos corner1 = new BlockPos(minX, y, minZ);
                // The depth is subtracted as-is, so the second corner always lies depth blocks
                // below the mine's level.
                BlockPos corner2 = new BlockPos(maxX, y - depth, maxZ);
                
                mine.setMineArea1(corner1);
                mine.setMineArea2(corner2);
                
                player.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.mine.area_scanned", radius, depth));
            }
        });
    }
}
