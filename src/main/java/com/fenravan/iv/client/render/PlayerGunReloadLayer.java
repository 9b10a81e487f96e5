/*
 * Draws a reload prop (an ammunition item such as shells or a magazine) in the local player's left
 * hand while the held gun is reloading. render first filters to the local player holding a
 * reloading GunItem. It then clamps the reload progress to 0..1 and checks that progress against a
 * per-type visibility window. Next it picks the prop item, moves the pose into the left arm's
 * space, applies a per-type offset, rotation and scale, and renders the item. Push and pop bracket
 * the pose changes so later layers see an unchanged matrix.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.client.renderer.weapon.GunAnimationTracker;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.GunType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class PlayerGunReloadLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * X offset shared by every gun type; 0.0625 is 1/16 of a model unit.
     */
    private static final float LEFT_HAND_X = 0.0625F;

    public PlayerGunReloadLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player gets a prop, so this layer does nothing for other players it is
        // attached to.
        if (player != mc.player) {
            return;
        }

        ItemStack mainHand = player.getMainHandItem();
        if (!(mainHand.getItem() instanceof GunItem gun) || !GunAnimationTracker.isReloading(mainHand)) {
            return;
        }

        GunType gunType = gun.getGunType();
        // Clamping keeps the visibility windows and the roll interpolation inside their intended
        // 0..1 range even if the tracker reports past the ends.
        float progress = Mth.clamp(GunAnimationTracker.getReloadProgress(mainHand), 0.0F, 1.0F);
        if (!shouldRenderReloadProp(gunType, progress)) {
            return;
        }

        ItemStack prop = getReloadProp(gunType);
        if (prop.isEmpty()) {
            return;
        }

        poseStack.pushPose();
        // Moving into the arm's pivot and rotation makes the prop follow the animated arm instead
        // of a fixed point on the body.
        this.getParentModel().leftArm.translateAndRotate(poseStack);
        applyReloadPropTransform(poseStack, gunType, progress);
        // The last argument is the seed passed to the item renderer, derived from the entity id
        // plus a fixed offset.
        mc.getItemRenderer().renderStatic(
                prop,
                ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                packedLight,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                buffer,
                player.level(),
                player.getId() + 131);
        poseStack.popPose();
    }

    /**
     * Windows are exclusive: shotgun shows from the start until 0.58, star thrower between 0.18
     * and 0.80, every other type between 0.10 and 0.90; at progress 0.6 a rifle shows its prop but
     * a shotgun does not.
     */
    private boolean shouldRenderReloadProp(GunType gunType, float progress) {
        return switch (gunType) {
            case SHOTGUN -> progress < 0.58F;
            case STAR_THROWER -> progress > 0.18F && progress < 0.80F;
            default -> progress > 0.10F && progress < 0.90F;
        };
    }

    /**
     * A switch expression over an enum with no default must list every constant, so adding a
     * GunType requires a case here.
     */
    private ItemStack getReloadProp(GunType gunType) {
        return switch (gunType) {
            case SHOTGUN -> new ItemStack(ModItems.SHOTGUN_SHELLS.get());
            case STAR_THROWER -> new ItemStack(ModItems.THROWING_STAR.get());
            case BLAZE_CROSSBOW -> new ItemStack(ModItems.BLAZE_COIL.get());
            case PISTOL -> new ItemStack(ModItems.PISTOL_MAGAZINE.get());
            case RIFLE -> new ItemStack(ModItems.RIFLE_MAGAZINE.get());
        };
    }

    private void applyReloadPropTransform(PoseStack poseStack, GunType gunType, float progress) {
        // Roll sweeps linearly from -12 degrees at progress 0 to 10 at progress 1; at progress 0.5
        // it is -1 degree.
        float roll = Mth.lerp(progress, -12.0F, 10.0F);
        switch (gunType) {
            case SHOTGUN -> applyTransform(
                    poseStack, LEFT_HAND_X, 0.58F, -0.05F, -70.0F, 180.0F, roll, 0.22F);
            case STAR_THROWER -> applyTransform(
                    poseStack, LEFT_HAND_X, 0.54F, -0.08F, -90.0F, 180.0F, roll, 0.44F);
            case BLAZE_CROSSBOW -> applyTransform(
                    poseStack, LEFT_HAND_X, 0.56F, -0.06F, -90.0F, 180.0F, roll, 0.34F);
            case PISTOL -> applyTransform(
                    poseStack, LEFT_HAND_X, 0.56F, -0.04F, -90.0F, 180.0F, roll, 0.30F);
            case RIFLE -> applyTransform(
                    poseStack, LEFT_HAND_X, 0.56F, -0.06F, -90.0F, 180.0F, roll, 0.32F);
        }
    }

    /**
     * Steps run translate, X, Y, Z rotation, then scale; each step acts in the frame left by the
     * previous ones, so scaling last shrinks the item without shrinking its offset.
     */
    private void applyTransform(PoseStack poseStack, float x, float y, float z,
                                float xRot, float yRot, float zRot, float scale) {
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.XP.rotationDegrees(xRot));
        poseStack.mulPose(Axis.YP.rotationDegrees(yRot));
        if (zRot != 0.0F) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(zRot));
        }
        poseStack.scale(scale, scale, scale);
    }
}
