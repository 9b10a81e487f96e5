/*
 * Tracks how long each citizen takes to place blocks and turns those timings into speeds that
 * drive work-share recommendations, completion estimates and status text. recordBlockPlacement
 * feeds lifetime totals in PerformanceMetrics and a rolling history capped at 100 records. It then
 * scans that history for block types the citizen places clearly faster than its own lifetime
 * average. tick runs at most once per 5000 ms, rebuilding a speed-ordered tier queue and flagging
 * citizens below half the mean speed. All three maps are keyed by citizen UUID, and only the
 * lifetime totals go to and from NBT.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;

/**
 * Dynamisches Work-Rebalancing: Simuliert echte Bauteams.
 * 
 * Features:
 * - Misst Arbeitsgeschwindigkeit jedes Bürgers
 * - Markiert langsame Arbeiter als Bottleneck
 * - Empfiehlt Aufgabenmengen proportional zur gemessenen Geschwindigkeit
 * - Lernt Spezialisierungen: "Citizen X ist schnell bei Eingangsbögen"
 */
public class DynamicTaskRebalancer {
    /**
     * Multiplied by 50 in tick, giving 5000 ms between rebalance runs.
     */
    private static final int REBALANCE_INTERVAL = 100; // Alle 5 Sekunden
    /**
     * A citizen slower than half the mean blocks per second is flagged as a bottleneck.
     */
    private static final float MIN_SPEED_RATIO = 0.5f; // Min 50% des Durchschnitts
    /**
     * The history needs at least this many records, and one block type at least this many, before
     * that type is considered.
     */
    private static final int SPECIALIZATION_THRESHOLD = 3; // 3 ähnliche Aufgaben → Spezialist
    /**
     * A type qualifies when its average time is below the lifetime average divided by 1.5; with a
     * lifetime average of 600 ms the type must average under 400 ms.
     */
    private static final float SPECIALIZATION_SPEEDUP = 1.5f; // Spezial-Aufgaben 50% schneller
    private static final int WORK_ADJUSTMENT_PERCENT = 25; // Anpassung um 25%
    /**
     * Caps each citizen's history; records that drop out still count in the lifetime totals.
     */
    private static final int METRICS_HISTORY_SIZE = 100;
    
    private Map<UUID, PerformanceMetrics> performanceMetrics = new ConcurrentHashMap<>();
    private Map<UUID, Queue<BlockPlacementRecord>> placementHistory = new ConcurrentHashMap<>();
    private Map<UUID, Set<String>> specializations = new ConcurrentHashMap<>();
    private long lastRebalanceTime = System.currentTimeMillis();
    /**
     * Rebuilt on each rebalance; compareTo puts the fastest citizen at the head.
     */
    private PriorityQueue<PerformanceTier> performanceTiers = new PriorityQueue<>();
    
    private static class PerformanceMetrics {
        UUID citizenId;
        long totalPlacementTimeMs = 0;
        int totalBlocksPlaced = 0;
        /**
         * Set by checkBottlenecks and never cleared in this class; it resets only when
         * registerCitizen or deserialisation replaces the metrics object.
         */
        boolean isBottleneck = false;
        
        PerformanceMetrics(UUID citizenId) {
            this.citizenId = citizenId;
        }
        
        void recordPlacement(BlockPlacementRecord record) {
            totalPlacementTimeMs += record.placementTimeMs;
            totalBlocksPlaced++;
        }
        
        /**
         * Speed over the citizen's whole lifetime: 10 blocks totalling 5000 ms give 10 / 5.0 = 2.0
         * blocks per second. A zero total time, including one built from zero-duration records,
         * reads as 0, which the other methods treat as no data.
         */
        double getBlocksPerSecond() {
            if (totalPlacementTimeMs == 0) return 0.0;
            return (double) totalBlocksPlaced / (totalPlacementTimeMs / 1000.0);
        }
        
        double getAveragePlacementTime() {
            if (totalBlocksPlaced == 0) return 0.0;
            return (double) totalPlacementTimeMs / totalBlocksPlaced;
        }
    }
    
    private static class BlockPlacementRecord {
        String blockType;
        long placementTimeMs;
        
        BlockPlacementRecord(String blockType, long placementTimeMs) {
            this.blockType = blockType;
            this.placementTimeMs = placementTimeMs;
        }
    }
    
    private static class PerformanceTier implements Comparable<PerformanceTier> {
        UUID citizenId;
        double speed;
        double avgSpeed;
        
        PerformanceTier(UUID citizenId, double speed, double avgSpeed) {
            this.citizenId = citizenId;
            this.speed = speed;
            this.avgSpeed = avgSpeed;
        }
        
        double getSpeedRatio() {
            return avgSpeed > 0 ? speed / avgSpeed : 1.0;
        }
        
        @Override
        public int compareTo(PerformanceTier other) {
            // Arguments are swapped so that higher speeds sort first.
            return Double.compare(other.speed, this.speed);
        }
    }
    
    /**
     * Registriert einen Block der platziert wurde (und dessen Zeit)
     */
    public void recordBlockPlacement(UUID citizenId, String blockType, long placementTimeMs) {
        // Citizens not registered beforehand get metrics and a history on their first placement.
        performanceMetrics.putIfAbsent(citizenId, new PerformanceMetrics(citizenId));
        placementHistory.putIfAbsent(citizenId, new LinkedList<>());
        
        BlockPlacementRecord record = new BlockPlacementRecord(blockType, placementTimeMs);
        Queue<BlockPlacementRecord> history = placementHistory.get(citizenId);
        history.offer(record);
        
        // Maintain history size
        if (history.size() > METRICS_HISTORY_SIZE) {
            history.poll();
        }
        
        // Update metrics
        PerformanceMetrics metrics = performanceMetrics.get(citizenId);
        metrics.recordPlacement(record);
        
        // Detect specializations
        detectSpecialization(citizenId);
    }
    
    /**
     * Erkennt ob ein Bürger spezialisierte Fähigkeiten hat
     */
    private void detectSpecialization(UUID citizenId) {
        Queue<BlockPlacementRecord> history = placementHistory.get(citizenId);
        if (history == null || history.size() < SPECIALIZATION_THRESHOLD) {
            return;
        }
        
        // Gruppiere recent Placements nach Block-Typ
        Map<String, List<Long>> blockTypeTimes = new HashMap<>();
        for (BlockPlacementRecord record : history) {
            // Only the recent window is grouped, so type averages cover at most the last 100
            // placements while the comparison baseline is lifetime.
            blockTypeTimes.computeIfAbsent(record.blockType, k -> new ArrayList<>())
                    .add(record.placementTimeMs);
        }
        
        // Für jeden Block-Typ: Wenn durchschnittlich schneller als Bürger-Durchschnitt
        // → Spezialist
        Set<String> specialities = specializations.computeIfAbsent(citizenId, k -> new HashSet<>());
        PerformanceMetrics metrics = performanceMetrics.get(citizenId);
        
        for (Map.Entry<String, List<Long>> entry : blockTypeTimes.entrySet()) {
            if (entry.getValue().size() >= SPECIALIZATION_THRESHOLD) {
                double avgTimeForType = entry.getValue().stream()
                        .mapToLong(Long::longValue)
                        .average()
                        .orElse(0.0);
                
                double overallAvg = metrics.getAveragePlacementTime();
                
                // Wenn 50% schneller = Spezialisierung
                if (overallAvg > 0 && avgTimeForType < (overallAvg / SPECIALIZATION_SPEEDUP)) {
                    specialities.add(entry.getKey());
                }
            }
        }
    }
    
    /**
     * Haupt-Tick: Rebalancing durchführen
     */
    public void tick() {
        // Calls in the first 5000 ms after construction and between runs return without work, so
        // bottleneck flags appear only if tick is called regularly.
        if (System.currentTimeMillis() - lastRebalanceTime < REBALANCE_INTERVAL * 50) {
            return;
        }
        
        lastRebalanceTime = System.currentTimeMillis();
        
        // Update Performance Tiers
        rebalanceWorkDistribution();
        
        // Identifiziere Bottlenecks
        checkBottlenecks();
    }
    
    /**
     * Rebalanciert die Arbeit basierend auf Performance
     */
    private void rebalanceWorkDistribution() {
        if (performanceMetrics.isEmpty()) {
            return;
        }
        
        // Berechne Durchschnittsgeschwindigkeit
        double totalSpeed = performanceMetrics.values().stream()
                .mapToDouble(PerformanceMetrics::getBlocksPerSecond)
                .sum();
        
        // A zero total means no citizen has a nonzero speed yet, and the tier queue keeps its
        // previous contents.
        if (totalSpeed == 0) {
            return; // Noch keine Daten
        }
        
        // The mean includes citizens with speed 0, which pulls it down.
        double avgSpeed = totalSpeed / performanceMetrics.size();
        
        // Baue Priority Queue für die Performance-Tiers
        performanceTiers.clear();
        for (PerformanceMetrics metrics : performanceMetrics.values()) {
            performanceTiers.offer(new PerformanceTier(
                    metrics.citizenId,
                    metrics.getBlocksPerSecond(),
                    avgSpeed
            ));
        }
    }
    
    /**
     * Identifiziert langsame Arbeiter (Bottlenecks)
     */
    private void checkBottlenecks() {
        // A lone citizen has nothing to compare against, so it is never flagged.
        if (performanceMetrics.size() < 2) {
            return; // Brauchen mindestens 2 Citizens zum Vergleichen
        }
        
        double avgSpeed = performanceMetrics.values().stream()
                .mapToDouble(PerformanceMetrics::getBlocksPerSecond)
                .average()
                .orElse(0.0);
        
        if (avgSpeed == 0) {
            return;
        }
        
        List<UUID> bottlenecks = new ArrayList<>();
        
        for (PerformanceMetrics metrics : performanceMetrics.values()) {
            double speed = metrics.getBlocksPerSecond();
            // Speeds 4, 2 and 0 give a mean of 2 and a cut-off of 1, so only the citizen at 0 is
            // flagged.
            if (speed < (avgSpeed * MIN_SPEED_RATIO)) {
                bottlenecks.add(metrics.citizenId);
            }
        }
        
        if (!bottlenecks.isEmpty()) {
            for (UUID bottleneckId : bottlenecks) {
                PerformanceMetrics metrics = performanceMetrics.get(bottleneckId);
                if (metrics != null) {
                    metrics.isBottleneck = true;
                }
            }
        }
    }
    
    /**
     * Gibt zurück wie viele Blöcke ein Citizen zuweisen sollte
     * basierend auf Performance
     */
    public int getRecommendedBlockCount(UUID citizenId, int totalBlocksRemaining) {
        PerformanceMetrics metrics = performanceMetrics.get(citizenId);
        // Unknown citizens or those without timing data get an even split across the tracked
        // citizens, e.g. 100 blocks over 3 tracked gives 33.
        if (metrics == null || metrics.getBlocksPerSecond() == 0) {
            // Neuer Citizen: gib einen gleichen Anteil
            return totalBlocksRemaining / Math.max(1, performanceMetrics.size());
        }
        
        double citizenSpeed = metrics.getBlocksPerSecond();
        double totalSpeed = performanceMetrics.values().stream()
                .mapToDouble(PerformanceMetrics::getBlocksPerSecond)
                .sum();
        
        if (totalSpeed == 0) {
            return totalBlocksRemaining / Math.max(1, performanceMetrics.size());
        }
        
        // Proportionale Zuteilung basierend auf Geschwindigkeit
        double ratio = citizenSpeed / totalSpeed;
        // The share is proportional to speed: speeds 3 and 1 with 100 blocks give 75 and 25. The
        // cast truncates, so three equal speeds get 33 each and one block is left unassigned.
        return (int) (totalBlocksRemaining * ratio);
    }
    
    /**
     * Schätzt die Fertigstellungszeit basierend auf aktuellem Team
     */
    public long estimateCompletionTimeMs(int remainingBlockCount) {
        double totalSpeed = performanceMetrics.values().stream()
                .mapToDouble(PerformanceMetrics::getBlocksPerSecond)
                .sum();
        
        if (totalSpeed == 0) {
            return -1; // Unbekannt
        }
        
        // Treats the summed speed of all tracked citizens as parallel work: 120 blocks at 4 blocks
        // per second give 30000 ms.
        return (long) ((remainingBlockCount / totalSpeed) * 1000);
    }
    
    /**
     * Liefert Performance-Statistiken
     */
    public String getPerformanceStats() {
        StringBuilder sb = new StringBuilder();
        sb.append("Performance Stats:\n");
        
        for (PerformanceMetrics metrics : performanceMetrics.values()) {
            // Shows the first 8 characters of the UUID string; lines follow the map's unordered
            // iteration.
            sb.append(String.format("  Citizen %s: %.2f blocks/sec", 
                    metrics.citizenId.toString().substring(0, 8),
                    metrics.getBlocksPerSecond()
            ));
            
            if (specializations.containsKey(metrics.citizenId) && 
                !specializations.get(metrics.citizenId).isEmpty()) {
                sb.append(" [Specialized: ");
                sb.append(String.join(", ", specializations.get(metrics.citizenId)));
                sb.append("]");
            }
            
            if (metrics.isBottleneck) {
                sb.append(" ⚠️ BOTTLENECK");
            }
            
            sb.append("\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Registriert einen neuen Citizen
     */
    public void registerCitizen(UUID citizenId) {
        // Calling this for an existing citizen discards its totals, history, specialities and
        // bottleneck flag.
        performanceMetrics.put(citizenId, new PerformanceMetrics(citizenId));
        placementHistory.put(citizenId, new LinkedList<>());
        specializations.put(citizenId, new HashSet<>());
    }
    
    /**
     * Unregistriert einen Citizen (z.B. wenn entfernt)
     */
    public void unregisterCitizen(UUID citizenId) {
        performanceMetrics.remove(citizenId);
        placementHistory.remove(citizenId);
        specializations.remove(citizenId);
    }
    
    /**
     * Gibt die Anzahl der aktiven Citizens zurück
     */
    public int getCitizenCount() {
        return performanceMetrics.size();
    }
    
    /**
     * Gibt die Spezialisierungen eines Citizens zurück
     */
    public Set<String> getSpecializations(UUID citizenId) {
        // Returns the stored set itself, so changes to it alter the tracked specialities; an
        // unknown id gets a fresh empty set that is not stored.
        return specializations.getOrDefault(citizenId, new HashSet<>());
    }
    
    /**
     * Serialisiert den Zustand für Persistierung
     */
    public CompoundTag serializeToNBT() {
        // Each citizen becomes a child tag keyed by its UUID string that holds only total time and
        // block count; history, specialities and bottleneck flags are not saved.
        CompoundTag tag = new CompoundTag();
        
        for (PerformanceMetrics metrics : performanceMetrics.values()) {
            CompoundTag citizenTag = new CompoundTag();
            citizenTag.putLong("totalPlacementTime", metrics.totalPlacementTimeMs);
            citizenTag.putInt("totalBlocksPlaced", metrics.totalBlocksPlaced);
            
            tag.put(metrics.citizenId.toString(), citizenTag);
        }
        
        return tag;
    }
    
    /**
     * Deserialisiert Zustand aus NBT
     */
    public void deserializeFromNBT(CompoundTag tag) {
        // Restored entries are added to or overwrite current metrics without clearing others, and
        // their histories are created later by recordBlockPlacement.
        for (String key : tag.getAllKeys()) {
            try {
                // A key that is not a valid UUID throws IllegalArgumentException and is skipped.
                UUID citizenId = UUID.fromString(key);
                CompoundTag citizenTag = tag.getCompound(key);
                
                PerformanceMetrics metrics = new PerformanceMetrics(citizenId);
                metrics.totalPlacementTimeMs = citizenTag.getLong("totalPlacementTime");
                metrics.totalBlocksPlaced = citizenTag.getInt("totalBlocksPlaced");
                
                performanceMetrics.put(citizenId, metrics);
            } catch (IllegalArgumentException e) {
                // Ungültige UUID
            }
        }
    }
}
