/*
 * Places a voxel build that the client sends. The server puts the client's relative voxel
 * coordinates next to the clicked face, then checks that every block they touch is inside the
 * world and in a chunk the player owns. It charges one block of the material for each started
 * group of 512 voxels, unless the player is in creative mode, and then passes the voxels to
 * VoxelBuildingManager. validate and execute each resolve the material on their own. Both use the
 * player and level fields inherited from PacketHandlerBase.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.PlaceVoxBuildC2S;
import com.fenravan.iv.world.architecture.VoxelBuildingManager;
import com.fenravan.iv.world.architecture.VoxelGridCalculator;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-seitiger Handler für das Platzieren einer Voxel-Struktur
 */
public class PlaceVoxBuildC2SHandler extends com.fenravan.iv.net.handler.PacketHandlerBase<PlaceVoxBuildC2S> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlaceVoxBuildC2SHandler.class);

    @Override
    protected String getHandlerName() {
        return "PlaceVoxBuildC2S";
    }

    @Override
    protected boolean validate(PlaceVoxBuildC2S msg) {
        // A null or empty id is rejected before any parsing, so resolveMaterialBlock never sees it
        // from here.
        if (msg.getMaterialName() == null || msg.getMaterialName().isEmpty()) {
            player.displayClientMessage(
                Component.literal("§cInvalid material"),
                false
            );
            return false;
        }

        Block material = resolveMaterialBlock(msg.getMaterialName());
        // resolveMaterialBlock returns null when the id fails to parse. The AIR check rejects ids
        // that parse but name no usable block.
        if (material == null || material == Blocks.AIR) {
            player.displayClientMessage(
                Component.literal("§cMaterial not found: " + msg.getMaterialName()),
                false
            );
            return false;
        }

        return true;
    }

    @Override
    protected void execute(PlaceVoxBuildC2S msg) throws Exception {
        // The grid's voxels are laid on the face of the clicked block.
        BlockPos base = msg.getPosition().relative(msg.getFace()).multiply(VoxelGridCalculator.VOXELS_PER_BLOCK);
        // The client's coordinates are relative to the grid. Adding base turns them into world
        // voxel coordinates. Because they are collected in a set, a voxel sent twice is counted
        // and charged only once.
        Set<VoxelGridCalculator.VoxelCoord> voxels = new java.util.HashSet<>();
        for (VoxelGridCalculator.VoxelCoord v : msg.getVoxels()) voxels.add(v.offset(base.getX(), base.getY(), base.getZ()));
        Block material = resolveMaterialBlock(msg.getMaterialName());

        // This is checked again because execute resolves the material itself. An empty voxel set
        // or a bad material ends the call quietly, with no message.
        if (material == null || material == Blocks.AIR || voxels.isEmpty()) {
            return;
        }

        // A single block that is out of bounds or in a chunk the player does not own rejects the
        // whole build. Nothing is charged in that case.
        if (!areVoxelBlocksOwnedAndInBounds(voxels)) {
            player.displayClientMessage(
                Component.translatable("msg.iv.placer.not_on_owned_chunk"),
                true
            );
            return;
        }

        // Kalkuliere benötigte Blöcke (8x8x8 = 512 voxels pro Block)
        int blocksNeeded = calculateBlocksNeeded(voxels);

        // Prüfe ob Spieler genug Blöcke hat (Creative ignorieren)
        boolean isCreative = player.isCreative();
        // Creative players skip consumeMaterial entirely. Survival players who lack enough
        // material keep their inventory unchanged, because consumeMaterial counts before it
        // removes anything.
        if (!isCreative && !consumeMaterial(player, material, blocksNeeded)) {
            String displayName = material.asItem().getDescription().getString();
            player.displayClientMessage(
                Component.literal("§cDu brauchst: §e" + blocksNeeded + "x " + displayName),
                true
            );
            return;
        }

        // Platziere die Voxel-Struktur
        VoxelBuildingManager.buildVoxelStructure(level, voxels, material);

        // Only survival players get the confirmation, since only they were charged.
        if (!isCreative) {
            player.displayClientMessage(
                Component.literal("§aVoxel-Struktur platziert! " + blocksNeeded + " Blöcke verbraucht"),
                true
            );
        }

        LOGGER.info("Player {} placed VOX_BUILD structure with {} voxels and material {}",
                player.getName().getString(), voxels.size(), msg.getMaterialName());
    }

    /**
     * Parsed die Material-ID und gibt den Block zurück
     */
    private Block resolveMaterialBlock(String materialName) {
        // ResourceLocation.parse throws on a malformed id. The catch turns this into null so that
        // both callers treat it as "not found".
        try {
            ResourceLocation rl = ResourceLocation.parse(materialName);
            return BuiltInRegistries.BLOCK.get(rl);
        } catch (Exception e) {
            LOGGER.warn("Failed to parse material name: {}", materialName, e);
            return null;
        }
    }

    /**
     * Kalkuliert wie viele Blöcke benötigt werden (8x8x8 = 512 voxels pro Block)
     */
    private int calculateBlocksNeeded(Set<VoxelGridCalculator.VoxelCoord> voxels) {
        // This is ceiling division over the voxel count. 1 voxel gives 1 block, 512 gives 1, and
        // 513 gives 512/512 = 1 plus 1 for the remainder, which makes 2.
        int voxelCount = voxels.size();
        int blocks = voxelCount / 512;
        if (voxelCount % 512 != 0) {
            blocks++;
        }
        return blocks;
    }

    /**
     * voxelsToBlocks gives the block positions the voxels occupy. Each block is checked against
     * world bounds and against chunk ownership for the player's UUID, and the first failure
     * returns false.
     */
    private boolean areVoxelBlocksOwnedAndInBounds(Set<VoxelGridCalculator.VoxelCoord> voxels) {
        for (BlockPos pos : VoxelGridCalculator.voxelsToBlocks(voxels)) {
            if (!level.isInWorldBounds(pos)) {
                return false;
            }
            if (!ChunkOwnership.isChunkOwnedBy(new ChunkPos(pos), player.getUUID())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Versucht die benötigte Menge an Material aus dem Spieler-Inventar zu entfernen
     */
    private boolean consumeMaterial(ServerPlayer player, Block material, int amount) {
        // This works in two passes. The first pass only counts matching items and stops as soon as
        // the amount is reached. The second pass shrinks stacks, so a shortfall never leaves the
        // inventory half drained.
        Item materialItem = material.asItem();
        int found = 0;

        // Zähle wie viel verfügbar ist
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == materialItem) {
                found += stack.getCount();
                if (found >= amount) {
                    break;
                }
            }
        }

        if (found < amount) {
            return false; // Nicht genug vorhanden
        }

        // Entferne tatsächlich Blöcke
        int remaining = amount;
        // Stacks are drained in slot order until nothing remains. With amount 3 and matching
        // stacks of 2 and 5, it takes 2 from the first stack and 1 from the second, leaving 0 and
        // 4.
        for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == materialItem) {
                int canTake = Math.min(stack.getCount(), remaining);
                stack.shrink(canTake);
                remaining -= canTake;
            }
        }

        return true;
    }
}
