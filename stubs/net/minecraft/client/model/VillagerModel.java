// Stand-in for Minecraft's VillagerModel: only what this mod calls; the game itself is not served here.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.Entity;

public class VillagerModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart root;
    private final ModelPart head;

    public VillagerModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
    }

    /**
     * Returns an empty mesh; Minecraft's defines the villager's parts.
     */
    public static MeshDefinition createBodyModel() {
        return new MeshDefinition();
    }

    public ModelPart root() { return root; }

    public ModelPart getHead() { return head; }
}
