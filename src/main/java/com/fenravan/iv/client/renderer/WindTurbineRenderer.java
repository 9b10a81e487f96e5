/*
 * Draws a three-bladed wind turbine from generated geometry: a foundation, a tapered tower with
 * trim bands, a nacelle, and a spinning rotor whose blades are lofted airfoil cross-sections.
 * render centres a pose on the block, turns it to the block's facing, and picks a detail level
 * from camera distance relative to blade length. It then passes one cutout vertex consumer and
 * four atlas sprites to each part builder in turn. Each builder pushes and pops its own pose, so
 * its transforms never leak into the next part. getRenderBoundingBox widens the culling box to
 * cover the rotor.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.WindTurbineBlock;
import com.fenravan.iv.world.level.block.entity.WindTurbineBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;

public class WindTurbineRenderer implements BlockEntityRenderer<WindTurbineBlockEntity> {
    private static final ResourceLocation TOWER = ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation STEEL = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation BLADE = ResourceLocation.withDefaultNamespace("block/iron_block");
    /**
     * Packed RGB tint used only for the blade loft and blade caps; the other parts pass white or
     * their own grey shades.
     */
    private static final int TINT_BLADE = 0xD6DCE3;
    private static final ResourceLocation TRIM = ResourceLocation.withDefaultNamespace("block/red_concrete");

    private static final int BLADE_COUNT = 3;
    /**
     * Twist at the blade root, falling off quadratically to zero at the tip; at half span it is 22
     * × 0.5 × 0.5 = 5.5 degrees.
     */
    private static final float ROOT_TWIST_DEGREES = 22.0F;
    /**
     * Peak camber height as a fraction of chord, reached at CAMBER_POSITION; at x = 0.4,
     * camberLine gives 0.045 / 0.16 × (0.32 − 0.16) = 0.045.
     */
    private static final float CAMBER = 0.045F;
    private static final float CAMBER_POSITION = 0.40F;

    public WindTurbineRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WindTurbineBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        if (be == null || be.isRemoved()) return;
        WindTurbineBlockEntity.Size size = be.getSize();
        Lod lod = lodFor(be, size);

        // All parts share this single consumer; the no-cull type keeps faces visible from both
        // sides, which matters for thin blades and caps.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        TextureAtlasSprite tower = SpriteCache.get(TOWER);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite blade = SpriteCache.get(BLADE);
        TextureAtlasSprite trim = SpriteCache.get(TRIM);

        // Falls back to NORTH when the state has no FACING property.
        Direction facing = be.getBlockState().hasProperty(WindTurbineBlock.FACING)
                ? be.getBlockState().getValue(WindTurbineBlock.FACING)
                : Direction.NORTH;

        ps.pushPose();
        // Moves the origin to the block's horizontal centre at ground level, then turns the model
        // by the facing's yaw so its local +Z (the hub side) follows the block.
        ps.translate(0.5, 0.0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));

        renderFoundation(ps, vc, steel, tower, light, size);
        renderTower(ps, vc, tower, trim, light, size, lod);
        renderNacelle(ps, vc, steel, tower, light, size, lod);
        // The rotor angle comes from the block entity, interpolated by partialTick.
        renderRotor(ps, vc, blade, steel, light, size, lod, be.getRotorAngle(partialTick));

        ps.popPose();
    }

    /**
     * Uses the distance from the camera to the hub point divided by blade length, so bigger
     * turbines keep detail farther away. For example, a blade of 10 seen from 200 blocks gives 20,
     * which selects the middle level (8, 10, 5).
     */
    private Lod lodFor(WindTurbineBlockEntity be, WindTurbineBlockEntity.Size size) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        double dx = be.getBlockPos().getX() + 0.5 - camera.getPosition().x;
        double dy = be.getBlockPos().getY() + size.hubHeight() - camera.getPosition().y;
        double dz = be.getBlockPos().getZ() + 0.5 - camera.getPosition().z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The floor of 1 keeps very short or zero blade lengths from inflating the ratio or
        // dividing by zero.
        double apparent = dist / Math.max(1.0F, size.bladeLength());
        if (apparent > 38.0) return new Lod(6, 6, 3);
        if (apparent > 18.0) return new Lod(8, 10, 5);
        return new Lod(14, 16, 9);
    }

    /**
     * towerSegments sets the tower's radial facets and is floored at 8 for the hub, nacelle
     * housing and blade collar. profilePoints is the number of points around an airfoil ring,
     * halved per surface in profileRing. stations is the number of lofted segments along the span.
     */
    private record Lod(int towerSegments, int profilePoints, int stations) { }

    // ---- foundation ------------------------------------------------------

    private void renderFoundation(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel,
                                  TextureAtlasSprite concrete, int light, WindTurbineBlockEntity.Size size) {
        // With baseRadius 1, the concrete plinth spans ±1.7 up to 0.605. The steel cap spans
        // ±1.292 from 0.605 to 1.1, and that 1.1 is where the tower begins.
        float pad = size.baseRadius() * 1.7F;
        float top = size.baseRadius() * 1.1F;
        // Broad concrete gravity plinth.
        SawmillGeometry.box(ps, vc, concrete, light, 0xFFFFFF,
                -pad, 0.0F, -pad, pad, top * 0.55F, pad);
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                -pad * 0.76F, top * 0.55F, -pad * 0.76F, pad * 0.76F, top, pad * 0.76F);

        // Anchor bolt ring, subtle but gives the base a built, industrial read.
        float boltRadius = size.baseRadius() * 1.10F;
        float boltSize = size.baseRadius() * 0.11F;
        // Eight bolts at 45 degree steps on a radius of 1.1 × baseRadius, each rising from the
        // plinth top to boltSize above the cap.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2.0 * i / 8.0;
            float x = (float) Math.cos(a) * boltRadius;
            float z = (float) Math.sin(a) * boltRadius;
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                    x - boltSize, top * 0.55F, z - boltSize,
                    x + boltSize, top + boltSize, z + boltSize);
        }
    }

    // ---- tower -----------------------------------------------------------

    private void renderTower(PoseStack ps, VertexConsumer vc, TextureAtlasSprite concrete,
                             TextureAtlasSprite trim, int light, WindTurbineBlockEntity.Size size, Lod lod) {
        // Same 1.1 factor as the foundation's top, so the tower cone starts on the steel cap.
        float base = size.baseRadius() * 1.1F;
        float hub = size.hubHeight();
        ps.pushPose();
        // Rotating −90 degrees about X maps the helper's +Z axis onto world +Y, so the Z-aligned
        // cone stands upright.
        ps.mulPose(Axis.XP.rotationDegrees(-90.0F));
        SawmillGeometry.coneZ(ps, vc, concrete, light, 0xFFFFFF,
                0.0F, 0.0F, base, hub, size.baseRadius(), size.topRadius(), lod.towerSegments());
        ps.popPose();

        // Subtle manufacturer tower bands follow the conical taper.
        for (int i = 0; i < 2; i++) {
            // Bands sit at 10% and 19% of the tower height, with radius taken from the same linear
            // taper. With base 1.1 and hub 20, the first band is at y = 1.1 + 18.9 × 0.1 = 2.99.
            // The extra 0.006 radius keeps the band just outside the tower surface.
            float t = 0.10F + i * 0.09F;
            float y = base + (hub - base) * t;
            float r = size.baseRadius() + (size.topRadius() - size.baseRadius()) * t;
            float ringHeight = Math.max(0.06F, size.bladeLength() * 0.035F);
            ps.pushPose();
            ps.translate(0.0, y, 0.0);
            ps.mulPose(Axis.XP.rotationDegrees(-90.0F));
            SawmillGeometry.cylinderZ(ps, vc, trim, light, 0xFFFFFF,
                    0.0F, 0.0F, 0.0F, ringHeight, r + 0.006F, lod.towerSegments());
            ps.popPose();
        }
    }

    // ---- nacelle ---------------------------------------------------------

    private void renderNacelle(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel,
                               TextureAtlasSprite shell, int light, WindTurbineBlockEntity.Size size, Lod lod) {
        // Nacelle sizes are written for a topRadius of 0.105 and scaled by s; a topRadius of 0.21
        // gives s = 2 and doubles every dimension.
        float s = size.topRadius() / 0.105F;
        ps.pushPose();
        ps.translate(0.0, size.hubHeight(), 0.0);
        // Aerodynamic body, hub side at +Z.
        SawmillGeometry.box(ps, vc, shell, light, 0xFFFFFF,
                -0.170F * s, -0.160F * s, -0.600F * s, 0.170F * s, 0.170F * s, 0.300F * s);
        SawmillGeometry.box(ps, vc, shell, light, 0xFFFFFF,
                -0.120F * s, -0.110F * s, -0.820F * s, 0.120F * s, 0.120F * s, -0.600F * s);
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                -0.012F * s, 0.120F * s, -0.860F * s, 0.012F * s, 0.400F * s, -0.520F * s);
        // Pitch-hub housing slightly proud of the nacelle nose.
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0x767D85,
                0.0F, 0.0F, 0.240F * s, 0.340F * s, 0.155F * s, Math.max(8, lod.towerSegments()));
        ps.popPose();
    }

    // ---- rotor -----------------------------------------------------------

    private void renderRotor(PoseStack ps, VertexConsumer vc, TextureAtlasSprite blade,
                             TextureAtlasSprite steel, int light, WindTurbineBlockEntity.Size size,
                             Lod lod, float angle) {
        float s = size.topRadius() / 0.105F;
        float hubRadius = 0.170F * s;
        int seg = Math.max(8, lod.towerSegments());
        ps.pushPose();
        // Puts the rotor centre at hub height and 0.42 × s forward, just ahead of the hub housing,
        // which ends at 0.34 × s. The Z rotation after it spins the hub and every blade together.
        ps.translate(0.0, size.hubHeight(), 0.420F * s);
        ps.mulPose(Axis.ZP.rotationDegrees(angle));
        renderHub(ps, vc, steel, light, s, hubRadius, seg);
        for (int i = 0; i < BLADE_COUNT; i++) {
            ps.pushPose();
            // Each blade gets its own push and pop, so the 120 degree steps are applied from the
            // rotor frame and do not stack.
            ps.mulPose(Axis.ZP.rotationDegrees(i * (360.0F / BLADE_COUNT)));
            renderBladeRoot(ps, vc, steel, light, s, hubRadius, seg);
            renderBlade(ps, vc, blade, steel, light, size, lod, hubRadius);
            ps.popPose();
        }
        ps.popPose();
    }

    private void renderHub(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel,
                           int light, float s, float hubRadius, int seg) {
        float back = -0.140F * s;
        float shoulder = 0.120F * s;
        float tip = 0.460F * s;
        // The back plate faces −Z (normal sign −1); the nose cap at the end faces +Z.
        SawmillGeometry.discZ(ps, vc, steel, light, 0x8C939B, 0.0F, 0.0F, back, 0.0F, hubRadius, seg, -1.0F);
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0xA8AFB7, 0.0F, 0.0F, back, shoulder, hubRadius, seg);
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0x5E656D, 0.0F, 0.0F,
                shoulder - 0.012F * s, shoulder + 0.012F * s, hubRadius * 1.04F, seg);
        int rings = 5;
        float previousRadius = hubRadius;
        // Five cone rings form the nose, with radius following a quarter cosine from shoulder to
        // tip. At t1 = 0.2 the radius is 0.951 × hubRadius. The last ring would reach 0, so it is
        // floored at 12%, leaving a blunt tip for the closing disc. previousRadius carries each
        // ring's end radius into the next so the rings join.
        for (int i = 0; i < rings; i++) {
            float t0 = (float) i / rings;
            float t1 = (float) (i + 1) / rings;
            float z0 = shoulder + (tip - shoulder) * t0;
            float z1 = shoulder + (tip - shoulder) * t1;
            float r1 = hubRadius * (float) Math.cos(t1 * Math.PI / 2.0);
            r1 = Math.max(r1, hubRadius * 0.12F);
            SawmillGeometry.coneZ(ps, vc, steel, light, 0xC2C8CF, 0.0F, 0.0F, z0, z1,
                    previousRadius, r1, seg);
            previousRadius = r1;
        }
        SawmillGeometry.discZ(ps, vc, steel, light, 0xC2C8CF, 0.0F, 0.0F, tip, 0.0F,
                previousRadius, seg, 1.0F);
    }

    private void renderBladeRoot(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel,
                                 int light, float s, float hubRadius, int seg) {
        float collarRadius = hubRadius * 0.62F;
        float inner = hubRadius * 0.35F;
        float outer = hubRadius * 1.22F;
        ps.pushPose();
        // Turns the helper's Z axis to point along the blade (+Y in the rotor frame). The collar
        // runs from 0.35 to 1.22 × hubRadius, and 1.22 matches rootY in renderBlade, so the blade
        // starts at the flange face.
        ps.mulPose(Axis.XP.rotationDegrees(-90.0F));
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0x9AA1A9, 0.0F, 0.0F,
                inner, outer, collarRadius, seg);
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0x6E757D, 0.0F, 0.0F,
                outer - hubRadius * 0.20F, outer, collarRadius * 1.16F, seg);
        SawmillGeometry.discZ(ps, vc, steel, light, 0x7C838B, 0.0F, 0.0F, outer,
                collarRadius * 0.55F, collarRadius * 1.16F, seg, 1.0F);
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0x5A6169, 0.0F, 0.0F,
                inner, inner + hubRadius * 0.12F, collarRadius * 1.08F, seg);
        // seg is at least 8, so the three detail levels give seg 8, 8 and 14, and therefore 8, 8
        // and 12 bolts.
        int bolts = seg >= 12 ? 12 : 8;
        float boltRing = collarRadius * 0.86F;
        float boltSize = collarRadius * 0.13F;
        for (int i = 0; i < bolts; i++) {
            double a = Math.PI * 2.0 * i / bolts;
            float bx = (float) Math.cos(a) * boltRing;
            float by = (float) Math.sin(a) * boltRing;
            SawmillGeometry.box(ps, vc, steel, light, 0xD2D8DE,
                    bx - boltSize, by - boltSize, outer - 0.004F * s,
                    bx + boltSize, by + boltSize, outer + hubRadius * 0.07F);
        }
        ps.popPose();
    }

    private void renderBlade(PoseStack ps, VertexConsumer vc, TextureAtlasSprite blade,
                             TextureAtlasSprite steel, int light, WindTurbineBlockEntity.Size size,
                             Lod lod, float hubRadius) {
        int points = lod.profilePoints();
        int stations = lod.stations();
        float length = size.bladeLength();
        // Root chord is 11.5% of blade length, and the tapered steel collar covers the first 7%
        // before the airfoil begins.
        float rootY = hubRadius * 1.22F;
        float rootChord = length * 0.115F;
        float collarTop = rootY + length * 0.070F;

        ps.pushPose();
        ps.translate(0.0, rootY, 0.0);
        ps.mulPose(Axis.XP.rotationDegrees(-90.0F));
        SawmillGeometry.coneZ(ps, vc, steel, light, 0xB6BCC3, 0.0F, 0.0F, 0.0F,
                collarTop - rootY, rootChord * 0.46F, rootChord * 0.38F, Math.max(8, lod.towerSegments()));
        ps.popPose();

        float[][] previous = null;
        // Builds stations + 1 rings from collarTop out to rootY + length. Chord shrinks to 28% and
        // the thickness factor drops from 0.34 to 0.12. For length 10, chord goes from 1.15 to
        // 0.322. The first ring is closed with a cap facing −Y; each later ring is lofted to the
        // previous one with span fractions (i−1)/stations and t. The last ring gets a tip cap
        // facing +Y.
        for (int i = 0; i <= stations; i++) {
            float t = (float) i / stations;
            float y = collarTop + (length - (collarTop - rootY)) * t;
            float chord = rootChord * (1.0F - 0.72F * t);
            float thickness = 0.34F - 0.22F * t;
            float twist = ROOT_TWIST_DEGREES * (1.0F - t) * (1.0F - t);
            float[][] ring = profileRing(points, y, chord, thickness, twist);
            if (previous != null) {
                SawmillGeometry.loft(ps, vc, blade, light, TINT_BLADE, previous, ring,
                        (float) (i - 1) / stations, t);
            } else {
                SawmillGeometry.capRing(ps, vc, blade, light, TINT_BLADE, ring, 0.0F, -1.0F, 0.0F, false);
            }
            previous = ring;
        }
        if (previous != null) {
            SawmillGeometry.capRing(ps, vc, blade, light, TINT_BLADE, previous, 0.0F, 1.0F, 0.0F, true);
        }
    }

    private float[][] profileRing(int points, float y, float chord, float thickness, float twistDegrees) {
        // At least 3 points per surface. Cosine spacing runs from the trailing edge (x = 1) to the
        // leading edge (x = 0) and packs points near both edges; with 10 points, half is 5 and the
        // middle point lands at x = 0.5.
        int half = Math.max(3, points / 2);
        float[][] ring = new float[half * 2][3];
        double twist = Math.toRadians(twistDegrees);
        float cos = (float) Math.cos(twist);
        float sin = (float) Math.sin(twist);
        for (int i = 0; i < half; i++) {
            float s = (float) i / (half - 1);
            float x = 1.0F - (float) (0.5D * (1.0D - Math.cos(Math.PI * s)));
            float yt = halfThickness(x, thickness);
            float yc = camberLine(x);
            // Upper-surface points fill the ring forward and lower-surface points fill it backward
            // from the end. The ring therefore runs over the top from trailing to leading edge and
            // back underneath, with each edge point stored twice.
            put(ring, i, y, chord, x, yc + yt, cos, sin);
            put(ring, half * 2 - 1 - i, y, chord, x, yc - yt, cos, sin);
        }
        return ring;
    }

    private void put(float[][] ring, int index, float y, float chord, float x, float z, float cos, float sin) {
        // Measuring from the quarter chord makes the twist pivot about the 25% chord point. The
        // rotation acts in the XZ plane, while y stays fixed for the whole ring.
        float px = (x - 0.25F) * chord;
        float pz = z * chord;
        ring[index][0] = px * cos + pz * sin;
        ring[index][1] = y;
        ring[index][2] = -px * sin + pz * cos;
    }

    private float halfThickness(float x, float thickness) {
        // Clamping keeps sqrt away from negative input. This is the NACA four-digit thickness
        // polynomial, which leaves a finite trailing edge: at x = 1 the bracket is 0.0021, so a
        // 0.34 factor gives about 0.0036 of chord.
        float cx = Math.max(0.0F, Math.min(1.0F, x));
        return 5.0F * thickness * (float) (0.2969 * Math.sqrt(cx) - 0.1260 * cx
                - 0.3516 * cx * cx + 0.2843 * cx * cx * cx - 0.1015 * cx * cx * cx * cx);
    }

    private float camberLine(float x) {
        float p = CAMBER_POSITION;
        // Two parabolas meet at CAMBER_POSITION with equal height; both give zero at x = 0 and at
        // x = 1.
        if (x < p) return CAMBER / (p * p) * (2.0F * p * x - x * x);
        float q = 1.0F - p;
        return CAMBER / (q * q) * (1.0F - 2.0F * p + 2.0F * p * x - x * x);
    }

    @Override
    public AABB getRenderBoundingBox(WindTurbineBlockEntity be) {
        WindTurbineBlockEntity.Size size = be.getSize();
        // Inflating by bladeLength + 1 covers the rotor sideways and below; the upward extension
        // adds hub height so the top of the rotor disc stays inside the culling box.
        return new AABB(be.getBlockPos())
                .inflate(size.bladeLength() + 1.0)
                .expandTowards(0.0, size.hubHeight() + size.bladeLength(), 0.0);
    }
}
