/*
 * Turns a cable blockstate into tube quads for rendering. getQuads packs the state's six
 * connection booleans into a bitmask. build then asks CableGeometry for that mask's strands and
 * extrudes each one into a ring of side quads, with optional flat caps. The finished immutable
 * list is cached by mask, so later calls for the same connections reuse it. The sprite and shade
 * flag are fixed at construction and shared by every quad.
 */
package com.fenravan.iv.client.model;

import com.fenravan.iv.world.level.block.ElectricalCableBlock;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.model.IDynamicBakedModel;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the cable's tube geometry from the blockstate's connection properties, caching the
 * quads per connection mask.
 */
@SuppressWarnings("deprecation")
public class CableBakedModel implements IDynamicBakedModel {
    private final TextureAtlasSprite sprite;
    private final boolean shade;
    /**
     * Keyed by the six-bit connection mask, so keys fall in 0..63; a null state shares key 0 with
     * an unconnected cable.
     */
    private final Map<Integer, List<BakedQuad>> cache = new ConcurrentHashMap<>();

    public CableBakedModel(TextureAtlasSprite sprite, boolean shade) {
        this.sprite = sprite;
        this.shade = shade;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData data, @Nullable RenderType renderType) {
        // All geometry is returned as unculled quads, so neighbouring blocks never hide any cable
        // face.
        if (side != null) {
            return List.of();
        }
        // computeIfAbsent on the concurrent map lets render threads share one cached list per
        // mask.
        return cache.computeIfAbsent(maskOf(state), this::build);
    }

    private int maskOf(@Nullable BlockState state) {
        // With no state there are no connections to read, so the isolated short segment that
        // CableGeometry builds for mask 0 is used.
        if (state == null) {
            return 0;
        }
        int mask = 0;
        for (Direction dir : Direction.values()) {
            if (hasConnection(state, dir)) {
                // For example, NORTH (data value 2) sets bit 4 and UP (value 1) sets bit 2, so a
                // north-and-up cable has mask 6.
                mask |= CableGeometry.bit(dir);
            }
        }
        return mask;
    }

    private boolean hasConnection(BlockState state, Direction dir) {
        BooleanProperty property = switch (dir) {
            case NORTH -> ElectricalCableBlock.NORTH;
            case SOUTH -> ElectricalCableBlock.SOUTH;
            case EAST -> ElectricalCableBlock.EAST;
            case WEST -> ElectricalCableBlock.WEST;
            case UP -> ElectricalCableBlock.UP;
            case DOWN -> ElectricalCableBlock.DOWN;
        };
        // A state without the property counts as unconnected rather than making getValue fail.
        return state.hasProperty((Property<?>) property) && state.getValue(property);
    }

    private List<BakedQuad> build(int mask) {
        List<BakedQuad> quads = new ArrayList<>();
        for (CableGeometry.Strand strand : CableGeometry.strands(mask)) {
            extrude(strand, quads);
        }
        // The copy is immutable, so one cached list can be handed to many callers.
        return List.copyOf(quads);
    }

    private void extrude(CableGeometry.Strand strand, List<BakedQuad> out) {
        List<float[]> points = strand.points();
        // A strand needs at least two points to form a segment.
        if (points.size() < 2) {
            return;
        }
        int rings = points.size();
        // ring[i][k] is corner k of the hexagonal cross-section around point i.
        float[][][] ring = new float[rings][CableGeometry.SIDES][3];
        float[] runningLength = new float[rings];
        for (int i = 0; i < rings; i++) {
            float[] point = points.get(i);
            // The tangent comes from the point's neighbours, so interior rings tilt halfway
            // between adjacent segments and bends join without gaps.
            float[] frame = CableGeometry.frame(CableGeometry.tangentAt(points, i));
            for (int k = 0; k < CableGeometry.SIDES; k++) {
                double angle = Math.PI * 2.0 * k / CableGeometry.SIDES;
                float c = (float) Math.cos(angle) * strand.radius();
                float s = (float) Math.sin(angle) * strand.radius();
                // Corner k sits at point + radius·(cos θ·first axis + sin θ·second axis); with six
                // sides, k=1 is θ = 60°.
                ring[i][k][0] = point[0] + frame[0] * c + frame[3] * s;
                ring[i][k][1] = point[1] + frame[1] * c + frame[4] * s;
                ring[i][k][2] = point[2] + frame[2] * c + frame[5] * s;
            }
            if (i > 0) {
                float[] prev = points.get(i - 1);
                float dx = point[0] - prev[0];
                float dy = point[1] - prev[1];
                float dz = point[2] - prev[2];
                // Cumulative arc length lets the texture v coordinate run evenly along curved
                // strands.
                runningLength[i] = runningLength[i - 1] + (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
        }
        float total = runningLength[rings - 1];
        // A zero-length strand would divide by zero when v is normalised.
        if (total < 1.0e-5f) {
            return;
        }
        for (int i = 0; i < rings - 1; i++) {
            // For example, a straight two-point strand gives v0=0 and v1=1, so the texture spans
            // it once.
            float v0 = runningLength[i] / total;
            float v1 = runningLength[i + 1] / total;
            for (int k = 0; k < CableGeometry.SIDES; k++) {
                // Side 5 wraps to corner 0 to close the tube.
                int n = (k + 1) % CableGeometry.SIDES;
                float u0 = k / (float) CableGeometry.SIDES;
                float u1 = (k + 1) / (float) CableGeometry.SIDES;
                // The segment's start point lies on the axis, so it serves as the inside reference
                // that turns each side face outward.
                out.add(quad(ring[i][k], ring[i][n], ring[i + 1][n], ring[i + 1][k], u0, v0, u1, v1, points.get(i)));
            }
        }
        if (strand.capStart()) {
            // The neighbouring axis point is inside the tube, so the cap is wound to face away
            // from it.
            cap(ring[0], points.get(1), out);
        }
        if (strand.capEnd()) {
            cap(ring[rings - 1], points.get(rings - 2), out);
        }
    }

    private void cap(float[][] ring, float[] inner, List<BakedQuad> out) {
        // Two quads, corners 0-3 and 3,4,5,0, cover the hexagon; this needs SIDES to be 6. The cap
        // samples the middle 0.2-0.8 of the texture.
        out.add(quad(ring[0], ring[1], ring[2], ring[3], 0.2f, 0.2f, 0.8f, 0.8f, inner));
        out.add(quad(ring[3], ring[4], ring[5], ring[0], 0.2f, 0.2f, 0.8f, 0.8f, inner));
    }

    private BakedQuad quad(float[] a, float[] b, float[] c, float[] d, float u0, float v0, float u1, float v1, float[] inside) {
        float[] normal = normalOf(a, b, c);
        // This is the vector from the inside point to the face centre; a negative dot product with
        // the normal means the face points inward.
        float cx = (a[0] + b[0] + c[0] + d[0]) * 0.25f - inside[0];
        float cy = (a[1] + b[1] + c[1] + d[1]) * 0.25f - inside[1];
        float cz = (a[2] + b[2] + c[2] + d[2]) * 0.25f - inside[2];
        // Flip the winding when the face points back towards the inside point.
        if (normal[0] * cx + normal[1] * cy + normal[2] * cz < 0.0f) {
            // Swapping b and d reverses the corner order to a,d,c,b, which flips the normal.
            float[] swap = b;
            b = d;
            d = swap;
            normal = normalOf(a, b, c);
        }
        QuadBakingVertexConsumer baker = new QuadBakingVertexConsumer();
        baker.setSprite(sprite);
        baker.setShade(shade);
        baker.setTintIndex(-1);
        // The nearest axis direction is what block lighting uses for this face.
        baker.setDirection(Direction.getNearest(normal[0], normal[1], normal[2]));
        vertex(baker, a, u0, v1, normal);
        vertex(baker, b, u1, v1, normal);
        vertex(baker, c, u1, v0, normal);
        vertex(baker, d, u0, v0, normal);
        return baker.bakeQuad();
    }

    private float[] normalOf(float[] a, float[] b, float[] c) {
        // Cross product (b−a)×(c−a), which follows the corner winding.
        float nx = (b[1] - a[1]) * (c[2] - a[2]) - (b[2] - a[2]) * (c[1] - a[1]);
        float ny = (b[2] - a[2]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[2] - a[2]);
        float nz = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate faces keep their near-zero normal rather than dividing by almost nothing.
        if (len > 1.0e-6f) {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        return new float[] {nx, ny, nz};
    }

    private void vertex(VertexConsumer baker, float[] p, float u, float v, float[] normal) {
        baker.addVertex(p[0], p[1], p[2])
                .setColor(255, 255, 255, 255)
                .setUv(sprite.getU0() + (sprite.getU1() - sprite.getU0()) * u,
                        sprite.getV0() + (sprite.getV1() - sprite.getV0()) * v)
                .setUv2(0, 0)
                .setNormal(normal[0], normal[1], normal[2]);
    }

    @Override public boolean useAmbientOcclusion() { return true; }
    @Override public boolean isGui3d() { return true; }
    @Override public boolean usesBlockLight() { return true; }
    @Override public boolean isCustomRenderer() { return false; }
    @Override public TextureAtlasSprite getParticleIcon() { return sprite; }
    @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    @Override public ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
}
