/*
 * Draws a two-part apron on a tailor's body: the bib follows the body directly, then the skirt is
 * drawn from a hinge point lower on the front, tipped about X by a walking sway or a fixed fold
 * when sitting. Mesh quality comes from the tailor's block position.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.client.renderer.TailorWorkshopMesh;
import com.fenravan.iv.client.renderer.TailorWorkshopModels;
import com.fenravan.iv.client.renderer.TailorWorkshopRenderSupport;
import com.fenravan.iv.world.entity.TailorEntity;
import com.fenravan.iv.world.entity.tailor.TailorWorkshopMotion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;

public final class TailorWorkshopOutfitRenderer {
    /**
     * Read once at class load; any value other than "false", in any letter case, keeps the apron
     * on.
     */
    private static final boolean ENABLED = !"false".equalsIgnoreCase(System.getProperty("iv.tailor.apron", "true"));

    private TailorWorkshopOutfitRenderer() {}

    public static void render(TailorEntity tailor, WorkerWithArmsModel<?> model, PoseStack ps, MultiBufferSource buffer, int light, float age, float limbAmount) {
        if (!ENABLED || tailor.isInvisible() || tailor.isSleeping()) return;
        TailorWorkshopMesh.Quality quality = TailorWorkshopRenderSupport.quality(tailor.blockPosition());
        ps.pushPose();
        model.root().translateAndRotate(ps);
        model.root().getChild("body").translateAndRotate(ps);
        TailorWorkshopRenderSupport.draw(TailorWorkshopModels.Model.APRON_BIB, quality, ps, buffer, light, OverlayTexture.NO_OVERLAY);
        ps.translate(0.0f, 0.665f, -0.23f);
        // limbAmount is clamped to [0, 0.9], so the sway is at most 7.2 times the cycle value and
        // zero when limbAmount is zero or less.
        float sway = TailorWorkshopMotion.cycle(age, 24) * Math.min(0.9f, Math.max(0.0f, limbAmount)) * 8.0f;
        ps.mulPose(Axis.XP.rotationDegrees(tailor.isSitting() ? -58.0f : sway));
        TailorWorkshopRenderSupport.draw(TailorWorkshopModels.Model.APRON_SKIRT, quality, ps, buffer, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }
}
