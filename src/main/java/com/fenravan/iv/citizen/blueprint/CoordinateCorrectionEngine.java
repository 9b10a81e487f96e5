/*
 * Checks whether a list of blueprint block entries spans all three axes. When the blocks' bounding
 * box is flat along at least one axis, it replaces or extends them with a generated 3D layout.
 * analyzeAndCorrectCoordinates measures the bounds with AxisVariation, fills a CorrectionResult
 * and hands flat designs to a builder chosen by the lower-cased design type. The house, villa and
 * supermarket builders generate a fresh shell anchored at the input's minimum X, Y and Z and write
 * their target sizes into the shared result. Any other type extrudes the existing blocks by two
 * steps along each flat axis.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Erkennt und korrigiert 2D-Design-Dateien die zu 3D-Strukturen sein sollten.
 * 
 * Problem: Wenn ein Design nur X/Z statt X/Y/Z verwendet, 
 * entstehen logisch unmögliche Strukturen.
 */
public class CoordinateCorrectionEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(CoordinateCorrectionEngine.class);
    
    /**
     * Outcome of one analysis; an empty input leaves every default in place, so axesUsed stays 3
     * and needsCorrection stays false even though nothing was measured.
     */
    public static class CorrectionResult {
        public boolean needsCorrection = false;
        public boolean correctionApplied = false;
        public int axesUsed = 3; // Wie viele Achsen im Design verwendet werden
        public boolean xVaries, yVaries, zVaries;
        /**
         * Names only the first flat axis in X, Y, Z order; a single-block design varies on no axis
         * and still reports X here.
         */
        public String missingAxis = "none";
        /**
         * Only the house, villa and supermarket builders set the three target sizes; after a
         * generic extrusion they stay 0.
         */
        public int targetWidth = 0;
        public int targetHeight = 0;
        public int targetDepth = 0;
        /**
         * Holds the generated blocks after a correction, or a new list of the same entries when
         * the design already spans three axes.
         */
        public List<BuildBlockEntry> correctedBlocks = new ArrayList<>();
        
        /**
         * These getters fall back to 5, 4 and 5 when no builder set a size, so the log line after
         * a generic correction shows 5x4x5 while the target fields are 0.
         */
        public int getEstimatedWidth() {
            return targetWidth > 0 ? targetWidth : 5;
        }
        
        public int getEstimatedHeight() {
            return targetHeight > 0 ? targetHeight : 4;
        }
        
        public int getEstimatedDepth() {
            return targetDepth > 0 ? targetDepth : 5;
        }
        
        @Override
        public String toString() {
            if (!needsCorrection) {
                return "✓ Design ist bereits 3D und logisch";
            }
            // Prints the raw target fields, which can be 0, not the getEstimated fallbacks.
            return String.format(
                "⚠ UNLOGISCHES DESIGN ERKANNT:\n" +
                "- Dimensionalität: %dD (fehlende Achse: %s)\n" +
                "- Achsen: X=%s, Y=%s, Z=%s\n" +
                "- Korrektur: %s\n" +
                "- Zieldimensionen: %d×%d×%d\n",
                axesUsed, missingAxis,
                xVaries ? "✓" : "✗", yVaries ? "✓" : "✗", zVaries ? "✓" : "✗",
                correctionApplied ? "ANGEWENDET" : "AUSSTEHEND",
                targetWidth, targetHeight, targetDepth
            );
        }
    }
    
    /**
     * Axis-aligned bounds of the input positions; an axis counts as varying only when its maximum
     * exceeds its minimum.
     */
    private static class AxisVariation {
        boolean xVaries, yVaries, zVaries;
        int minX, maxX, minY, maxY, minZ, maxZ;
        
        AxisVariation(List<BuildBlockEntry> blocks) {
            // An empty list leaves all bounds at 0 and all flags false.
            if (blocks.isEmpty()) return;
            
            // Seeding min and max from the first position rather than from extreme integers keeps
            // the bounds right for negative coordinates; the loop re-reading that first entry
            // changes nothing.
            minX = maxX = blocks.get(0).getPosition().getX();
            minY = maxY = blocks.get(0).getPosition().getY();
            minZ = maxZ = blocks.get(0).getPosition().getZ();
            
            for (BuildBlockEntry entry : blocks) {
                BlockPos pos = entry.getPosition();
                minX = Math.min(minX, pos.getX());
                maxX = Math.max(maxX, pos.getX());
                minY = Math.min(minY, pos.getY());
                maxY = Math.max(maxY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            
            xVaries = maxX > minX;
            yVaries = maxY > minY;
            zVaries = maxZ > minZ;
        }
        
        /**
         * Yields 0 to 3; blocks spread over X and Z at a single Y give 2.
         */
        int getAxesCount() {
            return (xVaries ? 1 : 0) + (yVaries ? 1 : 0) + (zVaries ? 1 : 0);
        }
    }
    
    /**
     * Analysiert eine Bauanleitung und korrigiert 2D-Designs zu 3D
     */
    public CorrectionResult analyzeAndCorrectCoordinates(List<BuildBlockEntry> blocks, String designType) {
        CorrectionResult result = new CorrectionResult();
        
        // Empty input returns at once with an empty correctedBlocks list and no axis data.
        if (blocks.isEmpty()) {
            result.needsCorrection = false;
            return result;
        }
        
        // Schritt 1: Achsen-Variation analysieren
        AxisVariation variation = new AxisVariation(blocks);
        result.axesUsed = variation.getAxesCount();
        result.xVaries = variation.xVaries;
        result.yVaries = variation.yVaries;
        result.zVaries = variation.zVaries;
        
        // Any design with fewer than three varying axes, including a single block, goes to
        // correction, and designType must then be non-null because correctForDesignType
        // lower-cases it.
        if (result.axesUsed < 3) {
            LOGGER.warn("⚠ UNLOGISCHES DESIGN: Nur {}D statt 3D!", result.axesUsed);
            result.needsCorrection = true;
            
            // Identifizieren fehlende Achse
            if (!variation.xVaries) result.missingAxis = "X";
            else if (!variation.yVaries) result.missingAxis = "Y";
            else if (!variation.zVaries) result.missingAxis = "Z";
            
            // Schritt 2: Korrektur basierend auf Designtyp
            result.correctedBlocks = correctForDesignType(blocks, designType, variation, result);
            result.correctionApplied = true;
            
            LOGGER.info("✓ Korrektur angewendet. Neue Dimensionen: {}x{}x{}", 
                result.getEstimatedWidth(), result.getEstimatedHeight(), result.getEstimatedDepth());
        } else {
            // A design that already varies on all three axes passes through as a new list holding
            // the same entries.
            result.correctedBlocks = new ArrayList<>(blocks);
        }
        
        return result;
    }
    
    /**
     * Korrigierte Blöcke basierend auf Designtyp
     */
    private List<BuildBlockEntry> correctForDesignType(List<BuildBlockEntry> blocks, String designType, 
                                                       AxisVariation var, CorrectionResult result) {
        // Matching is case-insensitive, so "Haus" and "HOUSE" both reach the house builder;
        // anything unrecognised falls to the generic extrusion, which never touches the result
        // object.
        return switch(designType.toLowerCase()) {
            case "haus", "house" -> correctHouseStructure(blocks, var, result);
            case "villa" -> correctVillaStructure(blocks, var, result);
            case "supermarket" -> correctSupermarketStructure(blocks, var, result);
            default -> correctGenericStructure(blocks, var);
        };
    }
    
    /**
     * Korrektur für Häuser: Boden, Wände bis unter das Dach und Dach über dem 2D-Grundriss
     */
    private List<BuildBlockEntry> correctHouseStructure(List<BuildBlockEntry> blocks, 
                                                       AxisVariation var, CorrectionResult result) {
        List<BuildBlockEntry> corrected = new ArrayList<>();
        
        // Blöcke nach Kategorie gruppieren
        Map<BuildBlockEntry.BlockCategory, List<BuildBlockEntry>> byCategory = 
            blocks.stream().collect(Collectors.groupingBy(BuildBlockEntry::getCategory));
        
        // 3D-Haus: mindestens 5x4x5, Breite und Höhe wachsen mit der Ausdehnung des Designs
        int width = Math.max(5, var.maxX - var.minX + 2);
        // Width is the X extent plus two with a minimum of 5, so X 0..7 gives 9; height is the Y
        // extent plus one with a minimum of 4, and depth stays 5 regardless of any Z extent in the
        // input.
        int height = Math.max(4, var.maxY - var.minY + 1);
        int depth = 5;
        
        result.targetWidth = width;
        result.targetHeight = height;
        result.targetDepth = depth;
        
        // Wandblöcke nach Kategorie ermitteln (zu wiederverwenden)
        String wallBlockType = determineWallBlockType(byCategory);
        
        LOGGER.info("Erstelle 3D-Haus: {}×{}×{}, Material: {}", width, height, depth, wallBlockType);
        
        // 1. Boden (unterste Ebene)
        for (int x = 0; x < width; x++) {
            // The floor covers the full width × depth rectangle at minY; for 9 × 5 that is 45
            // entries.
            for (int z = 0; z < depth; z++) {
                BlockPos pos = new BlockPos(var.minX + x, var.minY, var.minZ + z);
                corrected.add(createBlockEntry(pos, wallBlockType, 0));
            }
        }
        
        // 2. Wände (vom Boden bis unter das Dach)
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                // Only perimeter columns get walls, from y = 1 to height - 2, leaving the top
                // layer for the roof; for 9 × 5 × 4 that is 24 columns of 2 layers, 48 entries.
                if (x == 0 || x == width - 1 || z == 0 || z == depth - 1) {
                    for (int y = 1; y < height - 1; y++) {
                        BlockPos pos = new BlockPos(var.minX + x, var.minY + y, var.minZ + z);
                        // The position choice ignores y, so the door column and window columns
                        // keep that material on every wall layer.
                        String blockType = getWallBlockForPosition(x, z, width, depth, wallBlockType);
                        corrected.add(createBlockEntry(pos, blockType, 10));
                    }
                }
            }
        }
        
        // 3. Dach (oberste Ebene)
        int roofY = var.minY + height - 1;
        // The roof fills the whole rectangle at minY + height - 1, the layer the walls stop just
        // below.
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                BlockPos pos = new BlockPos(var.minX + x, roofY, var.minZ + z);
                corrected.add(createBlockEntry(pos, "oak_stairs", 100));
            }
        }
        
        return corrected;
    }
    
    /**
     * Korrektur für Villen: Komplexere 3D-Struktur mit mehreren Etagen
     */
    private List<BuildBlockEntry> correctVillaStructure(List<BuildBlockEntry> blocks, 
                                                        AxisVariation var, CorrectionResult result) {
        List<BuildBlockEntry> corrected = new ArrayList<>();
        
        // The villa footprint is the X and Z extents plus two, at least 8 each; height is the Y
        // extent plus three, at least 12.
        int width = Math.max(8, var.maxX - var.minX + 2);
        int height = Math.max(12, var.maxY - var.minY + 3); // 3 Etagen
        int depth = Math.max(8, var.maxZ - var.minZ + 2);
        
        result.targetWidth = width;
        result.targetHeight = height;
        result.targetDepth = depth;
        
        String wallBlockType = "stone_bricks";
        
        LOGGER.info("Erstelle 3D-Villa: {}×{}×{}", width, height, depth);
        
        // 3 Etagen aus demselben Material
        int floorsCount = 3;
        // Integer division: height 12 gives 4 layers per floor, starting at minY, minY + 4 and
        // minY + 8; for heights 13 or 14 the leftover top layers get no walls.
        int floorHeight = height / floorsCount;
        
        for (int floor = 0; floor < floorsCount; floor++) {
            int startY = var.minY + (floor * floorHeight);
            
            // Außenwände der Etage
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    // Only outer walls are emitted for each floor; no floor slabs or roof are
                    // generated for a villa.
                    if (x == 0 || x == width - 1 || z == 0 || z == depth - 1) {
                        for (int dy = 0; dy < floorHeight; dy++) {
                            BlockPos pos = new BlockPos(var.minX + x, startY + dy, var.minZ + z);
                            // Priority rises by 20 per floor: 10, 30, then 50.
                            int priority = 10 + (floor * 20);
                            corrected.add(createBlockEntry(pos, wallBlockType, priority));
                        }
                    }
                }
            }
        }
        
        return corrected;
    }
    
    /**
     * Korrektur für Supermarkt: Außenwände und Regalreihen
     */
    private List<BuildBlockEntry> correctSupermarketStructure(List<BuildBlockEntry> blocks, 
                                                             AxisVariation var, CorrectionResult result) {
        List<BuildBlockEntry> corrected = new ArrayList<>();
        
        // Supermarkt: mindestens 12×4×12
        int width = Math.max(12, var.maxX - var.minX + 2);
        // The footprint is the X and Z extents plus two, at least 12 each, while height is fixed
        // at 4 whatever the input spans.
        int height = 4;
        int depth = Math.max(12, var.maxZ - var.minZ + 2);
        
        result.targetWidth = width;
        result.targetHeight = height;
        result.targetDepth = depth;
        
        LOGGER.info("Erstelle 3D-Supermarkt: {}×{}×{}", width, height, depth);
        
        // Äußere Wände
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                // Perimeter walls run from minY up to minY + 3 with priority 5.
                if (x == 0 || x == width - 1 || z == 0 || z == depth - 1) {
                    for (int y = 0; y < height; y++) {
                        BlockPos pos = new BlockPos(var.minX + x, var.minY + y, var.minZ + z);
                        corrected.add(createBlockEntry(pos, "stone_bricks", 5));
                    }
                }
            }
        }
        
        // Regalreihen im Abstand von 3 Blöcken auf Bodenebene
        int shelfSpacing = 3;
        // Shelf rows start at x = 2 and repeat every 3 columns while x < width - 2, each spanning
        // z = 2 to depth - 3 at floor level; a 12 × 12 hall gets rows at x = 2, 5 and 8 of 8
        // blocks each, 24 entries.
        for (int x = 2; x < width - 2; x += shelfSpacing) {
            for (int z = 2; z < depth - 2; z++) {
                BlockPos pos = new BlockPos(var.minX + x, var.minY, var.minZ + z);
                corrected.add(createBlockEntry(pos, "oak_planks", 25));
            }
        }
        
        return corrected;
    }
    
    /**
     * Generische Korrektur: Extrudiert fehlende Achsen
     */
    private List<BuildBlockEntry> correctGenericStructure(List<BuildBlockEntry> blocks, 
                                                         AxisVariation var) {
        // Starts from all original entries and appends shifted copies, so the input positions stay
        // in the result.
        List<BuildBlockEntry> corrected = new ArrayList<>(blocks);
        
        // Wenn X fehlt: erweitere alle Blöcke in X-Richtung
        if (!var.xVaries && (var.maxY > var.minY || var.maxZ > var.minZ)) {
            int minExt = 2;
            for (int dx = 1; dx <= minExt; dx++) {
                // Iterating a snapshot doubles the list per step: n entries become 2n after dx = 1
                // and 4n after dx = 2, covering four consecutive X columns, so two extruded axes
                // give 16n.
                for (BuildBlockEntry entry : new ArrayList<>(corrected)) {
                    BlockPos original = entry.getPosition();
                    BlockPos extended = new BlockPos(
                        original.getX() + dx, original.getY(), original.getZ()
                    );
                    corrected.add(createBlockEntry(extended, "stone", entry.getPriority()));
                }
            }
        }
        
        // Wenn Y fehlt: erweitere alle Blöcke in Y-Richtung
        if (!var.yVaries && (var.maxX > var.minX || var.maxZ > var.minZ)) {
            int minExt = 2;
            for (int dy = 1; dy <= minExt; dy++) {
                for (BuildBlockEntry entry : new ArrayList<>(corrected)) {
                    BlockPos original = entry.getPosition();
                    BlockPos extended = new BlockPos(
                        original.getX(), original.getY() + dy, original.getZ()
                    );
                    corrected.add(createBlockEntry(extended, "stone", entry.getPriority()));
                }
            }
        }
        
        // Wenn Z fehlt: erweitere alle Blöcke in Z-Richtung
        if (!var.zVaries && (var.maxX > var.minX || var.maxY > var.minY)) {
            int minExt = 2;
            for (int dz = 1; dz <= minExt; dz++) {
                for (BuildBlockEntry entry : new ArrayList<>(corrected)) {
                    BlockPos original = entry.getPosition();
                    BlockPos extended = new BlockPos(
                        original.getX(), original.getY(), original.getZ() + dz
                    );
                    corrected.add(createBlockEntry(extended, "stone", entry.getPriority()));
                }
            }
        }
        
        return corrected;
    }
    
    /**
     * Ermittelt den Wandblocktyp anhand des ersten festen Blocks
     */
    private String determineWallBlockType(Map<BuildBlockEntry.BlockCategory, List<BuildBlockEntry>> byCategory) {
        // Only the first SOLID entry in input order decides the material; designs without SOLID
        // entries fall through to the default.
        List<BuildBlockEntry> solidBlocks = byCategory.getOrDefault(
            BuildBlockEntry.BlockCategory.SOLID, new ArrayList<>()
        );
        
        if (!solidBlocks.isEmpty()) {
            // Matching is on the block's display-name text; "stone" is tested first, so a name
            // containing both "stone" and "brick" yields stone_bricks.
            String blockName = solidBlocks.get(0).getBlockState().getBlock().getName().getString();
            if (blockName.toLowerCase().contains("stone")) return "stone_bricks";
            if (blockName.toLowerCase().contains("brick")) return "bricks";
            if (blockName.toLowerCase().contains("wood")) return "oak_log";
        }
        
        return "stone_bricks";
    }
    
    /**
     * Ermittelt passenden Wandblock basierend auf Position
     */
    private String getWallBlockForPosition(int x, int z, int width, int depth, String wallBlockType) {
        // Tür an der Vorderseite
        if (z == 0 && x == width / 2) {
            // The door sits on the z = 0 wall at column width / 2, for example x = 4 when width is
            // 9.
            return "oak_door"; // Eingang vorne
        }
        // Side windows appear only on the x = 0 and x = width - 1 walls at even z strictly between
        // 1 and depth - 1; with depth 5 that is z = 2 alone.
        if ((x == 0 || x == width - 1) && z > 1 && z < depth - 1) {
            if (z % 2 == 0) {
                return "glass"; // Fenster an den Seiten
            }
        }
        return wallBlockType;
    }
    
    /**
     * Hilfsmethode: Erstellt BuildBlockEntry (vereinfacht)
     */
    private BuildBlockEntry createBlockEntry(BlockPos pos, String blockName, int priority) {
        // An exception from the constructor is logged and becomes a null element in the caller's
        // list.
        try {
            // Der BlockState bleibt null; blockName wird nicht ausgewertet
            return new BuildBlockEntry(pos, null, priority, 
                BuildBlockEntry.BlockCategory.SOLID);
        } catch (Exception e) {
            LOGGER.warn("Fehler beim Erstellen von BlockEntry: {}", e.getMessage());
            return null;
        }
    }
}
