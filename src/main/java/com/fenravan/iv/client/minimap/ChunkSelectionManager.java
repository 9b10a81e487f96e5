/*
 * Holds the client's set of selected chunks in one lazily created instance, with add, remove,
 * query and clear operations and a fixed colour value for drawing the selection.
 */
package com.fenravan.iv.client.minimap;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public class ChunkSelectionManager {

    private static ChunkSelectionManager instance;

    private final Set<ChunkPos> selectedChunks = new HashSet<>();
    /**
     * No setter exists, so this value always stays as initialised.
     */
    private int selectionColor = 0x7800FF00;

    private ChunkSelectionManager() {
    }

    public static ChunkSelectionManager getInstance() {
        if (instance == null) {
            instance = new ChunkSelectionManager();
        }
        return instance;
    }

    /**
     * Adding a chunk that is already selected, or removing one that is not, changes nothing.
     */
    public void addChunk(ChunkPos chunk) {
        selectedChunks.add(chunk);
    }

    public void removeChunk(ChunkPos chunk) {
        selectedChunks.remove(chunk);
    }

    public boolean isSelected(ChunkPos chunk) {
        return selectedChunks.contains(chunk);
    }

    /**
     * Returns a copy, so callers can change the result without touching the selection.
     */
    public Set<ChunkPos> getSelectedChunks() {
        return new HashSet<>(selectedChunks);
    }

    public void clearSelection() {
        selectedChunks.clear();
    }

    public int getSelectionCount() {
        return selectedChunks.size();
    }

    public int getSelectionColor() {
        return selectionColor;
    }
}
