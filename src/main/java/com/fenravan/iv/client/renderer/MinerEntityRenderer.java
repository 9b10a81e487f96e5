package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.render.WorkerWithArmsModel;
import com.fenravan.iv.client.render.WorkerWithArmsRenderer;
import com.fenravan.iv.setup.ClientSetup;
import com.fenravan.iv.world.entity.MinerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renderer for the Miner entity type.
 * Extends WorkerWithArmsRenderer and adds carried block rendering.
 */
public class MinerEntityRenderer extends WorkerWithArmsRenderer<MinerEntity> {
    
    /**
     * The three strings are passed to the shared worker renderer as they are.
     */
    public MinerEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(ClientSetup.WORKER_LAYER)),
              "miner", "Bergmann", "armorer");
        
        // Add carried block layer
        addLayer(new CarriedBlockLayer(this));
    }
    
    @Override
    public void render(MinerEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, 
                      MultiBufferSource buffer, int packedLight) {
        // The base render runs first, so the entity model is drawn even when the label is skipped.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        
        // Render material requirements text above the supply position if needed
        if (entity.needsMaterials()) {
            renderMaterialRequirements(entity, partialTicks, poseStack, buffer, packedLight);
        }
    }
    
    /**
     * Renders "Needs: ..." text above the miner's supply position when it needs materials.
     */
    private void renderMaterialRequirements(MinerEntity entity, float partialTicks, PoseStack poseStack,
                                           MultiBufferSource buffer, int packedLight) {
        // Get supply pos
        BlockPos supplyPos = entity.getSupplyPos();
        if (supplyPos == null) return;
        
        String missing = entity.getMissingMaterials();
        if (missing == null || missing.isEmpty()) return;
        
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        
        // Calculate supply position relative to entity
        Vec3 entityPos = entity.position();
        // The label sits two blocks above the centre of the supply block, expressed relative to
        // the entity because the pose stack is at the entity's position.
        double x = supplyPos.getX() + 0.5 - entityPos.x;
        double y = supplyPos.getY() + 2.0 - entityPos.y;
        double z = supplyPos.getZ() + 0.5 - entityPos.z;
        
        // Only render if close enough
        double distSq = x * x + y * y + z * z;
        // 1024 is 32 squared, so comparing squared distances avoids a square root.
        if (distSq > 1024.0) return; // 32 blocks squared
        
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // A negative Y scale flips the text so it reads upright, and 0.025 makes 40 font units one
        // block.
        poseStack.scale(0.025f, -0.025f, 0.025f);
        
        // Split by newline to handle multi-line requirements
        String[] lines = missing.split("\n");
        int maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, font.width(line));
        }
        // Lines are counted at 10 units each, including empty lines, so the block's top is placed
        // as if those lines were drawn too.
        int totalHeight = lines.length * 10;
        
        Matrix4f matrix = poseStack.last().pose();
        // The colour and halfWidth are worked out but not passed to any draw call here.
        int bgColor = 0x80000000;
        
        float halfWidth = maxWidth / 2.0f + 4.0f;
        float top = -totalHeight - 12;
        
        // Draw "Needs:" header in gold
        Component header = Component.translatable("screen.intelligentvillagers.miner.needs_label");
        float headerX = -font.width(header) / 2.0f;
        // The header sits 12 units above the first material line; its colour is opaque ARGB gold.
        font.drawInBatch(header, headerX, top - 12.0f, 0xFFFFAA00, false, matrix, buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        
        // Draw each material on its own line (in white)
        float lineY = top;
        for (String line : lines) {
            if (line.isEmpty()) continue; // Skip empty lines
            float textX = -font.width(line) / 2.0f;
            font.drawInBatch(Component.literal(line), textX, lineY, 0xFFFFFFFF, false, matrix, buffer, Font.DisplayMode.NORMAL, 0, packedLight);
            lineY += 10.0f;
        }
        
        poseStack.popPose();
    }
    
    /**
     * Layer that renders the carried block in front of the miner's body.
     */
    private class CarriedBlockLayer extends RenderLayer<MinerEntity, WorkerWithArmsModel<MinerEntity>> {
        public CarriedBlockLayer(MinerEntityRenderer renderer) {
            super(renderer);
        }
        
        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, 
                          MinerEntity entity, float limbSwing, float limbSwingAmount, 
                          float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            ItemStack carriedBlock = entity.getCarriedBlock();
            if (carriedBlock.isEmpty()) {
                return;
            }
            
            // Check if it's a block item
            if (carriedBlock.getItem() instanceof BlockItem blockItem) {
                // Check if miner is mining - don't render if mining
                if (entity.isMining()) {
                    return;
                }
                
                // Render the block in front of the entity (smaller size)
                poseStack.pushPose();
                
                // Get the model and position relative to the body
                WorkerWithArmsModel<MinerEntity> model = getParentModel();
                // This relies on the model having a child part named "body"; the block follows
                // that part's translation and rotation.
                ModelPart body = model.root().getChild("body");
                
                body.translateAndRotate(poseStack);
                
                // Position in front of the body
                poseStack.translate(0.0, 0.3, 0.45);
                // The offset is applied before the scale, so 0.3 and 0.45 are in unscaled body
                // space and the block ends up 0.4 of a block on each side.
                poseStack.scale(0.4F, 0.4F, 0.4F); // Smaller size
                
                // Render the block using the block renderer dispatcher
                Block block = blockItem.getBlock();
                BlockState state = block.defaultBlockState();
                
                net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = 
                    Minecraft.getInstance().getBlockRenderer();
                
                blockRenderer.renderSingleBlock(state, poseStack, buffer, packedLight, 
                    OverlayTexture.NO_OVERLAY);
                
                poseStack.popPose();
            }
        }
    }
}
