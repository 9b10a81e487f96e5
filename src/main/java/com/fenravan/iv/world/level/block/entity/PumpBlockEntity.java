/*
 * Fills a local crude-oil tank by draining a connected body of CrudeOilBlock blocks.
 * scanForOilSource runs a breadth-first search from the pump's six neighbours, records the oil
 * blocks it finds, sorts them from highest to lowest and adds up their liters. While active,
 * serverTick takes one liter every ten ticks through pumpFromSource, which moves down the list and
 * turns the pump block's ACTIVE state off once it passes the last entry. extractBucket spends one
 * stored unit per filled bucket. Pumping needs an earlier scan, because serverTick returns while
 * the list is empty; the list and its index are saved in NBT.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.level.block.CrudeOilBlock;
import com.fenravan.iv.world.level.block.PumpBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PumpBlockEntity extends BlockEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(PumpBlockEntity.class);

    // ==================== KONSTANTEN ====================
    /** Maximale Tankkapazitaet (10k Liter) */
    private static final int MAX_TANK = 10000;
    /** Pump-Rate (Liter pro Pump-Operation) */
    private static final int PUMP_RATE = 1;
    /** Ticks zwischen Pump-Operationen */
    private static final int PUMP_INTERVAL = 10; // Alle 10 Ticks pumpen
    /** Maximaler Suchradius (Manhattan-Distanz) fuer Oelquelle */
    private static final int SCAN_RADIUS = 32;
    /** Max Bloecke die gespeichert werden */
    private static final int MAX_SOURCE_BLOCKS = 1024;

    // Lokaler Tank
    private int storedLiters = 0;
    /**
     * Flipped by toggleActive and cleared by pumpFromSource when the list is used up; only the
     * latter also writes the block's ACTIVE property.
     */
    private boolean active = false;

    // Tick-Zaehler
    private int tickCounter = 0;

    // Gespeicherte Quell-Bloecke (von oben nach unten sortiert)
    private List<BlockPos> sourceBlocks = new ArrayList<>();
    /**
     * totalSourceLiters stays fixed after a scan, while remainingSourceLiters drops by each
     * extracted amount; both are zeroed only by a new scan.
     */
    private int totalSourceLiters = 0;
    private int remainingSourceLiters = 0;
    /**
     * Entries before this index count as drained or gone and are not checked again until a rescan
     * resets it.
     */
    private int currentPumpIndex = 0; // Wie viele Bloecke bereits gepumpt

    public PumpBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PUMP.get(), pos, state);
    }

    /**
     * Holt gespeicherte Liter
     */
    public int getStoredLiters() {
        return storedLiters;
    }

    /**
     * Holt Gesamt-Quelle Liter
     */
    public int getTotalSourceLiters() {
        return totalSourceLiters;
    }

    /**
     * Holt verbleibende Quell-Liter
     */
    public int getRemainingSourceLiters() {
        return remainingSourceLiters;
    }

    /**
     * Prueft ob Pumpe aktiv ist
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Schaltet Pumpe ein/aus
     */
    public void toggleActive() {
        // Only the field is flipped here; the block state's ACTIVE property is left unchanged.
        active = !active;
        setChanged();
    }

    /**
     * Zapft Oel in einen Eimer (Lokaler Tank)
     */
    public boolean extractBucket(Player player, InteractionHand hand) {
        // One stored unit fills one bucket.
        if (storedLiters <= 0) {
            return false;
        }

        ItemStack heldItem = player.getItemInHand(hand);
        if (!heldItem.is(Items.BUCKET)) {
            return false;
        }

        // The unit is spent even in Creative mode, where the held bucket is neither consumed nor
        // replaced.
        storedLiters--;

        // Eimer austauschen (ausser im Creative Mode)
        if (!player.isCreative()) {
            heldItem.shrink(1);

            ItemStack oilBucket = new ItemStack(ModItems.CRUDE_OIL_BUCKET.get());
            if (!player.getInventory().add(oilBucket)) {
                // If the inventory has no room, the oil bucket is dropped at the player instead of
                // being lost.
                player.drop(oilBucket, false);
            }
        }

        // Sound
        if (level != null) {
            // A null player makes the sound play for everyone nearby, including the player who
            // filled the bucket.
            level.playSound(null, worldPosition, SoundEvents.BUCKET_FILL,
                    SoundSource.BLOCKS, 1.0f, 0.8f);
        }

        setChanged();
        return true;
    }

    // ==================== Block-Speicherung ====================

    /**
     * Scannt nach Oelquelle und speichert Block-Positionen.
     * Die Blocks werden von OBEN nach UNTEN sortiert gespeichert.
     */
    public void scanForOilSource() {
        // Runs on the server only, since pumping and saving happen there.
        if (level == null || level.isClientSide) return;

        // A rescan throws away the old list and restarts pumping from index 0.
        sourceBlocks.clear();
        totalSourceLiters = 0;
        remainingSourceLiters = 0;
        currentPumpIndex = 0;

        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new LinkedList<>();

        // Start: Alle benachbarten Positionen
        for (Direction dir : Direction.values()) {
            BlockPos neighbor = worldPosition.relative(dir);
            if (!visited.contains(neighbor)) {
                // Starting positions are marked visited at once, so a later oil block cannot queue
                // them again.
                queue.add(neighbor);
                visited.add(neighbor);
            }
        }

        // BFS suchen
        while (!queue.isEmpty() && sourceBlocks.size() < MAX_SOURCE_BLOCKS) {
            // The size limit is checked before each poll, so the search stops once 1024 oil blocks
            // are recorded, even if more are queued.
            BlockPos current = queue.poll();
            
            // Manhattan distance from the pump: an offset of (10, 5, 17) sums to 32 and is kept,
            // while 33 is skipped. Only oil blocks queue their neighbours, so the search follows
            // connected oil and stops at any other block.
            if (current.distManhattan(worldPosition) > SCAN_RADIUS) {
                continue;
            }

            BlockState state = level.getBlockState(current);

            if (state.getBlock() instanceof CrudeOilBlock) {
                sourceBlocks.add(current);
                
                // Hole Liter aus dem BlockEntity
                BlockEntity be = level.getBlockEntity(current);
                if (be instanceof CrudeOilBlockEntity oilBe) {
                    totalSourceLiters += oilBe.getLiters();
                    remainingSourceLiters += oilBe.getLiters();
                } else {
                    // A CrudeOilBlock without its block entity counts as 200 liters.
                    totalSourceLiters += 200; // Fallback
                    remainingSourceLiters += 200;
                }

                // Weitersuchen
                for (Direction dir : Direction.values()) {
                    BlockPos next = current.relative(dir);
                    if (!visited.contains(next)) {
                        visited.add(next);
                        queue.add(next);
                    }
                }
            }
        }

        // Sortiere von OBEN nach UNTEN (Y absteigend)
        sourceBlocks.sort((a, b) -> Integer.compare(b.getY(), a.getY()));

        // The list is now sorted highest Y first, so pumpFromSource drains the top blocks first;
        // List.sort is stable, so blocks at the same height keep their search order.
        LOGGER.info("[Pumpe] Quelle gefunden: {} Bl\u00f6cke, {} Liter gesamt", sourceBlocks.size(), totalSourceLiters);
        setChanged();
    }

    // ==================== Server Tick ====================

    /**
     * Server-Tick: Pumpt alle PUMP_INTERVAL Ticks aus den gespeicherten Quell-Bloecken.
     */
    public void serverTick(Level level, BlockPos pos, BlockState state) {
        // Called per instance with the level passed in; an inactive pump does not advance
        // tickCounter, so a pause keeps its progress toward the next pump.
        if (!active || level.isClientSide) return;

        tickCounter++;

        // Nur alle PUMP_INTERVAL Ticks pumpen
        if (tickCounter < PUMP_INTERVAL) return;
        // The counter reaches 10 on the tenth active call, so one pump attempt happens every 10
        // ticks.
        tickCounter = 0;

        // Tank voll?
        if (storedLiters >= MAX_TANK) return;

        // Keine Quelle gespeichert?
        if (sourceBlocks.isEmpty()) return;

        // Reached only with room in the tank and at least one recorded position.
        pumpFromSource(level);
    }

    /**
     * Pumpt von gespeicherten Quell-Bloecken.
     */
    private void pumpFromSource(Level level) {
        // Removed or empty blocks are skipped within the same call, so one attempt can advance the
        // index many times but extracts from one block at most.
        while (currentPumpIndex < sourceBlocks.size()) {
            BlockPos oilPos = sourceBlocks.get(currentPumpIndex);
            BlockState oilState = level.getBlockState(oilPos);

            // Pruefe ob Block noch existiert
            if (!(oilState.getBlock() instanceof CrudeOilBlock)) {
                currentPumpIndex++; // Block bereits weg
                continue;
            }

            // Entferne Liter aus dem Block
            int extracted = CrudeOilBlock.extractLiters(level, oilPos, PUMP_RATE);
            // Zero extracted means this block is used up, so the index moves past it.
            if (extracted > 0) {
                // The tank is capped at MAX_TANK; serverTick already skips full tanks, so with
                // PUMP_RATE 1 the cap only guards the last liter.
                storedLiters = Math.min(MAX_TANK, storedLiters + extracted);
                remainingSourceLiters -= extracted;
                setChanged();
                return;
            }

            // Block ist leer -> naechster Block
            currentPumpIndex++;
        }

        // Alle Bloecke gepumpt
        if (currentPumpIndex >= sourceBlocks.size()) {
            // The field and the block's ACTIVE property are both turned off, so a restart needs
            // toggleActive and a rescan to find new oil.
            active = false;
            level.setBlock(worldPosition,
                    level.getBlockState(worldPosition).setValue(PumpBlock.ACTIVE, false), 3);
        }
    }

    // ==================== NBT ====================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("StoredLiters", storedLiters);
        tag.putBoolean("Active", active);
        tag.putInt("TotalSourceLiters", totalSourceLiters);
        tag.putInt("RemainingSourceLiters", remainingSourceLiters);
        // The index is saved with the list so that a reload resumes at the same block.
        tag.putInt("CurrentPumpIndex", currentPumpIndex);

        // Source-Blocks speichern
        ListTag blockList = new ListTag();
        for (BlockPos bp : sourceBlocks) {
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("X", bp.getX());
            posTag.putInt("Y", bp.getY());
            posTag.putInt("Z", bp.getZ());
            blockList.add(posTag);
        }
        tag.put("SourceBlocks", blockList);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as 0 or false, which gives an empty, inactive pump.
        storedLiters = tag.getInt("StoredLiters");
        active = tag.getBoolean("Active");
        totalSourceLiters = tag.getInt("TotalSourceLiters");
        remainingSourceLiters = tag.getInt("RemainingSourceLiters");
        currentPumpIndex = tag.getInt("CurrentPumpIndex");

        // Source-Blocks laden
        sourceBlocks.clear();
        // The list is read only if stored as a list tag, and its entries as compound tags;
        // otherwise sourceBlocks stays empty and serverTick does nothing.
        if (tag.contains("SourceBlocks", Tag.TAG_LIST)) {
            ListTag blockList = tag.getList("SourceBlocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockList.size(); i++) {
                CompoundTag posTag = blockList.getCompound(i);
                sourceBlocks.add(new BlockPos(
                        posTag.getInt("X"),
                        posTag.getInt("Y"),
                        posTag.getInt("Z")
                ));
            }
        }
    }
}
