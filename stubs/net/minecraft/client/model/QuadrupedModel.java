// Stand-in for Minecraft's QuadrupedModel: only what this mod calls; the game itself is not served here.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class QuadrupedModel<T extends Entity> extends EntityModel<T> {
    protected final ModelPart head;
    protected final ModelPart body;

    protected QuadrupedModel(ModelPart root) {
        this.head = root.getChild("head");
        this.body = root.getChild("body");
    }
}
