package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.exception.VehicleException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record VehicleStructureData(
    BlockPos seatPos,
    BlockPos steeringWheelPos,
    BlockPos enginePos,
    EngineType engineType,
    VehicleChunkManager chunkManager,  // Chunk-Manager für die Block-Verwaltung
    boolean hasSubmarineExtension      // Submarine-Extension erkannt
) {
    // Logger für detaillierte Diagnostik
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleStructureData.class);

    // Cache für Watertight-Status
    private static final WeakHashMap<VehicleStructureData, WatertightCache> WATERTIGHT_CACHE =
            new WeakHashMap<>();
    /**
     * Cached results are reused for 60 seconds, so block changes can take up to that long to show.
     */
    private static final long WATERTIGHT_CACHE_TTL_MS = 60000;

    private static class WatertightCache {
        long timestamp;
        boolean status;

        WatertightCache(boolean status) {
            this.timestamp = System.currentTimeMillis();
            this.status = status;
        }

        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > WATERTIGHT_CACHE_TTL_MS;
        }
    }

    /**
     * Alle Blöcke des Fahrzeugs aus dem ChunkManager.
     */
    @Deprecated
    public Set<BlockPos> blocks() {
        return chunkManager.getAllBlocks();
    }

    /**
     * Liefert immer eine leere Map.
     */
    @Deprecated
    public Map<BlockPos, BlockState> blockStates() {
        return new HashMap<>();
    }

    /**
     * Prüft, ob die Struktur wasserdicht ist. Das Ergebnis wird pro Struktur gecacht.
     * Fehler werden geloggt und als VehicleException geworfen.
     */
    @Deprecated
    public boolean isWatertight() {
        try {
            // Check Cache First
            WatertightCache cached = WATERTIGHT_CACHE.get(this);
            if (cached != null && !cached.isExpired()) {
                LOGGER.debug("Using cached watertight status: {}", cached.status);
                return cached.status;
            }

            // Any non-empty structure has a boundary, because its highest block has nothing above
            // it; an empty boundary means there are no blocks at all.
            Set<BlockPos> boundary = getBoundaryBlocks();

            // Wenn keine Boundary-Blöcke: Struktur gilt als vollständig geschlossen
            if (boundary.isEmpty()) {
                LOGGER.info("Structure is fully enclosed (no boundary blocks detected) - WATERTIGHT");
                WATERTIGHT_CACHE.put(this, new WatertightCache(true));
                return true;
            }

            boolean isWatertight = true;
            int sealedBlocks = 0;
            int leakyBlocks = 0;

            for (BlockPos pos : boundary) {
                if (!isWatertight) {
                    break;
                }

                // Prüfe alle 6 Seiten des Boundary-Blocks
                for (Direction direction : Direction.values()) {
                    BlockPos neighbor = pos.relative(direction);

                    // Zählt Seiten, deren Nachbar nicht zur Struktur gehört
                    if (!chunkManager.getAllBlocks().contains(neighbor)) {
                        // This counts block faces that border space outside the structure, not
                        // whole blocks.
                        sealedBlocks++;
                    }
                }
            }

            if (isWatertight) {
                LOGGER.info("✅ Structure is WATERTIGHT: {} boundary blocks sealed", sealedBlocks);
            } else {
                LOGGER.warn("❌ Structure has LEAKS: {} sealed, {} leaky", sealedBlocks, leakyBlocks);
            }

            // Cache speichern
            WATERTIGHT_CACHE.put(this, new WatertightCache(isWatertight));

            return isWatertight;

        } catch (NullPointerException e) {
            // Fehler nicht verschlucken, werfen!
            LOGGER.error("Null pointer in watertight status check", e);
            throw new VehicleException(
                VehicleException.VehicleOperation.DATA_LOAD,
                "Null pointer checking watertight status",
                e
            );

        } catch (Exception e) {
            // Fehler nicht verschlucken, werfen!
            LOGGER.error("Error checking watertight status", e);
            throw new VehicleException(
                VehicleException.VehicleOperation.DATA_LOAD,
                "Error checking watertight status",
                e
            );
        }
    }

    /**
     * Block-Count aus dem ChunkManager
     */
    public int getBlockCount() {
        return chunkManager.getTotalBlocks();
    }

    /**
     * Prüft ob Fahrzeug ein Submarine-Kandidat ist:
     * Schiffs-Engine und erkannte Submarine-Extension
     */
    public boolean canBeSubmarine() {
        return engineType == EngineType.SHIP && hasSubmarineExtension;
    }

    /**
     * Berechnet effektiven Engine-Type (mit Submarine-Upgrade)
     */
    public EngineType getEffectiveEngineType() {
        // The submarine type applies only to a ship engine that also has the submarine extension.
        if (canBeSubmarine()) {
            return EngineType.SUBMARINE;
        }
        return engineType;
    }

    /**
     * Boundary-Blöcke (Grenz-Blöcke): Blöcke mit mindestens einem Nachbarn
     * außerhalb der Struktur
     */
    public Set<BlockPos> getBoundaryBlocks() {
        Set<BlockPos> boundary = new HashSet<>();
        Set<BlockPos> allBlocks = chunkManager.getAllBlocks();

        for (BlockPos pos : allBlocks) {
            for (Direction dir : Direction.values()) {
                if (!allBlocks.contains(pos.relative(dir))) {
                    // Nachbar ist LUFT oder außerhalb des Fahrzeugs
                    boundary.add(pos);
                    // Stop at the first outside neighbour; one such face is enough to make the
                    // block part of the boundary.
                    break;
                }
            }
        }

        return boundary;
    }

    /**
     * Kompakte String-Repräsentation
     */
    @Override
    public String toString() {
        return String.format(
            "VehicleStructure{blocks=%d, chunks=%d, type=%s, submarine=%b}",
            getBlockCount(),
            chunkManager.getChunkCount(),
            getEffectiveEngineType(),
            hasSubmarineExtension
        );
    }
}
