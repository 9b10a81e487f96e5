package com.fenravan.iv.world.entity.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MaterialSubstitutionHelper - Schlägt alternative Materialien vor
 *
 * Hilft Benutzern zu verstehen welche Materialien
 * als Ersatz verwendet werden könnten.
 */
public class MaterialSubstitutionHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(MaterialSubstitutionHelper.class);
    private static final MaterialPriorityManager PRIORITY_MANAGER = new MaterialPriorityManager();

    /**
     * Schlägt Ersatzmaterialien für einen Block vor
     *
     * @param originalBlock Originalblock
     * @param availableBlocks Verfügbare Blöcke im Inventar
     * @return Liste von Ersatzvorschlägen
     */
    public static List<Block> suggestSubstitutes(
            Block originalBlock,
            Map<Block, Integer> availableBlocks) {

        // The list is sorted in place below, so it must be a mutable list.
        List<Block> substitutes = PRIORITY_MANAGER.getSubstitutes(originalBlock);

        if (substitutes.isEmpty()) {
            return new ArrayList<>();
        }

        // Sortiere nach Verfügbarkeit und Priorität
        substitutes.sort((a, b) -> {
            int priorityA = PRIORITY_MANAGER.getPriority(a).level;
            int priorityB = PRIORITY_MANAGER.getPriority(b).level;

            int availA = availableBlocks.getOrDefault(a, 0);
            int availB = availableBlocks.getOrDefault(b, 0);

            // Primär nach Priorität, sekundär nach Verfügbarkeit
            if (priorityA != priorityB) {
                return Integer.compare(priorityB, priorityA); // Absteigend
            }
            return Integer.compare(availB, availA); // Absteigend
        });

        LOGGER.debug("Suggested {} substitutes for {}", substitutes.size(), originalBlock.getName());
        return substitutes;
    }

    /**
     * Formatiert Ersatzmaterialien-Vorschläge für Anzeige
     *
     * @param originalBlock Originalblock
     * @param availableBlocks Verfügbare Blöcke
     * @return Formatierter String mit Vorschlägen
     */
    public static String getSubstitutesSummary(
            Block originalBlock,
            Map<Block, Integer> availableBlocks) {

        List<Block> substitutes = suggestSubstitutes(originalBlock, availableBlocks);

        if (substitutes.isEmpty()) {
            return "❌ No substitutes available";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("🔄 Alternatives: ");

        // Shows at most the first three entries in sorted order, each with its stock count.
        for (int i = 0; i < Math.min(3, substitutes.size()); i++) {
            Block sub = substitutes.get(i);
            int avail = availableBlocks.getOrDefault(sub, 0);

            if (i > 0) sb.append(" | ");
            sb.append(sub.getName().getString())
              .append(" (").append(avail).append(")");
        }

        if (substitutes.size() > 3) {
            sb.append(" +").append(substitutes.size() - 3).append(" more");
        }

        return sb.toString();
    }

    /**
     * Prüft ob ein Ersatzmaterial verfügbar ist
     *
     * @param originalBlock Originalblock
     * @param availableBlocks Verfügbare Blöcke
     * @param neededQuantity Benötigte Menge
     * @return true if sufficient alternatives available
     */
    public static boolean hasSubstitute(
            Block originalBlock,
            Map<Block, Integer> availableBlocks,
            int neededQuantity) {

        List<Block> substitutes = suggestSubstitutes(originalBlock, availableBlocks);

        for (Block substitute : substitutes) {
            // A single substitute must cover the whole quantity; stocks of different substitutes
            // are never added together.
            if (availableBlocks.getOrDefault(substitute, 0) >= neededQuantity) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gibt besten Ersatz zurück
     *
     * @param originalBlock Originalblock
     * @param availableBlocks Verfügbare Blöcke
     * @return Bester verfügbarer Ersatz, sonst bester Vorschlag, oder AIR wenn es keine Vorschläge gibt
     */
    public static Block getBestSubstitute(
            Block originalBlock,
            Map<Block, Integer> availableBlocks) {

        List<Block> substitutes = suggestSubstitutes(originalBlock, availableBlocks);

        if (substitutes.isEmpty()) {
            return Blocks.AIR;
        }

        // Wähle besten verfügbaren Ersatz
        for (Block substitute : substitutes) {
            // Takes the first substitute in priority order that is in stock at all, even if there
            // is only one.
            if (availableBlocks.getOrDefault(substitute, 0) > 0) {
                return substitute;
            }
        }

        // This fallback can return a substitute with no stock; AIR is returned only when there are
        // no suggestions at all.
        return substitutes.get(0); // Fallback auf besten Vorschlag
    }
}
