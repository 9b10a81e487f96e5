// Stand-in for Minecraft's BlockEntityRenderDispatcher: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    public <E extends BlockEntity> void renderItem(E blockEntity, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {}

    /**
     * Always null here; Minecraft returns the registered renderer.
     */
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return null;
    }
}
