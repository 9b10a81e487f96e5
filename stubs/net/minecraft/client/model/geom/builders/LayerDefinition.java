// Stand-in for Minecraft's LayerDefinition: only what this mod calls; the game itself is not served here.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
    /**
     * Ignores the mesh and texture size, unlike Minecraft's.
     */
    public static LayerDefinition create(MeshDefinition mesh, int texWidth, int texHeight) {
        return new LayerDefinition();
    }
}
