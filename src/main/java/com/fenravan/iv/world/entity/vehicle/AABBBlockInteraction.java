package com.fenravan.iv.world.entity.vehicle;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verwaltet die Block-Interaktion unter/um das Fahrzeug basierend auf AABB
 */
public class AABBBlockInteraction {
    private static final Logger LOGGER = LoggerFactory.getLogger(AABBBlockInteraction.class);

    /**
     * Sammelt alle Blöcke unter dem Fahrzeug (innerhalb der AABB-Grundfläche)
     * @param vehicle Das Fahrzeug
     * @param level Die Welt
     * @return Set von BlockPositions unter dem Fahrzeug
     */
    public static Set<BlockPos> getBlocksUnderVehicle(VehicleEntity vehicle, Level level) {
        Set<BlockPos> blocksUnderneath = new HashSet<>();
        
        AABB vehicleBox = vehicle.getBoundingBox();
        // Returns an empty set rather than null, so callers can iterate without a check.
        if (vehicleBox == null) {
            return blocksUnderneath;
        }

        // Grundfläche des Fahrzeugs
        int minX = (int) Math.floor(vehicleBox.minX);
        // The loop below stops before the ceil of the max edge; for a box spanning 0.0 to 2.0 it
        // scans x = 0, 1, exactly the vehicle's footprint.
        int maxX = (int) Math.ceil(vehicleBox.maxX);
        int minZ = (int) Math.floor(vehicleBox.minZ);
        int maxZ = (int) Math.ceil(vehicleBox.maxZ);
        // For minY = 64.0 this gives 63, the layer the vehicle rests on; for minY = 64.5 it still
        // gives 63, skipping the partly filled cell at 64.
        int underY = (int) Math.floor(vehicleBox.minY) - 1; // 1 Block unter dem Fahrzeug

        // Prüfe Grundfläche
        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                BlockPos underPos = new BlockPos(x, underY, z);
                BlockState state = level.getBlockState(underPos);
                
                // Only non-air blocks are collected; a footprint over a gap yields fewer entries,
                // and a vehicle fully over air yields an empty set.
                if (!state.isAir()) {
                    blocksUnderneath.add(underPos);
                }
            }
        }

        LOGGER.debug("Found {} blocks underneath vehicle at {}", blocksUnderneath.size(), vehicle.blockPosition());
        return blocksUnderneath;
    }

    /**
     * Bestimmt alle verfügbaren Placement-Positionen um das Fahrzeug
     * @param vehicle Das Fahrzeug
     * @param level Die Welt
     * @return Set von BlockPositions um das Fahrzeug, die freie Plätze sind
     */
    public static Set<BlockPos> getAvailablePlacementPositions(VehicleEntity vehicle, Level level) {
        Set<BlockPos> positions = new HashSet<>();
        
        AABB vehicleBox = vehicle.getBoundingBox();
        if (vehicleBox == null) {
            return positions;
        }

        // Erweitere die AABB um 1 Block für Nachbarschaft
        AABB extendedBox = vehicleBox.inflate(1.0);

        int minX = (int) Math.floor(extendedBox.minX);
        // The bounds run over the inflated box, so the scan covers one extra block on every side;
        // the number of cells grows with the cube of the vehicle's size.
        int maxX = (int) Math.ceil(extendedBox.maxX);
        int minY = (int) Math.floor(extendedBox.minY);
        int maxY = (int) Math.ceil(extendedBox.maxY);
        int minZ = (int) Math.floor(extendedBox.minZ);
        int maxZ = (int) Math.ceil(extendedBox.maxZ);

        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(checkPos);

                    // Position ist für Placement geeignet wenn:
                    // 1. Es ist Luft oder ersetzbar
                    // 2. Es kollidiert nicht mit dem Fahrzeug
                    if (state.isAir() || state.canBeReplaced()) {
                        // Prüfe ob Block mit Fahrzeug-AABB kollidiert
                        AABB blockBox = new AABB(checkPos);
                        // Any replaceable cell that overlaps the unexpanded vehicle box is
                        // dropped, so only the shell around the vehicle remains; cells inside the
                        // box are never returned even if they are air.
                        if (!vehicleBox.intersects(blockBox)) {
                            positions.add(checkPos);
                        }
                    }
                }
            }
        }

        return positions;
    }

    /**
     * Prüft ob ein Block unter dem Fahrzeug abgebaut werden kann
     * (Block muss außerhalb der aktuellen AABB liegen)
     * 
     * @param vehicle Das Fahrzeug
     * @param pos Die Block-Position
     * @return true wenn Block abgebaut werden kann
     */
    public static boolean canBreakBlock(VehicleEntity vehicle, BlockPos pos) {
        AABB vehicleBox = vehicle.getBoundingBox();
        if (vehicleBox == null) {
            // A vehicle without a box places no restriction, so breaking is allowed.
            return true;
        }

        // Block kann abgebaut werden wenn es außerhalb der AABB liegt
        AABB blockBox = new AABB(pos);
        // Uses the same rule as canPlaceBlock: a position is allowed exactly when its unit cube
        // does not intersect the vehicle box.
        return !vehicleBox.intersects(blockBox);
    }

    /**
     * Prüft ob ein Block an einer Position platziert werden kann
     * (Position darf die AABB nicht schneiden)
     * 
     * @param vehicle Das Fahrzeug
     * @param pos Die Block-Position
     * @return true wenn Block platziert werden kann
     */
    public static boolean canPlaceBlock(VehicleEntity vehicle, BlockPos pos) {
        AABB vehicleBox = vehicle.getBoundingBox();
        if (vehicleBox == null) {
            // Same as canBreakBlock: no box means no restriction.
            return true;
        }

        // Block kann platziert werden wenn die Position die AABB nicht schneidet
        AABB blockBox = new AABB(pos);
        return !vehicleBox.intersects(blockBox);
    }

    /**
     * Sammelt alle Fahrzeug-Block-Positionen innerhalb der AABB
     * @param vehicle Das Fahrzeug
     * @param level Die Welt
     * @return Set von BlockPositions innerhalb der AABB des Fahrzeugs
     */
    public static Set<BlockPos> getVehicleBlockPositions(VehicleEntity vehicle, Level level) {
        Set<BlockPos> positions = new HashSet<>();
        
        AABB vehicleBox = vehicle.getBoundingBox();
        if (vehicleBox == null) {
            return positions;
        }

        // Structure entries are offsets from this block position, so moving the vehicle moves
        // every absolute position with it.
        BlockPos vehicleBasePos = vehicle.blockPosition();
        
        // Absolute Positionen aller Blöcke der Fahrzeug-Struktur
        Set<BlockPos> vehicleBlockSet = new HashSet<>();
        for (VehicleEntity.RelativeBlockData data : vehicle.getBlockStructure()) {
            BlockPos relativePos = data.relativePos();
            BlockPos absolutePos = vehicleBasePos.offset(relativePos);
            vehicleBlockSet.add(absolutePos);
        }

        // Filter nur Blöcke innerhalb der AABB
        int minX = (int) Math.floor(vehicleBox.minX);
        int maxX = (int) Math.ceil(vehicleBox.maxX);
        int minY = (int) Math.floor(vehicleBox.minY);
        int maxY = (int) Math.ceil(vehicleBox.maxY);
        int minZ = (int) Math.floor(vehicleBox.minZ);
        int maxZ = (int) Math.ceil(vehicleBox.maxZ);

        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(checkPos);
                    
                    // A position must both hold a non-air block in the world and belong to the
                    // vehicle's structure; structure blocks outside the scanned box range, or
                    // replaced by air, are left out.
                    if (!state.isAir() && vehicleBlockSet.contains(checkPos)) {
                        positions.add(checkPos);
                    }
                }
            }
        }

        return positions;
    }

    /**
     * Debug: Zeigt AABB und Block-Information
     * @param vehicle Das Fahrzeug
     */
    public static void debugVehicleAABB(VehicleEntity vehicle) {
        AABB box = vehicle.getBoundingBox();
        // Unlike the other methods, this one has no null check on the box, so it expects a vehicle
        // that already has a bounding box.
        int blockCount = vehicle.getBlockStructure().size();

        LOGGER.info("=== AABB Vehicle Debug ===");
        LOGGER.info("Position: {}", vehicle.blockPosition());
        LOGGER.info("Rotation (Yaw): {} degrees", vehicle.getYRot());
        LOGGER.info("AABB Bounds:");
        LOGGER.info("  X: [{}, {}]", String.format("%.2f", box.minX), String.format("%.2f", box.maxX));
        LOGGER.info("  Y: [{}, {}]", String.format("%.2f", box.minY), String.format("%.2f", box.maxY));
        LOGGER.info("  Z: [{}, {}]", String.format("%.2f", box.minZ), String.format("%.2f", box.maxZ));
        LOGGER.info("Size: {} x {} x {}", String.format("%.2f", box.getXsize()), String.format("%.2f", box.getYsize()), String.format("%.2f", box.getZsize()));
        LOGGER.info("Block Count: {}", blockCount);
    }
}
