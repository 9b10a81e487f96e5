package com.fenravan.iv.client.renderer;

import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared parts of the execution-site renderers (gallows, guillotine, hackblock): block textures,
 * timing helpers and textured primitives (boxes, plank decks, beams, capped cylinders, chains,
 * rings, bolts, gears). Coordinates are in block units around the site's centre.
 */
public final class ExecutionSiteRenderUtil {
    public static final ResourceLocation STONE = block("stone");
    public static final ResourceLocation COBBLESTONE = block("cobblestone");
    public static final ResourceLocation DEEPSLATE = block("polished_deepslate");
    public static final ResourceLocation BLACKSTONE = block("polished_blackstone");
    public static final ResourceLocation DARK_OAK = block("dark_oak_planks");
    public static final ResourceLocation SPRUCE = block("spruce_planks");
    public static final ResourceLocation SPRUCE_LOG = block("spruce_log");
    public static final ResourceLocation OAK_LOG = block("oak_log");
    public static final ResourceLocation STRIPPED_OAK_LOG = block("stripped_oak_log");
    public static final ResourceLocation IRON = block("iron_block");
    public static final ResourceLocation CHAIN = block("chain");
    public static final ResourceLocation COPPER = block("copper_block");
    public static final ResourceLocation GOLD = block("gold_block");
    public static final ResourceLocation REDSTONE = block("redstone_block");

    /**
     * Number of sides on the round primitives.
     */
    private static final int SEGMENTS = 10;

    private ExecutionSiteRenderUtil() {}

    private static ResourceLocation block(String name) {
        return ResourceLocation.withDefaultNamespace("block/" + name);
    }

    private static TextureAtlasSprite sprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }

    /** Builds the geometry and draws it at once under the current pose. */
    private static void emit(PoseStack ps, VertexConsumer vc, int light, int overlay, Consumer<CachedMeshRenderer.MeshBuilder> build) {
        // Not cached: the geometry is rebuilt on every call, so each primitive costs a full build
        // per frame. Use gearMesh or CachedMeshRenderer for geometry that repeats.
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        build.accept(mesh.beginBuild());
        mesh.endBuild();
        // No sprite is passed here; the UVs come from the sprite given to the builder.
        mesh.renderEntity(ps, vc, light, overlay);
    }

    // ── Timing ──

    /** Client game time plus the partial tick, for smooth looping animations. */
    public static float time(BlockEntity entity, float partialTick) {
        // The modulo keeps the value small enough that the partial tick survives float precision.
        // Time restarts every 24000 ticks, so loops whose period does not divide 24000 jump there.
        // With no level it is just the partial tick.
        return entity.getLevel() == null ? partialTick : entity.getLevel().getGameTime() % 24000L + partialTick;
    }

    public static boolean isNearCamera(BlockEntity entity, double distance) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Compares squared distances to skip a square root. The distance is in blocks from the
        // block centre.
        return Vec3.atCenterOf(entity.getBlockPos()).distanceToSqr(cam) <= distance * distance;
    }

    /** 0 below 0, 1 above 1, eased in between. */
    public static float smoothStep(float t) {
        float x = Mth.clamp(t, 0.0F, 1.0F);
        // x²(3 − 2x): 0.25 gives 0.15625, 0.5 gives 0.5, 0.75 gives 0.84375.
        return x * x * (3.0F - 2.0F * x);
    }

    /** A triangular pulse: 1 at {@code center}, falling to 0 at {@code halfWidth} either side. */
    public static float pulseAt(float value, float center, float halfWidth) {
        // halfWidth must be positive. For example, center 10, halfWidth 4 and value 12 give 0.5.
        return Math.max(0.0F, 1.0F - Math.abs(value - center) / halfWidth);
    }

    /** Y rotation that turns the north-facing model to the block's facing. */
    public static float rotationFor(Direction facing) {
        // Matches 180 − toYRot used by the other renderers. UP and DOWN fall to 0.
        return switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> -90.0F;
            default -> 0.0F;
        };
    }

    // ── Primitives ──

    public static void box(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float x1, float y1, float z1,
                           float x2, float y2, float z2, int light, int overlay) {
        emit(ps, vc, light, overlay, b -> b.boxSprite(x1, y1, z1, x2, y2, z2, sprite(tex)));
    }

    /** Planks side by side across X with narrow gaps, spanning z1..z2. */
    public static void plankDeck(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float x1, float x2, float y1, float y2,
                                 float z1, float z2, int planks, int light, int overlay) {
        emit(ps, vc, light, overlay, b -> {
            // Example: x 0..1 with 4 planks gives w 0.25 and gap 0.01, so plank 0 spans
            // 0.005–0.245. The gap is capped at 10% of the width so thin planks keep their body.
            // With planks at 0 nothing is drawn.
            float w = (x2 - x1) / planks, gap = Math.min(0.01f, w * 0.1f);
            for (int i = 0; i < planks; i++) {
                // Alternate planks are darkened so the seams read.
                float shade = i % 2 == 0 ? 1.0f : 0.9f;
                b.boxShadedSprite(x1 + i * w + gap / 2, y1, z1, x1 + (i + 1) * w - gap / 2, y2, z2, shade, shade, shade, 1f, sprite(tex));
            }
        });
    }

    public static void cylX(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float x1, float x2, float y, float z, float r, int light, int overlay) {
        emit(ps, vc, light, overlay, b -> b.tubeSprite(x1, y, z, x2, y, z, r, SEGMENTS, sprite(tex)));
    }

    public static void cylY(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float y1, float y2, float x, float z, float r, int light, int overlay) {
        emit(ps, vc, light, overlay, b -> b.tubeSprite(x, y1, z, x, y2, z, r, SEGMENTS, sprite(tex)));
    }

    public static void cylZ(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float z1, float z2, float x, float y, float r, int light, int overlay) {
        emit(ps, vc, light, overlay, b -> b.tubeSprite(x, y, z1, x, y, z2, r, SEGMENTS, sprite(tex)));
    }

    public static void cylXCapped(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float x1, float x2, float y, float z, float r, int light, int overlay) {
        capped(ps, vc, tex, x1, y, z, x2, y, z, r, light, overlay);
    }

    public static void cylYCapped(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float y1, float y2, float x, float z, float r, int light, int overlay) {
        capped(ps, vc, tex, x, y1, z, x, y2, z, r, light, overlay);
    }

    public static void cylZCapped(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float z1, float z2, float x, float y, float r, int light, int overlay) {
        emit(ps, vc, light, overlay, b -> b.cylinderZSprite(z1, z2, x, y, r, SEGMENTS, sprite(tex)));
    }

    /** A capped cylinder between two points, drawn as a Z cylinder turned onto the axis. */
    private static void capped(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float ax, float ay, float az,
                               float bx, float by, float bz, float r, int light, int overlay) {
        float len = (float) Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        ps.pushPose();
        ps.translate(ax, ay, az);
        // The cylinder is built along +Z from 0 to len and turned onto the axis. Only axis-aligned
        // segments come out right, and the first axis that differs picks the turn. YP 90 sends +Z
        // to +X, and XP -90 sends +Z to +Y.
        if (bx != ax) ps.mulPose(Axis.YP.rotationDegrees(bx > ax ? 90.0F : -90.0F));
        else if (by != ay) ps.mulPose(Axis.XP.rotationDegrees(by > ay ? -90.0F : 90.0F));
        else if (bz < az) ps.mulPose(Axis.YP.rotationDegrees(180.0F));
        emit(ps, vc, light, overlay, b -> b.cylinderZSprite(0, len, 0, 0, r, SEGMENTS, sprite(tex)));
        ps.popPose();
    }

    /** A square beam of half-width {@code half} from (x1, y1) to (x2, y2) in the plane z. */
    public static void beamXY(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float x1, float y1, float x2, float y2,
                              float z, float half, int light, int overlay) {
        // A 4-sided tube's corners lie on the radius, and half·√2 is the corner distance of a
        // square of half-width half.
        emit(ps, vc, light, overlay, b -> b.tubeSprite(x1, y1, z, x2, y2, z, half * 1.41421f, 4, sprite(tex)));
    }

    /** A square beam from (y1, z1) to (y2, z2) in the plane x. */
    public static void beamYZ(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float x, float y1, float z1, float y2,
                              float z2, float half, int light, int overlay) {
        emit(ps, vc, light, overlay, b -> b.tubeSprite(x, y1, z1, x, y2, z2, half * 1.41421f, 4, sprite(tex)));
    }

    /** A thin rod from (x1, y1) to (x2, y2) in the plane z, e.g. a trigger linkage. */
    public static void linkageXY(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float x1, float y1, float x2, float y2,
                                 float z, float r, int light, int overlay) {
        emit(ps, vc, light, overlay, b -> b.tubeSprite(x1, y1, z, x2, y2, z, r, 6, sprite(tex)));
    }

    public static void triangularPrismXY(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float x1, float y1, float x2, float y2,
                                         float x3, float y3, float zFront, float zBack, int light, int overlay) {
        emit(ps, vc, light, overlay, b -> {
            TextureAtlasSprite s = sprite(tex);
            // The back triangle lists its vertices in reverse order so it faces +Z, opposite the
            // front.
            b.triangleSprite(x1, y1, zFront, x2, y2, zFront, x3, y3, zFront, 0, 0, -1, 1, 1, 1, 1, s);
            b.triangleSprite(x1, y1, zBack, x3, y3, zBack, x2, y2, zBack, 0, 0, 1, 1, 1, 1, 1, s);
            float[][] e = {{x1, y1, x2, y2}, {x2, y2, x3, y3}, {x3, y3, x1, y1}};
            for (float[] p : e) {
                // Side normals point outward only when the three points run clockwise in XY. Two
                // equal points give a zero-length edge and a NaN normal.
                float nx = p[3] - p[1], ny = p[0] - p[2], nl = (float) Math.sqrt(nx * nx + ny * ny);
                b.quadSprite(p[0], p[1], zFront, p[0], p[1], zBack, p[2], p[3], zBack, p[2], p[3], zFront,
                        -nx / nl, -ny / nl, 0, 1, 1, 1, 1, s);
            }
        });
    }

    /** An oval ring in the XY plane around (x, y, z): radii rx, ry, wire radius t. */
    public static void ringVertical(PoseStack ps, VertexConsumer vc, ResourceLocation tex, float x, float y, float z,
                                    float rx, float ry, float t, int segments, int light, int overlay) {
        emit(ps, vc, light, overlay, b -> {
            for (int i = 0; i < segments; i++) {
                // Each arc between neighbouring angles is one short 5-sided tube. Zero segments
                // draws nothing.
                double a1 = Math.PI * 2 * i / segments, a2 = Math.PI * 2 * (i + 1) / segments;
                b.tubeSprite(x + rx * (float) Math.cos(a1), y + ry * (float) Math.sin(a1), z,
                        x + rx * (float) Math.cos(a2), y + ry * (float) Math.sin(a2), z, t, 5, sprite(tex));
            }
        });
    }

    /** Chain links hanging from y1 to y2 at (x, z), alternating in orientation, swaying with phase. */
    public static void chainLinksY(PoseStack ps, VertexConsumer vc, float y1, float y2, float x, float z, float link,
                                   float phase, int light, int overlay) {
        // One link per three link-radii of span, at least one. Example: y 0..1.2 with link 0.1
        // gives 4 links centred at 0.15, 0.45, 0.75 and 1.05.
        int count = Math.max(1, (int) (Math.abs(y2 - y1) / (link * 3.0F)));
        for (int i = 0; i < count; i++) {
            float cy = y1 + (y2 - y1) * (i + 0.5F) / count;
            // Sway is along X only, up to 0.3·link. The 0.7 rad per-link offset makes the chain
            // ripple instead of swinging stiffly.
            float sway = Mth.sin(phase + i * 0.7F) * link * 0.3F;
            ps.pushPose();
            ps.translate(x + sway, cy, z);
            // Every other link is turned a quarter turn so neighbours look interlocked.
            if (i % 2 == 1) ps.mulPose(Axis.YP.rotationDegrees(90.0F));
            ringVertical(ps, vc, CHAIN, 0, 0, 0, link, link * 1.5F, link * 0.35F, 6, light, overlay);
            ps.popPose();
        }
    }

    /** Chain links along X from x1 to x2 at (y, z), creeping with phase as if the chain runs. */
    public static void chainLinksX(PoseStack ps, VertexConsumer vc, float x1, float x2, float y, float z, float link,
                                   float phase, int light, int overlay) {
        float step = link * 3.0F;
        int count = Math.max(1, (int) (Math.abs(x2 - x1) / step));
        // Moves the links by up to one step as phase advances. Example: link 0.1 (step 0.3) and
        // phase 2.5 give offset 0.15. A negative phase gives a negative remainder and shifts links
        // before x1.
        float offset = (phase % 1.0F) * step;
        for (int i = 0; i < count; i++) {
            // Links pushed past x2 are clamped onto x2. This assumes x1 < x2.
            float cx = Math.min(x2, x1 + offset + i * step);
            ps.pushPose();
            ps.translate(cx, y, z);
            // The ring's long radius lies along Y; this turn lays it along X.
            ps.mulPose(Axis.ZP.rotationDegrees(90.0F));
            if (i % 2 == 1) ps.mulPose(Axis.YP.rotationDegrees(90.0F));
            ringVertical(ps, vc, CHAIN, 0, 0, 0, link, link * 1.5F, link * 0.35F, 6, light, overlay);
            ps.popPose();
        }
    }

    /** A hexagonal bolt head on a front (-Z) face. */
    public static void boltOnFront(PoseStack ps, VertexConsumer vc, float x, float y, float z, int light, int overlay) {
        // Six sides make the hexagon. The 0.012-thick head sits in front of the face, between z −
        // 0.012 and z.
        emit(ps, vc, light, overlay, b -> b.cylinderZSprite(z - 0.012f, z, x, y, 0.018f, 6, sprite(IRON)));
    }

    /** A hexagonal bolt head on a top face. */
    public static void boltOnTop(PoseStack ps, VertexConsumer vc, float x, float y, float z, int light, int overlay) {
        emit(ps, vc, light, overlay, b -> b.tubeSprite(x, y, z, x, y + 0.012f, z, 0.018f, 6, sprite(IRON)));
    }

    /** A gear in the XY plane: disc of the body texture with teeth of the tooth texture and a hub. */
    public static CachedMeshRenderer.PrecomputedMesh gearMesh(ResourceLocation bodyTex, ResourceLocation toothTex, float radius,
                                                              float thickness, float toothLength, int teeth) {
        // The returned mesh is not cached. Build it once and reuse it with gearWheelZ instead of
        // building it every frame.
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();
        TextureAtlasSprite body = sprite(bodyTex), tooth = sprite(toothTex);
        float h = thickness / 2;
        // The disc gets at least 8 sides, and one per tooth beyond that.
        b.cylinderZSprite(-h, h, 0, 0, radius, Math.max(8, teeth), body);
        // The hub is 1.6× the disc thickness so it stands out of both faces.
        b.cylinderZSprite(-h * 1.6f, h * 1.6f, 0, 0, radius * 0.25f, 8, tooth);
        for (int i = 0; i < teeth; i++) {
            double a = Math.PI * 2 * i / teeth;
            float c = (float) Math.cos(a), s = (float) Math.sin(a);
            // Teeth start at 95% of the radius so they overlap the rim with no visible gap.
            b.tubeSprite(c * radius * 0.95f, s * radius * 0.95f, 0, c * (radius + toothLength), s * (radius + toothLength), 0,
                    thickness * 0.7f, 4, tooth);
        }
        mesh.endBuild();
        return mesh;
    }

    /** Draws a gear mesh at (x, y, z), turned by {@code angle} degrees about Z. */
    public static void gearWheelZ(PoseStack ps, VertexConsumer vc, CachedMeshRenderer.PrecomputedMesh gear, float x, float y, float z,
                                  float angle, int light, int overlay) {
        ps.pushPose();
        ps.translate(x, y, z);
        ps.mulPose(Axis.ZP.rotationDegrees(angle));
        gear.renderEntity(ps, vc, light, overlay);
        ps.popPose();
    }
}
