// Stand-in for Minecraft's EntityRenderer: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * shouldRender is always true and render draws nothing here; Minecraft culls by frustum and
 * distance and may draw the name tag.
 */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public Vec3 getRenderOffset(T entity, float partialTicks) { return Vec3.ZERO; }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) { return true; }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {}

    protected boolean shouldShowName(T entity) { return false; }

    public ResourceLocation getTextureLocation(T entity) { return null; }

    public Font getFont() { return font; }
}
