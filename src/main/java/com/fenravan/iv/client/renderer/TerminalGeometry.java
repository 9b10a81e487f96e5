package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.energy.CabinetTerminals;
import com.fenravan.iv.world.level.block.ElectricalCableBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;

import org.joml.Matrix4f;

/** Geometry for the cabinet's energy-terminal housings. Positions are given as `across`
 * coordinates, which are mirrored to x = 1 - across before being passed to SawmillGeometry. */
public final class TerminalGeometry {
    private TerminalGeometry() {}

    private static final ResourceLocation STEEL = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation DARK = ResourceLocation.withDefaultNamespace("block/polished_deepslate");
    private static final ResourceLocation PLATE = ResourceLocation.withDefaultNamespace("block/smooth_stone");

    private static final int TINT_INPUT = 5941734;
    private static final int TINT_OUTPUT = 15246138;
    private static final int TINT_DEAD = 2369581;

    /** One terminal: a riveted housing, a gland at the outer edge, and a status lamp.
     * `outward` is -1 for the left terminal, +1 for the right one. */
    public static void terminal(PoseStack ps, VertexConsumer vc, int light, float across, float outward, float frontZ,
                                boolean connected, boolean input) {
        // Housing spans across ± 0.16 and rises from 0.04 to 0.26; with across 0.21 that covers
        // 0.05 to 0.37 before mirroring.
        float half = 0.16F;
        float y0 = 0.04F;
        float y1 = 0.26F;
        float a0 = across - half;
        float a1 = across + half;

        // Housing body.
        box(ps, vc, SpriteCache.get(DARK), light, 3817542, a0, y0, frontZ - 0.055F, a1, y1, frontZ + 0.02F);
        // Faceplate.
        box(ps, vc, SpriteCache.get(PLATE), light, 9344412, a0 + 0.022F, y0 + 0.022F, frontZ - 0.068F,
                a1 - 0.022F, y1 - 0.022F, frontZ - 0.052F);
        // Corner rivets.
        for (float ra : new float[]{a0 + 0.045F, a1 - 0.045F}) {
            for (float ry : new float[]{y0 + 0.042F, y1 - 0.042F}) {
                box(ps, vc, SpriteCache.get(STEEL), light, 0xFFFFFF,
                        ra - 0.012F, ry - 0.012F, frontZ - 0.076F, ra + 0.012F, ry + 0.012F, frontZ - 0.066F);
            }
        }
        // Gland: a short barrel pointing outward, the attach point for the wire.
        float glandA = across + outward * (half + 0.04F);
        ps.pushPose();
        // The pose translate works in mirrored x, so the gland position is flipped here by hand,
        // while box and quad below flip it themselves.
        ps.translate(1 - glandA, 0.09F, frontZ - 0.030F);
        // Turns the Z-axis cylinder so it points along the outward side; the sign follows outward,
        // so only -1 and +1 give a barrel that matches the collar box.
        ps.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(outward > 0 ? -90.0F : 90.0F));
        SawmillGeometry.cylinderZ(ps, vc, SpriteCache.get(STEEL), light, 0xFFFFFF, 0, 0, 0, 0, 0.085F, 8);
        ps.popPose();
        // min and max keep the box's lower corner first whichever way outward points; for glandA
        // 0.41 and outward +1 the span is 0.41 to 0.50.
        box(ps, vc, SpriteCache.get(STEEL), light, 0xFFFFFF,
                Math.min(glandA, glandA + outward * 0.09F), 0.045F, frontZ - 0.075F,
                Math.max(glandA, glandA + outward * 0.09F), 0.135F, frontZ + 0.015F);
        // Status lamp: full-bright and colored when a cable is attached, dead otherwise.
        float lampA = across;
        float lampY = y1 - 0.055F;
        // 0xF000F0 is full packed light, so a connected lamp ignores world light; a dead lamp uses
        // the passed light.
        quad(ps, vc, SpriteCache.get(DARK), connected ? 0xF000F0 : light,
                connected ? (input ? TINT_INPUT : TINT_OUTPUT) : TINT_DEAD,
                lampA - 0.035F, lampY - 0.022F, lampA + 0.035F, lampY + 0.022F, frontZ - 0.078F);
    }

    /** Draw both terminal housings for the cabinet whose master is `master`. */
    public static void both(PoseStack ps, VertexConsumer vc, BlockGetter level, BlockPos master, int light,
                            float width, float frontZ) {
        // Returns without drawing anything when the cabinet has no terminal data.
        CabinetTerminals.Terminals t = CabinetTerminals.of(level, master);
        if (t == null) return;
        terminal(ps, vc, light, 0.21F, -1, frontZ, isCable(level, t.input()), true);
        // The right terminal mirrors the left one's 0.21 inset from the far edge, so width must be
        // in the same across units.
        terminal(ps, vc, light, width - 0.21F, 1, frontZ, isCable(level, t.output()), false);
    }

    /**
     * Counts a terminal as connected only when the block at that position is an
     * ElectricalCableBlock, whatever its state.
     */
    private static boolean isCable(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof ElectricalCableBlock;
    }

    /** Box in across-coordinates, mirrored to x = 1 - across. */
    private static void box(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, int light, int tint,
                            float a0, float y0, float z0, float a1, float y1, float z1) {
        // Mirroring swaps the ends, so a1 becomes the low x bound and a0 the high one; callers
        // must pass a0 <= a1.
        SawmillGeometry.box(ps, vc, s, light, tint, 1 - a1, y0, z0, 1 - a0, y1, z1);
    }

    private static void quad(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, int light, int tint,
                             float a0, float y0, float a1, float y1, float z) {
        Matrix4f m = ps.last().pose();
        // UVs 0.1 to 0.9 keep the lamp off the sprite's edges, and the normal points toward -Z,
        // the front face.
        SawmillGeometry.quad(vc, m, s, light, tint, 1 - a1, y0, z, 1 - a0, y0, z, 1 - a0, y1, z, 1 - a1, y1, z,
                0.1F, 0.1F, 0.9F, 0.9F, 0, 0, -1);
    }
}
