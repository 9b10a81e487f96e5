/*
 * Draws worker entities with one shared armed villager model: a fixed base villager texture, then
 * a biome skin, profession clothing and held items drawn as render layers in the order they are
 * added. render() lowers the whole model while the worker sits or rides a cart, lets MobRenderer
 * draw the model and layers, then draws the chat bubble outside that offset. The held-item layer
 * picks one case per frame, checked in a fixed order: consuming, table eating or drinking, miner
 * climbing, water purifier stick or bucket, tailor workshop, then generic main hand and off hand.
 * Some cases draw vertex geometry built here (a hooked stick, a food bite, a glass cup) on the
 * block atlas. Name colours come from a static per-owner cache that all instances of this renderer
 * share.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.client.renderer.BridgeCrossbowHandOverlay;
import com.fenravan.iv.client.renderer.RealisticBucketRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.entity.TailorEntity;
import com.fenravan.iv.world.entity.WaterPurifierEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;

/** Generic renderer for workers with arms — uses SAME model for all professions */
public class WorkerWithArmsRenderer<T extends BaseWorkerEntity> extends MobRenderer<T, WorkerWithArmsModel<T>> {
    /**
     * Seven biome skin textures. WorkerTypeLayer picks one from the entity id modulo this array's
     * length, so adding, removing or reordering entries changes the skin that every existing
     * worker shows.
     */
    private static final ResourceLocation[] VILLAGER_TYPES = {
        ResourceLocation.withDefaultNamespace("textures/entity/villager/type/plains.png"),
        ResourceLocation.withDefaultNamespace("textures/entity/villager/type/desert.png"),
        ResourceLocation.withDefaultNamespace("textures/entity/villager/type/jungle.png"),
        ResourceLocation.withDefaultNamespace("textures/entity/villager/type/savanna.png"),
        ResourceLocation.withDefaultNamespace("textures/entity/villager/type/snow.png"),
        ResourceLocation.withDefaultNamespace("textures/entity/villager/type/swamp.png"),
        ResourceLocation.withDefaultNamespace("textures/entity/villager/type/taiga.png"),
    };

    /**
     * Maps a profession key to its clothing texture. It is filled once in the static block below
     * and only read afterwards; an unknown key gives null, and the profession layer then draws no
     * clothes.
     */
    private static final Map<String, ResourceLocation> PROFESSION_TEXTURES = new HashMap<>();
    static {
        // These strings are the only profession keys that resolve to clothing. The profession
        // passed to the constructor must match one exactly, since HashMap lookup is case-sensitive
        // string equality.
        String[] professions = {"farmer", "weaponsmith", "armorer", "mason", "shepherd", "fisherman",
                               "toolsmith", "fletcher", "nitwit", "butcher", "cartographer", 
                               "librarian", "cleric", "leatherworker"};
        // Each key produces one vanilla-namespace path, for example "mason" gives
        // "textures/entity/villager/profession/mason.png".
        for (String prof : professions) {
            // put() with a duplicate name would overwrite the earlier entry, so each name yields a
            // single texture.
            PROFESSION_TEXTURES.put(prof, ResourceLocation.withDefaultNamespace(
                "textures/entity/villager/profession/" + prof + ".png"));
        }
    }

    private final String workerType;
    /**
     * Fallback label used by renderCustomName when the worker's own name is null or empty.
     */
    private final String displayName;
    /**
     * Key into PROFESSION_TEXTURES, read each frame by WorkerProfessionLayer; it is fixed per
     * renderer instance, so all entities drawn by one instance share the same clothing.
     */
    private final String profession;

    /**
     * One instance serves one entity type; the model is shared by all professions, and only the
     * strings passed here differ between instances.
     */
    public WorkerWithArmsRenderer(EntityRendererProvider.Context ctx, WorkerWithArmsModel<T> model,
                                  String workerType, String displayName, String profession) {
        // The third MobRenderer argument is the shadow radius, here half a block.
        super(ctx, model, 0.5f);
        this.workerType = workerType;
        this.displayName = displayName;
        this.profession = profession;
        
        // Layers for villager skin type, profession clothes and held items
        this.addLayer(new WorkerTypeLayer(this));
        // Added after the type layer so the clothing is drawn on top of the biome skin;
        // LivingEntityRenderer renders layers in insertion order.
        this.addLayer(new WorkerProfessionLayer(this));
        // Held items come last, so they draw over both skin passes and are not covered by them.
        this.addLayer(new WorkerItemInHandLayer(this));
    }

    /**
     * The base model pass always uses the plain villager texture, whatever the entity. The biome
     * and profession looks come only from the layers.
     */
    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");
    }

    /**
     * Wraps the normal entity render to apply the sitting offset. The sitting flag is read once
     * and reused, so the push and the pop always pair up.
     */
    @Override
    public void render(T entity, float entityYaw, float partialTicks,
                      com.mojang.blaze3d.vertex.PoseStack poseStack,
                      net.minecraft.client.renderer.MultiBufferSource buffer,
                      int packedLight) {
        // Apply sitting offset if worker is sitting at table or riding a cart
        boolean isSitting = entity.isSitting() || entity.isRidingCart();
        // Both sitting and riding a cart use the same downward shift.
        if (isSitting) {
            // The pose is pushed only in this branch, and the matching pop below checks the same
            // local boolean, so the stack stays balanced.
            poseStack.pushPose();
            // Lower the body to appear at table height
            poseStack.translate(0, -0.4, 0);
        }
        
        // The -0.4 translation is still on the stack here, so the base model and all three layers
        // are lowered together.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        
        if (isSitting) {
            // The chat bubble below is drawn after this pop, so it keeps its normal height even
            // when the body is lowered.
            poseStack.popPose();
        }
        
        // Render chat bubble
        ChatBubbleRenderer.renderChatBubble(entity, poseStack, buffer, packedLight);
    }

    @Override
    protected boolean shouldShowName(T entity) {
        // Use default name tag rendering
        return super.shouldShowName(entity);
    }

    /** Render custom name with color based on player diplomacy color */
    private void renderCustomName(T entity, com.mojang.blaze3d.vertex.PoseStack poseStack,
                                  net.minecraft.client.renderer.MultiBufferSource buffer,
                                  int packedLight) {
        // The worker's own name is preferred over the per-type display name.
        String entityName = entity.getWorkerName();
        // Both null and an empty string fall back, so a cleared name still shows a label.
        if (entityName == null || entityName.isEmpty()) {
            entityName = displayName;
        }

        // Get color based on player diplomacy color
        int nameColor = getNameColor(entity);

        // Check if within render distance (16 blocks = 256 squared)
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Squared distance avoids a square root. With no local player the distance is treated as
        // 0, so the name would be drawn.
        double dist = mc.player != null ? mc.player.distanceToSqr(entity) : 0;
        // 256 is 16 squared, so a worker 17 blocks away (289) is skipped. The return happens
        // before pushPose, so nothing needs popping.
        if (dist > 256) return;

        // Render name above head
        poseStack.pushPose();
        // Places the text half a block above the top of the bounding box, so taller entities get a
        // higher label.
        poseStack.translate(0, entity.getBbHeight() + 0.5, 0);
        // Applies the camera rotation so the text always faces the viewer.
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative X and Y flip the font's screen-space axes to read upright in the world, and
        // 0.025 makes one font pixel one fortieth of a block.
        poseStack.scale(-0.025f, -0.025f, 0.025f);

        net.minecraft.client.gui.Font font = mc.font;
        // Shifts left by half the string width to centre it; a 40-pixel name starts at x = -20.
        float x = -font.width(entityName) / 2.0f;
        
        // Render name
        font.drawInBatch(net.minecraft.network.chat.Component.literal(entityName), x, 0, 
            nameColor, false, poseStack.last().pose(), buffer, 
            net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, packedLight);

        // Restores the pose pushed above, so later draws in the same frame are not offset or
        // rotated.
        poseStack.popPose();
    }

    // Color cache by player UUID to avoid recalculating
    private static final java.util.Map<java.util.UUID, Integer> COLOR_CACHE = new java.util.HashMap<>();
    
    /** Get name color based on player diplomacy color */
    private int getNameColor(T entity) {
        // Any failure while reading the owner or the colour falls back to white (0xFFFFFF).
        try {
            // Workers without an OwnerUUID entry in persistent data are always white and never
            // touch the cache.
            if (!entity.getPersistentData().hasUUID("OwnerUUID")) return 0xFFFFFF;
            // The owner UUID is the cache key, so all workers of one owner share a single lookup.
            java.util.UUID ownerUUID = entity.getPersistentData().getUUID("OwnerUUID");
            
            // Check cache first
            return COLOR_CACHE.computeIfAbsent(ownerUUID, uuid -> {
                // Runs only the first time a UUID is seen. Whatever it returns, including the
                // white fallback after an exception, is stored and reused for later calls with
                // that UUID.
                try {
                    // Get the player's diplomacy color
                    return com.fenravan.iv.diplomacy.DiplomacyManager.getPlayerColor(uuid);
                } catch (Exception e) {
                    // A failed diplomacy lookup yields white, and that white is what gets cached
                    // for this owner.
                    return 0xFFFFFF;
                }
            });
        } catch (Exception e) {
            // Covers failures outside the lambda, such as reading the persistent data.
            return 0xFFFFFF;
        }
    }

    // Inner class for villager skin colors
    private class WorkerTypeLayer extends net.minecraft.client.renderer.entity.layers.RenderLayer<T, WorkerWithArmsModel<T>> {
        /**
         * Second pass of the model with a biome skin, chosen per entity rather than per renderer.
         */
        public WorkerTypeLayer(WorkerWithArmsRenderer<T> renderer) {
            super(renderer);
        }

        /**
         * Runs after the base model pass, with the parent model already posed for this frame.
         */
        @Override
        public void render(com.mojang.blaze3d.vertex.PoseStack poseStack,
                          net.minecraft.client.renderer.MultiBufferSource buffer,
                          int packedLight, T entity, float limbSwing, float limbSwingAmount,
                          float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // Math.abs keeps the index non-negative. For example, entity id 23 gives 23 % 7 = 2,
            // the jungle skin. The choice stays stable for as long as the id stays the same.
            int typeIndex = Math.abs(entity.getId()) % VILLAGER_TYPES.length;
            ResourceLocation typeTexture = VILLAGER_TYPES[typeIndex];
            // A cutout render type keeps fully transparent texels of the overlay from hiding the
            // base texture.
            net.minecraft.client.renderer.RenderType renderType = net.minecraft.client.renderer.RenderType.entityCutoutNoCull(typeTexture);
            com.mojang.blaze3d.vertex.VertexConsumer vertexConsumer = buffer.getBuffer(renderType);
            // Redraws the already-posed parent model, so the skin follows every limb animation
            // with no extra pose work.
            getParentModel().renderToBuffer(poseStack, vertexConsumer, packedLight,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Draws the clothing for this renderer's profession key over the skin.
     */
    private class WorkerProfessionLayer extends net.minecraft.client.renderer.entity.layers.RenderLayer<T, WorkerWithArmsModel<T>> {
        public WorkerProfessionLayer(WorkerWithArmsRenderer<T> renderer) {
            super(renderer);
        }

        @Override
        public void render(com.mojang.blaze3d.vertex.PoseStack poseStack,
                          net.minecraft.client.renderer.MultiBufferSource buffer,
                          int packedLight, T entity, float limbSwing, float limbSwingAmount,
                          float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // null for any key not in the static table.
            ResourceLocation professionTexture = PROFESSION_TEXTURES.get(profession);
            // With no texture for the profession, the tailor outfit below is skipped as well.
            if (professionTexture != null) {
                net.minecraft.client.renderer.RenderType renderType = net.minecraft.client.renderer.RenderType.entityCutoutNoCull(professionTexture);
                com.mojang.blaze3d.vertex.VertexConsumer vertexConsumer = buffer.getBuffer(renderType);
                // Same posed model as the base and skin passes, so the clothing lines up with the
                // limbs.
                getParentModel().renderToBuffer(poseStack, vertexConsumer, packedLight,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);

                // Tailors get an extra outfit pass after the standard clothing; it is given
                // ageInTicks and limbSwingAmount.
                if (entity instanceof TailorEntity tailor) {
                    // Receives the same model, so any attachments it draws can follow the posed
                    // parts.
                    TailorWorkshopOutfitRenderer.render(tailor, getParentModel(), poseStack, buffer, packedLight, ageInTicks, limbSwingAmount);
                }
            }
        }
    }

    /**
     * Chooses and draws what the worker holds. The cases are checked in a fixed order, and most
     * return early, so at most one special case runs per frame.
     */
    private class WorkerItemInHandLayer extends net.minecraft.client.renderer.entity.layers.RenderLayer<T, WorkerWithArmsModel<T>> {
        public WorkerItemInHandLayer(WorkerWithArmsRenderer<T> renderer) {
            super(renderer);
        }

        /**
         * Priority: consuming, table arm states while sitting, climbing miner, purifier stick,
         * purifier bucket, tailor workshop, then generic main and off hand.
         */
        @Override
        public void render(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer,
                          int packedLight, T entity, float limbSwing, float limbSwingAmount,
                          float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // If worker is consuming something, hold it in hand bent for eating
            ItemStack consumingItem = entity.getConsumingItem();
            // Both the flag and a non-empty stack are needed; a consuming flag with an empty stack
            // falls through to the normal hand logic.
            boolean isConsuming = entity.isConsuming();
            
            // This branch applies whether the worker sits or not, so it takes priority over the
            // table arm states.
            if (isConsuming && !consumingItem.isEmpty()) {
                // Hold consumed item in hand, bent up for eating — same for sitting and non-sitting
                poseStack.pushPose();
                // The offset is in entity space, not arm space, so the held food stays fixed in
                // front of the face and does not follow the arm animation.
                poseStack.translate(0, 1.1, -0.3);
                // Tilts the item 45 degrees up toward the mouth; the 180-degree yaw below turns it
                // to face outward.
                poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-45));
                poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180));
                // Small scale for eating items
                poseStack.scale(0.5f, 0.5f, 0.5f);
                
                // The entity id is passed as the render seed, so a given worker draws the same
                // stack the same way every frame.
                net.minecraft.client.Minecraft.getInstance().getItemRenderer().renderStatic(consumingItem,
                    net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
                poseStack.popPose();
                // Returning here means neither the main-hand nor the off-hand item is drawn while
                // eating.
                return;
            }
            
            // Check table arm animation state for sitting workers
            BaseWorkerEntity.ArmAnimationState armState = entity.getArmAnimation();
            // Sitting with a non-idle arm state always ends inside this block, so tools and
            // off-hand items are never drawn during table animations.
            if (entity.isSitting() && armState != BaseWorkerEntity.ArmAnimationState.IDLE) {
                WorkerWithArmsModel<T> model = getParentModel();

                // The food item comes from the entity's table state, not from an equipment slot.
                ItemStack tableFoodItem = entity.getTableFoodItem();
                // Food is shown only in the holding, bringing-to-mouth and reaching-down states;
                // other states fall through to the glass check.
                if (!tableFoodItem.isEmpty() && (
                    armState == BaseWorkerEntity.ArmAnimationState.HOLDING_FOOD ||
                    armState == BaseWorkerEntity.ArmAnimationState.BRINGING_TO_MOUTH ||
                    armState == BaseWorkerEntity.ArmAnimationState.REACHING_DOWN)) {
                    // Right arm holds food
                    poseStack.pushPose();
                    // Applying the root and then the right arm transform puts the origin at the
                    // animated shoulder, so the item follows the arm's rotation.
                    model.root().translateAndRotate(poseStack);
                    // Order matters: the arm transform must come after the root so its pivot is in
                    // the body's space.
                    model.getRightArm().translateAndRotate(poseStack);
                    // Moves down the arm to roughly the hand, 0.625 along the arm's length axis.
                    poseStack.translate(-0.0625f, 0.625f, 0.0f);
                    // Turns the item 90 degrees about X so it sits in the hand instead of pointing
                    // along the arm.
                    poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90));
                    poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180));
                    // Scales the procedural bite to 40 percent before its vertices are emitted.
                    poseStack.scale(0.4f, 0.4f, 0.4f);
                    // The bite is built from cylinders and discs in renderHandFoodBite, not from
                    // the item's own model.
                    renderHandFoodBite(poseStack, buffer, packedLight, tableFoodItem);
                    // Pops the arm-space pose, so the following return leaves the stack as it was
                    // on entry.
                    poseStack.popPose();
                    // Only one table item is drawn, so the glass check is skipped when food was
                    // shown.
                    return;
                }
                
                // Check if holding glass (for drinking)
                if (entity.isGlassInHand() && (
                    armState == BaseWorkerEntity.ArmAnimationState.HOLDING_GLASS ||
                    armState == BaseWorkerEntity.ArmAnimationState.DRINKING ||
                    armState == BaseWorkerEntity.ArmAnimationState.REACHING_SIDE ||
                    armState == BaseWorkerEntity.ArmAnimationState.PUTTING_DOWN)) {
                    
                    // Same arm-attached pose as the food, except for the scale.
                    poseStack.pushPose();
                    // Root first, then the right arm, for the same pivot reasons as in the food
                    // branch.
                    model.root().translateAndRotate(poseStack);
                    model.getRightArm().translateAndRotate(poseStack);
                    poseStack.translate(-0.0625f, 0.625f, 0.0f);
                    poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90));
                    poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180));
                    // The glass is drawn at half size, a little larger than the 0.4 used for food.
                    poseStack.scale(0.5f, 0.5f, 0.5f);
                    // Fill level and drink colour come from the entity's table state;
                    // renderHandGlass skips the liquid when either is zero.
                    renderHandGlass(poseStack, buffer, packedLight, entity.getTableGlassFill(), entity.getTableDrinkColor());
                    // Balances the pushPose that opened the glass branch.
                    poseStack.popPose();
                    // Ends the layer after the glass; nothing else is drawn in that case.
                    return;
                }
                
                // Other arm states while sitting — no item rendered in hand.
                return;
            }
            
            // The resolved tool kind for the current job. It decides the pose and the synthetic
            // tool below, even when the real main-hand stack differs.
            WorkToolAnimator.ToolKind toolKind = VisualWorkToolResolver.resolveKind(entity);
            // Requires both the charging flag and an actual crossbow in the main hand, so a
            // charging flag with another item does not take the crossbow path.
            boolean bridgeCrossbow = entity.isBridgeCrossbowCharging() && entity.getMainHandItem().is(Items.CROSSBOW);
            // Main-hand choice: the real crossbow while charging; otherwise the resolver's stack
            // while working with a tool; otherwise the equipped main-hand slot.
            ItemStack mainHand = bridgeCrossbow
                    ? entity.getMainHandItem()
                    : entity.isWorkingTool()
                    ? VisualWorkToolResolver.resolveStack(entity, toolKind)
                    : entity.getItemBySlot(EquipmentSlot.MAINHAND);
            // The off hand always comes from the equipment slot; it has no resolver path.
            ItemStack offHand = entity.getItemBySlot(EquipmentSlot.OFFHAND);
            // The parent model's arm parts are already posed for this frame and give the anchors
            // for the items below.
            WorkerWithArmsModel<T> model = getParentModel();

            // A climbing miner shows nothing in either hand; this check comes after the table
            // branches.
            if (entity instanceof MinerEntity miner && miner.isClimbing()) {
                // Returns before any pose push, so no pop is needed.
                return;
            }

            // Water Purifier pulling bucket with stick — only the stick is rendered in the right hand
            if (entity instanceof WaterPurifierEntity purifier && purifier.isPullingBucketWithStick()) {
                // Ticks spent in the current work phase drive both sub-animations below.
                int phaseTicks = purifier.getWorkPhaseTicks();
                // Grab moves from 0 to 1 over the first 10 ticks, for example 5 ticks gives 0.5.
                float grabProgress = Mth.clamp(phaseTicks / 10.0f, 0.0f, 1.0f);
                // Pull moves from 0 to 1 over ticks 10 to 44. At 27 ticks the grab is 1 and the
                // pull is 17/34 = 0.5.
                float pullProgress = Mth.clamp((phaseTicks - 10) / 34.0f, 0.0f, 1.0f);
                // The sine is 0 at the start and end of the pull and 1 at mid-pull. At pull 0.5 it
                // adds the full extra 5-degree tilt below.
                float pullTension = Mth.sin(pullProgress * (float) Math.PI);
                // All stick transforms stay inside this push and its pop below.
                poseStack.pushPose();
                // Attaches the stick to the animated right arm like the other held items.
                model.root().translateAndRotate(poseStack);
                model.getRightArm().translateAndRotate(poseStack);
                // Each axis interpolates from a loose starting grip to the final hand position as
                // the grab completes; at grab 1 the offset is (-0.0625, 0.42, -0.42).
                poseStack.translate(Mth.lerp(grabProgress, 0.16f, -0.0625f), Mth.lerp(grabProgress, 0.68f, 0.42f), Mth.lerp(grabProgress, 0.08f, -0.42f));
                // Pitch goes from -28 to -74 degrees with the grab, and tension dips it a further
                // 5 degrees at mid-pull.
                poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(Mth.lerp(grabProgress, -28.0f, -74.0f) - pullTension * 5.0f));
                // Yaw straightens from 36 to 2 degrees as the hand closes on the stick.
                poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(Mth.lerp(grabProgress, 36.0f, 2.0f)));
                // Roll goes from -18 to 0 degrees, so the stick ends level.
                poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(Mth.lerp(grabProgress, -18.0f, 0.0f)));
                // Pull progress also lengthens and extends the stick inside renderPullingStick.
                renderPullingStick(poseStack, buffer, packedLight, pullProgress);
                // Balances the pushPose at the start of the stick branch.
                poseStack.popPose();
                // Only the stick is drawn in this phase; the main-hand and off-hand items are
                // skipped.
                return;
            }

            // Water Purifier carrying bucket — render in right hand, arm extended while carrying to or depositing at the basin
            if (entity instanceof WaterPurifierEntity purifier2 && purifier2.hasBucket()) {
                // The bucket case is reached only when the stick phase above did not apply.
                poseStack.pushPose();
                // Root then right arm, as for the other hand-held items.
                model.root().translateAndRotate(poseStack);
                // After this call the origin sits at the animated right shoulder.
                model.getRightArm().translateAndRotate(poseStack);
                // Either phase counts as carrying toward the basin and extends the arm forward.
                boolean armExtended = purifier2.isCarryingBucketToBasin() || purifier2.isDepositingWaterPhase();
                // Extended pose: the bucket is pushed 0.25 forward and tilted only 45 degrees.
                if (armExtended) {
                    // Slightly higher and further forward than the hanging pose in the else
                    // branch.
                    poseStack.translate(-0.0625f, 0.45f, -0.25f);
                    poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-45));
                } else {
                    // Hanging pose: no forward offset, with the full 90-degree tilt that the other
                    // held items use.
                    poseStack.translate(-0.0625f, 0.5f, 0.0f);
                    poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90));
                }
                // The same 180-degree turn as the food and glass, applied after either branch.
                poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180));
                // The bucket is drawn at 35 percent scale.
                poseStack.scale(0.35f, 0.35f, 0.35f);
                // Water content with level 3 when the bucket holds water, otherwise empty with 0.
                // tickCount is passed through to the bucket renderer.
                RealisticBucketRenderer.render(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY,
                    purifier2.bucketHasWater() ? RealisticBucketRenderer.BucketContentType.WATER : RealisticBucketRenderer.BucketContentType.EMPTY,
                    purifier2.bucketHasWater() ? 3 : 0,
                    entity.tickCount, false);
                // Balances the pushPose that opened the bucket branch.
                poseStack.popPose();
                // Nothing else is drawn while a bucket is held, not even the off hand.
                return;
            }
            
            // The tailor workshop renderer gets first chance unless a crossbow is charging. A true
            // return means it drew the hands itself.
            if (entity instanceof TailorEntity tailor && !bridgeCrossbow
                    && TailorWorkshopHeldItemRenderer.render(tailor, model, poseStack, buffer, packedLight)) {
                // Returning skips both the generic main-hand and off-hand drawing.
                return;
            }
            
            // Render main hand item (if any)
            if (!mainHand.isEmpty()) {
                // The main-hand pose is pushed here and popped after the item and any bolt
                // overlay.
                poseStack.pushPose();
                // The right arm is read once and reused for the transform below.
                ModelPart rightArm = model.getRightArm();
                // Root before arm, as in every arm-attached branch.
                model.root().translateAndRotate(poseStack);
                // The item origin now follows the arm's animated rotation.
                rightArm.translateAndRotate(poseStack);
                // The kind detected from the stack itself, used only when the resolver gives NONE.
                WorkToolAnimator.ToolKind actualKind = WorkToolAnimator.detectToolKind(mainHand);
                // Pose priority: crossbow gives HAND, then the resolved job kind, then the
                // detected kind, then HAND. A worker with no resolved job holding a detectable
                // tool is posed by that tool's own kind.
                WorkToolAnimator.ToolKind renderKind = bridgeCrossbow
                        ? WorkToolAnimator.ToolKind.HAND
                        : toolKind != WorkToolAnimator.ToolKind.NONE
                        ? toolKind
                        : actualKind != WorkToolAnimator.ToolKind.NONE
                        ? actualKind
                        : WorkToolAnimator.ToolKind.HAND;
                // false selects the right-hand variant; the off hand passes true.
                VillagerToolPose.applyItemTransform(poseStack, renderKind, false);
                
                // Rendered in the right-hand third-person display context, with the entity id as
                // the seed.
                net.minecraft.client.Minecraft.getInstance().getItemRenderer().renderStatic(mainHand,
                    net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
                // The bolt overlay is drawn in the same arm pose right after the crossbow, so it
                // lines up with the item model.
                if (bridgeCrossbow) {
                    // Uses the same right-hand display context as the crossbow model it overlays.
                    BridgeCrossbowHandOverlay.renderBoltInItemModel(poseStack, buffer, packedLight,
                            mainHand, entity, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false);
                }
                // Pops the main-hand pose before the off-hand section pushes its own.
                poseStack.popPose();
            } else if (toolKind != null && toolKind != WorkToolAnimator.ToolKind.NONE && toolKind != WorkToolAnimator.ToolKind.HAND) {
                // No item in hand but worker is doing work — show synthetic tool
                // Only render if tool kind is not NONE and not HAND (HAND means no tool visual)
                net.minecraft.world.item.ItemStack synth = VillagerToolPose.getSyntheticItemForKind(toolKind);
                // A null or empty synthetic stack means nothing is drawn for this kind.
                if (synth != null && !synth.isEmpty()) {
                    // The synthetic tool uses the same arm anchoring as a real main-hand item.
                    poseStack.pushPose();
                    // The same right arm part as the real item branch.
                    ModelPart rightArm = model.getRightArm();
                    // Root before arm, as before.
                    model.root().translateAndRotate(poseStack);
                    // The origin now follows the animated right arm.
                    rightArm.translateAndRotate(poseStack);
                    // Posed by the resolved kind directly; there is no detected-kind fallback
                    // here.
                    VillagerToolPose.applyItemTransform(poseStack, toolKind, false);
                    // Drawn like a real stack in the right-hand context.
                    net.minecraft.client.Minecraft.getInstance().getItemRenderer().renderStatic(synth,
                        net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight,
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
                    // Balances the pushPose of the synthetic-tool branch.
                    poseStack.popPose();
                }
            }
            
            // Render off-hand item only when the determined tool kind does not require both hands
            // and no bridge crossbow is being charged.
            boolean offHandReservedForTool = bridgeCrossbow
                    || (!mainHand.isEmpty() && VillagerToolPose.usesTwoHands(
                        toolKind != WorkToolAnimator.ToolKind.NONE
                            ? toolKind
                            : WorkToolAnimator.detectToolKind(mainHand)));
            // A charging crossbow or a two-handed real main-hand tool keeps the off hand empty. A
            // synthetic tool never reserves it, because that check needs a non-empty mainHand.
            if (!offHandReservedForTool && !offHand.isEmpty()) {
                // The off-hand pose gets its own push and pop.
                poseStack.pushPose();
                // Anchored to the left arm instead of the right.
                ModelPart leftArm = model.getLeftArm();
                // Root before arm, so the left arm pivot is in body space.
                model.root().translateAndRotate(poseStack);
                // The origin now follows the animated left arm.
                leftArm.translateAndRotate(poseStack);
                // Detected from the off-hand stack alone; the job kind does not affect it.
                WorkToolAnimator.ToolKind offKind = WorkToolAnimator.detectToolKind(offHand);
                // NONE is posed as HAND, and true selects the left-hand variant of the transform.
                VillagerToolPose.applyItemTransform(poseStack,
                        offKind == WorkToolAnimator.ToolKind.NONE ? WorkToolAnimator.ToolKind.HAND : offKind,
                        true);
                // Uses the left-hand display context to match the left-arm anchor.
                net.minecraft.client.Minecraft.getInstance().getItemRenderer().renderStatic(offHand,
                    net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_LEFT_HAND, packedLight,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
                // Balances the off-hand pushPose, so the layer leaves the stack as it found it.
                poseStack.popPose();
            }
        }

        /** Render a pulling stick with a hook end (cylinder style). */
        private void renderPullingStick(com.mojang.blaze3d.vertex.PoseStack poseStack,
                                        net.minecraft.client.renderer.MultiBufferSource buffer,
                                        int packedLight, float pullProgress) {
            // All stick parts go into one block-atlas cutout buffer, so any block sprite can
            // texture them.
            VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            // Sprites are looked up by atlas location through SpriteCache; wood textures the
            // shaft.
            TextureAtlasSprite wood = SpriteCache.get(ResourceLocation.withDefaultNamespace("block/spruce_planks"));
            // Iron textures the ferrule and every hook piece.
            TextureAtlasSprite iron = SpriteCache.get(ResourceLocation.withDefaultNamespace("block/iron_block"));
            // A wool block texture stands in for the leather grip wrap.
            TextureAtlasSprite leather = SpriteCache.get(ResourceLocation.withDefaultNamespace("block/brown_wool"));

            // One matrix from the current pose is shared by every cylinder, so all parts move with
            // the arm transform set up by the caller.
            Matrix4f matrix = poseStack.last().pose();

            // ── Shaft: thin cylinder forward ────────────────────────────────────
            float tipReach = 1.48f + pullProgress * 0.28f;
            // With pull 0 the shaft runs from z = -1.48 to 0.47. With pull 1 it runs from -1.76 to
            // 0.31, so the tip moves 0.28 further out while the length grows from 1.95 to 2.07.
            float poleEnd  = -tipReach + 1.95f + pullProgress * 0.12f;
            // 14 sides for the shaft, grip and ferrule; the hook below uses 12.
            int seg = 14;
            // Shaft shell
            renderTinyCylinderZ(matrix, consumer, wood,
                    0f, 0f, -tipReach, poleEnd, 0.028f, seg, packedLight);
            // Leather grip wrap
            renderTinyCylinderZ(matrix, consumer, leather,
                    0f, 0f, 0.10f, 0.34f, 0.043f, seg, packedLight);
            // Iron tip ferrule
            renderTinyCylinderZ(matrix, consumer, iron,
                    0f, 0f, -tipReach - 0.02f, -tipReach + 0.04f, 0.034f, seg, packedLight);

            // ── Hook: iron segments past the tip ──────────────────
            float hookZ = -tipReach - 0.05f;
            // hookZ sits 0.05 beyond the tip, just past the ferrule's far end at -tipReach - 0.02.
            // Every hook piece is placed relative to it, so the hook moves with the extending tip.
            int hookSeg = 12;
            // Hook base
            renderTinyCylinderY(matrix, consumer, iron,
                    0f, -0.06f, hookZ, 0f, -0.02f, hookZ, 0.018f, hookSeg, packedLight);
            // Hook bend
            renderTinyCylinderY(matrix, consumer, iron,
                    0f, -0.02f, hookZ, 0.025f, 0.02f, hookZ - 0.02f, 0.016f, hookSeg, packedLight);
            // Hook tip curving back
            renderTinyCylinderX(matrix, consumer, iron,
                    0.025f, 0f, hookZ - 0.02f, 0.06f, 0f, hookZ - 0.04f, 0.014f, hookSeg, packedLight);
            // Hook end point
            renderTinyCylinderY(matrix, consumer, iron,
                    0.06f, 0f, hookZ - 0.04f, 0.07f, 0.04f, hookZ - 0.06f, 0.012f, hookSeg, packedLight);
        }

        /**
         * Builds a food bite as a short tapered cylinder with a flat cap and a lighter centre
         * disc, tinted per food and scaled by the caller's pose.
         */
        private void renderHandFoodBite(com.mojang.blaze3d.vertex.PoseStack poseStack,
                                        net.minecraft.client.renderer.MultiBufferSource buffer,
                                        int packedLight, ItemStack food) {
            // Block-atlas cutout buffer, the same as the stick.
            VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            // The texture only adds surface detail; the colour below sets the main hue.
            TextureAtlasSprite sprite = SpriteCache.get(getHandFoodSprite(food));
            // A fresh RGB array in the 0 to 255 range, indexed 0 to 2.
            int[] color = getHandFoodColor(food);
            // All three bite parts share this one matrix.
            Matrix4f matrix = poseStack.last().pose();
            // Cooked fish is wider (0.16) than other foods (0.13).
            float radius = (food.is(Items.COOKED_SALMON) || food.is(Items.COOKED_COD)) ? 0.16f : 0.13f;
            // Apple, melon slice and sweet berries are thicker (0.075) than other foods (0.055).
            float height = (food.is(Items.APPLE) || food.is(Items.MELON_SLICE) || food.is(Items.SWEET_BERRIES)) ? 0.075f : 0.055f;
            // The base is 86 percent of the top radius, so for radius 0.13 the side tapers from
            // 0.1118 up to 0.13.
            renderColoredTaperedCylinder(matrix, consumer, sprite, radius * 0.86f, radius, 0.0f, height, 14, packedLight, color[0], color[1], color[2], 255);
            // The cap sits 0.002 above the side's top edge, so it covers that edge.
            renderColoredDisc(matrix, consumer, sprite, height + 0.002f, radius, 14, packedLight, true, color[0], color[1], color[2], 255);
            // The highlight is 42 percent of the radius and 0.002 higher again. Its colour is
            // brightened and clamped at 255 with alpha 225, so 132,62,42 becomes 170,96,66.
            renderColoredDisc(matrix, consumer, sprite, height + 0.004f, radius * 0.42f, 10, packedLight, true,
                    Math.min(255, color[0] + 38), Math.min(255, color[1] + 34), Math.min(255, color[2] + 24), 225);
        }

        /**
         * Picks the block texture used for food detail. Checks run in order and the first match
         * wins; anything unlisted, such as beetroot or stews, gets hay_block_top.
         */
        private ResourceLocation getHandFoodSprite(ItemStack food) {
            // Red meats share one texture.
            if (food.is(Items.COOKED_BEEF) || food.is(Items.COOKED_PORKCHOP) || food.is(Items.COOKED_MUTTON) || food.is(Items.COOKED_RABBIT)) {
                // Red meats share this texture.
                return ResourceLocation.withDefaultNamespace("block/red_terracotta");
            }
            // Chicken and the orange vegetables share this one.
            if (food.is(Items.COOKED_CHICKEN) || food.is(Items.CARROT) || food.is(Items.GOLDEN_CARROT) || food.is(Items.BAKED_POTATO)) {
                // Texture for chicken and the orange vegetables.
                return ResourceLocation.withDefaultNamespace("block/orange_terracotta");
            }
            // The same fish set that gets the wider radius in renderHandFoodBite.
            if (food.is(Items.COOKED_SALMON) || food.is(Items.COOKED_COD)) {
                // Texture for the fish.
                return ResourceLocation.withDefaultNamespace("block/pink_terracotta");
            }
            // Fruit and berries; the first three are also the thicker ones.
            if (food.is(Items.APPLE) || food.is(Items.MELON_SLICE) || food.is(Items.SWEET_BERRIES) || food.is(Items.GLOW_BERRIES)) {
                // Texture for fruit and berries.
                return ResourceLocation.withDefaultNamespace("block/lime_wool");
            }
            // Baked sweets share one texture.
            if (food.is(Items.COOKIE) || food.is(Items.PUMPKIN_PIE) || food.is(Items.CAKE)) {
                // Texture for baked sweets.
                return ResourceLocation.withDefaultNamespace("block/brown_wool");
            }
            // Default for any food that none of the checks above matched.
            return ResourceLocation.withDefaultNamespace("block/hay_block_top");
        }

        /**
         * Tint for the bite. Its groups differ from the sprite method's, so beetroot takes the
         * orange vegetable tint on the default hay texture.
         */
        private int[] getHandFoodColor(ItemStack food) {
            // Red meats use the darkest brown.
            if (food.is(Items.COOKED_BEEF) || food.is(Items.COOKED_PORKCHOP) || food.is(Items.COOKED_MUTTON) || food.is(Items.COOKED_RABBIT)) return new int[]{132, 62, 42};
            // Chicken has its own colour, separate from the vegetables it shares a sprite with.
            if (food.is(Items.COOKED_CHICKEN)) return new int[]{196, 136, 78};
            // Colour for the fish.
            if (food.is(Items.COOKED_SALMON) || food.is(Items.COOKED_COD)) return new int[]{222, 135, 104};
            // Colour for fruit and berries.
            if (food.is(Items.APPLE) || food.is(Items.MELON_SLICE) || food.is(Items.SWEET_BERRIES) || food.is(Items.GLOW_BERRIES)) return new int[]{154, 190, 78};
            // Orange vegetables plus beetroot share this colour.
            if (food.is(Items.CARROT) || food.is(Items.GOLDEN_CARROT) || food.is(Items.BEETROOT) || food.is(Items.BAKED_POTATO)) return new int[]{205, 132, 52};
            // Stews and soups are coloured here but fall to the default sprite.
            if (food.is(Items.MUSHROOM_STEW) || food.is(Items.RABBIT_STEW) || food.is(Items.BEETROOT_SOUP) || food.is(Items.SUSPICIOUS_STEW)) return new int[]{111, 74, 45};
            // Colour for baked sweets.
            if (food.is(Items.COOKIE) || food.is(Items.PUMPKIN_PIE) || food.is(Items.CAKE)) return new int[]{148, 96, 54};
            // Default colour for foods not listed above.
            return new int[]{204, 164, 88};
        }
        
        /** Render pixelated glass cup for drinking - glass block texture with liquid, UV-mapped vertices */
        private void renderHandGlass(com.mojang.blaze3d.vertex.PoseStack poseStack,
                                     net.minecraft.client.renderer.MultiBufferSource buffer,
                                     int packedLight, int glassFill, int drinkColor) {
            // Cup parameters
            float bottomRadius = 0.08f;   // Bottom radius
            float topRadius = 0.10f;      // Top radius (wider opening)
            float glassHeight = 0.35f;    // Glass height
            float wallThickness = 0.012f; // Glass wall thickness
            float baseHeight = 0.02f;     // Base height at bottom
            int seg = 12;                 // 12-sided polygon for pixelated look
            
            // 1. Render outer glass (translucent)
            net.minecraft.client.renderer.RenderType glassRenderType = net.minecraft.client.renderer.RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS);
            // A translucent render type blends the alpha values of 180 to 220 used below. The cup
            // and the liquid share this one consumer.
            com.mojang.blaze3d.vertex.VertexConsumer glassConsumer = buffer.getBuffer(glassRenderType);
            
            // Get glass block texture from atlas
            TextureAtlasSprite glassSprite = SpriteCache.get(ResourceLocation.withDefaultNamespace("block/glass"));
            // The same matrix for every cup part, so the cup stays rigid in the caller's pose.
            Matrix4f matrix = poseStack.last().pose();
            
            // Outer bottom
            renderGlassDisc(matrix, glassConsumer, glassSprite, 0.0f, bottomRadius, seg, packedLight, false, 200);
            // Outer base disc
            renderGlassDisc(matrix, glassConsumer, glassSprite, baseHeight, bottomRadius * 0.9f, seg, packedLight, true, 200);
            // Outer sides tapering
            renderTaperedCylinder(matrix, glassConsumer, glassSprite, bottomRadius, topRadius, baseHeight, glassHeight, seg, packedLight, true, 180);
            
            // 2. Inner glass
            float innerBottomR = bottomRadius - wallThickness;
            // Inner radii are 0.068 at the bottom and 0.088 at the top, leaving a 0.012 wall.
            float innerTopR = topRadius - wallThickness;
            // outside=false reverses the winding and flips the normals, so the inner wall faces
            // into the cup.
            renderTaperedCylinder(matrix, glassConsumer, glassSprite, innerBottomR, innerTopR, baseHeight, glassHeight, seg, packedLight, false, 180);
            // Rim
            renderRing(matrix, glassConsumer, glassSprite, innerTopR, topRadius, glassHeight, seg, packedLight, 200);
            // Inner base disc
            renderGlassDisc(matrix, glassConsumer, glassSprite, baseHeight, innerBottomR, seg, packedLight, true, 200);
            
            // 3. Render liquid (UV-mapped)
            if (glassFill > 0 && drinkColor != 0) {
                // Liquid height grows with the fill level
                float liquidHeight = glassFill / 4.0f * (glassHeight - baseHeight) * 0.9f;
                // The liquid is drawn only when the fill is above zero and the colour is non-zero,
                // so a pure black colour shows as empty. It is inset 0.005 inside the inner wall,
                // giving a bottom radius of 0.063.
                float liquidBottomR = innerBottomR - 0.005f;
                // Calculate top radius at liquid height using linear interpolation
                float ratio = liquidHeight / (glassHeight - baseHeight);
                // Fill 2 gives a height of 2/4 × 0.33 × 0.9 = 0.1485 and a ratio of 0.45, so the
                // top radius is 0.063 + 0.02 × 0.45 = 0.072. Fill 4 stops at 90 percent of the
                // interior.
                float liquidTopR = liquidBottomR + (innerTopR - 0.005f - liquidBottomR) * ratio;
                
                // drinkColor is read as 0xRRGGBB; the top byte is ignored.
                int r = (drinkColor >> 16) & 0xFF;
                int g = (drinkColor >> 8) & 0xFF;
                int b = drinkColor & 0xFF;
                // The liquid is a little more opaque than the glass walls.
                int a = 220; // Alpha for liquid
                
                // Liquid surface (always facing up, no animation)
                renderColoredDisc(matrix, glassConsumer, glassSprite, baseHeight + liquidHeight, liquidTopR, seg, packedLight, true, r, g, b, a);
                // Liquid sides
                renderColoredTaperedCylinder(matrix, glassConsumer, glassSprite, liquidBottomR, liquidTopR, baseHeight, baseHeight + liquidHeight, seg, packedLight, r, g, b, a);
            }
        }
        
        /** Render disc with proper UV mapping from texture center */
        private void renderGlassDisc(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                     float y, float radius, int seg, int light, boolean faceUp, int alpha) {
            // The centre of the sprite's region on the atlas, used for the fan's hub vertex.
            float uCenter = (sprite.getU0() + sprite.getU1()) / 2f;
            float vCenter = (sprite.getV0() + sprite.getV1()) / 2f;
            // The sprite's size on the atlas; the edge UVs below are offsets within it.
            float uSize = sprite.getU1() - sprite.getU0();
            float vSize = sprite.getV1() - sprite.getV0();
            // Only the normal and the vertex order change with the facing.
            float normalY = faceUp ? 1.0f : -1.0f;
            
            // A triangle fan. Each segment emits four vertices, repeating the last, because entity
            // render types take quads.
            for (int i = 0; i < seg; i++) {
                // Segment angles split the full circle evenly; with 12 segments each covers 30
                // degrees.
                float angle1 = (float)(2.0 * Math.PI * i / seg);
                float angle2 = (float)(2.0 * Math.PI * (i + 1) / seg);
                // Circle points in the XZ plane at height y.
                float x1 = (float)Math.cos(angle1) * radius;
                float z1 = (float)Math.sin(angle1) * radius;
                float x2 = (float)Math.cos(angle2) * radius;
                float z2 = (float)Math.sin(angle2) * radius;
                
                // UV mapping: center to edge
                float u1 = sprite.getU0() + uSize * (0.5f + x1 / radius * 0.5f);
                // Maps the circle onto the sprite by scaling x/radius and z/radius from -1..1 into
                // 0..1, so the rim touches the sprite's edges.
                float v1 = sprite.getV0() + vSize * (0.5f + z1 / radius * 0.5f);
                float u2 = sprite.getU0() + uSize * (0.5f + x2 / radius * 0.5f);
                float v2 = sprite.getV0() + vSize * (0.5f + z2 / radius * 0.5f);
                
                // Facing up, the order is centre, p1, p2; facing down it is centre, p2, p1, so the
                // winding flips with the normal.
                if (faceUp) {
                    consumer.addVertex(matrix, 0, y, 0).setColor(255, 255, 255, alpha).setUv(uCenter, vCenter).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x1, y, z1).setColor(255, 255, 255, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, alpha).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, alpha).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                } else {
                    // Reversed winding for a downward-facing disc.
                    consumer.addVertex(matrix, 0, y, 0).setColor(255, 255, 255, alpha).setUv(uCenter, vCenter).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, alpha).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x1, y, z1).setColor(255, 255, 255, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x1, y, z1).setColor(255, 255, 255, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                }
            }
        }
        
        /** Render tapered cylinder (for glass sides) with proper UV mapping */
        private void renderTaperedCylinder(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                           float bottomRadius, float topRadius, float bottomY, float topY, int seg, int light, boolean outside, int alpha) {
            // The full sprite is wrapped once around the cylinder.
            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();
            // The sign flips the radial normal for inner walls.
            float normalDir = outside ? 1.0f : -1.0f;
            
            // One quad per segment joins the bottom and top circles.
            for (int i = 0; i < seg; i++) {
                // Both circles use the same angles, so each quad joins matching points.
                float angle1 = (float)(2.0 * Math.PI * i / seg);
                float angle2 = (float)(2.0 * Math.PI * (i + 1) / seg);
                float cos1 = (float)Math.cos(angle1);
                float sin1 = (float)Math.sin(angle1);
                float cos2 = (float)Math.cos(angle2);
                float sin2 = (float)Math.sin(angle2);
                
                // Bottom circle positions
                float bx1 = cos1 * bottomRadius;
                float bz1 = sin1 * bottomRadius;
                float bx2 = cos2 * bottomRadius;
                float bz2 = sin2 * bottomRadius;
                // Top circle positions
                float tx1 = cos1 * topRadius;
                float tz1 = sin1 * topRadius;
                float tx2 = cos2 * topRadius;
                float tz2 = sin2 * topRadius;
                
                // UV mapping: u follows the segment, v the height
                float uSeg1 = u0 + (u1 - u0) * i / seg;
                // Segment i covers the i-th slice of the sprite width; with 12 segments each takes
                // one twelfth.
                float uSeg2 = u0 + (u1 - u0) * (i + 1) / seg;
                
                // Outside order is bottom-left, bottom-right, top-right, top-left. The inside
                // branch traverses the same quad in the opposite direction.
                if (outside) {
                    // Bottom-left, bottom-right, top-right, top-left (CCW from outside)
                    consumer.addVertex(matrix, bx1, bottomY, bz1).setColor(255, 255, 255, alpha).setUv(uSeg1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1 * normalDir, 0, sin1 * normalDir);
                    // The bottom uses v1 and the top v0, so the texture stands upright.
                    consumer.addVertex(matrix, bx2, bottomY, bz2).setColor(255, 255, 255, alpha).setUv(uSeg2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2 * normalDir, 0, sin2 * normalDir);
                    consumer.addVertex(matrix, tx2, topY, tz2).setColor(255, 255, 255, alpha).setUv(uSeg2, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2 * normalDir, 0, sin2 * normalDir);
                    consumer.addVertex(matrix, tx1, topY, tz1).setColor(255, 255, 255, alpha).setUv(uSeg1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1 * normalDir, 0, sin1 * normalDir);
                } else {
                    // Reversed for inside
                    consumer.addVertex(matrix, bx1, bottomY, bz1).setColor(255, 255, 255, alpha).setUv(uSeg1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1 * normalDir, 0, sin1 * normalDir);
                    // The inside order is reversed to match the inward normal.
                    consumer.addVertex(matrix, tx1, topY, tz1).setColor(255, 255, 255, alpha).setUv(uSeg1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1 * normalDir, 0, sin1 * normalDir);
                    consumer.addVertex(matrix, tx2, topY, tz2).setColor(255, 255, 255, alpha).setUv(uSeg2, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2 * normalDir, 0, sin2 * normalDir);
                    consumer.addVertex(matrix, bx2, bottomY, bz2).setColor(255, 255, 255, alpha).setUv(uSeg2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2 * normalDir, 0, sin2 * normalDir);
                }
            }
        }
        
        /** Render annular ring (top rim) */
        private void renderRing(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                               float innerRadius, float outerRadius, float y, int seg, int light, int alpha) {
            // Each segment gets the whole sprite instead of a slice.
            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();
            
            // One quad per segment bridges the inner and outer circles.
            for (int i = 0; i < seg; i++) {
                float angle1 = (float)(2.0 * Math.PI * i / seg);
                float angle2 = (float)(2.0 * Math.PI * (i + 1) / seg);
                float cos1 = (float)Math.cos(angle1);
                float sin1 = (float)Math.sin(angle1);
                float cos2 = (float)Math.cos(angle2);
                float sin2 = (float)Math.sin(angle2);
                
                float ix1 = cos1 * innerRadius;
                float iz1 = sin1 * innerRadius;
                float ix2 = cos2 * innerRadius;
                float iz2 = sin2 * innerRadius;
                float ox1 = cos1 * outerRadius;
                float oz1 = sin1 * outerRadius;
                float ox2 = cos2 * outerRadius;
                float oz2 = sin2 * outerRadius;
                
                // Vertex order is inner1, outer1, outer2, inner2; the normal always points up,
                // since the rim is only seen from above.
                consumer.addVertex(matrix, ix1, y, iz1).setColor(255, 255, 255, alpha).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
                consumer.addVertex(matrix, ox1, y, oz1).setColor(255, 255, 255, alpha).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
                consumer.addVertex(matrix, ox2, y, oz2).setColor(255, 255, 255, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
                consumer.addVertex(matrix, ix2, y, iz2).setColor(255, 255, 255, alpha).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            }
        }
        
        /** Render colored disc (for liquid surface) with proper UV mapping */
        private void renderColoredDisc(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                      float y, float radius, int seg, int light, boolean faceUp, int r, int g, int b, int a) {
            // The same fan construction as renderGlassDisc, but with caller RGBA instead of white.
            float uCenter = (sprite.getU0() + sprite.getU1()) / 2f;
            float vCenter = (sprite.getV0() + sprite.getV1()) / 2f;
            float uSize = sprite.getU1() - sprite.getU0();
            float vSize = sprite.getV1() - sprite.getV0();
            // Flips the normal; the winding below flips with it.
            float normalY = faceUp ? 1.0f : -1.0f;
            
            // Four vertices per segment, repeating the last, for quad-based buffers.
            for (int i = 0; i < seg; i++) {
                float angle1 = (float)(2.0 * Math.PI * i / seg);
                float angle2 = (float)(2.0 * Math.PI * (i + 1) / seg);
                float x1 = (float)Math.cos(angle1) * radius;
                float z1 = (float)Math.sin(angle1) * radius;
                float x2 = (float)Math.cos(angle2) * radius;
                float z2 = (float)Math.sin(angle2) * radius;
                
                // UV mapping for liquid surface
                float u1 = sprite.getU0() + uSize * (0.5f + x1 / radius * 0.5f);
                // The same centre-to-edge UV mapping as the glass disc.
                float v1 = sprite.getV0() + vSize * (0.5f + z1 / radius * 0.5f);
                float u2 = sprite.getU0() + uSize * (0.5f + x2 / radius * 0.5f);
                float v2 = sprite.getV0() + vSize * (0.5f + z2 / radius * 0.5f);
                
                // Face-up order is centre, p1, p2.
                if (faceUp) {
                    consumer.addVertex(matrix, 0, y, 0).setColor(r, g, b, a).setUv(uCenter, vCenter).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x1, y, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x2, y, z2).setColor(r, g, b, a).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x2, y, z2).setColor(r, g, b, a).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                } else {
                    // Face-down order is centre, p2, p1.
                    consumer.addVertex(matrix, 0, y, 0).setColor(r, g, b, a).setUv(uCenter, vCenter).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x2, y, z2).setColor(r, g, b, a).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x1, y, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                    consumer.addVertex(matrix, x1, y, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normalY, 0);
                }
            }
        }
        
        /** Render colored tapered cylinder (for liquid and food) */
        private void renderColoredTaperedCylinder(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                                  float bottomRadius, float topRadius, float bottomY, float topY, int seg, int light,
                                                  int r, int g, int b, int a) {
            // A single outward winding with a fixed outward normal; it has no inside variant.
            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();
            
            // One quad per segment from the bottom ring to the top ring.
            for (int i = 0; i < seg; i++) {
                float angle1 = (float)(2.0 * Math.PI * i / seg);
                float angle2 = (float)(2.0 * Math.PI * (i + 1) / seg);
                float cos1 = (float)Math.cos(angle1);
                float sin1 = (float)Math.sin(angle1);
                float cos2 = (float)Math.cos(angle2);
                float sin2 = (float)Math.sin(angle2);
                
                float bx1 = cos1 * bottomRadius;
                float bz1 = sin1 * bottomRadius;
                float bx2 = cos2 * bottomRadius;
                float bz2 = sin2 * bottomRadius;
                float tx1 = cos1 * topRadius;
                float tz1 = sin1 * topRadius;
                float tx2 = cos2 * topRadius;
                float tz2 = sin2 * topRadius;
                
                // The sprite width is split across segments as in renderTaperedCylinder.
                float uSeg1 = u0 + (u1 - u0) * i / seg;
                float uSeg2 = u0 + (u1 - u0) * (i + 1) / seg;
                
                // Order is bottom1, bottom2, top2, top1 with radial normals, matching the outside
                // branch of the glass wall.
                consumer.addVertex(matrix, bx1, bottomY, bz1).setColor(r, g, b, a).setUv(uSeg1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1, 0, sin1);
                consumer.addVertex(matrix, bx2, bottomY, bz2).setColor(r, g, b, a).setUv(uSeg2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2, 0, sin2);
                consumer.addVertex(matrix, tx2, topY, tz2).setColor(r, g, b, a).setUv(uSeg2, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2, 0, sin2);
                consumer.addVertex(matrix, tx1, topY, tz1).setColor(r, g, b, a).setUv(uSeg1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1, 0, sin1);
            }
        }
        
        /** Render small Z-axis oriented cylinder */
        private void renderTinyCylinderZ(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite, 
                                         float centerX, float centerY, float z1, float z2, float radius, int seg, int light) {
            // A straight tube along Z: a circle in the XY plane around (centerX, centerY),
            // extruded from z1 to z2, with open ends.
            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();
            
            for (int i = 0; i < seg; i++) {
                // Even angle steps; 14 segments gives steps of about 25.7 degrees.
                float a1 = (float)(i * Math.PI * 2.0 / seg);
                float a2 = (float)((i + 1) * Math.PI * 2.0 / seg);
                float x1 = centerX + (float)Math.cos(a1) * radius;
                float y1 = centerY + (float)Math.sin(a1) * radius;
                float x2 = centerX + (float)Math.cos(a2) * radius;
                float y2 = centerY + (float)Math.sin(a2) * radius;
                // Each facet uses the normal at its mid-angle, so the tube is flat-shaded per
                // facet.
                float nx = (float)Math.cos((a1 + a2) * 0.5f);
                float ny = (float)Math.sin((a1 + a2) * 0.5f);
                
                // Sprite width split across segments, as in the other cylinders.
                float uSeg1 = u0 + (u1 - u0) * i / seg;
                float uSeg2 = u0 + (u1 - u0) * (i + 1) / seg;
                
                // Vertex order is (p1,z1), (p1,z2), (p2,z2), (p2,z1), one quad per facet.
                consumer.addVertex(matrix, x1, y1, z1).setColor(255, 255, 255, 255).setUv(uSeg1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, 0);
                consumer.addVertex(matrix, x1, y1, z2).setColor(255, 255, 255, 255).setUv(uSeg1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, 0);
                consumer.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(uSeg2, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, 0);
                consumer.addVertex(matrix, x2, y2, z1).setColor(255, 255, 255, 255).setUv(uSeg2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, 0);
            }
        }

        /** Render small X-axis oriented cylinder */
        private void renderTinyCylinderX(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite, 
                                         float x1, float centerY, float centerZ, float x2, float centerY2, float centerZ2, float radius, int seg, int light) {
            // The circle is in the YZ plane, with a separate centre at each end, x1 and x2, so the
            // tube can slant in Y and Z. The normal uses only the ring angle and ignores the
            // slant.
            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();
            
            // One quad per segment between the two end circles.
            for (int i = 0; i < seg; i++) {
                float a1 = (float)(i * Math.PI * 2.0 / seg);
                float a2 = (float)((i + 1) * Math.PI * 2.0 / seg);
                // The circle at the x1 end, centred on (centerY, centerZ).
                float y1a = centerY + (float)Math.cos(a1) * radius;
                float z1a = centerZ + (float)Math.sin(a1) * radius;
                float y2a = centerY + (float)Math.cos(a2) * radius;
                float z2a = centerZ + (float)Math.sin(a2) * radius;
                // The circle at the x2 end, centred on (centerY2, centerZ2).
                float y1b = centerY2 + (float)Math.cos(a1) * radius;
                float z1b = centerZ2 + (float)Math.sin(a1) * radius;
                float y2b = centerY2 + (float)Math.cos(a2) * radius;
                float z2b = centerZ2 + (float)Math.sin(a2) * radius;
                // A mid-angle radial normal in the YZ plane.
                float ny = (float)Math.cos((a1 + a2) * 0.5f);
                float nz = (float)Math.sin((a1 + a2) * 0.5f);
                
                float uSeg1 = u0 + (u1 - u0) * i / seg;
                float uSeg2 = u0 + (u1 - u0) * (i + 1) / seg;
                
                // Order is a1 end, b1 end, b2 end, a2 end.
                consumer.addVertex(matrix, x1, y1a, z1a).setColor(255, 255, 255, 255).setUv(uSeg1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, ny, nz);
                consumer.addVertex(matrix, x2, y1b, z1b).setColor(255, 255, 255, 255).setUv(uSeg1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, ny, nz);
                consumer.addVertex(matrix, x2, y2b, z2b).setColor(255, 255, 255, 255).setUv(uSeg2, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, ny, nz);
                consumer.addVertex(matrix, x1, y2a, z2a).setColor(255, 255, 255, 255).setUv(uSeg2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, ny, nz);
            }
        }

        /** Render small Y-axis oriented cylinder */
        private void renderTinyCylinderY(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite, 
                                         float centerX, float y1, float centerZ, float centerX2, float y2, float centerZ2, float radius, int seg, int light) {
            // The circle is in the XZ plane, with separate centres at y1 and y2, so a hook piece
            // can lean. The normal stays horizontal.
            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();
            
            // One quad per segment between the end circles.
            for (int i = 0; i < seg; i++) {
                float a1 = (float)(i * Math.PI * 2.0 / seg);
                float a2 = (float)((i + 1) * Math.PI * 2.0 / seg);
                // The circle at the y1 end, centred on (centerX, centerZ).
                float x1a = centerX + (float)Math.cos(a1) * radius;
                float z1a = centerZ + (float)Math.sin(a1) * radius;
                float x2a = centerX + (float)Math.cos(a2) * radius;
                float z2a = centerZ + (float)Math.sin(a2) * radius;
                // The circle at the y2 end, centred on (centerX2, centerZ2).
                float x1b = centerX2 + (float)Math.cos(a1) * radius;
                float z1b = centerZ2 + (float)Math.sin(a1) * radius;
                float x2b = centerX2 + (float)Math.cos(a2) * radius;
                float z2b = centerZ2 + (float)Math.sin(a2) * radius;
                // A mid-angle radial normal in the XZ plane.
                float nx = (float)Math.cos((a1 + a2) * 0.5f);
                float nz = (float)Math.sin((a1 + a2) * 0.5f);
                
                float uSeg1 = u0 + (u1 - u0) * i / seg;
                float uSeg2 = u0 + (u1 - u0) * (i + 1) / seg;
                
                // Vertex order is a1, b1, b2, a2, matching the X-axis variant.
                consumer.addVertex(matrix, x1a, y1, z1a).setColor(255, 255, 255, 255).setUv(uSeg1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
                consumer.addVertex(matrix, x1b, y2, z1b).setColor(255, 255, 255, 255).setUv(uSeg1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
                consumer.addVertex(matrix, x2b, y2, z2b).setColor(255, 255, 255, 255).setUv(uSeg2, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
                consumer.addVertex(matrix, x2a, y1, z2a).setColor(255, 255, 255, 255).setUv(uSeg2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
            }
        }

        /**
         * An axis-aligned box from (x, y, z) extending by width, height and depth, with each of
         * the six faces textured by the whole sprite.
         */
        private void renderTinyBox(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite, float x, float y, float z, float width, float height, float depth, int light) {
            float x2 = x + width;
            float y2 = y + height;
            float z2 = z + depth;
            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();

            // Top face (+Y), four corners in sequence.
            consumer.addVertex(matrix, x, y2, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, x, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, x2, y2, z).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);

            // Bottom face (-Y).
            consumer.addVertex(matrix, x2, y, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            consumer.addVertex(matrix, x, y, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            consumer.addVertex(matrix, x, y, z).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);

            // The face at z (normal -Z).
            consumer.addVertex(matrix, x, y, z).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
            consumer.addVertex(matrix, x, y2, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
            consumer.addVertex(matrix, x2, y2, z).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
            consumer.addVertex(matrix, x2, y, z).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);

            // The face at z2 (normal +Z).
            consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
            consumer.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
            consumer.addVertex(matrix, x, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
            consumer.addVertex(matrix, x, y, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);

            // The face at x (normal -X).
            consumer.addVertex(matrix, x, y, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
            consumer.addVertex(matrix, x, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
            consumer.addVertex(matrix, x, y2, z).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
            consumer.addVertex(matrix, x, y, z).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);

            // The face at x2 (normal +X); each face writes exactly four vertices for one quad.
            consumer.addVertex(matrix, x2, y, z).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
            consumer.addVertex(matrix, x2, y2, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
            consumer.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
            consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
        }
    }
}
