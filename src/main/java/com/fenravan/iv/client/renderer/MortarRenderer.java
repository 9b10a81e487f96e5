/*
 * Draws a mortar block entity from three meshes that are built once into static caches and reused
 * on every frame: a fixed base plate, a yaw-rotated turntable assembly and a pitch- and
 * recoil-driven tube assembly. On the first render, ensureCacheBuilt runs the private draw helpers
 * against vertex captures with an identity pose, so cached vertices sit in each assembly's local
 * space. render then stacks block-centre, yaw, pivot, pitch and recoil transforms before drawing
 * each mesh. The shell is not cached and is drawn each frame inside the tube frame. clearCache
 * empties all three caches so the next render rebuilds them.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.WeaponPalette;
import com.fenravan.iv.world.level.block.entity.military.MortarBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Renders the mortar from cached meshes: base plate, turntable assembly and tube assembly.
 */
public class MortarRenderer implements BlockEntityRenderer<MortarBlockEntity> {

    // Metal textures
private static final ResourceLocation METAL_DARK = WeaponPalette.loc("block/polished_basalt_side");
private static final ResourceLocation METAL_IRON = WeaponPalette.loc("block/netherite_block");
    private static final ResourceLocation METAL_BLACK = WeaponPalette.loc("block/obsidian");
    private static final ResourceLocation METAL_GRAY = WeaponPalette.loc("block/polished_blackstone");
    private static final ResourceLocation OLIVE = WeaponPalette.loc("block/blackstone");
private static final ResourceLocation SHELL_TEXTURE = WeaponPalette.loc("block/magma");
private static final ResourceLocation METAL_RUST = WeaponPalette.loc("block/gold_block");

/**
 * Segment count for every ring built with it, so each segment spans 360/16 = 22.5 degrees;
 * changing it changes the shape of every cached mesh, which needs clearCache to show.
 */
private static final int CYLINDER_SEGMENTS = 16;

    /**
     * The three mesh caches are static, so every renderer instance shares them; null means not
     * built yet, and ensureCacheBuilt fills all three together.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedBasePlate;
    private static CachedMeshRenderer.PrecomputedMesh cachedTurntableAssembly; // Turntable+Bipod+Traverse handwheel (static)
    private static CachedMeshRenderer.PrecomputedMesh cachedTubeAssembly;    // Tube+Elevation handwheel (pitch-dependent)

    /**
     * The provider context is not used; all state lives in the static caches.
     */
    public MortarRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Clear all cached meshes. Call on resource reload or when models change.
     */
    public static void clearCache() {
        // Only cachedBasePlate is tested by ensureCacheBuilt, so nulling the three together is
        // what makes the next render rebuild the full set.
        cachedBasePlate = null;
        cachedTurntableAssembly = null;
        cachedTubeAssembly = null;
    }

    private void ensureCacheBuilt() {
        // Only the base plate is tested because the three caches are always assigned in the same
        // pass and cleared together.
        if (cachedBasePlate != null) return;
        // A fresh PoseStack starts at identity, so captured vertices stay in assembly-local
        // coordinates and all placement comes from the pose passed to renderEntity at draw time.
        PoseStack buildPs = new PoseStack();

        // Base plate
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        // Light 0 is what the capture receives; the real packedLight is handed to renderEntity
        // when the cached mesh is drawn.
        renderBasePlate(buildPs, cap, 0);
        cachedBasePlate = cap.buildMesh();

        // Turntable assembly (static, yaw-dependent): turntable + bipod + traverse handwheel
        // Recoil translation is NOT baked here — it must be applied at render time
        CachedMeshRenderer.VertexCapture cap1 = new CachedMeshRenderer.VertexCapture();
        renderTurntable(buildPs, cap1, 0);
        renderBipod(buildPs, cap1, 0);
        renderTraverseHandwheel(buildPs, cap1, 0);
        cachedTurntableAssembly = cap1.buildMesh();

        // Tube assembly (pitch-dependent, recoil moves it along local Y)
        CachedMeshRenderer.VertexCapture cap2 = new CachedMeshRenderer.VertexCapture();
        // renderTube builds its own mesh and immediately draws it into the consumer it is given,
        // here cap2, so its geometry ends up in the cached tube assembly along with the handwheel.
        renderTube(buildPs, cap2, 0);
        renderElevationHandwheel(buildPs, cap2, 0);
        cachedTubeAssembly = cap2.buildMesh();
    }

    @Override
    public void render(MortarBlockEntity mortar, float partialTick, PoseStack ps, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Must run before any cached mesh is used, because the caches start null and become null
        // again after clearCache.
        ensureCacheBuilt();

        ps.pushPose();
        // Moves the origin to the centre of the block's floor, so every assembly is built around x
        // = z = 0.
        ps.translate(0.5, 0, 0.5);

        // Block-atlas sprites and no backface culling, so single-sided faces such as the base
        // plate top or the inward-wound turntable wall still show from either side.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Yaw, pitch, recoil and shell progress are all blended between the previous and current
        // tick values by partialTick, so motion stays smooth between ticks.
        float yaw = Mth.lerp(partialTick, mortar.getPrevYaw(), mortar.getYaw());
        float pitch = Mth.lerp(partialTick, mortar.getPrevPitch(), mortar.getPitch());
        // Recoil drives the tube offset
        float recoil = Mth.lerp(partialTick, mortar.getPrevRecoilProgress(), mortar.getRecoilProgress());

        // Shell loading progress
        float shellProg = Mth.lerp(partialTick, mortar.getPrevShellLoadProgress(), mortar.getShellLoadProgress());

        // ---- Static base plate ----
        cachedBasePlate.renderEntity(ps, vc, packedLight, packedOverlay);

        // ---- Turntable assembly (single rotation for turntable, bipod, traverse handwheel) ----
        ps.pushPose();
        // Yaw is negated before rotating around +Y; everything pushed after this, including the
        // tube and shell, inherits the rotation, while the base plate drawn earlier does not.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw));
        cachedTurntableAssembly.renderEntity(ps, vc, packedLight, packedOverlay);

        // ---- Tube assembly (recoil moves it back along local Y) ----
        ps.pushPose();
        // Raises the origin to the tube's pivot height. The following X rotation is -(90 - pitch),
        // so pitch 90 leaves the tube upright and pitch 45 tips it by -45 degrees.
        ps.translate(0, 0.22, 0); // Tube pivot height
        // Apply pitch rotation
        ps.mulPose(Axis.XP.rotationDegrees(-(90f - pitch)));
        // Recoil is applied after the pitch rotation, so it moves along the tilted tube axis; for
        // example recoil 1.0 pulls the tube back 0.05 blocks, and zero or negative recoil leaves
        // it in place.
        if (recoil > 0) {
            ps.translate(0, -recoil * 0.05f, 0);
        }
        // Uses the frame after the pivot, pitch and recoil transforms, because the tube mesh was
        // captured with the tube's base at its local origin.
        cachedTubeAssembly.renderEntity(ps, vc, packedLight, packedOverlay);

        // ---- Dynamic shell (rendered inside tube assembly for recoil) ----
        if (mortar.getMortarState() == MortarBlockEntity.MortarState.LOADING) {
            // The shell is drawn while the tube pose is still pushed, so it follows pitch and
            // recoil. LOADING takes priority over isLoaded, and when neither holds no shell is
            // drawn.
            renderShell(ps, vc, packedLight, shellProg);
        } else if (mortar.isLoaded()) {
            // Shell stays inside the barrel after loading
            renderShellInBarrel(ps, vc, packedLight);
        }

        // Three poses were pushed (block, turntable, tube), so three pops restore the caller's
        // stack; a missing pop would leave later renders offset.
        ps.popPose();

        ps.popPose(); // Close turntable assembly
        ps.popPose(); // Close main block frame
    }

    // ---- Turntable Assembly ----

    private void renderTurntable(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite iron = getSprite(METAL_IRON);
        TextureAtlasSprite dark = getSprite(METAL_DARK);

        ps.pushPose();

        Matrix4f matrix = ps.last().pose();

        // Annulus ring between radius 0.08 and 0.22, lying between heights 0.05 and 0.075.
        float innerRadius = 0.08F;
        float outerRadius = 0.22F;
        float height = 0.05F;
        float thickness = 0.025F;

        // Top face (iron)
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            // The modulo joins the last segment back to index 0, so the ring closes without a gap.
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float c1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS), s1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float c2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS), s2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float x1i = c1 * innerRadius, z1i = s1 * innerRadius;
            float x2i = c2 * innerRadius, z2i = s2 * innerRadius;
            float x1o = c1 * outerRadius, z1o = s1 * outerRadius;
            float x2o = c2 * outerRadius, z2o = s2 * outerRadius;
            // Top and bottom faces list their corners in opposite orders so they wind in opposite
            // directions, matching their up and down normals.
            renderQuad(vc, matrix, iron, x1i, height + thickness, z1i, x1o, height + thickness, z1o,
                    x2o, height + thickness, z2o, x2i, height + thickness, z2i, light, 0, 1, 0);
            // Bottom face
            renderQuad(vc, matrix, dark, x1o, height, z1o, x1i, height, z1i,
                    x2i, height, z2i, x2o, height, z2o, light, 0, -1, 0);
        }
        // Outer rim (iron)
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float c1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS), s1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float c2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS), s2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float x1 = c1 * outerRadius, z1 = s1 * outerRadius;
            float x2 = c2 * outerRadius, z2 = s2 * outerRadius;
            // The side normal is the average of the two edge directions, pointing outward through
            // the middle of the segment.
            renderQuad(vc, matrix, iron, x1, height, z1, x1, height + thickness, z1,
                    x2, height + thickness, z2, x2, height, z2, light, (c1 + c2) * 0.5F, 0, (s1 + s2) * 0.5F);
        }
        // Inner wall
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float c1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS), s1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float c2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS), s2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float x1 = c1 * innerRadius, z1 = s1 * innerRadius;
            float x2 = c2 * innerRadius, z2 = s2 * innerRadius;
            // Corners go from the next angle back to the current one and the normal is negated, so
            // the inner wall faces the hole rather than outward.
            renderQuad(vc, matrix, dark, x2, height, z2, x2, height + thickness, z2,
                    x1, height + thickness, z1, x1, height, z1, light, -(c1 + c2) * 0.5F, 0, -(s1 + s2) * 0.5F);
        }

        // Angular reference marks on turntable
        TextureAtlasSprite black = getSprite(METAL_BLACK);
        // Marks are inset 0.015 from the outer edge so their 0.016-wide boxes stay on the deck.
        float markRadius = outerRadius - 0.015F;
        // Twelve marks at 30-degree steps, each a box 0.01 tall sitting on the top face at height
        // 0.075.
        for (int i = 0; i < 12; i++) {
            float angle = (float) (i * Math.PI * 2 / 12);
            float markX = (float) (Math.cos(angle) * markRadius);
            float markZ = (float) (Math.sin(angle) * markRadius);
            renderBox(ps, vc, black, markX - 0.008F, height + thickness, markZ - 0.008F,
                    markX + 0.008F, height + thickness + 0.01F, markZ + 0.008F, light);
        }

        // === Turntable center pivot pin ===
        float pivotRadius = 0.05F;
        float pivotHeight = 0.12F;
        // Pin of radius 0.05 rising from the ring's bottom at 0.05 up to 0.17, standing in the
        // ring's hole, which has radius 0.08.
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float c1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS), s1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float c2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS), s2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float x1 = c1 * pivotRadius, z1 = s1 * pivotRadius;
            float x2 = c2 * pivotRadius, z2 = s2 * pivotRadius;
            renderQuad(vc, matrix, dark, x1, height, z1, x1, height + pivotHeight, z1,
                    x2, height + pivotHeight, z2, x2, height, z2, light, (c1 + c2) * 0.5F, 0, (s1 + s2) * 0.5F);
        }
        // Pivot top cap
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float x1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS) * pivotRadius, z1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS) * pivotRadius;
            float x2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS) * pivotRadius, z2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS) * pivotRadius;
            // The cap is a fan of triangles from the centre, with corners ordered
            // next-then-current to face upward.
            renderTriangle(vc, matrix, dark, 0, height + pivotHeight, 0,
                    x2, height + pivotHeight, z2, x1, height + pivotHeight, z1, light, 0, 1, 0);
        }

        ps.popPose();
    }

    // ---- Traverse Handwheel Assembly (Rotates with Turntable) ----

    private void renderTraverseHandwheel(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite iron = getSprite(METAL_IRON);
        TextureAtlasSprite black = getSprite(METAL_BLACK);

        // Pushed so the side offset and quarter turn stay local to this wheel and do not affect
        // the bipod or tube drawn into the same capture.
        ps.pushPose();

        // Position on the turntable deck, to the side
        ps.translate(-0.22F, 0.12F, 0.0F);
        
        // Rotate to hang vertically facing sideways
        ps.mulPose(Axis.ZP.rotationDegrees(90.0F));

        // Read after the translate and rotation, so the rim and hub quads inherit the wheel
        // placement; a +90 degree Z turn sends local Y to -X, so the disc stands in the Y–Z plane
        // with its thickness along X.
        Matrix4f matrix = ps.last().pose();
        
        float wheelRadius = 0.06F;
        float rimThickness = 0.01F;

        // Rim of the traverse wheel
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float c1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS), s1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float c2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS), s2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float x1 = c1 * wheelRadius, y1 = s1 * wheelRadius;
            float x2 = c2 * wheelRadius, y2 = s2 * wheelRadius;
            float normalX = (c1 + c2) * 0.5F;
            float normalZ = (s1 + s2) * 0.5F;
            // The wheel is built in local X/Z with thickness along local Y, the same layout as the
            // other rings, and the Z rotation above stands it upright.
            renderQuad(vc, matrix, iron, x1, 0, y1, x1, rimThickness, y1, x2, rimThickness, y2, x2, 0, y2, light, normalX, 0, normalZ);
        }

        // Spokes (4 crossed spokes)
        for (int spoke = 0; spoke < 4; spoke++) {
            float angle = (float) (spoke * Math.PI / 2.0);
            ps.pushPose();
            // Each spoke rotates the pose about the wheel axis by 0, 90, 180 and 270 degrees in
            // turn; renderBox reads the current pose, so the same box lands in four directions.
            ps.mulPose(Axis.YP.rotationDegrees((float)Math.toDegrees(angle)));
            // A box 0.01 square running from the hub out to 0.005 short of the rim along local Z.
            renderBox(ps, vc, black, -0.005F, 0, -0.005F, 0.005F, rimThickness, wheelRadius - 0.005F, light);
            ps.popPose();
        }
        
        // Center hub disc
        float hubRadius = 0.015F;
        // An 8-segment ring is enough for the small hub of radius 0.015.
        for (int i = 0; i < 8; i++) {
              int next = (i + 1) % 8;
              float x1 = VehicleGeometryHelper.cos(i, 8) * hubRadius, y1 = VehicleGeometryHelper.sin(i, 8) * hubRadius;
              float x2 = VehicleGeometryHelper.cos(next, 8) * hubRadius, y2 = VehicleGeometryHelper.sin(next, 8) * hubRadius;
              renderQuad(vc, matrix, black, x1, 0, y1, x1, rimThickness, y1, x2, rimThickness, y2, x2, 0, y2, light, 0, 0, 1);
        }

        ps.popPose();
    }

    // ---- Elevation Handwheel Assembly (Moves and Rotates with Tube) ----

    private void renderElevationHandwheel(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite iron = getSprite(METAL_IRON);
        TextureAtlasSprite black = getSprite(METAL_BLACK);

        // Drawn into the tube capture, so at render time this wheel picks up pivot height, pitch
        // and recoil along with the tube.
        ps.pushPose();

        // Offset along +X beside the tube
        ps.translate(0.08F, 0.0F, 0.0F);
        
        // Rotate the wheel onto its side
        ps.mulPose(Axis.ZP.rotationDegrees(90.0F));

        // Captured after the +X offset and the quarter turn, so the rim sits 0.08 to the side of
        // the tube axis.
        Matrix4f matrix = ps.last().pose();
        
        float wheelRadius = 0.045F;
        float rimThickness = 0.008F;

        // Rim of the elevation wheel
        for (int i = 0; i < 16; i++) {
            int next = (i + 1) % 16;
            float c1 = VehicleGeometryHelper.cos(i, 16), s1 = VehicleGeometryHelper.sin(i, 16);
            float c2 = VehicleGeometryHelper.cos(next, 16), s2 = VehicleGeometryHelper.sin(next, 16);
            float x1 = c1 * wheelRadius, y1 = s1 * wheelRadius;
            float x2 = c2 * wheelRadius, y2 = s2 * wheelRadius;
            float normalX = (c1 + c2) * 0.5F;
            float normalZ = (s1 + s2) * 0.5F;
            renderQuad(vc, matrix, iron, x1, 0, y1, x1, rimThickness, y1, x2, rimThickness, y2, x2, 0, y2, light, normalX, 0, normalZ);
        }

        // Spokes (3 spokes)
        for (int spoke = 0; spoke < 3; spoke++) {
            // Three spokes at 120-degree spacing, each rotated by the pose the same way as the
            // traverse wheel's spokes.
            float angle = (float) (spoke * Math.PI * 2 / 3.0);
            ps.pushPose();
            ps.mulPose(Axis.YP.rotationDegrees((float)Math.toDegrees(angle)));
            renderBox(ps, vc, black, -0.004F, 0, -0.004F, 0.004F, rimThickness, wheelRadius - 0.004F, light);
            ps.popPose();
        }

        ps.popPose();
    }

    // ---- Base Plate ----

    private void renderBasePlate(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite metal = getSprite(METAL_DARK);
        ps.pushPose();

        Matrix4f matrix = ps.last().pose();

        // A flat disc of radius 0.3 and height 0.03, with no underside.
        float radius = 0.3F;
        float height = 0.03F;

        // Top face
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float x1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS) * radius, z1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS) * radius;
            float x2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS) * radius, z2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS) * radius;
            // Triangle fan around the centre, corners ordered next-then-current to face up.
            renderTriangle(vc, matrix, metal, 0, height, 0, x2, height, z2, x1, height, z1, light, 0, 1, 0);
        }
        // Side
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float c1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS), s1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float c2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS), s2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float x1 = c1 * radius, z1 = s1 * radius;
            float x2 = c2 * radius, z2 = s2 * radius;
            renderQuad(vc, matrix, metal, x1, 0, z1, x1, height, z1, x2, height, z2, x2, 0, z2, light, (c1 + c2) * 0.5F, 0, (s1 + s2) * 0.5F);
        }

        // Support struts (iron cross)
        TextureAtlasSprite iron = getSprite(METAL_IRON);
        // Two crossed bars each 0.64 long (the radius plus 0.02 past each edge), 0.04 wide and
        // 0.02 tall, lying on the plate's top face.
        renderBox(ps, vc, iron, -radius - 0.02F, height, -0.02F, radius + 0.02F, height + 0.02F, 0.02F, light);
        renderBox(ps, vc, iron, -0.02F, height, -radius - 0.02F, 0.02F, height + 0.02F, radius + 0.02F, light);

        ps.popPose();
    }

    // ---- Bipod ----

    private void renderBipod(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite iron = getSprite(METAL_IRON);

        // Left leg
        ps.pushPose();
        // Both legs start 0.15 either side of centre at z = 0.15 and are tilted -30 degrees about
        // X, so each 0.5-long leg leans toward -Z, its far end near y = 0.433, z = -0.1.
        ps.translate(-0.15F, 0.0F, 0.15F);
        ps.mulPose(Axis.XP.rotationDegrees(-30.0F));
        renderBox(ps, vc, iron, -0.02F, 0.0F, -0.02F, 0.02F, 0.5F, 0.02F, light);
        ps.popPose();

        // Right leg
        ps.pushPose();
        ps.translate(0.15F, 0.0F, 0.15F);
        ps.mulPose(Axis.XP.rotationDegrees(-30.0F));
        renderBox(ps, vc, iron, -0.02F, 0.0F, -0.02F, 0.02F, 0.5F, 0.02F, light);
        ps.popPose();

        // Cross brace
        ps.pushPose();
        // The brace uses the same -30 degree tilt as the legs and spans x from -0.18 to 0.18, past
        // both legs at plus and minus 0.15.
        ps.translate(0.0F, 0.15F, 0.2F);
        ps.mulPose(Axis.XP.rotationDegrees(-30.0F));
        renderBox(ps, vc, iron, -0.18F, -0.01F, -0.01F, 0.18F, 0.01F, 0.01F, light);
        ps.popPose();

        // Central pivot
        TextureAtlasSprite dark = getSprite(METAL_DARK);
        // Drawn with no pose push, directly in the assembly frame: a 0.12-wide block from height
        // 0.18 to 0.28.
        renderBox(ps, vc, dark, -0.06F, 0.18F, -0.06F, 0.06F, 0.28F, 0.06F, light);
    }

    // ---- Tube ----
private void renderTube(PoseStack ps, VertexConsumer vc, int light) {
        // A separate mesh built and drawn on the spot; when called from ensureCacheBuilt its
        // output goes into the tube capture rather than the screen.
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();

        TextureAtlasSprite crust = getSprite(WeaponPalette.loc("block/blackstone"));
        TextureAtlasSprite basalt = getSprite(WeaponPalette.loc("block/polished_basalt_side"));
        TextureAtlasSprite molten = getSprite(WeaponPalette.loc("block/magma"));
        TextureAtlasSprite glow = getSprite(WeaponPalette.loc("block/shroomlight"));

        float length = 0.72F;
        float baseR = 0.115F;
        float mouthR = 0.075F;
        float boreR = 0.042F;
        int bands = 7;
        // A fixed seed makes the random veins and nodules come out identical on every rebuild; the
        // vein loop draws from it first and the nodule loop second, so reordering the loops or
        // adding draws changes the layout.
        Random rng = new Random(315569L);

        float prevY = 0.0F;
        float prevR = baseR;
        // Seven bands reaching from y = 0 to the tube length of 0.72, each starting where the
        // previous band ended so the body has no gaps.
        for (int i = 1; i <= bands; i++) {
            float t = (float) i / bands;
            float y = length * t;
            // The radius tapers from 0.115 to 0.075 with a sine bulge of up to 6 percent; at i =
            // 1, t is about 0.143, the taper gives about 0.1093, the bulge factor about 1.026, so
            // r is about 0.112.
            float r = Mth.lerp(t, baseR, mouthR) * (1.0F + Mth.sin(t * 3.1F) * 0.06F);
            // With bands = 7, only i = 6 and i = 7 pass the test, so the top two bands use basalt
            // and the rest use crust.
            mb.tubeSprite(0, prevY, 0, 0, y, 0, prevR, r, CYLINDER_SEGMENTS, i > bands - 2 ? basalt : crust);
            // A short collar ending at each band's top, starting 16 percent of a band length lower
            // (about 0.0165) and flaring to 1.07 times the band radius.
            mb.tubeSprite(0, y - length / bands * 0.16F, 0, 0, y, 0, r * 1.07F, r * 1.01F,
                    CYLINDER_SEGMENTS, basalt);
            prevY = y;
            prevR = r;
        }

        // Six strands run from base to mouth, each from a random start angle, twisting by up to
        // about 0.7 radians either way over the length.
        for (int s = 0; s < 6; s++) {
            double a = rng.nextDouble() * Math.PI * 2.0;
            double drift = (rng.nextDouble() - 0.5) * 1.4;
            float px = 0;
            float py = 0;
            float pz = 0;
            int segs = 5;
            for (int k = 0; k <= segs; k++) {
                float t = (float) k / segs;
                // Strands follow the plain taper at 1.02 times its radius, without the bulge the
                // bands use.
                float r = Mth.lerp(t, baseR, mouthR) * 1.02F;
                double ang = a + drift * t;
                float x = (float) Math.cos(ang) * r;
                float z = (float) Math.sin(ang) * r;
                float y = length * t;
                // The first point only seeds px/py/pz, so five segments join the six points of
                // each strand, thinning to 55 percent of their start thickness by the mouth.
                if (k > 0) {
                    mb.tubeSprite(px, py, pz, x, y, z, 0.013F * (1.0F - t * 0.45F),
                            0.011F * (1.0F - t * 0.45F), 4, molten);
                }
                px = x;
                py = y;
                pz = z;
            }
        }
        // Molten bore lining from 0.04 up to just past the mouth, widening from 0.85 to 1.0 times
        // the bore radius of 0.042.
        mb.tubeSprite(0, 0.04F, 0, 0, length + 0.01F, 0, boreR * 0.85F, boreR, 14, molten);
        // Glow ring around the top of the bore, from 0.03 below the mouth to 0.015 above it.
        mb.tubeSprite(0, length - 0.03F, 0, 0, length + 0.015F, 0, boreR * 1.05F, boreR * 1.15F,
                CYLINDER_SEGMENTS, glow);

        int lipSegs = CYLINDER_SEGMENTS;
        for (int i = 0; i < lipSegs; i++) {
            double a1 = i * Math.PI * 2.0 / lipSegs;
            double a2 = (i + 1) * Math.PI * 2.0 / lipSegs;
            // The lip height factor mixes two sine waves: at angle 0 it is 1.0, giving y = 0.72,
            // and it ranges within 1 plus or minus 0.15, so the crown rises and dips around the
            // mouth.
            float h1 = 1.0F + (float) Math.sin(a1 * 3) * 0.1F + (float) Math.sin(a1 * 7) * 0.05F;
            float h2 = 1.0F + (float) Math.sin(a2 * 3) * 0.1F + (float) Math.sin(a2 * 7) * 0.05F;
            mb.tubeSprite((float) Math.cos(a1) * mouthR * 1.1F, length * h1,
                    (float) Math.sin(a1) * mouthR * 1.1F,
                    (float) Math.cos(a2) * mouthR * 1.1F, length * h2,
                    (float) Math.sin(a2) * mouthR * 1.1F, 0.016F, 5, basalt);
        }

        // Nine nodules scattered near the base, at 0.9 to 1.25 times the base radius and heights
        // of 0 to 0.05.
        for (int i = 0; i < 9; i++) {
            double a = rng.nextDouble() * Math.PI * 2.0;
            float r = baseR * (0.9F + rng.nextFloat() * 0.35F);
            mb.sphereSprite((float) Math.cos(a) * r, rng.nextFloat() * 0.05F,
                    (float) Math.sin(a) * r, 0.02F + rng.nextFloat() * 0.018F, 6, 4, 0.85F,
                    0.34F, 0.3F, 0.3F, 1.0F, crust);
        }

        // endBuild must come before renderEntity so the mesh is finished before it is drawn.
        mesh.endBuild();
        mesh.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
    }
     // ---- Dynamic Parts ----

    // Shell rendered while loading — animated descent into the barrel
    private void renderShell(PoseStack ps, VertexConsumer vc, int light, float progress) {
        TextureAtlasSprite shellMetal = getSprite(SHELL_TEXTURE);
        TextureAtlasSprite tipMetal = getSprite(METAL_IRON);

        ps.pushPose();

        // The shell uses its own barrel length of 0.7 rather than the tube mesh's 0.72.
        float tubeLength = 0.7F;        // barrel length
        float shellLength = 0.12F;      // total shell length
        float shellRadius = 0.03F;      // shell body radius

        // Shell base starts above the mouth (progress 0) and descends by 0.4 at progress 1
        float shellBaseY = tubeLength + 0.10F - progress * 0.40F;

        // The shell uses the caller's pose unchanged, which is the tube frame with pitch and
        // recoil applied.
        Matrix4f matrix = ps.last().pose();

        // Shell body cylinder
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float c1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float s1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float c2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float s2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float x1 = c1 * shellRadius, z1 = s1 * shellRadius;
            float x2 = c2 * shellRadius, z2 = s2 * shellRadius;

            // Body from shellBaseY to 0.12 above it; at progress 0.5 the base is at 0.8 - 0.2 =
            // 0.6, so the body spans 0.6 to 0.72.
            renderQuad(vc, matrix, shellMetal, x1, shellBaseY, z1, x1, shellBaseY + shellLength, z1,
                    x2, shellBaseY + shellLength, z2, x2, shellBaseY, z2, light, (c1 + c2) * 0.5F, 0, (s1 + s2) * 0.5F);
        }

        // Shell tip (fuze / warhead)
        float tipHeight = 0.03F;
        float tipRadius = 0.01F;
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float c1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float s1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float c2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float s2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float x1b = c1 * shellRadius, z1b = s1 * shellRadius;
            float x2b = c2 * shellRadius, z2b = s2 * shellRadius;
            float x1t = c1 * tipRadius, z1t = s1 * tipRadius;
            float x2t = c2 * tipRadius, z2t = s2 * tipRadius;
            float tipBaseY = shellBaseY + shellLength;

            // A tapered band from the body radius of 0.03 down to 0.01 over 0.03 of height,
            // sitting on top of the body.
            renderQuad(vc, matrix, tipMetal, x1b, tipBaseY, z1b, x1t, tipBaseY + tipHeight, z1t,
                    x2t, tipBaseY + tipHeight, z2t, x2b, tipBaseY, z2b, light, 0, 0.5f, 0);
        }

        // Shell base (flat disc)
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float x1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS) * shellRadius, z1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS) * shellRadius;
            float x2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS) * shellRadius, z2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS) * shellRadius;
            // Corners run current-then-next, the reverse of the upward-facing fans, matching the
            // down normal of the shell's base.
            renderTriangle(vc, matrix, shellMetal, 0, shellBaseY, 0,
                    x1, shellBaseY, z1, x2, shellBaseY, z2, light, 0, -1, 0);
        }

        ps.popPose();
    }

    // Shell rendered inside the barrel after loading is complete
    private void renderShellInBarrel(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite shellMetal = getSprite(SHELL_TEXTURE);
        TextureAtlasSprite tipMetal = getSprite(METAL_IRON);

        ps.pushPose();

        // Same body size as the loading shell, so the seated shell lines up with where the loading
        // animation draws it.
        float tubeLength = 0.7F;
        float shellLength = 0.12F;
        float shellRadius = 0.03F;
        // Shell base seated slightly below the barrel mouth
        float shellBaseY = tubeLength - 0.05F;

        Matrix4f matrix = ps.last().pose();

        // Shell body
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float c1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float s1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float c2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float s2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float x1 = c1 * shellRadius, z1 = s1 * shellRadius;
            float x2 = c2 * shellRadius, z2 = s2 * shellRadius;

            renderQuad(vc, matrix, shellMetal, x1, shellBaseY, z1, x1, shellBaseY + shellLength, z1,
                    x2, shellBaseY + shellLength, z2, x2, shellBaseY, z2, light, (c1 + c2) * 0.5F, 0, (s1 + s2) * 0.5F);
        }

        // Shell tip
        float tipHeight = 0.04F;
        float tipRadius = 0.008F;
        // A longer, sharper tip than the loading shell (0.04 tall, radius 0.008), ending at 0.81;
        // no base disc is drawn for the seated shell.
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float c1 = VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float s1 = VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float c2 = VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float s2 = VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float x1b = c1 * shellRadius, z1b = s1 * shellRadius;
            float x2b = c2 * shellRadius, z2b = s2 * shellRadius;
            float x1t = c1 * tipRadius, z1t = s1 * tipRadius;
            float x2t = c2 * tipRadius, z2t = s2 * tipRadius;
            float tipBaseY = shellBaseY + shellLength;

            renderQuad(vc, matrix, tipMetal, x1b, tipBaseY, z1b, x1t, tipBaseY + tipHeight, z1t,
                    x2t, tipBaseY + tipHeight, z2t, x2b, tipBaseY, z2b, light, 0, 0.5f, 0);
        }

        ps.popPose();
    }

    // ---- Helpers ----

    private void renderBox(PoseStack ps, VertexConsumer vc, TextureAtlasSprite sprite,
                          float x0, float y0, float z0, float x1, float y1, float z1, int light) {
        // The current pose is read on each call, so callers can push a transform such as a spoke
        // rotation before calling.
        Matrix4f matrix = ps.last().pose();
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        int ov = OverlayTexture.NO_OVERLAY;

        // Six faces of an axis-aligned box in local space, in order: bottom, top, -Z, +Z, -X, +X,
        // each with its matching axis normal.
        renderQuad(vc, matrix, sprite, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, light, 0, -1, 0);
        renderQuad(vc, matrix, sprite, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, light, 0, 1, 0);
        renderQuad(vc, matrix, sprite, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, light, 0, 0, -1);
        renderQuad(vc, matrix, sprite, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, light, 0, 0, 1);
        renderQuad(vc, matrix, sprite, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, light, -1, 0, 0);
        renderQuad(vc, matrix, sprite, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, light, 1, 0, 0);
    }

    private void renderQuad(VertexConsumer vc, Matrix4f matrix, TextureAtlasSprite sprite,
                           float x1, float y1, float z1, float x2, float y2, float z2,
                           float x3, float y3, float z3, float x4, float y4, float z4,
                           int light, float nx, float ny, float nz) {
        // The whole sprite is stretched over the quad, corners in order getting (u0,v0), (u1,v0),
        // (u1,v1), (u0,v1), so the texture scale depends on the quad's size.
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        int ov = OverlayTexture.NO_OVERLAY;

        // Every vertex is opaque white with no overlay, so only the sprite and the light value set
        // its look.
        vc.addVertex(matrix, x1, y1, z1).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(ov).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(ov).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(matrix, x3, y3, z3).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(ov).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(matrix, x4, y4, z4).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(ov).setLight(light).setNormal(nx, ny, nz);
    }

    private void renderTriangle(VertexConsumer vc, Matrix4f matrix, TextureAtlasSprite sprite,
                               float x1, float y1, float z1, float x2, float y2, float z2,
                               float x3, float y3, float z3, int light, float nx, float ny, float nz) {
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        float uMid = (u0 + u1) / 2;
        int ov = OverlayTexture.NO_OVERLAY;

        // The first corner takes the middle of the sprite's top edge and the other two its bottom
        // corners.
        vc.addVertex(matrix, x1, y1, z1).setColor(255, 255, 255, 255).setUv(uMid, v0).setOverlay(ov).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(ov).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(matrix, x3, y3, z3).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(ov).setLight(light).setNormal(nx, ny, nz);
        // The third vertex is repeated so the triangle fills the four-vertex quad format the
        // consumer expects, as a quad with one collapsed edge.
        vc.addVertex(matrix, x3, y3, z3).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(ov).setLight(light).setNormal(nx, ny, nz);
    }

    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Sprite lookup goes through SpriteCache on each call.
        return SpriteCache.get(texture);
    }

    @Override
    public AABB getRenderBoundingBox(MortarBlockEntity blockEntity) {
        // Grows the block's box by 1 on each side, a 3 x 3 x 3 block region, so the tilted tube
        // and leaning bipod that reach past the block are not culled when the block itself is out
        // of view.
        return new AABB(blockEntity.getBlockPos()).inflate(1.0);
    }
}
