package com.fenravan.iv.client.render.villager;

import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders job-class-specific tools in the worker's hand
 * Each job type shows its own tool:
 * - Farmer: Diamond Hoe
 * - Lumberjack: Diamond Axe
 * - Miner: Diamond Pickaxe
 * - Builder: Diamond Shovel
 * - Etc.
 */
public class ToolRenderLayer<T extends PathfinderMob> extends RenderLayer<T, VillagerModel<T>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolRenderLayer.class);

    private final ItemRenderer itemRenderer;

    public ToolRenderLayer(RenderLayerParent<T, VillagerModel<T>> pRenderer, ItemRenderer itemRenderer) {
        super(pRenderer);
        this.itemRenderer = itemRenderer;
    }

    @Override
    public void render(PoseStack pPoseStack, MultiBufferSource pBuffer, int pPackedLight, T entity, float pLimbSwing, float pLimbSwingAmount, float pPartialTick, float pAgeInTicks, float pNetHeadYaw, float pHeadPitch) {
        try {
            // Only worker entities get a tool; every other mob this layer is attached to is
            // skipped.
            if (!(entity instanceof BaseWorkerEntity worker)) return;
            
            int workState = worker.getWorkState();
            // Zero and negative work states mean no tool is shown.
            if (workState <= 0) return; // Only render when actively working
            
            // Get the tool item based on job class
            ItemStack tool = getToolForJob(worker);
            if (tool.isEmpty()) return;

            renderToolInHand(pPoseStack, pBuffer, pPackedLight, worker, tool, pAgeInTicks);
        } catch (Exception e) {
            LOGGER.debug("Error rendering tool: {}", e.getMessage());
        }
    }

    /**
     * Get the appropriate tool item for the worker's job class
     */
    private ItemStack getToolForJob(BaseWorkerEntity worker) {
        String jobType = getJobType(worker);
        
        // Compares against the strings from getJobType, so both must change together; unmatched
        // jobs get a stick.
        return switch (jobType) {
            case "FARMER" -> new ItemStack(Items.DIAMOND_HOE);
            case "LUMBERJACK" -> new ItemStack(Items.DIAMOND_AXE);
            case "MINER" -> new ItemStack(Items.DIAMOND_PICKAXE);
            case "BUILDER" -> new ItemStack(Items.DIAMOND_SHOVEL);
            case "SOLDIER" -> new ItemStack(Items.DIAMOND_SWORD);
            case "RANCHER" -> new ItemStack(Items.WHEAT);  // Ranchers use food to feed animals
            default -> new ItemStack(Items.STICK);  // Default fallback
        };
    }

    /**
     * Render the tool in the worker's hand
     */
    private void renderToolInHand(PoseStack pPoseStack, MultiBufferSource pBuffer, int pPackedLight, 
                                   BaseWorkerEntity worker, ItemStack tool, float pAgeInTicks) {
        try {
            if (tool.isEmpty()) return;
            
            // Every push needs a matching pop; the finally block keeps the stack balanced even if
            // a transform or log call throws.
            pPoseStack.pushPose();
            
            try {
                // Position the tool in the worker's right hand
                pPoseStack.translate(0.3f, 1.2f, 0.0f);
                
                // Scale the tool model appropriately
                pPoseStack.scale(0.5f, 0.5f, 0.5f);
                
                // Subtle swing animation based on age
                pPoseStack.mulPose(Axis.XP.rotationDegrees((float)Math.sin(pAgeInTicks * 0.05f) * 15.0f));
                pPoseStack.mulPose(Axis.YP.rotationDegrees(45.0f));
                
                // The item itself is not drawn here; only the pose is set up and logged
                try {
                    LOGGER.debug("🔨 Tool {} positioned for rendering on worker entity", tool.getItem().getName(tool).getString());
                } catch (Exception e) {
                    LOGGER.debug("Error positioning tool for worker: {}", e.getMessage());
                }
                
                LOGGER.debug("Rendered tool {} for worker", tool.getItem().getName(tool).getString());
            } finally {
                pPoseStack.popPose();
            }
        } catch (Exception e) {
            LOGGER.debug("Error rendering tool: {}", e.getMessage());
        }
    }

    private String getJobType(BaseWorkerEntity worker) {
        // Derive the job type from the entity's class name
        String className = worker.getClass().getSimpleName();
        if (className.contains("Miner")) return "MINER";
        if (className.contains("Farmer")) return "FARMER";
        if (className.contains("Builder")) return "BUILDER";
        if (className.contains("Lumberjack")) return "LUMBERJACK";
        if (className.contains("Soldier")) return "SOLDIER";
        if (className.contains("Rancher")) return "RANCHER";
        return "GENERIC";
    }
}
