// Stand-in for Minecraft's StructurePoolElement: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.levelgen.structure.pools;

public abstract class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) { this.projection = projection; }

    public StructureTemplatePool.Projection getProjection() { return projection; }
}
