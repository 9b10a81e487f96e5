/*
 * Draws the animated moving parts of a loom, a tailor table, a leather workbench and a shop desk
 * in block-local coordinates. Each entry point reads the block entity's work phase, elapsed time
 * and progress at the partial tick, turns them into offsets and angles with TailorWorkshopMotion,
 * and places parts through TailorWorkshopRenderSupport. The Quality level gates cost: thread and
 * belt cords need detail above 0, stitch marks need detail above 1, and the desk draws nothing at
 * FAR. Product visuals go to TailorWorkshopDetailRenderer, except the desk's queued product, which
 * uses the cached stacks here. Every pushPose in this class is matched by a popPose, so the
 * caller's pose is unchanged afterwards.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.tailor.TailorProduct;
import com.fenravan.iv.world.entity.tailor.TailorWorkPhase;
import com.fenravan.iv.world.entity.tailor.TailorWorkshopMotion;
import com.fenravan.iv.world.level.block.entity.LeatherWorkbenchBlockEntity;
import com.fenravan.iv.world.level.block.entity.LoomBlockEntity;
import com.fenravan.iv.world.level.block.entity.TailorShopTableBlockEntity;
import com.fenravan.iv.world.level.block.entity.TailorTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class TailorWorkshopRigRenderer {
    /**
     * One display stack per product, indexed by ordinal, so the desk reuses a stack each frame
     * instead of allocating one.
     */
    private static final net.minecraft.world.item.ItemStack[] DISPLAY_STACKS =
            new net.minecraft.world.item.ItemStack[TailorProduct.values().length];

    static {
        // The array length comes from values(), so every ordinal has a slot.
        for (TailorProduct product : TailorProduct.values()) {
            DISPLAY_STACKS[product.ordinal()] = new net.minecraft.world.item.ItemStack(product.result);
        }
    }

    private TailorWorkshopRigRenderer() {}

    /**
     * Cloth progress is clamped and drives the beams: the warp beam turns 95 degrees and the cloth
     * beam and ratchet turn -160 degrees over a full weave. Shed and beat are zero outside
     * WEAVING, so the heddles, reed and treadles rest in their neutral pose.
     */
    public static void loom(LoomBlockEntity loom, TailorWorkshopMesh.Quality quality, PoseStack pose, MultiBufferSource buffer, int light, int overlay, float partial) {
        TailorWorkPhase phase = loom.getWorkshopPhase();
        boolean weaving = phase == TailorWorkPhase.WEAVING;
        float age = loom.getWorkshopElapsed(partial);
        float cloth = TailorWorkshopMotion.clamp(loom.getWeavingProgress(partial));
        float shed = weaving ? TailorWorkshopMotion.weaveShed(age) : 0.0F;
        float beat = weaving ? TailorWorkshopMotion.weaveBeat(age) : 0.0F;
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.WARP_BEAM, quality, pose, buffer, light, overlay, 0.5F, 0.94F, 1.055F, cloth * 95.0F, 0.0F, 0.0F);
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.CLOTH_BEAM, quality, pose, buffer, light, overlay, 0.5F, 0.86F, 0.395F, -cloth * 160.0F, 0.0F, 0.0F);
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.RATCHET, quality, pose, buffer, light, overlay, 1.105F, 0.86F, 0.395F, -cloth * 160.0F, 0.0F, 0.0F);
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.REED, quality, pose, buffer, light, overlay, 0.5F, 1.37F, 0.655F, beat * 12.0F, 0.0F, 0.0F);
        // The two heddles move in opposite directions by shed times 0.043, and the two treadles
        // below mirror this with plus and minus 10 degrees.
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.HEDDLE, quality, pose, buffer, light, overlay, 0.5F, 1.13F + shed * 0.043F, 0.802F, 0.0F, 0.0F, 0.0F);
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.HEDDLE, quality, pose, buffer, light, overlay, 0.5F, 1.13F - shed * 0.043F, 0.873F, 0.0F, 0.0F, 0.0F);
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.TREADLE, quality, pose, buffer, light, overlay, 0.33F, 0.15F, 0.46F, shed * 10.0F, 0.0F, 0.0F);
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.TREADLE, quality, pose, buffer, light, overlay, 0.67F, 0.15F, 0.46F, -shed * 10.0F, 0.0F, 0.0F);
        // While weaving, the shuttle sits 0.43 times the shuttle motion value away from the centre
        // line; in any other phase it is parked at x 0.11.
        float shuttleX = weaving ? 0.5F + TailorWorkshopMotion.weaveShuttle(age) * 0.43F : 0.11F;
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.SHUTTLE, quality, pose, buffer, light, overlay, shuttleX, 0.907F, 0.585F, 0.0F, 0.0F, 0.0F);
        if (quality.detail > 0) {
            // side takes only -1 and 1, so edge is 0.095 and then 0.905, one cord pair per loom
            // side.
            for (int side = -1; side <= 1; side += 2) {
                float edge = 0.5F + side * 0.405F;
                TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.THREAD, light, overlay, edge, 1.45F, 0.8F, edge, 1.15F + shed * 0.043F, 0.8F, 0.0025F);
                TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.THREAD, light, overlay, 0.5F + side * 0.17F, 0.14F, 0.63F, edge, 0.849F + shed * 0.043F, 0.8F, 0.0025F);
            }
            // The weft cord ends at shuttleX, so it trails the shuttle as it moves.
            TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.THREAD, light, overlay, 0.08F, 0.921F, 0.64F, shuttleX, 0.926F, 0.585F, 0.0015F);
            TailorWorkshopRenderSupport.box(pose, buffer, TailorWorkshopMesh.Material.IRON, light, overlay, 1.1F, 0.921F, 0.377F, 0.02F, 0.037F, 0.012F);
        }
        // Warp threads and fabric appear only when a product is shown or threads are loaded.
        if (loom.getDisplayProduct() != null || loom.getThreadCount() > 0) {
            TextureAtlasSprite textile = TailorWorkshopDetailRenderer.cloth(loom);
            pose.pushPose();
            // Same pivot and rotation as the warp beam, so the fabric roll turns with it; its
            // thickness shrinks from 0.1 at cloth 0 to 0.089 at cloth 1 as the warp unwinds.
            pose.translate(0.5F, 0.94F, 1.055F);
            pose.mulPose(Axis.XP.rotationDegrees(cloth * 95.0F));
            pose.scale(0.85F, 0.1F - cloth * 0.011F, 0.1F - cloth * 0.011F);
            TailorWorkshopRenderSupport.draw(TailorWorkshopModels.get(TailorWorkshopModels.Model.FABRIC_ROLL, quality), pose, buffer, light, overlay, TailorWorkshopMesh.Material.LINEN, textile);
            pose.popPose();
            // NEAR draws 32 warp threads, MID 16, and any other quality 8.
            int threads = quality == TailorWorkshopMesh.Quality.NEAR ? 32 : quality == TailorWorkshopMesh.Quality.MID ? 16 : 8;
            for (int i = 0; i < threads; i++) {
                // Threads are spaced evenly from 0.075 to 0.925, for example with 8 threads, i = 7
                // gives 0.075 + 0.85 = 0.925. threads is at least 8, so the divisor is never zero.
                float x = 0.075F + i * 0.85F / (threads - 1);
                // Even and odd threads take opposite shed offsets, which opens the shed between
                // them.
                float offset = (i % 2 == 0 ? shed : -shed) * 0.043F;
                TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.THREAD, light, overlay, x, 0.966F, 1.055F, x, 0.911F + offset, 0.84F, 0.0018F);
                TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.THREAD, light, overlay, x, 0.911F + offset, 0.84F, x, 0.914F, 0.61F, 0.0018F);
            }
            // The woven roll appears only once some cloth exists. Its radius grows from 0.051 to
            // 0.091 at full progress, and the strip sits on top of it at 0.86 plus the radius.
            if (cloth > 0.005F) {
                float radius = 0.051F + cloth * 0.04F;
                pose.pushPose();
                pose.translate(0.5F, 0.86F, 0.395F);
                pose.mulPose(Axis.XP.rotationDegrees(-cloth * 160.0F));
                pose.scale(0.85F, radius, radius);
                TailorWorkshopRenderSupport.draw(TailorWorkshopModels.get(TailorWorkshopModels.Model.FABRIC_ROLL, quality), pose, buffer, light, overlay, TailorWorkshopMesh.Material.LINEN, textile);
                pose.popPose();
                TailorWorkshopDetailRenderer.fabricStrip(pose, buffer, textile, 0.075F, 0.86F + radius, 0.395F, 0.85F, 0.22F * TailorWorkshopMotion.smooth(cloth * 3.0F), 0.003F, quality, light, overlay);
                if (quality.detail > 1) {
                    // Stitch rows are placed 0.01 apart in z, starting at 0.414; the count comes
                    // from stitches(cloth, 18).
                    for (int i = 0; i < TailorWorkshopMotion.stitches(cloth, 18); i++) {
                        TailorWorkshopRenderSupport.box(pose, buffer, TailorWorkshopMesh.Material.THREAD, light, overlay, 0.083F, 0.86F + radius + 0.004F, 0.414F + i * 0.01F, 0.832F, 0.0013F, 0.0018F);
                    }
                }
            }
        }
        // Phases are compared by id, so FINISHING and every later phase count as finishing.
        boolean finishing = phase.id() >= TailorWorkPhase.FINISHING.id();
        // During FINISHING, the shelf eases open over age divided by 9. Later phases force it
        // fully open, and it turns from -90 degrees when closed to 0 degrees when open.
        float shelfOpen = finishing ? TailorWorkshopMotion.smooth(age / 9.0F) : 0.0F;
        if (phase.id() > TailorWorkPhase.FINISHING.id()) shelfOpen = 1.0F;
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.FINISH_SHELF, quality, pose, buffer, light, overlay, 0.46F, 0.82F, 0.55F, -90.0F + 90.0F * shelfOpen, 0.0F, 0.0F);
        // Detail is drawn only when the shelf is nearly level, above 0.98.
        if (finishing && shelfOpen > 0.98F) {
            TailorWorkshopDetailRenderer.render(loom, pose, buffer, light, overlay, 0.825F, partial);
        }
    }

    /**
     * Outside SEWING, the wheel angle is 0 and needle is 1, which leaves the needle bar raised at
     * 0.986. The presser foot is lifted by 0.025 at the same time.
     */
    public static void tailor(TailorTableBlockEntity table, TailorWorkshopMesh.Quality quality, PoseStack pose, MultiBufferSource buffer, int light, int overlay, float partial) {
        TailorWorkPhase phase = table.getWorkshopPhase();
        float age = table.getWorkshopElapsed(partial);
        float progress = table.getWorkshopProgress(partial);
        boolean sewing = phase == TailorWorkPhase.SEWING;
        float angle = sewing ? TailorWorkshopMotion.machineAngle(age) : 0.0F;
        float needle = sewing ? TailorWorkshopMotion.machineNeedle(age) : 1.0F;
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.SEWING_WHEEL, quality, pose, buffer, light, overlay, 0.764F, 1.015F, 0.613F, angle, 0.0F, 0.0F);
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.NEEDLE_BAR, quality, pose, buffer, light, overlay, 0.645F, 0.951F + needle * 0.035F, 0.572F, 0.0F, 0.0F, 0.0F);
        float foot = sewing ? 0.0F : 0.025F;
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.PRESSER_FOOT, quality, pose, buffer, light, overlay, 0.645F, 0.945F + foot, 0.572F, 0.0F, 0.0F, 0.0F);
        // The take-up lever and treadle swing with needle minus 0.5, so a needle value of 0.5 puts
        // both at 0 degrees. When not sewing, the lever is held at 14 degrees.
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.TAKEUP_LEVER, quality, pose, buffer, light, overlay, 0.628F, 1.087F, 0.569F, 0.0F, 0.0F, sewing ? (needle - 0.5F) * 32.0F : 14.0F);
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.TREADLE, quality, pose, buffer, light, overlay, 0.645F, 0.174F, 0.6F, sewing ? (needle - 0.5F) * 13.0F : 0.0F, 0.0F, 0.0F);
        // The drawer slides out toward negative z by up to 0.13 times its open value, only during
        // PREPARING.
        float drawer = phase == TailorWorkPhase.PREPARING ? TailorWorkshopMotion.drawerOpen(age, progress) : 0.0F;
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.DRAWER, quality, pose, buffer, light, overlay, 0.31F, 0.731F, 0.205F - drawer * 0.13F, 0.0F, 0.0F, 0.0F);

        if (quality.detail > 0) {
            TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.LEATHER, light, overlay, 0.756F, 1.015F, 0.555F, 0.756F, 0.275F, 0.568F, 0.003F);
            TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.LEATHER, light, overlay, 0.756F, 1.015F, 0.671F, 0.756F, 0.275F, 0.65F, 0.003F);
            // The lower wheel is drawn at 0.65 scale with the same angle as the hand wheel. The
            // two leather cords above form the belt between the wheels.
            pose.pushPose();
            pose.translate(0.756F, 0.275F, 0.609F);
            pose.scale(0.65F, 0.65F, 0.65F);
            pose.mulPose(Axis.XP.rotationDegrees(angle));
            TailorWorkshopRenderSupport.draw(TailorWorkshopModels.Model.SEWING_WHEEL, quality, pose, buffer, light, overlay);
            pose.popPose();
            // The crank pin moves on a circle of radius 0.023 around the lower wheel. At angle 0
            // it sits at the top (y 0.298), and the iron rod runs from it to the treadle.
            float pinY = 0.275F + (float) Math.cos(Math.toRadians(angle)) * 0.023F;
            float pinZ = 0.609F + (float) Math.sin(Math.toRadians(angle)) * 0.023F;
            TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.IRON, light, overlay, 0.778F, pinY, pinZ, 0.72F, 0.19F, 0.7F, 0.003F);
            // The thread runs from the spool to the take-up point and then to the needle bar. The
            // middle points follow needle, so the thread moves with the bar.
            TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.THREAD, light, overlay, 0.553F, 1.15F, 0.6F, 0.603F, 1.129F, 0.585F, 0.0012F);
            TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.THREAD, light, overlay, 0.603F, 1.129F, 0.585F, 0.645F, 1.104F + (needle - 0.5F) * 0.018F, 0.566F, 0.0012F);
            TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.THREAD, light, overlay, 0.645F, 1.104F + (needle - 0.5F) * 0.018F, 0.566F, 0.645F, 0.951F + needle * 0.035F, 0.572F, 0.0012F);
        }

        boolean cutting = phase == TailorWorkPhase.CUTTING;
        // While cutting, the scissors travel from x 0.255 to 0.495 with progress; otherwise they
        // rest at x 0.38, z 0.265.
        float scissorX = cutting ? 0.255F + progress * 0.24F : 0.38F;
        float scissorZ = cutting ? 0.38F : 0.265F;
        // The opening is a rising window times one minus a later window, both over a 12-unit cycle
        // of age. The blades sit at 2 degrees and open by up to 22 more; when idle they are held
        // at 22 degrees.
        float scissorAngle = cutting ? 2.0F + TailorWorkshopMotion.window(TailorWorkshopMotion.unit(age, 12.0F), 0.05F, 0.50F) * (1.0F - TailorWorkshopMotion.window(TailorWorkshopMotion.unit(age, 12.0F), 0.55F, 0.88F)) * 22.0F : 22.0F;
        // The two blades are mirrored by angle and drawn at slightly different heights, so they
        // don't overlap.
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.SCISSOR_BLADE, quality, pose, buffer, light, overlay, scissorX, 0.914F, scissorZ, 0.0F, scissorAngle, 0.0F);
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.SCISSOR_BLADE, quality, pose, buffer, light, overlay, scissorX, 0.923F, scissorZ, 0.0F, -scissorAngle, 0.0F);
        TailorWorkshopDetailRenderer.render(table, pose, buffer, light, overlay, 0.900F, partial);
    }

    /**
     * Each tool follows the current phase. The knife travels with progress while cutting, the awl
     * and mallet follow the product's seam path while punching, and the clamp and thread react to
     * stitching.
     */
    public static void leather(LeatherWorkbenchBlockEntity workbench, TailorWorkshopMesh.Quality quality, PoseStack pose, MultiBufferSource buffer, int light, int overlay, float partial) {
        TailorWorkPhase phase = workbench.getWorkshopPhase();
        float age = workbench.getWorkshopElapsed(partial);
        float progress = workbench.getWorkshopProgress(partial);
        boolean cutting = phase == TailorWorkPhase.CUTTING, punching = phase == TailorWorkPhase.PUNCHING, stitching = phase == TailorWorkPhase.STITCHING;
        float knifeX = cutting ? 0.265F + progress * 0.240F : 0.270F;
        float knifeZ = cutting ? 0.390F : 0.270F;
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.KNIFE, quality, pose, buffer, light, overlay, knifeX, 0.982F, knifeZ, 0.0F, cutting ? 12.0F : 25.0F, 0.0F);
        float punchWave = punching ? TailorWorkshopMotion.leatherLift(age) : 1.0F;
        // Without a product, an empty key is passed, so the seam functions always receive a
        // non-null string.
        String product = workbench.getDisplayProduct() == null ? "" : workbench.getDisplayProduct().nameKey;
        float stitchX = TailorWorkshopMotion.leatherSeamX(product, progress);
        float stitchZ = TailorWorkshopMotion.leatherSeamZ(product, progress);
        float seamLift = TailorWorkshopMotion.leatherSeamHeight(product);
        // While punching, the awl follows the seam offsets and rises by punchWave times 0.038;
        // otherwise it rests at x 0.123, z 0.28.
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.AWL, quality, pose, buffer, light, overlay, punching ? 0.390F + stitchX : 0.123F, punching ? 0.985F + seamLift + punchWave * 0.038F : 0.997F, punching ? 0.460F + stitchZ : 0.280F, 0.0F, 0.0F, 0.0F);
        if (punching) {
            // The mallet rides above the awl, rising 0.083 and tilting -27 degrees at full
            // punchWave, so it swings down as the wave falls.
            TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.MALLET, quality, pose, buffer, light, overlay, 0.390F + stitchX, 0.985F + seamLift + 0.014F + punchWave * 0.083F, 0.460F + stitchZ, -punchWave * 27.0F, 0.0F, 0.0F);
        } else {
            TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.MALLET, quality, pose, buffer, light, overlay, 0.610F, 1.020F, 0.410F, 78.0F, 0.0F, 18.0F);
        }
        // The clamp closes over the first 22% of stitching progress and reopens over the first 22%
        // of finishing. The jaws turn from plus and minus 10 degrees to plus and minus 3 degrees.
        float clamp = stitching ? TailorWorkshopMotion.window(progress, 0.0F, 0.22F) : phase == TailorWorkPhase.FINISHING ? (1.0F - TailorWorkshopMotion.window(progress, 0.0F, 0.22F)) : 0.0F;
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.CLAMP_JAW, quality, pose, buffer, light, overlay, 0.792F, 1.023F, 0.650F, 0.0F, 0.0F, 10.0F - clamp * 7.0F);
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.CLAMP_JAW, quality, pose, buffer, light, overlay, 0.848F, 1.023F, 0.650F, 0.0F, 0.0F, -10.0F + clamp * 7.0F);

        // Thread is drawn only after 20% of stitching progress, when the clamp has mostly closed.
        if (stitching && quality.detail > 0 && progress > 0.20F) {
            float pull = TailorWorkshopMotion.stitchPull(age);
            float seamX = 0.820F - seamLift;
            TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.THREAD, light, overlay, seamX, 1.130F + stitchX, 0.650F + stitchZ, 0.670F - pull * 0.055F, 1.115F + pull * 0.035F, 0.540F, 0.0015F);
            TailorWorkshopRenderSupport.cord(pose, buffer, TailorWorkshopMesh.Material.THREAD, light, overlay, seamX, 1.130F + stitchX, 0.650F + stitchZ, 0.850F + pull * 0.030F, 1.118F + pull * 0.020F, 0.560F, 0.0015F);
        }
        TailorWorkshopDetailRenderer.render(workbench, pose, buffer, light, overlay, 0.979F, partial);
    }

    /**
     * One activity value drives the desk. The page is shown between 0.12 and 0.70 and turns 180
     * degrees through the 0.16 to 0.64 window. The pencil writes from 0.70 and lifts again from
     * 0.94.
     */
    public static void desk(TailorShopTableBlockEntity desk, TailorWorkshopMesh.Quality quality, PoseStack pose, MultiBufferSource buffer, int light, int overlay, float partial) {
        if (quality == TailorWorkshopMesh.Quality.FAR) return;
        float activity = desk.getDeskActivityProgress(partial);
        float pageTurn = TailorWorkshopMotion.window(activity, 0.16F, 0.64F);
        if (activity < 0.70F && activity > 0.12F) {
            TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.DESK_PAGE, quality, pose, buffer, light, overlay, 0.235F, 0.826F, 0.289F, 0.0F, 0.0F, pageTurn * 180.0F);
        }
        float writing = TailorWorkshopMotion.window(activity, 0.70F, 0.80F) * (1.0F - TailorWorkshopMotion.window(activity, 0.94F, 1.0F));
        TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.DESK_PENCIL, quality, pose, buffer, light, overlay, 0.310F, 0.830F + writing * 0.034F, 0.350F + writing * 0.014F, 0.0F, writing * 18.0F, writing * -28.0F);
        List<TailorShopTableBlockEntity.ProductionOrder> queue = desk.getProductionQueue();
        // At most three order cards are drawn, stepped 0.045 in x and 0.003 in y, so they overlap
        // like a fanned pile.
        int visible = Math.min(3, queue.size());
        for (int i = 0; i < visible; i++) {
            float x = 0.460F + i * 0.045F, y = 0.806F + i * 0.003F;
            TailorWorkshopRenderSupport.box(pose, buffer, TailorWorkshopMesh.Material.PAPER, light, overlay, x, y, 0.435F, 0.115F, 0.002F, 0.092F);
            TailorWorkshopRenderSupport.box(pose, buffer, TailorWorkshopMesh.Material.INK, light, overlay, x + 0.012F, y + 0.0026F, 0.451F, 0.058F, 0.0008F, 0.002F);
            TailorWorkshopRenderSupport.box(pose, buffer, TailorWorkshopMesh.Material.INK, light, overlay, x + 0.012F, y + 0.0026F, 0.466F, 0.042F, 0.0008F, 0.002F);
            TailorWorkshopRenderSupport.box(pose, buffer, TailorWorkshopMesh.Material.BRASS, light, overlay, x + 0.085F, y + 0.003F, 0.444F, 0.018F, 0.0014F, 0.018F);
        }
        // The item preview appears only at NEAR and shows the first queued order. It is skipped
        // when the order's item maps to no TailorProduct.
        if (visible > 0 && quality == TailorWorkshopMesh.Quality.NEAR) {
            TailorProduct product = TailorProduct.fromItem(queue.getFirst().product);
            if (product != null) {
                pose.pushPose();
                pose.translate(0.515F, 0.835F, 0.567F);
                pose.mulPose(Axis.XP.rotationDegrees(90.0F));
                pose.scale(0.16F, 0.16F, 0.16F);
                // The block position's hash is used as the render seed, so the preview stays the
                // same from frame to frame.
                Minecraft.getInstance().getItemRenderer().renderStatic(DISPLAY_STACKS[product.ordinal()], ItemDisplayContext.FIXED, light, overlay, pose, buffer, desk.getLevel(), desk.getBlockPos().hashCode());
                pose.popPose();
            }
        }
    }
}
