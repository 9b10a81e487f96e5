// Stand-in for Minecraft's CubeListBuilder: only what this mod calls; the game itself is not served here.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int xTexOffs, int yTexOffs) { return this; }

    public CubeListBuilder mirror() { return this; }

    /**
     * Records nothing here; Minecraft's builder collects the cubes.
     */
    public CubeListBuilder addBox(float originX, float originY, float originZ, float dimensionX, float dimensionY, float dimensionZ) { return this; }
}
