/*
 * Chooses and draws a held item for worker entities based on a job name string. A fixed table maps
 * each job name, in German and English spellings, to one vanilla item. Every method that resolves
 * a job works out the name the same way: a CitizenEntity's own job, then the custom name, then the
 * display name. The name must then match a table key exactly. renderToolInHand offsets the pose to
 * a hand and scales it to half size. renderItemDisplay draws a floating, camera-facing, bobbing
 * and spinning item. Both draw with the GUI display context and a one-item stack.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Renders tool items in the villager's hand.
 */
public class ToolRenderer {

    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * Keys are case- and spelling-exact. "Farmer" matches, but "farmer" or a name with extra text
     * does not. Several keys share one item.
     */
    private static final Map<String, Item> JOB_TO_TOOL = new HashMap<>();

    static {
        JOB_TO_TOOL.put("Bauer", BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "iron_hoe")));
        JOB_TO_TOOL.put("Farmer", BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "iron_hoe")));
        JOB_TO_TOOL.put("Holzfäller", BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "iron_axe")));
        JOB_TO_TOOL.put("Lumberjack", BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "iron_axe")));
        JOB_TO_TOOL.put("Bergarbeiter", Items.DIAMOND_PICKAXE);
        JOB_TO_TOOL.put("Miner", Items.DIAMOND_PICKAXE);
        JOB_TO_TOOL.put("Baumeister", BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "wooden_axe")));
        JOB_TO_TOOL.put("Builder", BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "wooden_axe")));
        JOB_TO_TOOL.put("Viehzüchter", Items.LEAD);
        JOB_TO_TOOL.put("Rancher", Items.LEAD);
        JOB_TO_TOOL.put("Soldat", Items.IRON_SWORD);
        JOB_TO_TOOL.put("Soldier", Items.IRON_SWORD);
        JOB_TO_TOOL.put("Bogenschütze", Items.BOW);
        JOB_TO_TOOL.put("Archer", Items.BOW);
        JOB_TO_TOOL.put("Armbrustschütze", Items.CROSSBOW);
        JOB_TO_TOOL.put("Crossbow", Items.CROSSBOW);
        JOB_TO_TOOL.put("Transporteur", Items.CHEST_MINECART);
        JOB_TO_TOOL.put("Transporter", Items.CHEST_MINECART);
        JOB_TO_TOOL.put("Sortierer", Items.HOPPER);
        JOB_TO_TOOL.put("Autosorter", Items.HOPPER);
        JOB_TO_TOOL.put("Sorter", Items.HOPPER);
    }

    public static Item getTool(String jobName) {
        // An empty name from the display-name fallback also ends here, so nothing is drawn.
        if (jobName == null || jobName.isEmpty()) {
            return null;
        }
        // Unknown names give null, which callers treat as "draw nothing".
        return JOB_TO_TOOL.getOrDefault(jobName, null);
    }

    public static void renderToolInHand(BaseWorkerEntity entity, PoseStack poseStack,
                                         MultiBufferSource bufferSource, int packedLight,
                                         boolean rightHand, float partialTick) {
        // A null entity or a missing entity render dispatcher skips drawing entirely.
        if (entity == null || MC.getEntityRenderDispatcher() == null) {
            return;
        }

        // The name is resolved in this order: a CitizenEntity's job, then its custom name, then
        // its display name. Only the first source that applies is used, even if it does not match
        // a table key.
        String jobName = "";
        if (entity instanceof CitizenEntity citizen) {
            jobName = citizen.getCitizenJob();
        } else if (entity.hasCustomName()) {
            jobName = entity.getCustomName().getString();
        } else {
            jobName = entity.getDisplayName().getString();
        }

        Item tool = getTool(jobName);
        if (tool == null) {
            return;
        }

        poseStack.pushPose();

        // The offsets are in the caller's current pose: 0.3 to either side, half a unit down and
        // 0.2 forward.
        float handX = rightHand ? 0.3f : -0.3f;
        float handY = -0.5f;
        float handZ = 0.2f;

        poseStack.translate(handX, handY, handZ);

        // A BuilderEntity with task progress above zero swings the tool up to ±45° about Z. The
        // swing follows the wall clock, not partialTick: sin(ms·0.01) repeats about every 628 ms.
        if (entity instanceof BuilderEntity builder) {
            float progress = builder.getCurrentTaskProgress();
            if (progress > 0) {
                float swingAngle = (float) (Math.sin(System.currentTimeMillis() * 0.01) * 45);
                poseStack.mulPose(Axis.ZP.rotationDegrees(swingAngle));
            }
        }

        float scale = 0.5f;
        // Scaling comes after the swing, so the swing's pivot stays at the hand offset rather than
        // being scaled.
        poseStack.scale(scale, scale, scale);

        ItemRenderer itemRenderer = MC.getItemRenderer();
        ItemStack toolStack = new ItemStack(tool);

        BakedModel bakedModel = itemRenderer.getModel(toolStack, entity.level(), entity, entity.getId());
        itemRenderer.render(toolStack, ItemDisplayContext.GUI, false, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY, bakedModel);

        poseStack.popPose();
    }

    public static void renderToolBothHands(BaseWorkerEntity entity, PoseStack poseStack,
                                            MultiBufferSource bufferSource, int packedLight,
                                            float partialTick) {
        // Both calls resolve the same job, so the same item appears mirrored at x = +0.3 and x =
        // −0.3.
        renderToolInHand(entity, poseStack, bufferSource, packedLight, true, partialTick);
        renderToolInHand(entity, poseStack, bufferSource, packedLight, false, partialTick);
    }

    public static void renderItemDisplay(double x, double y, double z, Item item,
                                          LivingEntity entity, PoseStack poseStack,
                                          MultiBufferSource bufferSource, int packedLight,
                                          float partialTick) {
        // The entity must be non-null here, because its level and id are read for the model
        // lookup.
        if (item == null) {
            return;
        }

        poseStack.pushPose();
        poseStack.translate(x, y, z);

        // Rotating by the camera orientation makes the item face the viewer like a billboard.
        // Bobbing and spin are then applied in that facing frame.
        poseStack.mulPose(MC.getEntityRenderDispatcher().cameraOrientation());

        // The bob swings ±0.1 with a period of about 1257 ms (2π / 0.005).
        float bobbing = (float) Math.sin(System.currentTimeMillis() * 0.005) * 0.1f;
        poseStack.translate(0, bobbing, 0);

        // ms % 3600 / 10 gives 0 to 359.9 degrees, one full turn every 3.6 s. For example, 1800 ms
        // leftover gives 180°.
        float rotation = (System.currentTimeMillis() % 3600) / 10.0f;
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));

        float scale = 0.3f;
        poseStack.scale(scale, scale, scale);

        ItemRenderer itemRenderer = MC.getItemRenderer();
        ItemStack itemStack = new ItemStack(item);

        BakedModel bakedModel = itemRenderer.getModel(itemStack, entity.level(), entity, entity.getId());
        itemRenderer.render(itemStack, ItemDisplayContext.GUI, false, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY, bakedModel);

        poseStack.popPose();
    }

    public static String getToolDisplayName(Item tool) {
        // A null tool gives an empty string, never null.
        return tool == null ? "" : tool.getDescription().getString();
    }

    public static boolean shouldRenderTool(BaseWorkerEntity entity) {
        if (entity == null) {
            return false;
        }

        String jobName = "";
        if (entity instanceof CitizenEntity citizen) {
            jobName = citizen.getCitizenJob();
        } else if (entity.hasCustomName()) {
            jobName = entity.getCustomName().getString();
        } else {
            jobName = entity.getDisplayName().getString();
        }

        // A null job from a CitizenEntity simply gives false, because HashMap accepts null
        // lookups.
        return JOB_TO_TOOL.containsKey(jobName);
    }
}
