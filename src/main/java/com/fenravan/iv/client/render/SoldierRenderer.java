/*
 * Renders soldier entities on a villager-shaped model. The parent MobRenderer draws the plain
 * villager skin. Layers then add a biome-type texture picked from the entity id, a profession
 * texture picked from the soldierType string, the held items and a magazine belt. After the model
 * is drawn, render adds a chat bubble and a colored name tag, which replaces the vanilla name.
 * Before a gun is drawn, its reload or fire progress is pushed into the shared gun item renderer
 * so the gun's animation matches the entity's state. Name colors are kept per owner UUID in one
 * static map shared by all renderer instances.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.performance.RenderLODHelper;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.GunType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

/**
 * Renderer pour les soldats avec modèle de villageois.
 * Applique la texture de type et métier, et affiche l'objet en main.
 */
public class SoldierRenderer<T extends BaseSoldierEntity> extends MobRenderer<T, SoldierVillagerModel<T>> {

    // Textures de VILLAGEOIS (pas de zombie)
    private static final ResourceLocation[] VILLAGER_TYPES = {
            ResourceLocation.withDefaultNamespace("textures/entity/villager/type/plains.png"),
            ResourceLocation.withDefaultNamespace("textures/entity/villager/type/desert.png"),
            ResourceLocation.withDefaultNamespace("textures/entity/villager/type/jungle.png"),
            ResourceLocation.withDefaultNamespace("textures/entity/villager/type/savanna.png"),
            ResourceLocation.withDefaultNamespace("textures/entity/villager/type/snow.png"),
            ResourceLocation.withDefaultNamespace("textures/entity/villager/type/swamp.png"),
            ResourceLocation.withDefaultNamespace("textures/entity/villager/type/taiga.png")
    };
    /**
     * Soldiers whose type is exactly "archer" or "crossbow" get the fletcher overlay, and every
     * other type gets the armorer overlay.
     */
    private static final ResourceLocation PROFESSION_ARMORER =
            ResourceLocation.withDefaultNamespace("textures/entity/villager/profession/armorer.png");
    private static final ResourceLocation PROFESSION_FLETCHER =
            ResourceLocation.withDefaultNamespace("textures/entity/villager/profession/fletcher.png");

    /**
     * Compared with equals in the profession layer on every frame, so it must be non-null.
     */
    private final String soldierType;
    /**
     * Fallback label used when the entity's own soldier name is null or empty.
     */
    private final String displayName;

    // Cache de couleur par UUID du propriétaire
    private static final Map<UUID, Integer> COLOR_CACHE = new HashMap<>();
    /**
     * Offsets applied after the arm's transform, in block units: 0.0625 is one model pixel (1/16
     * block) and HAND_Y is ten pixels down the arm.
     */
    private static final float RIGHT_HAND_X = -0.0625F;
    private static final float LEFT_HAND_X = 0.0625F;
    private static final float HAND_Y = 0.625F;

    /**
     * The 0.5F is the shadow radius. Layers run in the order added, so the profession texture is
     * drawn on top of the type texture, and items and the belt come last.
     */
    public SoldierRenderer(EntityRendererProvider.Context context,
                           SoldierVillagerModel<T> model,
                           String soldierType,
                           String displayName) {
        super(context, model, 0.5F);
        this.soldierType = soldierType;
        this.displayName = displayName;
        addLayer(new SoldierTypeLayer(this));
        addLayer(new SoldierProfessionLayer(this));
        addLayer(new SoldierItemInHandLayer(this));
        addLayer(new SoldierMagazineBeltLayer<>(this));
    }

    /** Texture de base - villageois normal */
    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // A new location is built on each call; the biome and profession looks come from the
        // layers, not from this texture.
        return ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack,
                      MultiBufferSource buffer, int packedLight) {
        // super renders the model and all layers and restores the pose stack. The bubble and the
        // name are therefore placed relative to the entity origin, not to any model part.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        ChatBubbleRenderer.renderChatBubble(entity, poseStack, buffer, packedLight);
        renderCustomName(entity, poseStack, buffer, packedLight);
    }

    @Override
    protected boolean shouldShowName(T entity) {
        // Returning false suppresses the vanilla name tag, so only renderCustomName draws a label
        // and there is never a duplicate.
        return false;
    }

    /**
     * Affiche le nom personnalisé au-dessus de l'entité.
     */
    private void renderCustomName(T entity, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        String entityName = entity.getSoldierName();
        if (entityName == null || entityName.isEmpty()) {
            // An empty soldier name falls back to the type's display name, so a label is always
            // drawn within range.
            entityName = this.displayName;
        }
        int nameColor = getNameColor(entity);

        Minecraft mc = Minecraft.getInstance();
        // The distance is squared, so 256 means 16 blocks. With no local player it is 0 and the
        // name is always drawn.
        double dist = mc.player != null ? mc.player.distanceToSqr(entity) : 0;
        if (dist > 256.0) return;

        poseStack.pushPose();
        // Starts half a block above the top of the bounding box, so taller soldiers get a higher
        // label.
        poseStack.translate(0.0, entity.getBbHeight() + 0.5, 0.0);
        // Rotating by the camera orientation turns the text into a billboard that always faces the
        // viewer.
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // Negating x and y flips the font's screen coordinates (y pointing down) upright in world
        // space. A factor of 0.025 makes each font pixel 1/40 of a block.
        float scale = -0.025F;
        poseStack.scale(scale, scale, 0.025F);

        Font font = mc.font;
        // Centers the text on the entity: for a name 40 font pixels wide, x is -20.
        float x = -font.width(entityName) / 2f;
        // Drawn without a shadow, with a zero background color, using the owner color computed
        // above.
        font.drawInBatch(Component.literal(entityName), x, 0, nameColor, false,
                poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        poseStack.popPose();
    }

    /**
     * Unowned soldiers are white. For an owner, computeIfAbsent asks DiplomacyManager once and
     * caches the answer, including the white fallback when that call throws. Because entries are
     * never removed here, a later color change for that owner is not picked up by this cache.
     */
    private int getNameColor(T entity) {
        UUID ownerUUID = entity.getOwnerUUID();
        if (ownerUUID == null) return 0xFFFFFF;
        return COLOR_CACHE.computeIfAbsent(ownerUUID, uuid -> {
            try {
                return com.fenravan.iv.diplomacy.DiplomacyManager.getPlayerColor(uuid);
            } catch (Exception e) {
                return 0xFFFFFF;
            }
        });
    }

    /**
     * Calque de texture de TYPE de villageois, choisi selon l'ID de l'entité.
     */
    private class SoldierTypeLayer extends RenderLayer<T, SoldierVillagerModel<T>> {

        /**
         * Redraws the parent model, already posed for this frame, with a second texture chosen per
         * entity.
         */
        public SoldierTypeLayer(SoldierRenderer<T> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                          T entity, float limbSwing, float limbSwingAmount,
                          float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // Skipped when the LOD helper rules out detail layers, leaving only the base villager
            // skin.
            if (!RenderLODHelper.shouldRenderDetailLayers(entity)) return;

            // The id stays fixed for the entity's lifetime, so its look is stable: for example, id
            // 10 gives 10 % 7 = 3, the savanna texture.
            int typeIndex = Math.abs(entity.getId()) % VILLAGER_TYPES.length;
            ResourceLocation typeTexture = VILLAGER_TYPES[typeIndex];

            // Cutout drops transparent texels, so only the painted parts of the overlay cover the
            // base skin.
            VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutoutNoCull(typeTexture));
            this.getParentModel().renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Calque de texture de MÉTIER.
     * Archer et arbalétrier = fletcher, autres = armurier.
     */
    private class SoldierProfessionLayer extends RenderLayer<T, SoldierVillagerModel<T>> {

        public SoldierProfessionLayer(SoldierRenderer<T> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                          T entity, float limbSwing, float limbSwingAmount,
                          float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // Uses the same LOD check as the type layer, so distant soldiers lose both overlays
            // together.
            if (!RenderLODHelper.shouldRenderDetailLayers(entity)) return;

            ResourceLocation professionTexture;
            // The soldierType string comes from the enclosing renderer instance, so every soldier
            // drawn by one renderer gets the same profession texture.
            if (soldierType.equals("archer") || soldierType.equals("crossbow")) {
                professionTexture = PROFESSION_FLETCHER;
            } else {
                professionTexture = PROFESSION_ARMORER;
            }

            VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutoutNoCull(professionTexture));
            this.getParentModel().renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Calque de rendu de l'objet tenu en main.
     */
    private class SoldierItemInHandLayer extends RenderLayer<T, SoldierVillagerModel<T>> {

        public SoldierItemInHandLayer(SoldierRenderer<T> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                          T entity, float limbSwing, float limbSwingAmount,
                          float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {

            // Held items use their own LOD test, separate from the texture layers.
            if (!RenderLODHelper.shouldRenderItemLayers(entity)) return;

            ItemStack consumingItem = entity.getConsumingItem();
            boolean isConsuming = entity.isConsuming();

            // Si le soldat consomme un objet, on rend l'item en main droite
            if (isConsuming && !consumingItem.isEmpty()) {
                // A consumed item is placed at a fixed offset from the entity origin rather than
                // on the arm. The early return below then hides both hand items while eating or
                // drinking.
                poseStack.pushPose();
                poseStack.translate(0.0, 1.1, -0.3);
                poseStack.mulPose(Axis.XP.rotationDegrees(-45.0f));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0f));
                poseStack.scale(0.5f, 0.5f, 0.5f);
                
                Minecraft.getInstance().getItemRenderer().renderStatic(
                        consumingItem,
                        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        packedLight,
                        OverlayTexture.NO_OVERLAY,
                        poseStack,
                        buffer,
                        entity.level(),
                        entity.getId()
                );
                poseStack.popPose();
                return;
            }

            // Rendu normal des items en main
            ItemStack mainHand = entity.getItemBySlot(EquipmentSlot.MAINHAND);
            // Both stacks are read up front, because the off-hand decision depends on what the
            // main-hand branch finds.
            ItemStack offHand = entity.getItemBySlot(EquipmentSlot.OFFHAND);
            SoldierVillagerModel<T> model = getParentModel();
            // Set only when a gun is in the main hand and reloading. It later enables the reload
            // prop and hides the off-hand item, so the left hand shows only the prop.
            boolean isReloadingGun = false;
            GunType reloadingGunType = null;

            if (!mainHand.isEmpty()) {
                poseStack.pushPose();
                // The root transform must come before the arm transform, or the item would ignore
                // any movement of the whole model.
                ModelPart rightArm = model.getRightArm();
                // Important: appliquer aussi la transformation du root
                model.root().translateAndRotate(poseStack);
                rightArm.translateAndRotate(poseStack);

                boolean isBow = mainHand.getItem() instanceof BowItem;
                boolean isCrossbow = mainHand.getItem() instanceof CrossbowItem;
                boolean isGun = mainHand.getItem() instanceof GunItem;

                // The animation is synced before renderStatic, so the item renderer sees this
                // frame's state for this stack. Reload takes priority over firing.
                if (isGun) {
                    GunType gunType = ((GunItem) mainHand.getItem()).getGunType();
                    isReloadingGun = entity.isGunReloading();
                    reloadingGunType = gunType;
                    if (isReloadingGun) {
                        syncGunReloadAnimation(mainHand, gunType, entity.getGunReloadProgress());
                    } else {
                        syncGunFireAnimation(mainHand, gunType, entity, partialTicks);
                    }
                    // The gun's hand offset depends on its type and is applied after the arm
                    // transform, like the other branches.
                    applyGunTransform(poseStack, gunType);
                } else if (isBow) applyBowTransform(poseStack);
                else if (isCrossbow) applyCrossbowTransform(poseStack);
                else applyMeleeTransform(poseStack);

                Minecraft.getInstance().getItemRenderer().renderStatic(
                        mainHand, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
                poseStack.popPose();
            }

            // The reload prop goes in the left hand, which is why the off-hand item is skipped
            // below while reloading.
            if (isReloadingGun && reloadingGunType != null) {
                renderReloadProp(poseStack, buffer, packedLight, entity, model, reloadingGunType);
            }

            if (!offHand.isEmpty() && !isReloadingGun) {
                boolean isShield = offHand.getItem() instanceof ShieldItem;
                // Counts as blocking when a shield is in the off-hand and the entity is using any
                // item.
                boolean isBlocking = isShield && entity.isUsingItem();
                poseStack.pushPose();
                ModelPart leftArm = model.getLeftArm();
                model.root().translateAndRotate(poseStack);
                leftArm.translateAndRotate(poseStack);

                if (isShield) applyShieldTransform(poseStack, isBlocking);
                else applyOffhandItemTransform(poseStack);

                Minecraft.getInstance().getItemRenderer().renderStatic(
                        offHand, ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                        packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
                poseStack.popPose();
            }
        }

        /**
         * Progress is clamped to 0..1 before being handed to the gun renderer's RELOAD state.
         */
        private void syncGunReloadAnimation(ItemStack mainHand, GunType gunType, float reloadProgress) {
            float progress = Mth.clamp(reloadProgress, 0.0f, 1.0f);
            com.fenravan.iv.client.renderer.weapon.GunItemBEWLR.getInstance()
                    .syncAnimation(mainHand, gunType, com.fenravan.iv.client.renderer.weapon.bone.GunAnimState.RELOAD, progress);
        }

        /**
         * A negative progress means no fire animation is running. It maps to IDLE with progress 0;
         * zero or above selects FIRE with that value.
         */
        private void syncGunFireAnimation(ItemStack mainHand, GunType gunType, T entity, float partialTicks) {
            float progress = entity.getGunFireProgress(fireAnimationTicks(gunType), partialTicks);
            com.fenravan.iv.client.renderer.weapon.GunItemBEWLR.getInstance()
                    .syncAnimation(
                            mainHand,
                            gunType,
                            progress >= 0.0f ? com.fenravan.iv.client.renderer.weapon.bone.GunAnimState.FIRE
                                    : com.fenravan.iv.client.renderer.weapon.bone.GunAnimState.IDLE,
                            progress >= 0.0f ? progress : 0.0f
                    );
        }

        /**
         * Length of the fire animation in ticks for each gun type. As a switch expression without
         * a default, it must name every GunType constant, so adding a type fails to compile until
         * a case is added here.
         */
        private float fireAnimationTicks(GunType gunType) {
            return switch (gunType) {
                case PISTOL -> 3.0f;
                case RIFLE -> 7.0f;
                case SHOTGUN -> 5.0f;
                case BLAZE_CROSSBOW -> 3.0f;
                case STAR_THROWER -> 8.0f;
            };
        }

        /**
         * Draws the ammunition item in the left hand while a gun reloads, following the same
         * root-then-arm path as the off-hand item.
         */
        private void renderReloadProp(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                      T entity, SoldierVillagerModel<T> model, GunType gunType) {
            float progress = Mth.clamp(entity.getGunReloadProgress(), 0.0f, 1.0f);
            // The prop appears only inside a type-specific window of the reload.
            if (!shouldRenderReloadProp(gunType, progress)) return;

            ItemStack prop = getReloadProp(gunType);
            if (prop.isEmpty()) return;

            poseStack.pushPose();
            model.root().translateAndRotate(poseStack);
            model.getLeftArm().translateAndRotate(poseStack);
            applyReloadPropTransform(poseStack, gunType, progress);
            // The seed passed is the entity id plus 97, so it differs from the seed used for the
            // main-hand item.
            Minecraft.getInstance().getItemRenderer().renderStatic(
                    prop,
                    ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    packedLight,
                    OverlayTexture.NO_OVERLAY,
                    poseStack,
                    buffer,
                    entity.level(),
                    entity.getId() + 97
            );
            poseStack.popPose();
        }

        /**
         * Visibility windows over clamped progress: at 0.5 every type shows a prop. The shotgun
         * shows from the start until 0.58, the star thrower between 0.18 and 0.80, and the others
         * between 0.10 and 0.90.
         */
        private boolean shouldRenderReloadProp(GunType gunType, float progress) {
            return switch (gunType) {
                case STAR_THROWER -> progress > 0.18f && progress < 0.80f;
                case SHOTGUN -> progress < 0.58f;
                default -> progress > 0.10f && progress < 0.90f;
            };
        }

        /**
         * A new stack is built on each call and covers every GunType, so for the current constants
         * the isEmpty check in the caller never triggers.
         */
        private ItemStack getReloadProp(GunType gunType) {
            return switch (gunType) {
                case PISTOL -> new ItemStack(ModItems.PISTOL_MAGAZINE.get());
                case RIFLE -> new ItemStack(ModItems.RIFLE_MAGAZINE.get());
                case SHOTGUN -> new ItemStack(ModItems.SHOTGUN_SHELLS.get());
                case BLAZE_CROSSBOW -> new ItemStack(ModItems.BLAZE_COIL.get());
                case STAR_THROWER -> new ItemStack(ModItems.THROWING_STAR.get());
            };
        }

        private void applyReloadPropTransform(PoseStack poseStack, GunType gunType, float progress) {
            // The roll sweeps from -12 degrees at the start of the reload to 10 at the end;
            // progress 0.5 gives -1 degree.
            float roll = Mth.lerp(progress, -12.0f, 10.0f);
            switch (gunType) {
                case STAR_THROWER -> applyTransform(poseStack, LEFT_HAND_X, 0.54f, -0.08f, -90.0f, 180.0f, roll, 0.44f);
                case SHOTGUN -> applyTransform(poseStack, LEFT_HAND_X, 0.58f, -0.05f, -70.0f, 180.0f, roll, 0.22f);
                case BLAZE_CROSSBOW -> applyTransform(poseStack, LEFT_HAND_X, 0.56f, -0.06f, -90.0f, 180.0f, roll, 0.34f);
                case PISTOL -> applyTransform(poseStack, LEFT_HAND_X, 0.56f, -0.04f, -90.0f, 180.0f, roll, 0.30f);
                case RIFLE -> applyTransform(poseStack, LEFT_HAND_X, 0.58f, -0.04f, -30.0f, 180.0f, roll, 0.32f);
            }
        }

        /**
         * Per-gun hand poses. Most guns tilt -90 degrees on X like the other held items, while the
         * rifle keeps 0 and a stronger roll.
         */
        private void applyGunTransform(PoseStack poseStack, GunType gunType) {
            switch (gunType) {
                case PISTOL -> applyTransform(poseStack, RIGHT_HAND_X, HAND_Y, -0.04f, -90.0f, 180.0f, -2.0f, 0.78f);
                case RIFLE -> applyTransform(poseStack, RIGHT_HAND_X, 0.6f, -0.02f, 0.0f, 180.0f, -14.0f, 0.82f);
                case SHOTGUN -> applyTransform(poseStack, RIGHT_HAND_X, 0.56f, -0.14f, -90.0f, 180.0f, -3.0f, 0.78f);
                case BLAZE_CROSSBOW -> applyTransform(poseStack, RIGHT_HAND_X, 0.56f, -0.16f, -90.0f, 180.0f, -4.0f, 0.75f);
                // Unlike the other guns, the star thrower is offset from the arm's center line and
                // pushed forward on z.
                case STAR_THROWER -> applyTransform(poseStack, 0.02f, 0.34f, 0.30f, -90.0f, 180.0f, -6.0f, 0.92f);
            }
        }

        /**
         * Same base pose as melee weapons but slightly further back on z and a little larger.
         */
        private void applyBowTransform(PoseStack poseStack) {
            applyTransform(poseStack, RIGHT_HAND_X, HAND_Y, -0.08f, -90.0f, 180.0f, 0.0f, 0.85f);
        }

        private void applyCrossbowTransform(PoseStack poseStack) {
            applyTransform(poseStack, RIGHT_HAND_X, 0.6f, -0.12f, -90.0f, 180.0f, 0.0f, 0.82f);
        }

        private void applyMeleeTransform(PoseStack poseStack) {
            applyTransform(poseStack, RIGHT_HAND_X, HAND_Y, -0.02f, -90.0f, 180.0f, -4.0f, 0.75f);
        }

        /**
         * While blocking, the shield moves 0.04 higher up the arm (0.46 instead of 0.5) and
         * further out on z.
         */
        private void applyShieldTransform(PoseStack poseStack, boolean blocking) {
            float shieldY = blocking ? 0.46F : 0.5F;
            float shieldZ = blocking ? -0.1F : -0.05F;
            applyTransform(poseStack, LEFT_HAND_X, shieldY, shieldZ, -90.0f, 180.0f, 4.0f, 0.68f);
        }

        private void applyOffhandItemTransform(PoseStack poseStack) {
            applyTransform(poseStack, LEFT_HAND_X, HAND_Y, -0.02f, -90.0f, 180.0f, 4.0f, 0.625f);
        }

        /**
         * Steps run in a fixed order: translate, then rotate on X, Y and Z, then scale uniformly.
         * Each rotation acts in the frame left by the one before, so reordering changes the pose.
         * A zero roll is skipped, which gives the same result.
         */
        private void applyTransform(PoseStack poseStack, float x, float y, float z,
                                    float pitch, float yaw, float roll, float scale) {
            poseStack.translate(x, y, z);
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            if (roll != 0.0f) {
                poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
            }
            poseStack.scale(scale, scale, scale);
        }
    }
}
