/*
 * Handles a client's request to buy a chunk by running checks on the server thread and then
 * handing the purchase to ChunkOwnership.purchaseChunk. The player must be a ServerPlayer in a
 * ServerLevel. The chunk must lie near the player, and a town hall with upgrade level 2 or higher
 * must stand in a box around the player. The chunk must also be unowned. Each failed check sends a
 * red chat message and ends the handler.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.ChunkPurchaseC2S;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-Handler für den Kauf eines Chunks.
 *
 * <ul>
 *     <li>Prüft, ob ein Rathaus Stufe ≥2 (Gemeindegrund) in der Nähe des Spielers steht.</li>
 *     <li>Prüft, ob der Chunk frei ist.</li>
 *     <li>Ruft {@link ChunkOwnership#purchaseChunk} auf.</li>
 * </ul>
 */
public class ChunkPurchaseC2SHandler {

    public static void handlePacket(ChunkPurchaseC2S packet, IPayloadContext context) {
        // enqueueWork defers the body to the main server thread, so the level, block entity and
        // ownership lookups do not run on the network thread.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;
            Level currentLevel = player.level();
            if (!(currentLevel instanceof ServerLevel serverLevel)) return;

            ChunkPos chunkPos = new ChunkPos(packet.chunkPos());
            // The distance test accepts a chunk if any of its 16 block columns overlaps the range
            // from player X minus 64 to player X plus 64, and the same on Z. For a player at x=100
            // that range is 36 to 164, so a chunk ending at x=35 is rejected but one ending at
            // x=36 passes.
            BlockPos playerPos = player.blockPosition();

            // Chunk muss im Umkreis des Spielers liegen
            if (chunkPos.getMaxBlockX() < playerPos.getX() - 64
                    || chunkPos.getMinBlockX() > playerPos.getX() + 64
                    || chunkPos.getMaxBlockZ() < playerPos.getZ() - 64
                    || chunkPos.getMinBlockZ() > playerPos.getZ() + 64) {
                player.sendSystemMessage(Component.literal("§c[Chunk-Kauf] Dieser Chunk ist zu weit entfernt."));
                return;
            }
            
            // Gemeindegrund prüfen (Rathaus Stufe 2)
            boolean hasTownHall = false;
            // Visits every position in a 129 by 41 by 129 box, which is 682,281 lookups in the
            // worst case, and stops at the first qualifying town hall.
            for (BlockPos checkPos : BlockPos.betweenClosed(
                    playerPos.offset(-64, -20, -64),
                    playerPos.offset(64, 20, 64))) {
                BlockEntity blockEntity = serverLevel.getBlockEntity(checkPos);
                if (blockEntity instanceof TownHallBlockEntity th && th.getUpgradeLevel() >= 2) {
                    hasTownHall = true;
                    break;
                }
            }

            if (!hasTownHall) {
                player.sendSystemMessage(Component.literal("§c[Chunk-Kauf] Du benötigst ein Rathaus (Stufe 2) in der Nähe."));
                return;
            }

            // An owned chunk is refused before purchaseChunk is called, so the purchase is only
            // attempted on free chunks.
            if (ChunkOwnership.isChunkOwned(chunkPos)) {
                 player.sendSystemMessage(Component.literal("§c[Chunk-Kauf] Dieser Chunk gehört bereits jemandem."));
                 return;
            }

            // A successful purchase sends no message from this handler, and any false result gets
            // the same not-enough-money text.
            boolean success = ChunkOwnership.purchaseChunk(player, chunkPos);
            if (!success) {
                player.sendSystemMessage(Component.literal("§c[Chunk-Kauf] Kauf fehlgeschlagen (zu wenig Geld?)."));
            }
        });
    }
}
