// Stand-in for Minecraft's PartDefinition: only what this mod calls; the game itself is not served here.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    /**
     * Returns an unlinked part; Minecraft's adds it as a child.
     */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose partPose) {
        return new PartDefinition();
    }
}
