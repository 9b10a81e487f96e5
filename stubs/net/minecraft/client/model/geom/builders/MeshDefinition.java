// Stand-in for Minecraft's MeshDefinition: only what this mod calls; the game itself is not served here.
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition();

    public PartDefinition getRoot() { return root; }
}
