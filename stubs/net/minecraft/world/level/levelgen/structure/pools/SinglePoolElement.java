// Stand-in for Minecraft's SinglePoolElement: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

public class SinglePoolElement extends StructurePoolElement {
    private final String location;
    private final Holder<StructureProcessorList> processors;

    protected SinglePoolElement(String location, Holder<StructureProcessorList> processors, StructureTemplatePool.Projection projection) {
        super(projection);
        this.location = location;
        this.processors = processors;
    }

    /**
     * Builds a plain SinglePoolElement; Minecraft's legacy, on StructurePoolElement, builds a
     * LegacySinglePoolElement.
     */
    public static Function<StructureTemplatePool.Projection, SinglePoolElement> legacy(String id, Holder<StructureProcessorList> processors) {
        return projection -> new SinglePoolElement(id, processors, projection);
    }

    @Override
    public String toString() { return "Single[" + location + "]"; }
}
