// Stand-in for Minecraft's StructureManager (no structures are generated): only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    /**
     * Always empty here, unlike Minecraft.
     */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> filter) { return List.of(); }
}
