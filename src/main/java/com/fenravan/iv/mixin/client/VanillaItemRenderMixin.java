/*
 * A client-side mixin into ItemRenderer's render method that, at the start of each item draw,
 * tests the stack's item against four groups in a fixed order: the two key items, vanilla buckets,
 * ingredients accepted by VanillaIngredientRenderer, then the raw-material map. The first group
 * that matches draws the item with its own 3D renderer and cancels the vanilla draw; an item
 * matching no group falls through to vanilla rendering untouched. Each drawing branch pushes the
 * pose stack before it draws and pops it in a finally block, so the caller's transform is restored
 * even if a renderer throws. The ingredient branch first picks a scale for the display context and
 * applies context-specific translations and rotations through the static helpers below. The only
 * state kept between calls is the lazily created bucket renderer and the item-to-type map, which
 * is filled once at class load.
 */
package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.renderer.FridgeRenderer;
import com.fenravan.iv.client.renderer.ModItemBEWLR;
import com.fenravan.iv.client.renderer.blockentity.VanillaIngredientRenderer;
import com.fenravan.iv.client.renderer.item.BucketItemRenderer;
import com.fenravan.iv.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts item rendering and draws keys, buckets, ingredients and raw materials with 3D renderers
 * instead of the flat vanilla models.
 */
@Mixin(ItemRenderer.class)
public class VanillaItemRenderMixin {

    /**
     * Vanilla bucket items that are routed to BucketItemRenderer. Set.of builds an immutable set
     * and throws at class initialisation if an item is listed twice, so each entry must be unique.
     */
    @Unique
    private static final Set<Item> BUCKET_ITEMS = Set.of(Items.BUCKET, Items.WATER_BUCKET, Items.LAVA_BUCKET, Items.MILK_BUCKET, Items.POWDER_SNOW_BUCKET, Items.COD_BUCKET, Items.SALMON_BUCKET, Items.TROPICAL_FISH_BUCKET, Items.PUFFERFISH_BUCKET, Items.AXOLOTL_BUCKET, Items.TADPOLE_BUCKET);

    /**
     * Created on the first bucket draw, not at class load, and then reused for every later bucket.
     * Because the field is static, one renderer serves every ItemRenderer instance.
     */
    @Unique
    private static BucketItemRenderer intelligentvillagers$bucketRenderer = null;

    /**
     * Maps vanilla items to the ModItemBEWLR type used to draw them. This map is consulted last,
     * so an item also accepted by an earlier branch, such as an ingredient that
     * VanillaIngredientRenderer.shouldRender3D claims, is drawn by that branch and its entry here
     * is never read.
     */
    @Unique
    private static final Map<Item, ModItemBEWLR.RenderType3D> RAW_MATERIAL_MAP = new HashMap<>();

    static {
        // Filled once in the static initializer. A later put with the same key would replace the
        // earlier type, so each item should appear once; several items may share one type.
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.DIAMOND, ModItemBEWLR.RenderType3D.DIAMOND_GEM);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.EMERALD, ModItemBEWLR.RenderType3D.EMERALD_GEM);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.LAPIS_LAZULI, ModItemBEWLR.RenderType3D.LAPIS_LAZULI);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.AMETHYST_SHARD, ModItemBEWLR.RenderType3D.AMETHYST_SHARD);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.QUARTZ, ModItemBEWLR.RenderType3D.QUARTZ);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.REDSTONE, ModItemBEWLR.RenderType3D.REDSTONE_DUST);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.COAL, ModItemBEWLR.RenderType3D.COAL);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.CHARCOAL, ModItemBEWLR.RenderType3D.CHARCOAL);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.IRON_INGOT, ModItemBEWLR.RenderType3D.IRON_INGOT);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.GOLD_INGOT, ModItemBEWLR.RenderType3D.GOLD_INGOT);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.COPPER_INGOT, ModItemBEWLR.RenderType3D.COPPER_INGOT);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.NETHERITE_INGOT, ModItemBEWLR.RenderType3D.NETHERITE_INGOT);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.GOLD_NUGGET, ModItemBEWLR.RenderType3D.GOLD_NUGGET);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.IRON_NUGGET, ModItemBEWLR.RenderType3D.IRON_NUGGET);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.RAW_IRON, ModItemBEWLR.RenderType3D.RAW_IRON_ORE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.RAW_GOLD, ModItemBEWLR.RenderType3D.RAW_GOLD_ORE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.RAW_COPPER, ModItemBEWLR.RenderType3D.RAW_COPPER_ORE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.FEATHER, ModItemBEWLR.RenderType3D.FEATHER);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.LEATHER, ModItemBEWLR.RenderType3D.LEATHER);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.RABBIT_HIDE, ModItemBEWLR.RenderType3D.RABBIT_HIDE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.STRING, ModItemBEWLR.RenderType3D.STRING_ITEM);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.BONE, ModItemBEWLR.RenderType3D.BONE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.SLIME_BALL, ModItemBEWLR.RenderType3D.SLIMEBALL);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.GHAST_TEAR, ModItemBEWLR.RenderType3D.GHAST_TEAR);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.PHANTOM_MEMBRANE, ModItemBEWLR.RenderType3D.PHANTOM_MEMBRANE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.HONEYCOMB, ModItemBEWLR.RenderType3D.HONEYCOMB);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.INK_SAC, ModItemBEWLR.RenderType3D.INK_SAC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.GLOW_INK_SAC, ModItemBEWLR.RenderType3D.GLOW_INK_SAC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.TURTLE_SCUTE, ModItemBEWLR.RenderType3D.TURTLE_SCUTE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.NAUTILUS_SHELL, ModItemBEWLR.RenderType3D.NAUTILUS_SHELL);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.HEART_OF_THE_SEA, ModItemBEWLR.RenderType3D.HEART_OF_THE_SEA);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.PRISMARINE_SHARD, ModItemBEWLR.RenderType3D.PRISMARINE_SHARD);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.PRISMARINE_CRYSTALS, ModItemBEWLR.RenderType3D.PRISMARINE_CRYSTALS);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.SHULKER_SHELL, ModItemBEWLR.RenderType3D.SHULKER_SHELL);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.BLAZE_ROD, ModItemBEWLR.RenderType3D.BLAZE_ROD);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.BLAZE_POWDER, ModItemBEWLR.RenderType3D.BLAZE_POWDER);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.ENDER_PEARL, ModItemBEWLR.RenderType3D.ENDER_PEARL);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.ENDER_EYE, ModItemBEWLR.RenderType3D.EYE_OF_ENDER);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.FIRE_CHARGE, ModItemBEWLR.RenderType3D.FIRE_CHARGE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.GUNPOWDER, ModItemBEWLR.RenderType3D.GUNPOWDER);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MAGMA_CREAM, ModItemBEWLR.RenderType3D.MAGMA_CREAM);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.NETHER_STAR, ModItemBEWLR.RenderType3D.NETHER_STAR);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.BRICK, ModItemBEWLR.RenderType3D.BRICK);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.NETHER_BRICK, ModItemBEWLR.RenderType3D.NETHER_BRICK_ITEM);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.CLAY_BALL, ModItemBEWLR.RenderType3D.CLAY_BALL);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.FLINT, ModItemBEWLR.RenderType3D.FLINT);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.ECHO_SHARD, ModItemBEWLR.RenderType3D.ECHO_SHARD);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.DISC_FRAGMENT_5, ModItemBEWLR.RenderType3D.DISC_FRAGMENT);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.ARMADILLO_SCUTE, ModItemBEWLR.RenderType3D.ARMADILLO_SCUTE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.BONE_MEAL, ModItemBEWLR.RenderType3D.BONE_MEAL);

        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.RABBIT_FOOT, ModItemBEWLR.RenderType3D.RABBIT_FOOT);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.NETHERITE_SCRAP, ModItemBEWLR.RenderType3D.NETHERITE_SCRAP);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.GLOWSTONE_DUST, ModItemBEWLR.RenderType3D.GLOWSTONE_DUST);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.BREEZE_ROD, ModItemBEWLR.RenderType3D.BREEZE_ROD);
        // The lookup key is only the Item, so every potion of a given kind gets the same bottle
        // type whatever its contents. The full stack is still passed to renderByType.
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.POTION, ModItemBEWLR.RenderType3D.POTION_BOTTLE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.SPLASH_POTION, ModItemBEWLR.RenderType3D.SPLASH_POTION_BOTTLE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.LINGERING_POTION, ModItemBEWLR.RenderType3D.LINGERING_POTION_BOTTLE);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.PORKCHOP, ModItemBEWLR.RenderType3D.RAW_PORKCHOP);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.RABBIT, ModItemBEWLR.RenderType3D.RAW_RABBIT);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.COOKED_PORKCHOP, ModItemBEWLR.RenderType3D.COOKED_PORKCHOP);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.COOKED_RABBIT, ModItemBEWLR.RenderType3D.COOKED_RABBIT);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSHROOM_STEW, ModItemBEWLR.RenderType3D.SOUP_MUSHROOM);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.BEETROOT_SOUP, ModItemBEWLR.RenderType3D.SOUP_BEETROOT);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.RABBIT_STEW, ModItemBEWLR.RenderType3D.SOUP_RABBIT);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.SUSPICIOUS_STEW, ModItemBEWLR.RenderType3D.SOUP_SUSPICIOUS);
        // Every listed music disc shares the single VANILLA_DISC type. Discs not listed here fall
        // through to vanilla rendering.
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_13, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_CAT, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_BLOCKS, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_CHIRP, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_FAR, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_MALL, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_MELLOHI, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_STAL, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_STRAD, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_WARD, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_11, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_WAIT, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_OTHERSIDE, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_5, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_PIGSTEP, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_RELIC, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_CREATOR, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_CREATOR_MUSIC_BOX, ModItemBEWLR.RenderType3D.VANILLA_DISC);
        RAW_MATERIAL_MAP.put(net.minecraft.world.item.Items.MUSIC_DISC_PRECIPICE, ModItemBEWLR.RenderType3D.VANILLA_DISC);
    }

    /**
     * Runs at the head of ItemRenderer.render, with parameters that mirror its signature. Calling
     * ci.cancel() skips the whole vanilla body for that item, so every branch that cancels must
     * draw the item itself.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void onRenderItem(ItemStack itemStack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack, MultiBufferSource bufferSource, int combinedLight, int combinedOverlay, BakedModel model, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // With no client or no loaded level, or an empty stack, nothing is intercepted and vanilla
        // rendering proceeds.
        if (mc == null || mc.level == null || itemStack.isEmpty()) return;

        Item item = itemStack.getItem();

        // The key items are compared by identity with the objects returned by the ModItems
        // registry suppliers, which are fetched again on every call.
        if (item == ModItems.KEY_RING.get() || item == ModItems.CELL_KEY.get()) {
            poseStack.pushPose();
            try {
                // The second comparison picks the type: KEY_RING for the ring, CELL_KEY otherwise.
                // That is only correct because the enclosing check already limits item to these
                // two.
                ModItemBEWLR.RenderType3D type = (item == ModItems.KEY_RING.get()) ? ModItemBEWLR.RenderType3D.KEY_RING : ModItemBEWLR.RenderType3D.CELL_KEY;
                ModItemBEWLR.getInstance().renderByType(itemStack, displayContext, poseStack, bufferSource, combinedLight, combinedOverlay, type);
                // The cancel comes after the draw returns. If renderByType throws, vanilla
                // rendering is not cancelled, and the finally block still pops the pose.
                ci.cancel();
            } finally {
                poseStack.popPose();
            }
            return;
        }

        // Unlike the key and raw-material branches, this branch passes OverlayTexture.NO_OVERLAY
        // rather than the incoming combinedOverlay value.
        if (BUCKET_ITEMS.contains(item)) {
            if (intelligentvillagers$bucketRenderer == null) {
                intelligentvillagers$bucketRenderer = new BucketItemRenderer();
            }
            poseStack.pushPose();
            try {
                intelligentvillagers$bucketRenderer.renderByItem(itemStack, displayContext, poseStack, bufferSource, combinedLight, OverlayTexture.NO_OVERLAY);
                ci.cancel();
            } finally {
                poseStack.popPose();
            }
            return;
        }

        // If shouldRender3D accepts the item but getType returns null, the method returns before
        // pushing or cancelling, so vanilla draws the item.
        if (VanillaIngredientRenderer.shouldRender3D(item)) {
            VanillaIngredientRenderer.IngredientType type = VanillaIngredientRenderer.getType(item);
            if (type == null) return;

            VanillaIngredientRenderer.SizeCategory cat = type.getSizeCategory();
            poseStack.pushPose();
            try {
                // The scale is computed once and used twice: applyIngredientTransforms needs it
                // for the GUI vertical offset, and render receives the same value, so the offset
                // stays proportional to the drawn size.
                float scale = getIngredientScale(cat, displayContext);
                applyIngredientTransforms(poseStack, displayContext, cat, type, scale);

                // The transforms above are already on the pose stack, so the ingredient geometry
                // is drawn in the shifted and rotated frame. Swapping these two steps would draw
                // the item untransformed.
                VanillaIngredientRenderer.render(poseStack, bufferSource, combinedLight, item, scale);
                ci.cancel();
            } finally {
                poseStack.popPose();
            }
            return;
        }

        ModItemBEWLR.RenderType3D rawMaterialType = RAW_MATERIAL_MAP.get(item);
        if (rawMaterialType != null) {
            poseStack.pushPose();
            try {
                // Only GUI draws of renderers that ModItemBEWLR does not report as non-centered
                // are shifted by half a block on each axis. All other contexts and renderers use
                // the incoming pose unchanged.
                if (displayContext == ItemDisplayContext.GUI && !ModItemBEWLR.isNonCenteredRenderer(rawMaterialType)) {
                    poseStack.translate(-0.5, -0.5, -0.5);
                }
                ModItemBEWLR.getInstance().renderByType(itemStack, displayContext, poseStack, bufferSource, combinedLight, combinedOverlay, rawMaterialType);
                ci.cancel();
            } finally {
                poseStack.popPose();
            }
        }
    }

    /**
     * Selects the size-category field for the display context; both hands share one value in first
     * person and one in third person. Any context not listed, such as HEAD, uses groundScale.
     */
    @Unique
    private static float getIngredientScale(VanillaIngredientRenderer.SizeCategory cat, ItemDisplayContext ctx) {
        return switch (ctx) {
            case GUI -> cat.guiScale;
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> cat.firstPersonScale;
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> cat.thirdPersonScale;
            case GROUND -> cat.groundScale;
            case FIXED -> cat.fixedScale;
            default -> cat.groundScale;
        };
    }

    /**
     * Applies a placement for each context on top of the caller's pose; the ingredient renderer
     * then draws at the given scale. A size category has one value, so isBowl and isTiny are never
     * both true. Bowls get an extra forward tilt in held views, and tiny items sit higher on the
     * ground.
     */
    @Unique
    private static void applyIngredientTransforms(PoseStack ps, ItemDisplayContext ctx, VanillaIngredientRenderer.SizeCategory cat, VanillaIngredientRenderer.IngredientType type, float scale) {
        boolean isBowl = (cat == VanillaIngredientRenderer.SizeCategory.BOWL);
        boolean isTiny = (cat == VanillaIngredientRenderer.SizeCategory.TINY);

        switch (ctx) {
            case GUI -> {
                // The GUI offset is minus the geometry's vertical center times the scale times
                // 0.866. For example, a carrot (center -0.050) drawn at scale 2 moves up by 0.050
                // × 2 × 0.866 ≈ 0.087 before the 30° and 225° rotations. Because the translation
                // comes first, it acts along the unrotated screen Y axis.
                float centerY = getGeometryCenterY(type);
                float yOff = -centerY * scale * 0.866f;
                ps.translate(0, yOff, 0);
                ps.mulPose(Axis.XP.rotationDegrees(30));
                ps.mulPose(Axis.YP.rotationDegrees(225));
            }
            case FIRST_PERSON_RIGHT_HAND -> {
                // Both first-person cases translate by zero, so only bowls are changed, with a 10°
                // tilt about X.
                ps.translate(0, 0.0, 0);
                if (isBowl) ps.mulPose(Axis.XP.rotationDegrees(10));
            }
            case FIRST_PERSON_LEFT_HAND -> {
                ps.translate(0, 0, 0);
                if (isBowl) ps.mulPose(Axis.XP.rotationDegrees(10));
            }
            case THIRD_PERSON_RIGHT_HAND -> {
                // In third person every ingredient is raised by 0.15, and bowls are also tilted
                // 25° about X.
                ps.translate(0, 0.15, 0);
                if (isBowl) ps.mulPose(Axis.XP.rotationDegrees(25));
            }
            case THIRD_PERSON_LEFT_HAND -> {
                ps.translate(0, 0.15, 0);
                if (isBowl) ps.mulPose(Axis.XP.rotationDegrees(25));
            }
            case GROUND -> {
                // The tiny check comes first: TINY lifts by 0.25, BOWL by 0.15, and every other
                // category by 0.20. X and Z are moved to 0.5 in each case.
                float yOff = isTiny ? 0.25f : (isBowl ? 0.15f : 0.20f);
                ps.translate(0.5, yOff, 0.5);
            }
            case FIXED -> {
                // While the static FridgeRenderer.RENDERING_IN_FRIDGE flag is set, the item is
                // only lowered by 0.25. Otherwise it is centered in the block and turned 180°
                // about Y.
                if (FridgeRenderer.RENDERING_IN_FRIDGE) ps.translate(0, -0.25, 0);
                else {
                    ps.translate(0.5, 0.5, 0.5);
                    ps.mulPose(Axis.YP.rotationDegrees(180));
                }
            }
            // Any other context gets the ground placement used for categories that are neither
            // tiny nor bowl: centered at 0.5 on X and Z and raised by 0.20.
            default -> ps.translate(0.5, 0.20, 0.5);
        }
    }

    /**
     * Returns the vertical center of each ingredient's geometry, used only for the GUI offset. The
     * switch has no default, so Java requires a case for every IngredientType constant, and adding
     * a constant fails compilation until it is listed here. Types returning 0 get no GUI vertical
     * shift.
     */
    @Unique
    private static float getGeometryCenterY(VanillaIngredientRenderer.IngredientType type) {
        return switch (type) {
            case RAW_BEEF, RAW_CHICKEN, RAW_MUTTON, RAW_COD, RAW_SALMON, RAW_PORKCHOP, RAW_RABBIT, COOKED_BEEF, COOKED_CHICKEN, COOKED_MUTTON, COOKED_COD, COOKED_SALMON, COOKED_PORKCHOP, COOKED_RABBIT, POTATO, BAKED_POTATO, APPLE, GOLDEN_APPLE, BEETROOT, BREAD ->
                    0.000f;
            case CARROT -> -0.050f;
            case MELON_SLICE -> 0.030f;
            case SWEET_BERRIES, GLOW_BERRIES -> 0.020f;
            case COOKIE -> 0.005f;
            case PUMPKIN_PIE -> 0.012f;
            case BROWN_MUSHROOM, RED_MUSHROOM -> 0.050f;
            case HONEY_BOTTLE -> 0.040f;
            case FLOUR_SACK -> 0.050f;
        };
    }
}
