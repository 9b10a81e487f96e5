// Stand-in for Minecraft's EntityModelSet: only what this mod calls; the game itself is not served here.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    /**
     * A fresh empty part here; Minecraft throws for an unknown layer.
     */
    public ModelPart bakeLayer(ModelLayerLocation location) {
        return new ModelPart();
    }
}
