/*
 * Builds a large, fixed refinery model for the oil refinery block entity and draws it relative to
 * that block, turned to match the block's facing. The model has five vertical columns, five
 * horizontal drums, pipework, valves, a lattice tower and site fittings, all made from
 * VehicleGeometryHelper boxes, cylinders and hand-built quads. Apart from facing, the geometry
 * does not depend on the block entity. ensureCacheBuilt therefore records it once into a
 * CachedMeshRenderer.VertexCapture and keeps the mesh in a static field that every renderer
 * instance shares. Each render call positions the block centre, rotates and replays that mesh. The
 * part builders all read the shared V_VESSELS, H_VESSELS and layout constants, so moving a vessel
 * there also moves its pipes, valves, ladders and supports.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.OilRefineryBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * All model coordinates are relative to the block's own cell. After render's half-block shift, x
 * 0, z 0 is the block centre and y 0 its floor. The layout runs mostly toward -X: the foundation
 * spans x -13 to 2. The facing rotation decides which world direction that stretch points.
 */
public class OilRefineryRenderer implements BlockEntityRenderer<OilRefineryBlockEntity> {

    /**
     * Foundation slab footprint: it starts at x -13 and runs FOUND_W (15) toward +X, ending at x
     * 2, and spans z -4 to 4. FOUND_H (0.25) is also the ground level that vessels, posts, pads
     * and ladders start from throughout the file.
     */
    private static final float FOUND_X = -13f;
    private static final float FOUND_W = 15f;
    private static final float FOUND_Z_HALF = 4f;
    private static final float FOUND_H = 0.25f;

    /**
     * One row per vertical column: {x, z, radius, body height}. All five rows sit on z -1.5, 2.2
     * apart in x. Many builders read row 0's z as the line of the upper header, so changing that
     * one value moves the header, its flanges, valves, arrows and labels.
     */
    private static final float[][] V_VESSELS = {
        {-11f, -1.5f, 0.50f, 7.5f},
        {-8.8f, -1.5f, 0.46f, 7.0f},
        {-6.6f, -1.5f, 0.42f, 6.5f},
        {-4.4f, -1.5f, 0.38f, 6.0f},
        {-2.2f, -1.5f, 0.50f, 7.5f},
    };

    /**
     * One row per horizontal drum: {x, z, centre height y, radius, length along z}. Each row
     * shares its x with a column and sits on the +Z side at z 2.0. With y 1.3 and radius 0.35,
     * every drum's underside is at 0.95. Row 0's z also places the ground-level header.
     */
    private static final float[][] H_VESSELS = {
        {-11f, 2.0f, 1.3f, 0.35f, 2.0f},
        {-8.8f, 2.0f, 1.3f, 0.35f, 2.0f},
        {-6.6f, 2.0f, 1.3f, 0.35f, 2.0f},
        {-4.4f, 2.0f, 1.3f, 0.35f, 2.0f},
        {-2.2f, 2.0f, 1.3f, 0.35f, 2.0f},
    };

    /**
     * Skirt under each column: 0.6 tall and 0.08 wider in radius than the shell. The body base is
     * therefore FOUND_H + SKIRT_H = 0.85 for every column, a sum that several methods recompute
     * for themselves.
     */
    private static final float SKIRT_H = 0.6f;
    private static final float SKIRT_EXTRA_R = 0.08f;

    /**
     * PIPE_R is the radius of branch pipes. PIPE_R_LARGE is used for the upper and lower headers
     * and the ground manifold main line.
     */
    private static final float PIPE_R = 0.06f;
    private static final float PIPE_R_LARGE = 0.09f;
    /**
     * The upper header runs at y 6.0 along row 0's z, and the lower header at y 2.5 along z 0.
     * Both headers, the ground manifold and the pipe rack span x -12 to -1.2, a length of 10.8.
     */
    private static final float UPPER_HEADER_Y = 6.0f;
    private static final float LOWER_HEADER_Y = 2.5f;
    private static final float HEADER_X_START = -12f;
    private static final float HEADER_X_END = -1.2f;

    /**
     * Lattice tower centred at x 0.5, z 0. It rises 11 above FOUND_H and tapers linearly from a
     * half-width of 0.7 at its base to 0.3 at its top.
     */
    private static final float TOWER_X = 0.5f;
    private static final float TOWER_Z = 0.0f;
    private static final float TOWER_H = 11.0f;
    private static final float TOWER_BASE_HALF = 0.7f;
    private static final float TOWER_TOP_HALF = 0.3f;

    /**
     * Side counts for round parts: 12 for ordinary cylinders, 16 for column shells and top domes,
     * and 8 for small fittings. CYL_COARSE - 2 (6 sides) is used for the thinnest rods and gauges.
     */
    private static final int CYL = 12;
    private static final int CYL_FINE = 16;
    private static final int CYL_COARSE = 8;

    /**
     * Shared by every refinery and every renderer instance. It is null until the first render
     * builds it, and again after clearCache. render calls ensureCacheBuilt first so that the field
     * is set before it is replayed.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedStatic;

    public OilRefineryRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Dropping the mesh makes the next render rebuild it. The sprites are fetched again through
     * getSprite at that point. Nothing else in this class resets the field.
     */
    public static void clearCache() {
        cachedStatic = null;
    }

    /**
     * Resolves a path in the minecraft namespace through SpriteCache. It is reached only while the
     * mesh is being built, so no lookups happen per frame.
     */
    private TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    /**
     * Uses the entity cutout, no-cull render type on the block atlas, so faces show from both
     * sides whatever their winding.
     */
    @Override
    public void render(OilRefineryBlockEntity be, float pt, PoseStack ps, MultiBufferSource buf, int light, int overlay) {
        // Null or removed block entities are skipped before any mesh work is done.
        if (be == null || be.isRemoved()) return;
        // This must come before the replay below. The first call builds cachedStatic; later calls
        // return at once.
        ensureCacheBuilt();

        Direction facing = be.getFacing();
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // The push and pop pair keeps the centre shift and rotation local to this block, leaving
        // the caller's PoseStack as it was.
        ps.pushPose();
        // Moves the origin to the block's horizontal centre, so the Y rotation turns the model
        // about the block's middle rather than its corner. y stays at the block floor.
        ps.translate(0.5, 0, 0.5);
        // SOUTH keeps the model as built, with the foundation stretching toward -X. EAST (90) and
        // WEST (-90) turn it a quarter each way, and NORTH turns it half round. UP and DOWN fall
        // to 0, the same as SOUTH.
        float facingRot = switch (facing) {
            case NORTH -> 180f;
            case SOUTH -> 0f;
            case WEST -> -90f;
            case EAST -> 90f;
            default -> 0f;
        };
        ps.mulPose(Axis.YP.rotationDegrees(facingRot));

        // Replays the captured mesh through the rotated pose with this frame's packed light and no
        // overlay. The builders were given light 0 when the mesh was captured.
        cachedStatic.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    /**
     * Sprites are fetched once here and passed down, so each builder receives only the ones it
     * uses. Every builder pops each pose it pushes, so the call order changes only the order of
     * the vertices, not the shape.
     */
    private void ensureCacheBuilt() {
        // This early exit means the build runs once per cache lifetime.
        if (cachedStatic != null) return;

        TextureAtlasSprite iron = getSprite("block/iron_block");
        TextureAtlasSprite gray = getSprite("block/gray_concrete");
        TextureAtlasSprite dark = getSprite("block/polished_deepslate");
        TextureAtlasSprite yellow = getSprite("block/yellow_concrete");
        TextureAtlasSprite blue = getSprite("block/blue_concrete");
        TextureAtlasSprite concrete = getSprite("block/light_gray_concrete");
        TextureAtlasSprite copper = getSprite("block/copper_block");
        TextureAtlasSprite green = getSprite("block/green_concrete");
        TextureAtlasSprite red = getSprite("block/red_concrete");
        TextureAtlasSprite black = getSprite("block/black_concrete");
        TextureAtlasSprite gravel = getSprite("block/gravel");
        TextureAtlasSprite stone = getSprite("block/stone");

        // A fresh identity stack is used so that the captured vertices carry neither the caller's
        // block position nor its facing, which are applied at replay.
        PoseStack ps = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // Light 0 is passed to every builder. render supplies the frame's light when it replays
        // the mesh.
        renderFoundation(ps, cap, 0, concrete, stone, iron, gravel);
        renderGroundDetails(ps, cap, 0, gravel, stone, black, copper);
        renderVerticalVessels(ps, cap, 0, iron, gray, dark);
        renderVerticalVesselDetails(ps, cap, 0, iron, dark, copper, blue);
        renderVesselNozzles(ps, cap, 0, iron, dark);
        renderVesselLadders(ps, cap, 0, iron, dark);
        renderVesselPlatforms(ps, cap, 0, iron, dark, copper);
        renderHorizontalVessels(ps, cap, 0, iron, gray, dark);
        renderHorizontalVesselDetails(ps, cap, 0, iron, dark, copper);
        renderSaddleSupports(ps, cap, 0, gray, iron);
        renderMainHeaders(ps, cap, 0, yellow, iron);
        renderBranchPipes(ps, cap, 0, yellow, iron);
        renderPipeFittings(ps, cap, 0, yellow, iron, dark);
        renderGroundManifold(ps, cap, 0, yellow, iron);
        renderPipeSupports(ps, cap, 0, gray, iron);
        renderValveAssemblies(ps, cap, 0, blue, yellow, iron);
        renderLatticeTowerLegs(ps, cap, 0, gray, iron);
        renderLatticeTowerBracing(ps, cap, 0, iron, gray);
        renderLatticeTowerTopEquipment(ps, cap, 0, iron, dark, red, copper);
        renderEquipmentCabinets(ps, cap, 0, green, iron, dark);
        renderIdentificationPlates(ps, cap, 0, blue, iron);
        renderGroundingConnections(ps, cap, 0, copper, iron);
        renderWarningSignsAndLabels(ps, cap, 0, yellow, red, black);

        // The mesh is stored only after every builder has finished. If a builder throws, the field
        // stays null and the next render tries again.
        cachedStatic = cap.buildMesh();
    }

    /**
     * Emits a hemisphere above the current origin as 4 latitude bands, from the equator (lat 0) to
     * the pole (lat π/2). Each band is split into `segments` quads around Y. For radius 0.5, band
     * 0 runs from ring radius 0.5 at y 0 to about 0.462 at y 0.191.
     */
    private void renderDomeY(PoseStack ps, VertexConsumer vc, int light, float radius, int segments, TextureAtlasSprite sprite) {
        Matrix4f m = ps.last().pose();
        int bands = 4;
        for (int b = 0; b < bands; b++) {
            float lat0 = (float)(b * Math.PI / 2.0 / bands);
            float lat1 = (float)((b + 1) * Math.PI / 2.0 / bands);
            float r0 = radius * (float)Math.cos(lat0);
            float y0 = radius * (float)Math.sin(lat0);
            float r1 = radius * (float)Math.cos(lat1);
            float y1 = radius * (float)Math.sin(lat1);
            for (int i = 0; i < segments; i++) {
                float a0 = (float)(2.0 * Math.PI * i / segments);
                float a1 = (float)(2.0 * Math.PI * (i + 1) / segments);
                float x00 = r0 * (float)Math.cos(a0), z00 = r0 * (float)Math.sin(a0);
                float x01 = r0 * (float)Math.cos(a1), z01 = r0 * (float)Math.sin(a1);
                float x10 = r1 * (float)Math.cos(a0), z10 = r1 * (float)Math.sin(a0);
                float x11 = r1 * (float)Math.cos(a1), z11 = r1 * (float)Math.sin(a1);
                // The normal is the normalised average of the four corners' offsets from the dome
                // centre, which approximates the outward normal of that patch. In the top band,
                // the upper ring shrinks to radius 0 at the pole, so those quads narrow to
                // triangles.
                float nx = (x00 + x01 + x10 + x11) / 4f;
                float ny = (y0 + y1) / 2f;
                float nz = (z00 + z01 + z10 + z11) / 4f;
                float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
                // Guards the division. The averaged vector is zero only when radius is 0, and
                // dividing would then give NaN normals.
                if (len > 0) {
                    nx /= len;
                    ny /= len;
                    nz /= len;
                }
                // The corners are walked as a loop: the lower ring from a0 to a1, then the upper
                // ring from a1 back to a0.
                VehicleGeometryHelper.addQuad(vc, m, x00, y0, z00, x01, y0, z01, x11, y1, z11, x10, y1, z10, sprite, light, nx, ny, nz);
            }
        }
    }

    /**
     * Bowl counterpart of renderDomeY. It uses 3 bands, and y is negated so the cap hangs down to
     * -radius below the origin. Each column uses it as its bottom head at 70% of the shell radius,
     * for example 0.35 for a 0.5 column.
     */
    private void renderInvertedDomeY(PoseStack ps, VertexConsumer vc, int light, float radius, int segments, TextureAtlasSprite sprite) {
        Matrix4f m = ps.last().pose();
        int bands = 3;
        for (int b = 0; b < bands; b++) {
            float lat0 = (float)(b * Math.PI / 2.0 / bands);
            float lat1 = (float)((b + 1) * Math.PI / 2.0 / bands);
            float r0 = radius * (float)Math.cos(lat0);
            float y0 = -radius * (float)Math.sin(lat0);
            float r1 = radius * (float)Math.cos(lat1);
            float y1 = -radius * (float)Math.sin(lat1);
            for (int i = 0; i < segments; i++) {
                float a0 = (float)(2.0 * Math.PI * i / segments);
                float a1 = (float)(2.0 * Math.PI * (i + 1) / segments);
                float x00 = r0 * (float)Math.cos(a0), z00 = r0 * (float)Math.sin(a0);
                float x01 = r0 * (float)Math.cos(a1), z01 = r0 * (float)Math.sin(a1);
                float x10 = r1 * (float)Math.cos(a0), z10 = r1 * (float)Math.sin(a0);
                float x11 = r1 * (float)Math.cos(a1), z11 = r1 * (float)Math.sin(a1);
                float nx = (x00 + x01 + x10 + x11) / 4f;
                float ny = (y0 + y1) / 2f;
                float nz = (z00 + z01 + z10 + z11) / 4f;
                float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (len > 0) {
                    nx /= len;
                    ny /= len;
                    nz /= len;
                }
                // The first ring is listed a1 before a0, the reverse of renderDomeY, so the
                // winding flips to match the mirrored surface. The normal still points away from
                // the centre, now with a negative y.
                VehicleGeometryHelper.addQuad(vc, m, x01, y0, z01, x00, y0, z00, x10, y1, z10, x11, y1, z11, sprite, light, nx, ny, nz);
            }
        }
    }

    /**
     * Lays the ground: concrete slab, stone trim frame, iron joint lines, stone pads, gravel apron
     * and corner bolts. The pads are sized and placed from V_VESSELS and H_VESSELS, so they follow
     * any change to those tables.
     */
    private void renderFoundation(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite concrete, TextureAtlasSprite stone, TextureAtlasSprite iron, TextureAtlasSprite gravel) {
        // The slab starts 0.05 below the block floor and is FOUND_H tall, so its top is at 0.20.
        // Its footprint is x -13 to 2 and z -4 to 4.
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X, -0.05f, -FOUND_Z_HALF, FOUND_W, FOUND_H, FOUND_Z_HALF * 2, concrete, light);

        float trim = 0.08f;
        float trimH = 0.06f;
        // The trim sits on the slab top at 0.20. The two long strips lie just outside each z edge
        // and are widened by one trim on both ends so they overlap the short strips at the
        // corners.
        float topY = FOUND_H - 0.05f;
        float fzFull = FOUND_Z_HALF * 2;
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X - trim, topY, -FOUND_Z_HALF - trim, FOUND_W + trim * 2, trimH, trim, stone, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X - trim, topY, FOUND_Z_HALF, FOUND_W + trim * 2, trimH, trim, stone, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X - trim, topY, -FOUND_Z_HALF, trim, trimH, fzFull, stone, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + FOUND_W, topY, -FOUND_Z_HALF, trim, trimH, fzFull, stone, light);

        // Lines for i = 1 to 4 split the 15-long slab into five equal bays. jx = -13 + 3i gives x
        // -10, -7, -4 and -1, and each line is 0.02 wide, centred on jx.
        for (int i = 1; i < 5; i++) {
            float jx = FOUND_X + (FOUND_W * i / 5.0f);
            VehicleGeometryHelper.renderBox(ps, vc, jx - 0.01f, FOUND_H, -FOUND_Z_HALF, 0.02f, 0.01f, fzFull, iron, light);
        }

        for (float[] v : V_VESSELS) {
            float vx = v[0], vz = v[1], vr = v[2];
            // Each column gets a square pad that reaches 0.25 beyond its radius on every side. For
            // example, a column of radius 0.5 gets a 1.5 by 1.5 pad centred on it.
            float padSize = vr + 0.25f;
            VehicleGeometryHelper.renderBox(ps, vc, vx - padSize, FOUND_H, vz - padSize, padSize * 2, 0.08f, padSize * 2, stone, light);
        }

        for (float[] h : H_VESSELS) {
            float hx = h[0], hz = h[1], hl = h[4];
            // Each drum gets two 0.5 by 0.4 pads. The first starts 0.1 before the drum's -Z end,
            // and the second ends 0.1 beyond its +Z end. For the 2.0-long drums at z 2.0, they
            // cover z 0.9 to 1.3 and z 2.7 to 3.1.
            float padW = 0.5f, padD = 0.4f;
            VehicleGeometryHelper.renderBox(ps, vc, hx - padW / 2, FOUND_H, hz - hl / 2 - 0.1f, padW, 0.06f, padD, stone, light);
            VehicleGeometryHelper.renderBox(ps, vc, hx - padW / 2, FOUND_H, hz + hl / 2 - padD + 0.1f, padW, 0.06f, padD, stone, light);
        }

        float gravelPad = 0.8f;
        // The apron lies below the slab at y -0.08 and reaches 1 past each x end and 0.8 past each
        // z side, so it shows as a border around the concrete.
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X - 1f, -0.08f, -FOUND_Z_HALF - gravelPad, FOUND_W + 2f, 0.04f, fzFull + gravelPad * 2, gravel, light);

        // The bolts sit 0.15 in from each of the four slab corners, on the FOUND_H level.
        float boltS = 0.06f;
        float boltH = 0.04f;
        float by = FOUND_H;
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + 0.15f, by, -FOUND_Z_HALF + 0.15f, boltS, boltH, boltS, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + 0.15f, by, FOUND_Z_HALF - 0.15f - boltS, boltS, boltH, boltS, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + FOUND_W - 0.15f - boltS, by, -FOUND_Z_HALF + 0.15f, boltS, boltH, boltS, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + FOUND_W - 0.15f - boltS, by, FOUND_Z_HALF - 0.15f - boltS, boltS, boltH, boltS, iron, light);
    }

    /**
     * Adds flat detail on the slab: two stone channels with copper strips, black stains, a stone
     * strip along the +Z edge and a small copper plate.
     */
    private void renderGroundDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gravel, TextureAtlasSprite stone, TextureAtlasSprite black, TextureAtlasSprite copper) {
        float chH = 0.04f;
        float chW = 0.12f;
        // The channels at z -0.3 and z 0.3 run from 0.5 inside one x end of the slab to 0.5 inside
        // the other, a length of 14. The copper strips sit directly on the channel tops at FOUND_H
        // + chH.
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + 0.5f, FOUND_H, -0.3f, FOUND_W - 1f, chH, chW, stone, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + 0.5f, FOUND_H, 0.3f, FOUND_W - 1f, chH, chW, stone, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + 0.5f, FOUND_H + chH, -0.3f, FOUND_W - 1f, 0.015f, chW, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + 0.5f, FOUND_H + chH, 0.3f, FOUND_W - 1f, 0.015f, chW, copper, light);

        float stainSize = 0.4f;
        // Each stain is lifted 0.005 above FOUND_H and sized as a multiple of stainSize 0.4. For
        // example, the first stain is 0.6 by 0.4.
        VehicleGeometryHelper.renderBox(ps, vc, -5f, FOUND_H + 0.005f, -2f, stainSize * 1.5f, 0.005f, stainSize, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8f, FOUND_H + 0.005f, 1.5f, stainSize, 0.005f, stainSize * 1.25f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3f, FOUND_H + 0.005f, -0.5f, stainSize * 0.75f, 0.005f, stainSize * 0.75f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -10f, FOUND_H + 0.005f, 0f, stainSize * 1.25f, 0.005f, stainSize * 0.875f, black, light);

        // This strip starts 0.02 below FOUND_H and is 0.02 tall, so its top is flush with that
        // level. It is inset 1 from each x end and lies 0.15 inside the +Z edge.
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + 1f, FOUND_H - 0.02f, FOUND_Z_HALF - 0.15f,
            FOUND_W - 2f, 0.02f, 0.10f, stone, light);
        // TOWER_Z is 0 and FOUND_Z_HALF is added to it, so this plate lands near the +Z edge at z
        // 3.88, at the tower's x.
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X, FOUND_H, TOWER_Z + FOUND_Z_HALF - 0.12f, 0.2f, 0.02f, 0.08f, copper, light);
    }

    /**
     * Builds each column from FOUND_H upward: skirt, shell, top dome, bottom bowl, vent and base
     * ring. For row 0 (radius 0.5, height 7.5), the skirt runs 0.25 to 0.85, the shell 0.85 to
     * 8.35, the dome up to 8.85, the bowl down to 0.5 and the vent 8.75 to 9.0.
     */
    private void renderVerticalVessels(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite gray, TextureAtlasSprite dark) {
        for (float[] v : V_VESSELS) {
            float vx = v[0], vz = v[1], radius = v[2], height = v[3];
            float baseY = FOUND_H;

            float skirtR = radius + SKIRT_EXTRA_R;
            ps.pushPose();
            ps.translate(vx, baseY, vz);
            VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL, skirtR, SKIRT_H, gray, light);
            ps.popPose();

            // A small dark plate on the skirt's +Z face, from 0.1 to 0.35 above the base.
            VehicleGeometryHelper.renderBox(ps, vc, vx - 0.06f, baseY + 0.1f, vz + skirtR - 0.02f, 0.12f, 0.25f, 0.03f, dark, light);

            float bodyBase = baseY + SKIRT_H;
            ps.pushPose();
            ps.translate(vx, bodyBase, vz);
            // The dome above and the bowl below are both drawn at this shell's ends, so any change
            // to bodyBase or height moves them with it.
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_FINE, radius, height, iron, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(vx, bodyBase + height, vz);
            renderDomeY(ps, vc, light, radius, CYL_FINE, dark);
            ps.popPose();

            ps.pushPose();
            ps.translate(vx, bodyBase, vz);
            renderInvertedDomeY(ps, vc, light, radius * 0.7f, CYL, dark);
            ps.popPose();

            ps.pushPose();
            // The vent starts 80% of a radius above the shell top. That point is inside the dome,
            // whose peak is a full radius up, so the vent appears to rise out of the dome.
            ps.translate(vx, bodyBase + height + radius * 0.8f, vz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, 0.06f, 0.25f, iron, light);
            ps.popPose();

            ps.pushPose();
            // A thin dark ring 0.04 wider than the shell, centred on the skirt-to-shell joint: it
            // runs from 0.02 below bodyBase to 0.02 above it.
            ps.translate(vx, bodyBase - 0.02f, vz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL, radius + 0.04f, 0.04f, dark, light);
            ps.popPose();
        }
    }

    /**
     * Adds fittings to every column, each placed by a fraction of the body height so it scales
     * with the column. They are stiffener bands, +X manway plates, a copper bolt pattern, a blue
     * plate on -X, lifting lugs, two small copper stubs and a level gauge on -X.
     */
    private void renderVerticalVesselDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite dark, TextureAtlasSprite copper, TextureAtlasSprite blue) {
        for (int idx = 0; idx < V_VESSELS.length; idx++) {
            float[] v = V_VESSELS[idx];
            float vx = v[0], vz = v[1], radius = v[2], height = v[3];
            float bodyBase = FOUND_H + SKIRT_H;

            for (int b = 1; b <= 3; b++) {
                // The bands start at 1/4, 1/2 and 3/4 of the height. For row 0 (height 7.5, base
                // 0.85), that gives 2.725, 4.6 and 6.475.
                float bandY = bodyBase + height * b / 4f;
                ps.pushPose();
                ps.translate(vx, bandY, vz);
                VehicleGeometryHelper.renderCylinderY(ps, vc, CYL, radius + 0.02f, 0.06f, dark, light);
                ps.popPose();
            }

            float mhH = 0.16f;
            float mhY1 = bodyBase + height * 0.3f;
            float mhY2 = bodyBase + height * 0.7f;
            // The manway plates stand 0.03 proud of the +X shell, starting 0.01 inside it, and are
            // centred on their height and on vz. They sit at 30% and 70% of the height.
            VehicleGeometryHelper.renderBox(ps, vc, vx + radius - 0.01f, mhY1 - mhH / 2, vz - mhH / 2, 0.04f, mhH, mhH, dark, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx + radius - 0.01f, mhY2 - mhH / 2, vz - mhH / 2, 0.04f, mhH, mhH, dark, light);

            // Four rows of copper bolts, 0.04 apart vertically, starting 0.06 below the lower
            // manway's centre. One column of bolts is placed at vz - 0.06 and the other at vz +
            // 0.06.
            for (int c = 0; c < 4; c++) {
                float cy = mhY1 - 0.06f + c * 0.04f;
                VehicleGeometryHelper.renderBox(ps, vc, vx + radius + 0.03f, cy, vz - 0.06f, 0.015f, 0.015f, 0.015f, copper, light);
                VehicleGeometryHelper.renderBox(ps, vc, vx + radius + 0.03f, cy, vz + 0.06f, 0.015f, 0.015f, 0.015f, copper, light);
            }

            VehicleGeometryHelper.renderBox(ps, vc, vx - radius - 0.02f, bodyBase + height * 0.5f, vz - 0.1f, 0.02f, 0.15f, 0.2f, blue, light);

            // The lugs sit half a radius above the shell top, within the dome's height, one on
            // each z side.
            float lugY = bodyBase + height + radius * 0.5f;
            VehicleGeometryHelper.renderBox(ps, vc, vx - 0.02f, lugY, vz + radius - 0.01f, 0.04f, 0.12f, 0.03f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx - 0.02f, lugY, vz - radius - 0.02f, 0.04f, 0.12f, 0.03f, iron, light);

            // A 6-sided copper stub just off the -X side at 40% of the height. A second stub sits
            // off the +Z side at 80%.
            float tgY = bodyBase + height * 0.4f;
            ps.pushPose();
            ps.translate(vx - radius - 0.1f, tgY, vz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, 0.02f, 0.08f, copper, light);
            ps.popPose();

            float pgY = bodyBase + height * 0.8f;
            ps.pushPose();
            ps.translate(vx, pgY, vz + radius + 0.1f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, 0.02f, 0.06f, copper, light);
            ps.popPose();

            // A copper tube 0.03 outside the -X shell runs from 20% to 60% of the height. An iron
            // bracket sits at each end, a further 0.02 out.
            float lgBot = bodyBase + height * 0.2f;
            float lgTop = bodyBase + height * 0.6f;
            VehicleGeometryHelper.renderBox(ps, vc, vx - radius - 0.03f, lgBot, vz - 0.01f, 0.02f, lgTop - lgBot, 0.02f, copper, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx - radius - 0.05f, lgBot, vz - 0.01f, 0.02f, 0.03f, 0.02f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx - radius - 0.05f, lgTop - 0.03f, vz - 0.01f, 0.02f, 0.03f, 0.02f, iron, light);
        }
    }

    /**
     * Adds nozzles to each column. Each X-axis nozzle is anchored at its larger-x end and given
     * its length. For example, the feed nozzle is anchored at vx + radius + 0.18, so it runs 0.18
     * from the shell out to that point at 85% of the height.
     */
    private void renderVesselNozzles(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite dark) {
        for (float[] v : V_VESSELS) {
            float vx = v[0], vz = v[1], radius = v[2], height = v[3];
            float bodyBase = FOUND_H + SKIRT_H;
            float nozzleR = 0.05f;
            float nozzleLen = 0.18f;
            float flangeR = 0.08f;
            float flangeH = 0.03f;

            float feedY = bodyBase + height * 0.85f;
            ps.pushPose();
            ps.translate(vx + radius + nozzleLen, feedY, vz);
            VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_COARSE, nozzleR, nozzleLen, iron, light);
            ps.popPose();

            // Two flange discs straddle the feed nozzle's outer end. The first rises from feedY;
            // the translate by -flangeH puts the second directly below it.
            ps.pushPose();
            ps.translate(vx + radius + nozzleLen, feedY, vz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, flangeR, flangeH, dark, light);
            ps.translate(0, -flangeH, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, flangeR, flangeH, dark, light);
            ps.popPose();

            float[] drawHeights = {0.25f, 0.45f, 0.65f};
            for (float hFrac : drawHeights) {
                float ny = bodyBase + height * hFrac;
                ps.pushPose();
                // The three draw nozzles at 25%, 45% and 65% are anchored at the shell's -X face
                // and reach out to vx - radius - 0.18, which is where each flange disc is placed.
                ps.translate(vx - radius, ny, vz);
                VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_COARSE, nozzleR, nozzleLen, iron, light);
                ps.popPose();

                ps.pushPose();
                ps.translate(vx - radius - nozzleLen, ny, vz);
                VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, flangeR, flangeH, dark, light);
                ps.popPose();
            }

            ps.pushPose();
            // A low nozzle 0.15 above FOUND_H, 0.12 long. It ends 0.05 outside the +X shell and
            // starts inside it.
            ps.translate(vx + radius + 0.05f, FOUND_H + 0.15f, vz);
            VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_COARSE, nozzleR, 0.12f, iron, light);
            ps.popPose();

            float ovhY = bodyBase + height * 0.92f;
            ps.pushPose();
            // A nozzle at 92% of the height on the shell's +Z face, running 0.18 along Z.
            ps.translate(vx, ovhY, vz + radius);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL_COARSE, nozzleR, nozzleLen, iron, light);
            ps.popPose();
        }
    }

    /**
     * Adds a caged ladder 0.12 beyond each column's -Z shell, from FOUND_H to half a radius above
     * the shell top. The rung count is the floor of the ladder height over 0.25, and the first
     * rung is one spacing up. For row 0, 8.6 - 0.25 = 8.35 gives 33 rungs, the last at 8.5.
     */
    private void renderVesselLadders(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite dark) {
        for (float[] v : V_VESSELS) {
            float vx = v[0], vz = v[1], radius = v[2], height = v[3];
            float bodyBase = FOUND_H + SKIRT_H;

            float ladderZ = vz - radius - 0.12f;
            float railW = 0.025f;
            float railSpacing = 0.22f;
            float ladderBot = FOUND_H;
            float ladderTop = bodyBase + height + radius * 0.5f;
            float ladderH = ladderTop - ladderBot;

            VehicleGeometryHelper.renderBox(ps, vc, vx - railSpacing / 2, ladderBot, ladderZ, railW, ladderH, railW, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx + railSpacing / 2 - railW, ladderBot, ladderZ, railW, ladderH, railW, iron, light);

            float rungSpacing = 0.25f;
            int rungs = (int)(ladderH / rungSpacing);
            for (int r = 1; r <= rungs; r++) {
                float ry = ladderBot + r * rungSpacing;
                VehicleGeometryHelper.renderBox(ps, vc, vx - railSpacing / 2, ry, ladderZ, railSpacing, railW, railW, iron, light);
            }

            // The cage starts at the higher of 1.5 above the body base and 2.0 above the ground.
            // With the 0.85 body base these are 2.35 and 2.25, so every column's cage starts at
            // 2.35.
            float cageStart = Math.max(bodyBase + 1.5f, ladderBot + 2.0f);
            float hoopSpacing = 0.5f;
            // Hoops are drawn for h = 0 up to and including hoops, one more than the division
            // gives. For row 0, (8.6 - 2.35) / 0.5 = 12.5 becomes 12, giving 13 hoops from 2.35 to
            // 8.35.
            int hoops = (int)((ladderTop - cageStart) / hoopSpacing);
            float cageR = 0.22f;
            float cageBar = 0.02f;

            for (int h = 0; h <= hoops; h++) {
                float hy = cageStart + h * hoopSpacing;
                // Each hoop is three bars: two sides running from ladderZ - cageR back to ladderZ,
                // and a front bar along x. The hoop is left open on the +Z side, facing the
                // column.
                VehicleGeometryHelper.renderBox(ps, vc, vx - cageR, hy, ladderZ - cageR, cageBar, cageBar, cageR, iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, vx + cageR - cageBar, hy, ladderZ - cageR, cageBar, cageBar, cageR, iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, vx - cageR, hy, ladderZ - cageR, cageR * 2, cageBar, cageBar, iron, light);
            }

            // The two full-height cage bars are added only when hoops is above 0. With hoops at 0,
            // the single hoop at cageStart stands alone.
            if (hoops > 0) {
                float cageH = ladderTop - cageStart;
                VehicleGeometryHelper.renderBox(ps, vc, vx - cageR, cageStart, ladderZ - cageR, cageBar, cageH, cageBar, iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, vx + cageR - cageBar, cageStart, ladderZ - cageR, cageBar, cageH, cageBar, iron, light);
            }
        }
    }

    /**
     * Adds a copper deck 0.1 below each shell top, reaching 0.4 beyond the radius on every side.
     * It has handrails on all four sides and toe boards on the two z sides only. For row 0, the
     * deck is at y 8.25 with a half-size of 0.9, so it is 1.8 square.
     */
    private void renderVesselPlatforms(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite dark, TextureAtlasSprite copper) {
        for (float[] v : V_VESSELS) {
            float vx = v[0], vz = v[1], radius = v[2], height = v[3];
            float bodyBase = FOUND_H + SKIRT_H;

            float platY = bodyBase + height - 0.1f;
            float platSize = radius + 0.4f;

            VehicleGeometryHelper.renderBox(ps, vc, vx - platSize, platY, vz - platSize, platSize * 2, 0.04f, platSize * 2, copper, light);

            float railH = 0.5f;
            float postR = 0.02f;
            // Eight posts stand at the corners and edge midpoints, each centred on its point, so
            // the edge posts stand half outside the deck.
            float[][] postPositions = {
                {vx - platSize, vz - platSize}, {vx + platSize, vz - platSize},
                {vx - platSize, vz + platSize}, {vx + platSize, vz + platSize},
                {vx, vz - platSize}, {vx, vz + platSize},
                {vx - platSize, vz}, {vx + platSize, vz}
            };
            for (float[] pp : postPositions) {
                VehicleGeometryHelper.renderBox(ps, vc, pp[0] - postR, platY + 0.04f, pp[1] - postR, postR * 2, railH, postR * 2, iron, light);
            }

            // The top rail sits on the post tops (0.04 deck plus 0.5 post). The mid rail is
            // halfway up the posts.
            float railY = platY + 0.04f + railH;
            float railBar = 0.02f;
            VehicleGeometryHelper.renderBox(ps, vc, vx - platSize, railY, vz - platSize, platSize * 2, railBar, railBar, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx - platSize, railY, vz + platSize - railBar, platSize * 2, railBar, railBar, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx - platSize, railY, vz - platSize, railBar, railBar, platSize * 2, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx + platSize - railBar, railY, vz - platSize, railBar, railBar, platSize * 2, iron, light);

            float midRailY = platY + 0.04f + railH * 0.5f;
            VehicleGeometryHelper.renderBox(ps, vc, vx - platSize, midRailY, vz - platSize, platSize * 2, railBar, railBar, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx - platSize, midRailY, vz + platSize - railBar, platSize * 2, railBar, railBar, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx - platSize, midRailY, vz - platSize, railBar, railBar, platSize * 2, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx + platSize - railBar, midRailY, vz - platSize, railBar, railBar, platSize * 2, iron, light);

            float toeH = 0.08f;
            VehicleGeometryHelper.renderBox(ps, vc, vx - platSize, platY + 0.04f, vz - platSize - 0.01f, platSize * 2, toeH, 0.01f, dark, light);
            VehicleGeometryHelper.renderBox(ps, vc, vx - platSize, platY + 0.04f, vz + platSize, platSize * 2, toeH, 0.01f, dark, light);
        }
    }

    /**
     * Each drum is drawn with renderCylinderZCapped, moved back by half its length so it is
     * centred on hz. For row 0, the shell runs from z 1.0 to 3.0 at y 1.3. The dark end rings are
     * 0.03 larger in radius and 0.04 long, each centred on its end.
     */
    private void renderHorizontalVessels(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite gray, TextureAtlasSprite dark) {
        for (float[] h : H_VESSELS) {
            float hx = h[0], hz = h[1], hy = h[2], radius = h[3], length = h[4];

            ps.pushPose();
            ps.translate(hx, hy, hz - length / 2);
            VehicleGeometryHelper.renderCylinderZCapped(ps, vc, CYL, radius, length, iron, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(hx, hy, hz - length / 2 - 0.02f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, radius + 0.03f, 0.04f, dark, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(hx, hy, hz + length / 2 - 0.02f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, radius + 0.03f, 0.04f, dark, light);
            ps.popPose();

            ps.pushPose();
            // The middle ring is slightly slimmer than the end rings (radius + 0.025) and is
            // centred on hz.
            ps.translate(hx, hy, hz - 0.02f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, radius + 0.025f, 0.04f, dark, light);
            ps.popPose();
        }
    }

    /**
     * Adds fittings to each drum: two top nozzles a quarter of the length either side of centre, a
     * bottom drain, two +X nozzles, a copper plate on -X and a thin top vent. The drain starts 0.1
     * below the shell's underside and rises back to it.
     */
    private void renderHorizontalVesselDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite dark, TextureAtlasSprite copper) {
        for (float[] h : H_VESSELS) {
            float hx = h[0], hz = h[1], hy = h[2], radius = h[3], length = h[4];
            float nozzleR = 0.04f;
            float nozzleH = 0.15f;

            ps.pushPose();
            ps.translate(hx, hy + radius, hz - length * 0.25f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, nozzleR, nozzleH, iron, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(hx, hy + radius, hz + length * 0.25f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, nozzleR, nozzleH, iron, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(hx, hy - radius - 0.1f, hz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, 0.03f, 0.1f, iron, light);
            ps.popPose();

            ps.pushPose();
            // The side nozzles at ±30% of the length are anchored 0.12 outside the shell and are
            // 0.12 long, so each runs from the shell surface outward.
            ps.translate(hx + radius + 0.12f, hy, hz - length * 0.3f);
            VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_COARSE, nozzleR, 0.12f, iron, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(hx + radius + 0.12f, hy, hz + length * 0.3f);
            VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_COARSE, nozzleR, 0.12f, iron, light);
            ps.popPose();

            VehicleGeometryHelper.renderBox(ps, vc, hx - radius - 0.02f, hy - 0.05f, hz - 0.06f, 0.02f, 0.1f, 0.12f, copper, light);

            ps.pushPose();
            ps.translate(hx, hy + radius, hz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, 0.02f, 0.1f, iron, light);
            ps.popPose();
        }
    }

    /**
     * Two saddles per drum, at ±35% of its length from centre. Each has a gray web from FOUND_H +
     * 0.08 up to the drum's underside, with a cradle, lips, bolts and gussets. For row 0, the
     * saddles are at z 1.3 and 2.7, and the web runs from 0.33 to 0.95.
     */
    private void renderSaddleSupports(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gray, TextureAtlasSprite iron) {
        for (float[] h : H_VESSELS) {
            float hx = h[0], hz = h[1], hy = h[2], radius = h[3], length = h[4];

            float saddleW = 0.35f;
            float saddleD = 0.08f;
            float[] saddleZs = {hz - length * 0.35f, hz + length * 0.35f};

            for (float sz : saddleZs) {
                float saddleBot = FOUND_H + 0.08f;
                float saddleTop = hy - radius;

                VehicleGeometryHelper.renderBox(ps, vc, hx - saddleW / 2, saddleBot, sz - saddleD / 2, saddleW, saddleTop - saddleBot, saddleD, gray, light);
                // The base plate is 0.03 thick, directly under the web. It extends 0.05 past the
                // web on each x side and 0.03 on each z side.
                VehicleGeometryHelper.renderBox(ps, vc, hx - saddleW / 2 - 0.05f, saddleBot - 0.03f, sz - saddleD / 2 - 0.03f, saddleW + 0.1f, 0.03f, saddleD + 0.06f, gray, light);

                float cradleY = saddleTop;
                // The cradle spans 80% of the drum radius. The two lips sit 0.02 above it and each
                // overhangs its end of the cradle by 0.06, symmetrically.
                float cradleW = radius * 0.8f;
                VehicleGeometryHelper.renderBox(ps, vc, hx - cradleW / 2, cradleY, sz - saddleD / 2, cradleW, 0.04f, saddleD, iron, light);

                VehicleGeometryHelper.renderBox(ps, vc, hx - cradleW / 2 - 0.06f, cradleY + 0.02f, sz - saddleD / 2, 0.08f, 0.06f, saddleD, iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, hx + cradleW / 2 - 0.02f, cradleY + 0.02f, sz - saddleD / 2, 0.08f, 0.06f, saddleD, iron, light);

                float boltS = 0.02f;
                VehicleGeometryHelper.renderBox(ps, vc, hx - saddleW / 2, saddleBot, sz - saddleD / 2 - 0.02f, boltS, 0.04f, boltS, iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, hx + saddleW / 2 - boltS, saddleBot, sz - saddleD / 2 - 0.02f, boltS, 0.04f, boltS, iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, hx - saddleW / 2, saddleBot, sz + saddleD / 2, boltS, 0.04f, boltS, iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, hx + saddleW / 2 - boltS, saddleBot, sz + saddleD / 2, boltS, 0.04f, boltS, iron, light);

                // The gussets cover the lower 40% of the web height on its -Z face, one at each x
                // edge.
                VehicleGeometryHelper.renderBox(ps, vc, hx - saddleW / 2, saddleBot + 0.03f, sz - saddleD / 2 - 0.02f, 0.04f, (saddleTop - saddleBot) * 0.4f, 0.02f, iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, hx + saddleW / 2 - 0.04f, saddleBot + 0.03f, sz - saddleD / 2 - 0.02f, 0.04f, (saddleTop - saddleBot) * 0.4f, 0.02f, iron, light);
            }
        }
    }

    /**
     * Draws three straight headers over the 10.8 span: the upper at y 6.0 on z -1.5, the lower at
     * y 2.5 on z 0, and a smaller ground header at FOUND_H + 0.35 = 0.6 on z 2.0. Each is anchored
     * at HEADER_X_END with the full length, like every X-axis run in this file.
     */
    private void renderMainHeaders(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite yellow, TextureAtlasSprite iron) {
        float headerLen = HEADER_X_END - HEADER_X_START;

        ps.pushPose();
        ps.translate(HEADER_X_END, UPPER_HEADER_Y, V_VESSELS[0][1]);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL, PIPE_R_LARGE, headerLen, yellow, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(HEADER_X_END, LOWER_HEADER_Y, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL, PIPE_R_LARGE, headerLen, yellow, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(HEADER_X_END, FOUND_H + 0.35f, H_VESSELS[0][1]);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL, 0.06f, headerLen, yellow, light);
        ps.popPose();

        // Two cross-overs, at x -11.5 and -1.7, tie the lower header to the upper. Each is a riser
        // on z 0 from 2.5 to 6.0, followed by a Z run at 6.0 over to the upper header's z.
        for (float cx : new float[]{-11.5f, HEADER_X_END - 0.5f}) {
            ps.pushPose();
            ps.translate(cx, LOWER_HEADER_Y, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, 0.06f, UPPER_HEADER_Y - LOWER_HEADER_Y, yellow, light);
            ps.popPose();

            // crossZ is the upper header's z offset from the lower header's z 0, currently -1.5.
            // The run starts at the smaller of 0 and crossZ, so it covers the gap on either side,
            // and it is skipped when the gap is within 0.1.
            float crossZ = V_VESSELS[0][1] - 0;
            if (Math.abs(crossZ) > 0.1f) {
                ps.pushPose();
                ps.translate(cx, UPPER_HEADER_Y, Math.min(0, crossZ));
                VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL_COARSE, 0.06f, Math.abs(crossZ), yellow, light);
                ps.popPose();
            }

            // The joint cubes go at z 0 at both heights, capping the riser's two ends.
            renderPipeJoint(ps, vc, cx, UPPER_HEADER_Y, 0, 0.06f, yellow, light);
            renderPipeJoint(ps, vc, cx, LOWER_HEADER_Y, 0, 0.06f, yellow, light);
        }

        // Each end of the upper header gets a pair of rings: one from the header axis upward, and
        // one below it after the -0.03 shift.
        for (float fx : new float[]{HEADER_X_START, HEADER_X_END}) {
            ps.pushPose();
            ps.translate(fx, UPPER_HEADER_Y, V_VESSELS[0][1]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R_LARGE + 0.02f, 0.03f, iron, light);
            ps.translate(0, -0.03f, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R_LARGE + 0.02f, 0.03f, iron, light);
            ps.popPose();
        }
    }

    /**
     * Connects the vessels to the headers. The draw-off elbow here uses the same x and y formulas
     * as renderValveAssemblies, so those valves land on these elbows. Each drum gets a riser from
     * the ground header.
     */
    private void renderBranchPipes(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite yellow, TextureAtlasSprite iron) {
        float headerZ = V_VESSELS[0][1];

        for (float[] v : V_VESSELS) {
            float vx = v[0], vz = v[1], radius = v[2], height = v[3];
            float bodyBase = FOUND_H + SKIRT_H;
            float dropTop = UPPER_HEADER_Y;
            // dropBot is the lower of 85% up the column and 0.2 under the upper header. 85% is at
            // least 5.95 in the current table (row 3: 0.85 + 6.0 × 0.85) while the cap is 5.8, so
            // every drop is 0.2 long and the 0.05 check passes.
            float dropBot = Math.min(bodyBase + height * 0.85f, UPPER_HEADER_Y - 0.2f);
            float dropHeight = dropTop - dropBot;

            if (dropHeight > 0.05f) {
                ps.pushPose();
                ps.translate(vx + radius + 0.18f, dropBot, headerZ);
                VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R, dropHeight, yellow, light);
                ps.popPose();
            }

            // The stub runs along X at dropBot, from the drop pipe's x (0.18 outside the shell)
            // back to the shell face.
            float stubLen = 0.18f;
            ps.pushPose();
            ps.translate(vx + radius + stubLen, dropBot, headerZ);
            VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_COARSE, PIPE_R, stubLen, yellow, light);
            ps.popPose();

            renderPipeJoint(ps, vc, vx + radius + stubLen, dropBot, headerZ, PIPE_R, yellow, light);
            renderPipeJoint(ps, vc, vx + radius + 0.18f, UPPER_HEADER_Y, headerZ, PIPE_R, yellow, light);

            // For row 0, the draw-off elbow is at y 0.85 + 7.5 × 0.45 = 4.225 and x -11 - 0.5 -
            // 0.18 = -11.68.
            float drawY = bodyBase + height * 0.45f;
            float drawEndX = vx - radius - 0.18f;
            ps.pushPose();
            ps.translate(drawEndX, drawY, vz);
            // The Z leg starts at the column's z and runs |vz|. Every row has vz -1.5, so the leg
            // ends at z 0, the lower header's line.
            VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL_COARSE, PIPE_R, Math.abs(vz), yellow, light);
            ps.popPose();

            // The riser down to the lower header is drawn only when the elbow is above it. Every
            // row's elbow is above 2.5; the lowest is 0.85 + 6.0 × 0.45 = 3.55.
            if (drawY > LOWER_HEADER_Y) {
                ps.pushPose();
                ps.translate(drawEndX, LOWER_HEADER_Y, 0);
                VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R, drawY - LOWER_HEADER_Y, yellow, light);
                ps.popPose();
            }

            renderPipeJoint(ps, vc, drawEndX, drawY, 0, PIPE_R, yellow, light);
            renderPipeJoint(ps, vc, drawEndX, drawY, vz, PIPE_R, yellow, light);
            renderPipeJoint(ps, vc, drawEndX, LOWER_HEADER_Y, 0, PIPE_R, yellow, light);
        }

        for (float[] h : H_VESSELS) {
            float hx = h[0], hz = h[1], hy = h[2], radius = h[3];

            ps.pushPose();
            ps.translate(hx, FOUND_H + 0.35f, hz);
            // The riser height is the gap from the ground header at 0.6 to the drum's underside at
            // hy - radius = 0.95, which is 0.35 for every row.
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R, hy - radius - (FOUND_H + 0.35f), yellow, light);
            ps.popPose();

            // A Z link back to row 0's z. All rows share z 2.0, so connLen is 0 and no link is
            // drawn with the current table.
            float connLen = Math.abs(hz - H_VESSELS[0][1]);
            if (!(connLen < 0.1f)) {
                ps.pushPose();
                ps.translate(hx, FOUND_H + 0.35f, Math.min(hz, H_VESSELS[0][1]));
                VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL_COARSE, PIPE_R, connLen, yellow, light);
                ps.popPose();
            }

            renderPipeJoint(ps, vc, hx, FOUND_H + 0.35f, hz, PIPE_R, yellow, light);
        }
    }

    /**
     * Adds flange pairs on the upper header at each column's x, thinner pairs on the lower header,
     * single rings on the ground header at each drum, and a loop on the upper header.
     */
    private void renderPipeFittings(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite yellow, TextureAtlasSprite iron, TextureAtlasSprite dark) {
        for (float[] v : V_VESSELS) {
            float vx = v[0];
            float headerZ = V_VESSELS[0][1];

            ps.pushPose();
            ps.translate(vx, UPPER_HEADER_Y, headerZ);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R_LARGE + 0.025f, 0.025f, dark, light);
            ps.translate(0, -0.025f, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R_LARGE + 0.025f, 0.025f, dark, light);
            ps.popPose();
        }

        for (float[] v : V_VESSELS) {
            float vx = v[0];
            ps.pushPose();
            ps.translate(vx, LOWER_HEADER_Y, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R_LARGE + 0.02f, 0.02f, dark, light);
            ps.translate(0, -0.02f, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R_LARGE + 0.02f, 0.02f, dark, light);
            ps.popPose();
        }

        for (float[] h : H_VESSELS) {
            float hx = h[0], hz = h[1];
            ps.pushPose();
            ps.translate(hx, FOUND_H + 0.35f, hz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R + 0.02f, 0.02f, dark, light);
            ps.popPose();
        }

        // The loop is 0.4 wide and 0.5 tall. Risers at x -6.8 and -6.4 go from the header up to
        // 6.5, a crossbar at 6.5 is anchored at its +X end, and a joint cube sits at each of the
        // four corners.
        float loopX = -6.6f;
        float loopW = 0.4f;
        float loopH = 0.5f;
        float headerZ = V_VESSELS[0][1];

        ps.pushPose();
        ps.translate(loopX - loopW / 2, UPPER_HEADER_Y, headerZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R, loopH, yellow, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(loopX + loopW / 2, UPPER_HEADER_Y + loopH, headerZ);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_COARSE, PIPE_R, loopW, yellow, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(loopX + loopW / 2, UPPER_HEADER_Y, headerZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R, loopH, yellow, light);
        ps.popPose();

        renderPipeJoint(ps, vc, loopX - loopW / 2, UPPER_HEADER_Y + loopH, headerZ, PIPE_R, yellow, light);
        renderPipeJoint(ps, vc, loopX + loopW / 2, UPPER_HEADER_Y + loopH, headerZ, PIPE_R, yellow, light);
        renderPipeJoint(ps, vc, loopX - loopW / 2, UPPER_HEADER_Y, headerZ, PIPE_R, yellow, light);
        renderPipeJoint(ps, vc, loopX + loopW / 2, UPPER_HEADER_Y, headerZ, PIPE_R, yellow, light);
    }

    /**
     * Lays a ground-level manifold near the +Z edge. The main line is at y FOUND_H + 0.2 = 0.45
     * and z 3.2, over the header span. Three smaller lines run alongside it, drums connect to it
     * along Z, and an iron ring sits at each end.
     */
    private void renderGroundManifold(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite yellow, TextureAtlasSprite iron) {
        float manifoldY = FOUND_H + 0.2f;
        float manifoldZ = FOUND_Z_HALF - 0.8f;
        float manifoldLen = HEADER_X_END - HEADER_X_START;

        ps.pushPose();
        ps.translate(HEADER_X_END, manifoldY, manifoldZ);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL, PIPE_R_LARGE, manifoldLen, yellow, light);
        ps.popPose();

        for (int p = 0; p < 3; p++) {
            // The small lines, for p = 0 to 2, sit at z 2.9, 3.05 and 3.2 and at y 0.57, 0.65 and
            // 0.73, so the third lies directly above the main line.
            float pz = manifoldZ - 0.3f + p * 0.15f;
            ps.pushPose();
            ps.translate(HEADER_X_END, manifoldY + 0.12f + p * 0.08f, pz);
            VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_COARSE, 0.042f, manifoldLen, yellow, light);
            ps.popPose();
        }

        for (float[] h : H_VESSELS) {
            float hx = h[0], hz = h[1];
            // connLen is the drum's z distance to the manifold, 3.2 - 2.0 = 1.2 for every row, so
            // all connectors are drawn. A drum within 0.1 of the manifold line, or past it, would
            // get none.
            float connLen = manifoldZ - hz;
            if (connLen > 0.1f) {
                ps.pushPose();
                ps.translate(hx, manifoldY, hz);
                VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL_COARSE, PIPE_R, connLen, yellow, light);
                ps.popPose();
                renderPipeJoint(ps, vc, hx, manifoldY, manifoldZ, PIPE_R, yellow, light);
                renderPipeJoint(ps, vc, hx, manifoldY, hz, PIPE_R, yellow, light);
            }
        }
        ps.pushPose();
        ps.translate(HEADER_X_START, manifoldY, manifoldZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R_LARGE + 0.02f, 0.03f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(HEADER_X_END, manifoldY, manifoldZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, PIPE_R_LARGE + 0.02f, 0.03f, iron, light);
        ps.popPose();
    }

    /**
     * Builds identical rack frames along x at z ±0.5, each with two 3.0-tall posts, top and mid
     * beams, braces and base plates. numRacks is (int)(10.8 / 2.5) = 4, and the loop is inclusive,
     * so there are five frames at x -12, -9.5, -7, -4.5 and -2.
     */
    private void renderPipeSupports(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gray, TextureAtlasSprite iron) {
        float rackZ1 = -0.5f;
        float rackZ2 = 0.5f;
        float rackSpacing = 2.5f;
        float rackH = 3.0f;
        float postW = 0.08f;
        float beamW = 0.06f;

        int numRacks = (int)((HEADER_X_END - HEADER_X_START) / rackSpacing);
        for (int i = 0; i <= numRacks; i++) {
            float rx = HEADER_X_START + i * rackSpacing;

            VehicleGeometryHelper.renderBox(ps, vc, rx - postW / 2, FOUND_H, rackZ1 - postW / 2, postW, rackH, postW, gray, light);
            VehicleGeometryHelper.renderBox(ps, vc, rx - postW / 2, FOUND_H, rackZ2 - postW / 2, postW, rackH, postW, gray, light);

            float beamY = FOUND_H + rackH - beamW;
            VehicleGeometryHelper.renderBox(ps, vc, rx - beamW / 2, beamY, rackZ1, beamW, beamW, rackZ2 - rackZ1, iron, light);

            float midY = FOUND_H + rackH * 0.5f;
            VehicleGeometryHelper.renderBox(ps, vc, rx - beamW / 2, midY, rackZ1, beamW, beamW, rackZ2 - rackZ1, iron, light);

            float braceW = 0.03f;
            VehicleGeometryHelper.renderBox(ps, vc, rx - braceW / 2, FOUND_H, rackZ1, braceW, rackH * 0.5f, braceW, iron, light);
            // The braces are staggered: one beside the -Z post over the lower half, and one beside
            // the +Z post over the upper half.
            VehicleGeometryHelper.renderBox(ps, vc, rx - braceW / 2, FOUND_H + rackH * 0.5f, rackZ2 - braceW, braceW, rackH * 0.5f, braceW, iron, light);

            VehicleGeometryHelper.renderBox(ps, vc, rx - postW, FOUND_H, rackZ1 - postW, postW * 2, 0.03f, postW * 2, gray, light);
            VehicleGeometryHelper.renderBox(ps, vc, rx - postW, FOUND_H, rackZ2 - postW, postW * 2, 0.03f, postW * 2, gray, light);
        }

        // The stringers run the full header span at the frame tops (y 3.25), 0.1 inside each post
        // line, at z -0.4 and 0.4.
        float stringerY = FOUND_H + rackH;
        float rackStartX = HEADER_X_START;
        float rackEndX = HEADER_X_END;
        float stringerLen = rackEndX - rackStartX;
        ps.pushPose();
        ps.translate(rackEndX, stringerY, rackZ1 + 0.1f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_COARSE, 0.03f, stringerLen, iron, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(rackEndX, stringerY, rackZ2 - 0.1f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_COARSE, 0.03f, stringerLen, iron, light);
        ps.popPose();
    }

    /**
     * Places valves in four sets: on the upper header 0.3 past each column's x, on the lower
     * header between pairs of columns, at each draw-off elbow at 80% size, and on the ground
     * manifold at every other drum.
     */
    private void renderValveAssemblies(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite blue, TextureAtlasSprite yellow, TextureAtlasSprite iron) {
        float bodySize = 0.1f;
        float bonnetR = 0.03f;
        float bonnetH = 0.12f;
        float wheelR = 0.06f;
        float wheelH = 0.015f;

        for (float[] v : V_VESSELS) {
            float vx = v[0] + 0.3f;
            float vy = UPPER_HEADER_Y;
            float valveZ = V_VESSELS[0][1];
            renderSingleValve(ps, vc, light, vx, vy, valveZ, bodySize, bonnetR, bonnetH, wheelR, wheelH, blue, yellow, iron);
        }

        // i steps by 2 while i < length - 1. With five rows, only the pairs (0,1) and (2,3) are
        // used, giving x -9.9 and -5.5. Column 4 gets no lower valve.
        for (int i = 0; i < V_VESSELS.length - 1; i += 2) {
            float vx = (V_VESSELS[i][0] + V_VESSELS[i + 1][0]) / 2;
            renderSingleValve(ps, vc, light, vx, LOWER_HEADER_Y, 0, bodySize, bonnetR, bonnetH, wheelR, wheelH, blue, yellow, iron);
        }

        for (float[] v : V_VESSELS) {
            float vx = v[0], vz = v[1], radius = v[2], height = v[3];
            float drawEndX = vx - radius - 0.18f;
            // Recomputes the same elbow point as renderBranchPipes so the valve sits on that
            // elbow.
            float drawY = FOUND_H + SKIRT_H + height * 0.45f;
            renderSingleValve(ps, vc, light, drawEndX, drawY, vz, bodySize * 0.8f, bonnetR, bonnetH * 0.8f, wheelR * 0.8f, wheelH, blue, yellow, iron);
        }

        for (int i = 0; i < H_VESSELS.length; i += 2) {
            float hx = H_VESSELS[i][0];
            // Rows 0, 2 and 4 (x -11, -6.6, -2.2). The y 0.45 and z 3.2 repeat
            // renderGroundManifold's main-line position, recomputed here.
            renderSingleValve(ps, vc, light, hx, FOUND_H + 0.2f, FOUND_Z_HALF - 0.8f, bodySize * 0.8f, bonnetR, bonnetH * 0.8f, wheelR * 0.8f, wheelH, blue, yellow, iron);
        }
    }

    /**
     * Builds one valve centred on (x, y, z). It has a blue cube body, a bonnet rising from the
     * body top with an iron collar, a yellow handwheel with a hub, two crossed spokes and iron end
     * plates. At full size, the wheel base sits 0.05 + 0.12 = 0.17 above the centre.
     */
    private void renderSingleValve(PoseStack ps, VertexConsumer vc, int light,
            float x, float y, float z, float bodySize, float bonnetR, float bonnetH, float wheelR, float wheelH,
            TextureAtlasSprite blue, TextureAtlasSprite yellow, TextureAtlasSprite iron) {
        VehicleGeometryHelper.renderBox(ps, vc, x - bodySize / 2, y - bodySize / 2, z - bodySize / 2, bodySize, bodySize, bodySize, blue, light);

        ps.pushPose();
        ps.translate(x, y + bodySize / 2, z);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, bonnetR, bonnetH, blue, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(x, y + bodySize / 2, z);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, bonnetR + 0.015f, 0.025f, iron, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(x, y + bodySize / 2 + bonnetH, z);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE, wheelR, wheelH, yellow, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(x, y + bodySize / 2 + bonnetH, z);
        // The hub is a 6-sided post at 30% of the wheel radius and 0.01 taller than the wheel, so
        // it shows above it.
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, wheelR * 0.3f, wheelH + 0.01f, yellow, light);
        ps.popPose();

        float spokeW = 0.008f;
        // Both spokes sit at the wheel's mid-height and span the full wheel diameter, one along x
        // and one along z.
        float spokeTop = y + bodySize / 2 + bonnetH + wheelH / 2;
        VehicleGeometryHelper.renderBox(ps, vc, x - wheelR, spokeTop, z - spokeW / 2, wheelR * 2, spokeW, spokeW, yellow, light);
        VehicleGeometryHelper.renderBox(ps, vc, x - spokeW / 2, spokeTop, z - wheelR, spokeW, spokeW, wheelR * 2, yellow, light);

        // The end plates are 0.015 thick and flush against the body's -X and +X faces.
        VehicleGeometryHelper.renderBox(ps, vc, x - bodySize / 2 - 0.015f, y - bodySize / 2, z - bodySize / 2, 0.015f, bodySize, bodySize, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, x + bodySize / 2, y - bodySize / 2, z - bodySize / 2, 0.015f, bodySize, bodySize, iron, light);
    }

    /**
     * Draws each leg as 8 axis-aligned boxes, each 11 / 8 = 1.375 tall. Each box is placed at the
     * leg's interpolated position at the lower end of its segment, so the taper shows as steps. An
     * iron base plate is added under each leg.
     */
    private void renderLatticeTowerLegs(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gray, TextureAtlasSprite iron) {
        float baseH = FOUND_H;
        float legW = 0.1f;

        float[][] legBasePositions = {
            {TOWER_X - TOWER_BASE_HALF, TOWER_Z - TOWER_BASE_HALF},
            {TOWER_X + TOWER_BASE_HALF, TOWER_Z - TOWER_BASE_HALF},
            {TOWER_X - TOWER_BASE_HALF, TOWER_Z + TOWER_BASE_HALF},
            {TOWER_X + TOWER_BASE_HALF, TOWER_Z + TOWER_BASE_HALF}
        };

        float[][] legTopPositions = {
            {TOWER_X - TOWER_TOP_HALF, TOWER_Z - TOWER_TOP_HALF},
            {TOWER_X + TOWER_TOP_HALF, TOWER_Z - TOWER_TOP_HALF},
            {TOWER_X - TOWER_TOP_HALF, TOWER_Z + TOWER_TOP_HALF},
            {TOWER_X + TOWER_TOP_HALF, TOWER_Z + TOWER_TOP_HALF}
        };

        int segments = 8;
        float segH = TOWER_H / segments;

        for (int leg = 0; leg < 4; leg++) {
            float bx = legBasePositions[leg][0];
            float bz = legBasePositions[leg][1];
            float tx = legTopPositions[leg][0];
            float tz = legTopPositions[leg][1];

            for (int s = 0; s < segments; s++) {
                float t0 = (float)s / segments;
                float t1 = (float)(s + 1) / segments;

                // Segment s uses t0 = s / 8. The top segment (s = 7) therefore sits at a
                // half-width of 0.7 - 0.4 × 0.875 = 0.35 from the axis.
                float x0 = bx + (tx - bx) * t0;
                float z0 = bz + (tz - bz) * t0;
                float x1 = bx + (tx - bx) * t1;
                float z1 = bz + (tz - bz) * t1;

                float y0 = baseH + TOWER_H * t0;
                float y1 = baseH + TOWER_H * t1;

                float cx = x0 - legW / 2;
                float cz = z0 - legW / 2;

                VehicleGeometryHelper.renderBox(ps, vc, cx, y0, cz, legW, segH, legW, gray, light);
            }

            // The base plate is 0.04 thick, ends at FOUND_H, is twice the leg width, and is
            // centred on the leg's base corner.
            VehicleGeometryHelper.renderBox(ps, vc, bx - legW, baseH - 0.04f, bz - legW, legW * 2, 0.04f, legW * 2, iron, light);
        }
    }

    /**
     * Adds bracing at each of 8 levels: a square ring of four members at the level's bottom, and
     * an X of two diagonals on every face, drawn as flat quads. The half-width shrinks linearly
     * with height; level 0 goes from 0.7 at y 0.25 to 0.65 at y 1.625.
     */
    private void renderLatticeTowerBracing(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite gray) {
        float baseH = FOUND_H;
        float braceW = 0.04f;

        int levels = 8;
        float levelH = TOWER_H / levels;

        for (int lev = 0; lev < levels; lev++) {
            float t = (float)lev / levels;
            float tNext = (float)(lev + 1) / levels;

            float halfW0 = TOWER_BASE_HALF + (TOWER_TOP_HALF - TOWER_BASE_HALF) * t;
            float halfW1 = TOWER_BASE_HALF + (TOWER_TOP_HALF - TOWER_BASE_HALF) * tNext;

            float y = baseH + lev * levelH;
            float y1 = y + levelH;

            VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - halfW0, y, TOWER_Z - halfW0, halfW0 * 2, braceW, braceW, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - halfW0, y, TOWER_Z + halfW0 - braceW, halfW0 * 2, braceW, braceW, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - halfW0, y, TOWER_Z - halfW0, braceW, braceW, halfW0 * 2, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, TOWER_X + halfW0 - braceW, y, TOWER_Z - halfW0, braceW, braceW, halfW0 * 2, iron, light);

            // Each diagonal is a strip diagW wide that joins a lower corner at halfW0 to the
            // opposite upper corner at halfW1. It is emitted twice, with the corner order reversed
            // and the normal flipped, giving one copy facing each side of the face.
            float diagW = 0.025f;
            Matrix4f m = ps.last().pose();

            // Front face, on the -Z side. fz0 and fz1 follow the taper, so the strips lean inward
            // as they rise.
            float fz0 = TOWER_Z - halfW0;
            float fz1 = TOWER_Z - halfW1;
            VehicleGeometryHelper.addQuad(vc, m, TOWER_X - halfW0, y, fz0, TOWER_X - halfW0 + diagW, y, fz0,
                TOWER_X + halfW1 + diagW, y1, fz1, TOWER_X + halfW1, y1, fz1, iron, light, 0, 0, -1);
            VehicleGeometryHelper.addQuad(vc, m, TOWER_X - halfW0 + diagW, y, fz0, TOWER_X - halfW0, y, fz0,
                TOWER_X + halfW1, y1, fz1, TOWER_X + halfW1 + diagW, y1, fz1, iron, light, 0, 0, 1);
            VehicleGeometryHelper.addQuad(vc, m, TOWER_X + halfW0, y, fz0, TOWER_X + halfW0 - diagW, y, fz0,
                TOWER_X - halfW1 - diagW, y1, fz1, TOWER_X - halfW1, y1, fz1, iron, light, 0, 0, -1);
            VehicleGeometryHelper.addQuad(vc, m, TOWER_X + halfW0 - diagW, y, fz0, TOWER_X + halfW0, y, fz0,
                TOWER_X - halfW1, y1, fz1, TOWER_X - halfW1 - diagW, y1, fz1, iron, light, 0, 0, 1);

            // Back face, on the +Z side. It uses the same pattern, with the first copy of each
            // pair taking the +Z normal.
            float bz0 = TOWER_Z + halfW0;
            float bz1 = TOWER_Z + halfW1;
            VehicleGeometryHelper.addQuad(vc, m, TOWER_X - halfW0, y, bz0, TOWER_X - halfW0 + diagW, y, bz0,
                TOWER_X + halfW1 + diagW, y1, bz1, TOWER_X + halfW1, y1, bz1, iron, light, 0, 0, 1);
            VehicleGeometryHelper.addQuad(vc, m, TOWER_X - halfW0 + diagW, y, bz0, TOWER_X - halfW0, y, bz0,
                TOWER_X + halfW1, y1, bz1, TOWER_X + halfW1 + diagW, y1, bz1, iron, light, 0, 0, -1);
            VehicleGeometryHelper.addQuad(vc, m, TOWER_X + halfW0, y, bz0, TOWER_X + halfW0 - diagW, y, bz0,
                TOWER_X - halfW1 - diagW, y1, bz1, TOWER_X - halfW1, y1, bz1, iron, light, 0, 0, 1);
            VehicleGeometryHelper.addQuad(vc, m, TOWER_X + halfW0 - diagW, y, bz0, TOWER_X + halfW0, y, bz0,
                TOWER_X - halfW1, y1, bz1, TOWER_X - halfW1 - diagW, y1, bz1, iron, light, 0, 0, -1);

            // Left (-X) and right (+X) faces. Here each strip is diagW deep in z rather than wide
            // in x, and x follows the taper.
            float lx0 = TOWER_X - halfW0;
            float lx1 = TOWER_X - halfW1;
            VehicleGeometryHelper.addQuad(vc, m, lx0, y, TOWER_Z - halfW0, lx0, y, TOWER_Z - halfW0 + diagW,
                lx1, y1, TOWER_Z + halfW1 + diagW, lx1, y1, TOWER_Z + halfW1, iron, light, -1, 0, 0);
            VehicleGeometryHelper.addQuad(vc, m, lx0, y, TOWER_Z - halfW0 + diagW, lx0, y, TOWER_Z - halfW0,
                lx1, y1, TOWER_Z + halfW1, lx1, y1, TOWER_Z + halfW1 + diagW, iron, light, 1, 0, 0);
            VehicleGeometryHelper.addQuad(vc, m, lx0, y, TOWER_Z + halfW0, lx0, y, TOWER_Z + halfW0 - diagW,
                lx1, y1, TOWER_Z - halfW1 - diagW, lx1, y1, TOWER_Z - halfW1, iron, light, -1, 0, 0);
            VehicleGeometryHelper.addQuad(vc, m, lx0, y, TOWER_Z + halfW0 - diagW, lx0, y, TOWER_Z + halfW0,
                lx1, y1, TOWER_Z - halfW1, lx1, y1, TOWER_Z - halfW1 - diagW, iron, light, 1, 0, 0);

            float rx0 = TOWER_X + halfW0;
            float rx1 = TOWER_X + halfW1;
            VehicleGeometryHelper.addQuad(vc, m, rx0, y, TOWER_Z - halfW0, rx0, y, TOWER_Z - halfW0 + diagW,
                rx1, y1, TOWER_Z + halfW1 + diagW, rx1, y1, TOWER_Z + halfW1, iron, light, 1, 0, 0);
            VehicleGeometryHelper.addQuad(vc, m, rx0, y, TOWER_Z - halfW0 + diagW, rx0, y, TOWER_Z - halfW0,
                rx1, y1, TOWER_Z + halfW1, rx1, y1, TOWER_Z + halfW1 + diagW, iron, light, -1, 0, 0);
            VehicleGeometryHelper.addQuad(vc, m, rx0, y, TOWER_Z + halfW0, rx0, y, TOWER_Z + halfW0 - diagW,
                rx1, y1, TOWER_Z - halfW1 - diagW, rx1, y1, TOWER_Z - halfW1, iron, light, 1, 0, 0);
            VehicleGeometryHelper.addQuad(vc, m, rx0, y, TOWER_Z + halfW0 - diagW, rx0, y, TOWER_Z + halfW0,
                rx1, y1, TOWER_Z - halfW1, rx1, y1, TOWER_Z - halfW1 - diagW, iron, light, -1, 0, 0);
        }

        // A closing ring at the tower top, y 11.25, at the 0.3 top half-width, above the last
        // level's ring.
        float topY = baseH + TOWER_H;
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - TOWER_TOP_HALF, topY, TOWER_Z - TOWER_TOP_HALF, TOWER_TOP_HALF * 2, braceW, braceW, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - TOWER_TOP_HALF, topY, TOWER_Z + TOWER_TOP_HALF - braceW, TOWER_TOP_HALF * 2, braceW, braceW, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - TOWER_TOP_HALF, topY, TOWER_Z - TOWER_TOP_HALF, braceW, braceW, TOWER_TOP_HALF * 2, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X + TOWER_TOP_HALF - braceW, topY, TOWER_Z - TOWER_TOP_HALF, braceW, braceW, TOWER_TOP_HALF * 2, iron, light);
    }

    /**
     * Fits out the tower top at y FOUND_H + TOWER_H = 11.25. It adds a copper deck with a
     * half-size of 0.45, corner posts and a top rail, two thin masts, a red box and dark
     * equipment. It also adds the tower ladder and two rest platforms.
     */
    private void renderLatticeTowerTopEquipment(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite dark, TextureAtlasSprite red, TextureAtlasSprite copper) {
        float topY = FOUND_H + TOWER_H;

        float platSize = TOWER_TOP_HALF + 0.15f;
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - platSize, topY, TOWER_Z - platSize, platSize * 2, 0.04f, platSize * 2, copper, light);

        float railH = 0.4f;
        float railY = topY + 0.04f;
        float railBar = 0.02f;
        float[][] railPosts = {
            {TOWER_X - platSize, TOWER_Z - platSize},
            {TOWER_X + platSize, TOWER_Z - platSize},
            {TOWER_X - platSize, TOWER_Z + platSize},
            {TOWER_X + platSize, TOWER_Z + platSize}
        };
        for (float[] rp : railPosts) {
            VehicleGeometryHelper.renderBox(ps, vc, rp[0] - railBar / 2, railY, rp[1] - railBar / 2, railBar, railH, railBar, iron, light);
        }

        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - platSize, railY + railH, TOWER_Z - platSize, platSize * 2, railBar, railBar, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - platSize, railY + railH, TOWER_Z + platSize - railBar, platSize * 2, railBar, railBar, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - platSize, railY + railH, TOWER_Z - platSize, railBar, railBar, platSize * 2, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X + platSize - railBar, railY + railH, TOWER_Z - platSize, railBar, railBar, platSize * 2, iron, light);

        ps.pushPose();
        ps.translate(TOWER_X, topY + 0.04f, TOWER_Z);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, 0.015f, 2.0f, iron, light);
        ps.popPose();
        ps.pushPose();
        // The copper tip sits on the mast top: 0.04 of deck plus the 2.0 mast.
        ps.translate(TOWER_X, topY + 2.04f, TOWER_Z);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, 0.025f, 0.15f, copper, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(TOWER_X + 0.15f, topY + 0.04f, TOWER_Z + 0.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, 0.012f, 1.2f, iron, light);
        ps.popPose();
        // The red box is centred on the main mast's axis, 1.8 above the tower top.
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - 0.03f, topY + 1.8f, TOWER_Z - 0.03f, 0.06f, 0.06f, 0.06f, red, light);

        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - platSize + 0.05f, topY + 0.04f, TOWER_Z - platSize + 0.05f, 0.15f, 0.12f, 0.1f, dark, light);

        ps.pushPose();
        ps.translate(TOWER_X - 0.1f, topY + 0.04f, TOWER_Z);
        // CYL_FINE / 2 gives this drum 8 sides. The two copper studs below sit on its top, at 0.04
        // + 0.3 above topY.
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_FINE / 2, 0.08f, 0.3f, dark, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(TOWER_X - 0.1f, topY + 0.34f, TOWER_Z - 0.06f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, 0.015f, 0.08f, copper, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(TOWER_X - 0.1f, topY + 0.34f, TOWER_Z + 0.06f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, 0.015f, 0.08f, copper, light);
        ps.popPose();

        // The ladder stands vertically outside the -Z base edge at z -0.78, from FOUND_H for the
        // full 11. (int)(11 / 0.3) gives 36 rungs, the last at 0.25 + 10.8 = 11.05.
        float ladderBot = FOUND_H;
        float ladderH = TOWER_H;
        float ladderZ = TOWER_Z - TOWER_BASE_HALF - 0.08f;
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - 0.08f, ladderBot, ladderZ, 0.02f, ladderH, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, TOWER_X + 0.06f, ladderBot, ladderZ, 0.02f, ladderH, 0.02f, iron, light);

        int towerRungs = (int)(ladderH / 0.3f);
        for (int r = 1; r <= towerRungs; r++) {
            float ry = ladderBot + r * 0.3f;
            VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - 0.08f, ry, ladderZ, 0.16f, 0.02f, 0.02f, iron, light);
        }

        // Rest platforms at a third and two thirds of the height, each extending 0.2 beyond the
        // tower's half-width at that height. At 0.33 that is 0.568 + 0.2 = 0.768 either side in x,
        // at y 3.88. Both span z -1.0 to -0.6.
        for (float frac : new float[]{0.33f, 0.66f}) {
            float restY = FOUND_H + TOWER_H * frac;
            float restHalf = TOWER_BASE_HALF + (TOWER_TOP_HALF - TOWER_BASE_HALF) * frac;
            float restSize = restHalf + 0.2f;
            VehicleGeometryHelper.renderBox(ps, vc, TOWER_X - restSize, restY, TOWER_Z - 1f, restSize * 2, 0.03f, 0.4f, copper, light);
        }
    }

    /**
     * Adds two green cabinets at x 1.2 (z -1.5 and 1.0), each with a door face and handle on its
     * -Z side. It also adds junction boxes and two iron posts with red panels. The red sprite is
     * fetched here through getSprite because this method receives none; it runs only during the
     * cache build.
     */
    private void renderEquipmentCabinets(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite green, TextureAtlasSprite iron, TextureAtlasSprite dark) {
        float cab1X = 1.2f;
        float cab1Z = -1.5f;
        VehicleGeometryHelper.renderBox(ps, vc, cab1X, FOUND_H, cab1Z, 0.5f, 0.8f, 0.3f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, cab1X + 0.02f, FOUND_H + 0.05f, cab1Z - 0.01f, 0.46f, 0.7f, 0.01f, dark, light);
        VehicleGeometryHelper.renderBox(ps, vc, cab1X + 0.42f, FOUND_H + 0.35f, cab1Z - 0.02f, 0.03f, 0.08f, 0.02f, iron, light);

        float cab2X = 1.2f;
        float cab2Z = 1.0f;
        VehicleGeometryHelper.renderBox(ps, vc, cab2X, FOUND_H, cab2Z, 0.5f, 0.8f, 0.3f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, cab2X + 0.02f, FOUND_H + 0.05f, cab2Z - 0.01f, 0.46f, 0.7f, 0.01f, dark, light);
        VehicleGeometryHelper.renderBox(ps, vc, cab2X + 0.42f, FOUND_H + 0.35f, cab2Z - 0.02f, 0.03f, 0.08f, 0.02f, iron, light);

        for (int i = 0; i < 4; i++) {
            // Junction boxes at x -9.5, -6.5, -3.5 and -0.5, at y 1.25, on the -Z side of the
            // rack's z -0.5 post line. Each has a dark strip hanging below it.
            float jbX = HEADER_X_START + 2.5f + i * 3f;
            VehicleGeometryHelper.renderBox(ps, vc, jbX, FOUND_H + 1.0f, -0.7f, 0.15f, 0.12f, 0.08f, green, light);
            VehicleGeometryHelper.renderBox(ps, vc, jbX + 0.05f, FOUND_H + 0.85f, -0.68f, 0.05f, 0.15f, 0.02f, dark, light);
        }

        // Both posts are at x 0.8. One is 0.8 inside the -Z edge (z -3.2) and the other 1.0 inside
        // the +Z edge (z 3.0).
        float safetyX = TOWER_X + 0.3f;
        float safetyZ = -FOUND_Z_HALF + 0.8f;
        VehicleGeometryHelper.renderBox(ps, vc, safetyX, FOUND_H, safetyZ, 0.12f, 0.5f, 0.08f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, safetyX + 0.01f, FOUND_H + 0.15f, safetyZ + 0.01f, 0.1f, 0.2f, 0.06f, getSprite("block/red_concrete"), light);

        float alarmX = TOWER_X + 0.3f;
        float alarmZ = FOUND_Z_HALF - 1.0f;
        VehicleGeometryHelper.renderBox(ps, vc, alarmX, FOUND_H, alarmZ, 0.12f, 0.5f, 0.08f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, alarmX + 0.01f, FOUND_H + 0.15f, alarmZ + 0.01f, 0.1f, 0.2f, 0.06f, getSprite("block/red_concrete"), light);
    }

    /**
     * Adds a blue sign near the -Z edge at x 1.5. Two posts rise from FOUND_H to 1.25, exactly the
     * sign's lower edge, to carry it. Each drum also gets a small blue plate 0.02 above its crown,
     * at y 1.67.
     */
    private void renderIdentificationPlates(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite blue, TextureAtlasSprite iron) {
        float signX = 1.5f;
        float signY = 1.25f;
        float signZ = -FOUND_Z_HALF + 0.1f;
        float signW = 0.8f;
        float signH = 0.4f;

        VehicleGeometryHelper.renderBox(ps, vc, signX, signY, signZ, signW, signH, 0.03f, blue, light);
        // The frame bars sit 0.01 in front of the panel, toward -Z, and extend 0.02 past each
        // edge.
        VehicleGeometryHelper.renderBox(ps, vc, signX - 0.02f, signY - 0.02f, signZ - 0.01f, signW + 0.04f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, signX - 0.02f, signY + signH, signZ - 0.01f, signW + 0.04f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, signX - 0.02f, signY, signZ - 0.01f, 0.02f, signH, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, signX + signW, signY, signZ - 0.01f, 0.02f, signH, 0.02f, iron, light);

        VehicleGeometryHelper.renderBox(ps, vc, signX + 0.1f, FOUND_H, signZ - 0.02f, 0.04f, 1.0f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, signX + signW - 0.14f, FOUND_H, signZ - 0.02f, 0.04f, 1.0f, 0.04f, iron, light);

        for (int i = 0; i < H_VESSELS.length; i++) {
            float hx = H_VESSELS[i][0], hz = H_VESSELS[i][1], hy = H_VESSELS[i][2], hr = H_VESSELS[i][3];
            VehicleGeometryHelper.renderBox(ps, vc, hx - 0.06f, hy + hr + 0.02f, hz - 0.04f, 0.12f, 0.08f, 0.01f, blue, light);
        }
    }

    /**
     * Adds copper rods at each column's +X/+Z side and beside the tower, each running from 0.1
     * below the block floor to 0.65. Each column's rod gets an iron clamp and a strap. A long
     * copper strip runs near the +Z edge.
     */
    private void renderGroundingConnections(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite copper, TextureAtlasSprite iron) {
        for (float[] v : V_VESSELS) {
            float vx = v[0], vz = v[1], radius = v[2];
            ps.pushPose();
            ps.translate(vx + radius + 0.15f, -0.1f, vz + radius);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, 0.012f, 0.75f, copper, light);
            ps.popPose();

            VehicleGeometryHelper.renderBox(ps, vc, vx + radius + 0.13f, FOUND_H + 0.3f, vz + radius - 0.015f, 0.04f, 0.03f, 0.03f, iron, light);
            // The strap runs from the shell's x (vx + radius) 0.15 out to the rod, at y 0.45.
            VehicleGeometryHelper.renderBox(ps, vc, vx + radius, FOUND_H + 0.2f, vz + radius - 0.005f, 0.15f, 0.01f, 0.01f, copper, light);
        }

        ps.pushPose();
        ps.translate(TOWER_X + TOWER_BASE_HALF + 0.1f, -0.1f, TOWER_Z);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_COARSE - 2, 0.012f, 0.75f, copper, light);
        ps.popPose();

        // The strip starts 0.7 before HEADER_X_START (x -12.7) and is 14.4 long, so it ends at x
        // 1.7. It lies at y 0.3, z 3.8.
        VehicleGeometryHelper.renderBox(ps, vc, HEADER_X_START - 0.7f, 0.3f, FOUND_Z_HALF - 0.2f, 14.4f, 0.02f, 0.04f, copper, light);
    }

    /**
     * Adds four posted warning signs near the slab corners, arrows on the upper header, a red
     * square near the first cabinet and red labels under the upper header.
     */
    private void renderWarningSignsAndLabels(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite yellow, TextureAtlasSprite red, TextureAtlasSprite black) {
        float signH = 0.25f;
        float signW = 0.2f;

        float[][] signPositions = {
            {FOUND_X + 0.5f, -FOUND_Z_HALF + 0.05f},
            {1.3f, -FOUND_Z_HALF + 0.05f},
            {FOUND_X + 0.5f, FOUND_Z_HALF - 0.08f},
            {1.3f, FOUND_Z_HALF - 0.08f}
        };

        for (float[] sp : signPositions) {
            // The post is centred on the sign's width and is 0.8 tall. The panel runs from 0.6 to
            // 0.85 above FOUND_H. The red inset sits 0.03 inside each panel edge and 0.005 toward
            // -Z.
            VehicleGeometryHelper.renderBox(ps, vc, sp[0] + signW / 2 - 0.015f, FOUND_H, sp[1], 0.03f, 0.8f, 0.03f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, sp[0], FOUND_H + 0.6f, sp[1], signW, signH, 0.02f, yellow, light);
            VehicleGeometryHelper.renderBox(ps, vc, sp[0] + 0.03f, FOUND_H + 0.63f, sp[1] - 0.005f, signW - 0.06f, signH - 0.06f, 0.01f, red, light);
        }

        for (int i = 0; i < 3; i++) {
            // Arrows at x -10, -6 and -2, 0.1 above the header axis. Each has a 0.15 shaft and a
            // wider 0.05 head at the +X end, so the arrows point toward +X.
            float arrowX = -10f + i * 4f;
            float arrowY = UPPER_HEADER_Y + 0.1f;
            float arrowZ = V_VESSELS[0][1];
            VehicleGeometryHelper.renderBox(ps, vc, arrowX, arrowY, arrowZ - 0.02f, 0.15f, 0.015f, 0.04f, yellow, light);
            VehicleGeometryHelper.renderBox(ps, vc, arrowX + 0.12f, arrowY, arrowZ - 0.035f, 0.05f, 0.015f, 0.07f, yellow, light);
        }

        VehicleGeometryHelper.renderBox(ps, vc, 1.6f, FOUND_H + 0.5f, -1.2f, 0.15f, 0.15f, 0.02f, red, light);

        for (float labelX : new float[]{-10f, -7f, -4f}) {
            // Labels at x -10, -7 and -4, hung 0.095 below the header axis, just past the 0.09
            // header radius.
            VehicleGeometryHelper.renderBox(ps, vc, labelX, UPPER_HEADER_Y - 0.095f, V_VESSELS[0][1] - 0.04f, 0.08f, 0.01f, 0.08f, red, light);
        }
    }

    /**
     * Marks a pipe bend or tee with a cube centred on the point, 2.2 times the pipe radius on each
     * side, so it covers the pipe's cross-section. For example, PIPE_R 0.06 gives a 0.132 cube.
     */
    private void renderPipeJoint(PoseStack ps, VertexConsumer vc, float x, float y, float z,
            float pipeRadius, TextureAtlasSprite sprite, int light) {
        float s = pipeRadius * 2.2f;
        float half = s / 2;
        VehicleGeometryHelper.renderBox(ps, vc, x - half, y - half, z - half, s, s, s, sprite, light);
    }

    /**
     * Returns false for every refinery, so none is flagged to render off screen.
     */
    @Override
    public boolean shouldRenderOffScreen(OilRefineryBlockEntity blockEntity) {
        return false;
    }

    public int getViewDistance() {
        return 128;
    }

    /**
     * The model reaches about 13.5 toward -X and stands 11+ tall. Since it rotates with facing
     * about the block centre, the box spans the same reach on both horizontal axes in both
     * directions, so every orientation is covered.
     */
    @Override
    public AABB getRenderBoundingBox(OilRefineryBlockEntity blockEntity) {
        // Vertically, the model reaches from 0.1 below the block floor (the grounding rods) to
        // about 13.44 at the mast tip (11.25 + 2.04 + 0.15). Both lie inside the -1 to +16 range.
        return new AABB(
            blockEntity.getBlockPos().getX() - 18,
            blockEntity.getBlockPos().getY() - 1,
            blockEntity.getBlockPos().getZ() - 18,
            blockEntity.getBlockPos().getX() + 19,
            blockEntity.getBlockPos().getY() + 16,
            blockEntity.getBlockPos().getZ() + 19
        );
    }
}
