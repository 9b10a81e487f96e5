/*
 * Checks a list of placed build blocks against shape rules for a named design type and collects
 * the findings in a DesignValidationReport. validateStructure first runs the blocks through
 * StructureBounds to get the box size and how many axes span more than one block. It then sends
 * the blocks to one type-specific check chosen by the lowercased type string, and counts blocks
 * per category. Finally it adds general proportion warnings. Errors mark the report invalid, while
 * warnings are only recorded. The per-type checks write isValid directly, and the general warnings
 * added after them never change it.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StructureLogicValidator - Validiert die 3D-Struktur-Konsistenz von Designs
 *
 * Prüft unter anderem:
 * - ob Strukturen wirklich 3-dimensional sind (nicht flach/linear)
 * - Mindestmaße je nach Design-Typ
 * - Anteil von Wand- bzw. Redstone-Komponenten
 */
public class StructureLogicValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(StructureLogicValidator.class);

    /**
     * Validiert Struktur auf 3D-Konsistenz und Logik
     *
     * @param blocks Liste der Build-Block-Entries
     * @param designType Typ des Designs (z.B. "house", "villa", "path")
     * @return Validierungs-Report
     */
    public DesignValidationReport validateStructure(List<BuildBlockEntry> blocks, String designType) {
        // The report is created before the empty check so that even an early return carries the
        // design type.
        DesignValidationReport report = new DesignValidationReport(designType);

        // blocks and designType must be non-null. An empty list returns right away with one error,
        // so isValid is false and width, height, depth and dimensionality stay 0.
        if (blocks.isEmpty()) {
            report.addError("Keine Blöcke in Design!");
            return report;
        }

        // Analysiere Bounds
        StructureBounds bounds = analyzeBounds(blocks);
        // Sizes are inclusive block counts taken from the min and max coordinates.
        report.width = bounds.getWidth();
        report.height = bounds.getHeight();
        report.depth = bounds.getDepth();
        report.dimensionality = bounds.getDimensionality();

        // Prüfe auf 3D-Konsistenz
        if (report.dimensionality < 3) {
            // Example: blocks spanning x 0..4, y 64 only, z 0..4 give 5x1x5, which is 2D, so this
            // warns and sets isLinear. Only path types treat that as normal.
            report.addWarning("⚠ Struktur ist nur " + report.dimensionality + "D (sollte 3D sein)");
            report.isLinear = true;
        }

        // Validiere basierend auf Typ
        switch (designType.toLowerCase()) {
            // Types are matched after lowercasing, so "Haus" and "HOUSE" both reach validateHouse.
            // German and English names share branches.
            case "house":
            case "haus":
                validateHouse(blocks, bounds, report);
                break;
            case "villa":
                validateVilla(blocks, bounds, report);
                break;
            case "supermarket":
                validateSupermarket(blocks, bounds, report);
                break;
            case "path":
            case "pfad":
                validatePath(blocks, bounds, report);
                break;
            case "redstone_clock":
            case "redstone_circuit":
                validateRedstoneCircuit(blocks, bounds, report);
                break;
            // Any type not listed, including an empty string, gets only the generic minimum-size
            // check.
            default:
                validateGenericStructure(blocks, bounds, report);
        }

        // Analysiere Block-Verteilung
        analyzeComponentDistribution(blocks, report);

        // Validiere Proportionen
        if (report.width < 3 || report.depth < 3) {
            // These proportion checks run after the type check and only add warnings, so they
            // never change isValid.
            report.addWarning("⚠ Struktur sehr schmal (Breite: " + report.width + ", Tiefe: " + report.depth + ")");
        }

        // Any lowercased type containing "path" skips the low-height warning, whatever the rest of
        // the name is.
        if (report.height < 3 && !designType.toLowerCase().contains("path")) {
            report.addWarning("⚠ Struktur sehr niedrig (Höhe: " + report.height + ")");
        }

        return report;
    }

    /**
     * Validiert Haus-Struktur
     */
    private void validateHouse(List<BuildBlockEntry> blocks, StructureBounds bounds,
                               DesignValidationReport report) {
        // Haus sollte mindestens 5x5 Grundfläche und 3+ Höhe haben
        if (bounds.getWidth() < 5 || bounds.getDepth() < 5) {
            // A house needs at least 5 blocks on both horizontal axes. Failing this is an error,
            // not a warning.
            report.addError("❌ Haus-Grundfläche zu klein: " + bounds.getWidth() + "x" + bounds.getDepth() + " (min. 5x5)");
        }

        // Heights 3 through 8 pass silently; anything outside gives only a warning.
        if (bounds.getHeight() < 3 || bounds.getHeight() > 8) {
            report.addWarning("⚠ Haus-Höhe ungewöhnlich: " + bounds.getHeight() + " (normal: 4-6 Blöcke)");
        }

        // Prüfe auf Asymmetrie (sollte ungefähr quadratisch sein)
        int widthDepthRatio = Math.max(bounds.getWidth(), bounds.getDepth()) /
                              Math.min(bounds.getWidth(), bounds.getDepth());
        // The ratio uses integer division, so 16x5 gives 3 and passes, while 20x5 gives 4 and
        // warns.
        if (widthDepthRatio > 3) {
            report.addWarning("⚠ Unerwartete Asymmetrie: " + bounds.getWidth() + "x" + bounds.getDepth());
        }

        // Prüfe Wandkomponente (sollten sichtbar sein)
        long wallBlocks = blocks.stream()
            .filter(b -> isWallBlock(b.getBlockState().getBlock()))
            .count();

        // At least 30% of all blocks must match isWallBlock. With 40 blocks the limit is 12, so 11
        // wall blocks warn.
        if (wallBlocks < blocks.size() * 0.3) {
            report.addWarning("⚠ Wenige Wand-Blöcke erkannt: " + wallBlocks + "/" + blocks.size());
        }

        // Recomputed from the full error list, so it reflects every error added to this report so
        // far.
        report.isValid = report.getErrors().isEmpty();
    }

    /**
     * Validiert Villa-Struktur
     */
    private void validateVilla(List<BuildBlockEntry> blocks, StructureBounds bounds,
                               DesignValidationReport report) {
        // Villa sollte größer sein als Haus
        if (bounds.getWidth() < 8 || bounds.getDepth() < 8) {
            report.addError("❌ Villa-Grundfläche zu klein: " + bounds.getWidth() + "x" + bounds.getDepth() + " (min. 8x8)");
        }

        if (bounds.getHeight() < 5) {
            report.addError("❌ Villa-Höhe zu niedrig: " + bounds.getHeight() + " (min. 5)");
        }

        // Ab 8 Blöcken Höhe gilt die Villa als mehrstöckig
        if (bounds.getHeight() >= 8) {
            // A height of 8 or more only sets the flag; it adds no message and does not affect
            // validity.
            report.hasMultipleFloors = true;
        }

        report.isValid = report.getErrors().isEmpty();
    }

    /**
     * Validiert Supermarkt-Struktur
     */
    private void validateSupermarket(List<BuildBlockEntry> blocks, StructureBounds bounds,
                                     DesignValidationReport report) {
        // Supermarkt sollte sehr groß sein
        if (bounds.getWidth() < 12 || bounds.getDepth() < 12) {
            report.addError("❌ Supermarkt-Grundfläche zu klein: " + bounds.getWidth() + "x" + bounds.getDepth() + " (min. 12x12)");
        }

        if (bounds.getHeight() < 4) {
            report.addError("❌ Supermarkt zu niedrig: " + bounds.getHeight() + " (min. 4)");
        }

        report.isValid = report.getErrors().isEmpty();
    }

    /**
     * Validiert Pfad-Struktur (darf linear sein)
     */
    private void validatePath(List<BuildBlockEntry> blocks, StructureBounds bounds,
                              DesignValidationReport report) {
        // Pfade dürfen linear sein - das ist OK
        int dims = report.dimensionality;
        // Uses the dimensionality already stored in the report, so a path spanning all three axes
        // warns.
        if (dims > 2) {
            report.addWarning("⚠ Pfad hat mehrere Dimensionen (sollte eher 1-2D sein)");
        }

        // Paths are always marked valid, because this check adds warnings only.
        report.isValid = true;
    }

    /**
     * Validiert Redstone-Schaltung
     */
    private void validateRedstoneCircuit(List<BuildBlockEntry> blocks, StructureBounds bounds,
                                         DesignValidationReport report) {
        // Prüfe auf Redstone-Komponenten
        long redstoneBlocks = blocks.stream()
            .filter(b -> isRedstoneBlock(b.getBlockState().getBlock()))
            .count();

        // At least half the blocks must match isRedstoneBlock. With 10 blocks, 4 matches warn and
        // 5 pass.
        if (redstoneBlocks < blocks.size() * 0.5) {
            report.addWarning("⚠ Wenige Redstone-Komponenten für Schaltung");
        }

        // Circuits are always marked valid here; too few components only produces a warning.
        report.isValid = true;
    }

    /**
     * Generische Validierung für unbekannten Typ
     */
    private void validateGenericStructure(List<BuildBlockEntry> blocks, StructureBounds bounds,
                                          DesignValidationReport report) {
        // The error requires all three sizes below 3. For example, 2x2x2 fails, while 1x1x10
        // passes.
        if (bounds.getWidth() < 3 && bounds.getDepth() < 3 && bounds.getHeight() < 3) {
            report.addError("❌ Struktur zu klein: " + bounds.getWidth() + "x" + bounds.getHeight() + "x" + bounds.getDepth());
        }

        report.isValid = report.getErrors().isEmpty();
    }

    /**
     * Analysiert Blockverteilung nach Kategorien
     */
    private void analyzeComponentDistribution(List<BuildBlockEntry> blocks, DesignValidationReport report) {
        // Counts blocks per category: each entry adds one to its category's count, starting from
        // 0.
        Map<BuildBlockEntry.BlockCategory, Integer> distribution = new HashMap<>();

        for (BuildBlockEntry entry : blocks) {
            distribution.put(entry.getCategory(),
                distribution.getOrDefault(entry.getCategory(), 0) + 1);
        }

        // Replaces the report's default empty map with the counts for this block list.
        report.componentDistribution = distribution;

        int solidBlocks = distribution.getOrDefault(BuildBlockEntry.BlockCategory.SOLID, 0);
        int detailBlocks = distribution.getOrDefault(BuildBlockEntry.BlockCategory.DETAIL, 0);
        int decoBlocks = distribution.getOrDefault(BuildBlockEntry.BlockCategory.DECORATION, 0);
        int redstoneBlocks = distribution.getOrDefault(BuildBlockEntry.BlockCategory.REDSTONE, 0);

        // Only these four categories are logged. Categories that never occur are logged as 0.
        LOGGER.info("Block-Verteilung: Struktur={}, Details={}, Deko={}, Redstone={}",
            solidBlocks, detailBlocks, decoBlocks, redstoneBlocks);
    }

    /**
     * Prüft ob Block ein Wand-Block ist
     */
    private boolean isWallBlock(net.minecraft.world.level.block.Block block) {
        // Classification is a substring test on the lowercased name text. For example, "Oak Log"
        // matches "log", and "Sandstone" matches both "sand" and "stone".
        String name = block.getName().getString().toLowerCase();
        return name.contains("stone") || name.contains("brick") ||
               name.contains("wood") || name.contains("dirt") ||
               name.contains("sand") || name.contains("log") ||
               name.contains("concrete");
    }

    /**
     * Prüft ob Block ein Redstone-Block ist
     */
    private boolean isRedstoneBlock(net.minecraft.world.level.block.Block block) {
        String name = block.getName().getString().toLowerCase();
        // Same substring approach as isWallBlock, so any name containing "button" or "lever"
        // counts as a redstone component.
        return name.contains("redstone") || name.contains("repeater") ||
               name.contains("comparator") || name.contains("piston") ||
               name.contains("button") || name.contains("lever");
    }

    /**
     * Analysiert Bounds der Struktur
     */
    private StructureBounds analyzeBounds(List<BuildBlockEntry> blocks) {
        // Widens one box to cover every block position. The result only makes sense for a
        // non-empty list, which validateStructure ensures.
        StructureBounds bounds = new StructureBounds();

        for (BuildBlockEntry entry : blocks) {
            bounds.update(entry.getPosition());
        }

        return bounds;
    }

    /**
     * Hilfsklasse für Struktur-Bounds
     */
    private static class StructureBounds {
        /**
         * Starting at the opposite extremes makes the first update set both min and max to that
         * block's coordinate.
         */
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        void update(BlockPos pos) {
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }

        /**
         * The +1 counts both end blocks: x from 2 to 6 gives width 5, and a single block gives 1.
         */
        int getWidth() { return maxX - minX + 1; }
        int getHeight() { return maxY - minY + 1; }
        int getDepth() { return maxZ - minZ + 1; }

        /**
         * Counts axes longer than one block. A vertical column of 10 blocks is 1, and a 5x5 floor
         * is 2.
         */
        int getDimensionality() {
            int dims = 0;
            if (getWidth() > 1) dims++;
            if (getHeight() > 1) dims++;
            if (getDepth() > 1) dims++;
            return dims;
        }
    }

    /**
     * Validierungs-Report für Designs
     */
    public static class DesignValidationReport {
        /**
         * Public fields are filled in by validateStructure and the type checks; the constructor
         * sets only designType.
         */
        public String designType;
        public int width, height, depth;
        public int dimensionality;
        public boolean isLinear = false;
        public boolean hasMultipleFloors = false;
        /**
         * Starts true and becomes false on the first addError. The type checks may later reassign
         * it.
         */
        public boolean isValid = true;

        private java.util.List<String> errors = new ArrayList<>();
        private java.util.List<String> warnings = new ArrayList<>();
        public Map<BuildBlockEntry.BlockCategory, Integer> componentDistribution = new HashMap<>();

        public DesignValidationReport(String designType) {
            this.designType = designType;
        }

        public void addError(String msg) {
            errors.add(msg);
            // Any error immediately makes the report invalid, even when added outside the type
            // checks.
            isValid = false;
        }

        public void addWarning(String msg) {
            warnings.add(msg);
        }

        /**
         * Returns the internal lists themselves, so changes made by a caller show up in the
         * report.
         */
        public java.util.List<String> getErrors() { return errors; }
        public java.util.List<String> getWarnings() { return warnings; }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("\n=== STRUKTUR-ANALYSE: ").append(designType).append(" ===\n");
            sb.append("Dimensionen: ").append(width).append("x").append(height).append("x").append(depth).append("\n");
            sb.append("Dimensionalität: ").append(dimensionality).append("D\n");

            if (!errors.isEmpty()) {
                sb.append("\n❌ FEHLER:\n");
                for (String err : errors) {
                    sb.append("  ").append(err).append("\n");
                }
            }

            if (!warnings.isEmpty()) {
                sb.append("\n⚠ WARNUNGEN:\n");
                for (String warn : warnings) {
                    sb.append("  ").append(warn).append("\n");
                }
            }

            // The map is a HashMap, so the order of category lines in the output is not fixed.
            if (componentDistribution != null && !componentDistribution.isEmpty()) {
                sb.append("\n📊 BLOCK-VERTEILUNG:\n");
                componentDistribution.forEach((cat, count) -> {
                    sb.append("  ").append(cat.name()).append(": ").append(count).append("\n");
                });
            }

            return sb.toString();
        }
    }
}
