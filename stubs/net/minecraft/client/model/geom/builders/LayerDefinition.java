// Stand-in for Minecraft's LayerDefinition: only what this mod calls; the game itself is not served here.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    public ModelPart bakeRoot() {
        return new ModelPart();
    }
}
