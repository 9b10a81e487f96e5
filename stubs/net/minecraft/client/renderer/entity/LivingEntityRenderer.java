// Stand-in for Minecraft's LivingEntityRenderer: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Layers are only stored; no render pass draws the model or its layers here, as Minecraft's render
 * does.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return this.layers.add(layer);
    }

    @Override
    public M getModel() { return model; }

    protected void scale(T livingEntity, PoseStack poseStack, float partialTickTime) {}

    protected boolean isBodyVisible(T livingEntity) { return !livingEntity.isInvisible(); }

    protected float getWhiteOverlayProgress(T livingEntity, float partialTicks) { return 0.0F; }
}
