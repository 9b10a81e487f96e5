// Stand-in for Minecraft's StructureTemplatePool: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;

public class StructureTemplatePool {
    public ObjectArrayList<StructurePoolElement> templates = new ObjectArrayList<>();
    public List<Pair<StructurePoolElement, Integer>> rawTemplates = new ArrayList<>();

    public enum Projection { TERRAIN_MATCHING, RIGID }
}
