// Stand-in for Minecraft's EntityRenderDispatcher: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

/**
 * getRenderer gives null, render draws nothing and light is always full bright here.
 */
public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return null;
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {}

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

    public Quaternionf cameraOrientation() { return cameraOrientation; }
}
