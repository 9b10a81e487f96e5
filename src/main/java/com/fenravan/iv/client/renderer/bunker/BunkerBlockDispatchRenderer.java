/*
 * Draws every bunker block type from its block entity. render reads the facing from the block
 * state, turns the pose about the block centre so each model can be written with its front toward
 * local +Z, and then hands off to one drawing routine chosen by block class. Concrete shells are
 * built into CachedMeshRenderer meshes keyed by a name and the block position; walls, corners and
 * roofs also use a neighbour-state string whose hash decides when to rebuild. Weapon parts on the
 * embrasures are written straight into the vertex buffer on every call. Facing-relative neighbour
 * flags go through the static NEIGHBOR_CACHE, which all instances share and which is keyed only by
 * position.
 */
package com.fenravan.iv.client.renderer.bunker;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.bunker.BunkerATEmbrasureBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerCornerBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerEntranceBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerMGEmbrasureBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerRoofBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerSandbagBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerWallBlock;
import com.fenravan.iv.world.level.block.entity.bunker.BunkerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class BunkerBlockDispatchRenderer implements BlockEntityRenderer<BunkerBlockEntity> {


    // Neighbour lookups are reused for a number of game ticks instead of being recomputed every frame
    private static final Map<BlockPos, CachedNeighborInfo> NEIGHBOR_CACHE = new ConcurrentHashMap<>();

    /**
     * One cache entry holds the flags, the game time they were computed at, and the dimension of
     * the level they came from, so the same coordinates in another level do not reuse them.
     */
    private record CachedNeighborInfo(NeighborInfo info, long computedAt, ResourceKey<Level> dimension) {}
    /**
     * Lifetime of an entry in game ticks. An entry computed at tick 100 is reused through tick 119
     * and recomputed at tick 120, so walls and corners can take up to 20 ticks to show a neighbour
     * change.
     */
    private static final int NEIGHBOR_CACHE_TICKS = 20;

    /**
     * Returns the cached flags when the entry has the same dimension key (compared with ==), is
     * not stamped later than gameTime, and is younger than NEIGHBOR_CACHE_TICKS. Otherwise it
     * computes fresh flags and overwrites the entry under the same position. The facing is not
     * part of the entry, so flags computed for one facing are handed back for another until the
     * entry ages out.
     */
    private static NeighborInfo getCachedNeighbors(Level level, BlockPos pos, Direction facing, long gameTime) {
        CachedNeighborInfo cached = NEIGHBOR_CACHE.get(pos);
        ResourceKey<Level> dim = level != null ? level.dimension() : null;
        // The computedAt <= gameTime test rejects an entry stamped in the future, which happens
        // when level time moves backwards. Without it, the age subtraction would give a negative
        // value that looks fresh.
        if (cached != null && cached.dimension == dim && cached.computedAt <= gameTime
                && (gameTime - cached.computedAt) < NEIGHBOR_CACHE_TICKS) {
            return cached.info;
        }
        NeighborInfo ni = computeNeighbors(level, pos, facing);
        NEIGHBOR_CACHE.put(pos, new CachedNeighborInfo(ni, gameTime, dim));
        return ni;
    }


    /**
     * These are vanilla block textures looked up through getSprite. They must lie on the block
     * atlas, because render draws everything through a buffer bound to InventoryMenu.BLOCK_ATLAS.
     */
    private static final ResourceLocation CONCRETE = ResourceLocation.withDefaultNamespace("block/stone");
    private static final ResourceLocation CONCRETE_SMOOTH = ResourceLocation.withDefaultNamespace("block/smooth_stone");
    private static final ResourceLocation STEEL = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation STEEL_DARK = ResourceLocation.withDefaultNamespace("block/deepslate_top");
    private static final ResourceLocation SAND_TEX = ResourceLocation.withDefaultNamespace("block/sand");
    private static final ResourceLocation WOOD_TEX = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation METAL_BLACK = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation OLIVE = ResourceLocation.withDefaultNamespace("block/moss_block");


    // Base concrete tint
    private static final float CR = 0.68f, CG = 0.68f, CB = 0.64f;
    /**
     * Rounding radius, in block units, used on a wall's open edges. Each open side is pulled in by
     * this much, so a lone wall's core box spans 0.15 to 0.85 in both X and Y.
     */
    private static final float BEVEL = 0.15f;
    /**
     * Number of flat quads per quarter circle in the bevel helpers and the corner cap, so each
     * quad covers 90 / 6 = 15 degrees.
     */
    private static final int BEVEL_SEGS = 6;


    /**
     * Records which of the six neighbours are bunker blocks, whether the block above is a roof or
     * a corner, and whether the block below is a corner. Left, right, front and back are taken
     * relative to the block's facing, not the world axes.
     */
    private static class NeighborInfo {
        boolean bunkerAbove, bunkerBelow, bunkerLeft, bunkerRight, bunkerFront, bunkerBack, roofAbove;
        boolean cornerAbove, cornerBelow;

        /**
         * Builds a nine-letter key with one letter per flag, upper case when the flag is set, so
         * each flag combination gets its own string. A wall with only a roof above gives
         * "UdlrfbTcv", because a roof also counts as a bunker block above.
         */
        String toCacheKey() {
            return (bunkerAbove?"U":"u")+(bunkerBelow?"D":"d")+(bunkerLeft?"L":"l")+(bunkerRight?"R":"r")
                  +(bunkerFront?"F":"f")+(bunkerBack?"B":"b")+(roofAbove?"T":"t")
                  +(cornerAbove?"C":"c")+(cornerBelow?"V":"v");
        }
    }

    /**
     * Walls, corners, roofs, entrances and both embrasure types count as bunker blocks; sandbags
     * do not, so a wall beside sandbags keeps its rounded edge. A null level yields false.
     */
    private static boolean isBunkerBlock(Level l, BlockPos p) {
        if (l == null) return false;
        Block b = l.getBlockState(p).getBlock();
        return b instanceof BunkerWallBlock || b instanceof BunkerCornerBlock || b instanceof BunkerRoofBlock
                || b instanceof BunkerEntranceBlock || b instanceof BunkerMGEmbrasureBlock
                || b instanceof BunkerATEmbrasureBlock;
    }

    private static boolean isRoofBlock(Level l, BlockPos p) {
        if (l == null) return false;
        return l.getBlockState(p).getBlock() instanceof BunkerRoofBlock;
    }

    private static boolean isCornerBlock(Level l, BlockPos p) {
        if (l == null) return false;
        return l.getBlockState(p).getBlock() instanceof BunkerCornerBlock;
    }

    /**
     * With facing SOUTH, right resolves to EAST, left to WEST, front to SOUTH and back to NORTH.
     * After the rotation in render these are local +X, -X, +Z and -Z. A null level returns every
     * flag false, so all sides are treated as open.
     */
    private static NeighborInfo computeNeighbors(Level level, BlockPos pos, Direction facing) {
        NeighborInfo ni = new NeighborInfo();
        if (level == null) return ni;
        Direction right = facing.getCounterClockWise(), back = facing.getOpposite();
        ni.bunkerAbove = isBunkerBlock(level, pos.above());
        ni.bunkerBelow = isBunkerBlock(level, pos.below());
        ni.bunkerRight = isBunkerBlock(level, pos.relative(right));
        ni.bunkerLeft = isBunkerBlock(level, pos.relative(right.getOpposite()));
        ni.bunkerFront = isBunkerBlock(level, pos.relative(back.getOpposite()));
        ni.bunkerBack = isBunkerBlock(level, pos.relative(back));
        ni.roofAbove = isRoofBlock(level, pos.above());
        ni.cornerAbove = isCornerBlock(level, pos.above());
        ni.cornerBelow = isCornerBlock(level, pos.below());
        return ni;
    }

    public BunkerBlockDispatchRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(BunkerBlockEntity be, float pt, PoseStack ps, MultiBufferSource buf, int light, int ovr) {
        // Nothing is drawn for a missing or removed entity. This return comes before pushPose, so
        // the pose stack stays balanced.
        if (be == null || be.isRemoved()) return;
        BlockState state = be.getBlockState();
        Block block = state.getBlock();
        // Every path from here reaches the popPose at the end of the method. An early return
        // between the two would leave the pose pushed for whatever renders next.
        ps.pushPose();
        // Blocks with no FACING property, such as the roof, keep SOUTH, which toYRot turns into no
        // turn at all.
        Direction facing = Direction.SOUTH;
        if (block instanceof BunkerWallBlock) facing = state.getValue(BunkerWallBlock.FACING);
        else if (block instanceof BunkerCornerBlock) facing = state.getValue(BunkerCornerBlock.FACING);
        else if (block instanceof BunkerMGEmbrasureBlock) facing = state.getValue(BunkerMGEmbrasureBlock.FACING);
        else if (block instanceof BunkerATEmbrasureBlock) facing = state.getValue(BunkerATEmbrasureBlock.FACING);
        else if (block instanceof BunkerSandbagBlock) facing = state.getValue(BunkerSandbagBlock.FACING);
        else if (block instanceof BunkerEntranceBlock) facing = state.getValue(BunkerEntranceBlock.FACING);
        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();
        // With no level the time is pinned at 0, so a cache entry for this position stays fresh
        // forever once it was computed at time 0.
        long gameTime = level != null ? level.getGameTime() : 0L;
        // Flags are looked up for every block type, although only the wall and corner routines
        // read them.
        NeighborInfo ni = getCachedNeighbors(level, pos, facing, gameTime);
        // Turns the pose about the block's vertical centre line so the model stays inside its
        // cell. toYRot gives 0 for SOUTH, 90 for WEST, 180 for NORTH and 270 for EAST, and the
        // negated angle brings local +Z round to the facing direction. For example, EAST turns by
        // -270 degrees, which sends +Z to world +X.
        ps.translate(0.5, 0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        ps.translate(-0.5, 0, -0.5);
        // All routines share one cutout buffer on the block atlas. With no back-face culling both
        // sides of each quad are visible, so the winding of the hand-built quads never hides a
        // face.
        VertexConsumer b = buf.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Walls and corners take the cached flags. The roof works out its own neighbours in world
        // directions.
        if (block instanceof BunkerWallBlock) renderWall(ps, b, light, ovr, be, ni);
        else if (block instanceof BunkerCornerBlock) renderCorner(ps, b, light, ovr, be, ni);
        else if (block instanceof BunkerMGEmbrasureBlock) renderMGEmbrasure(ps, b, light, ovr, be);
        else if (block instanceof BunkerATEmbrasureBlock) renderATEmbrasure(ps, b, light, ovr, be);
        else if (block instanceof BunkerSandbagBlock) renderSandbag(ps, b, light, ovr, be);
        else if (block instanceof BunkerRoofBlock) renderRoof(ps, b, light, ovr, be, ni);
        else if (block instanceof BunkerEntranceBlock) {
            // Only the bottom part draws the whole multi-block entrance
            if (state.getValue(BunkerEntranceBlock.PART_Y) == 0) renderEntrance(ps, b, light, ovr, be);
        }
        ps.popPose();
    }

    /**
     * The bottom entrance part draws all three blocks of height. Its box therefore reaches one
     * block past the cell on each horizontal side and three blocks up, so the entrance is not
     * culled while only its upper part is in view. Every other block and part keeps the default
     * box.
     */
    @Override
    public AABB getRenderBoundingBox(BunkerBlockEntity be) {
        BlockState state = be.getBlockState();
        if (state.getBlock() instanceof BunkerEntranceBlock) {
            if (state.getValue(BunkerEntranceBlock.PART_Y) == 0) {
                return new AABB(be.getBlockPos().getX() - 1, be.getBlockPos().getY(), be.getBlockPos().getZ() - 1,
                        be.getBlockPos().getX() + 2, be.getBlockPos().getY() + 3, be.getBlockPos().getZ() + 2);
            }
        }
        return BlockEntityRenderer.super.getRenderBoundingBox(be);
    }

    /**
     * The wall mesh is cached per position under the neighbour key. needsRebuild decides from the
     * key hash whether to rebuild, and endBuild stores the hash the next check compares against.
     * Sides with a bunker neighbour reach the cell boundary so adjacent walls join without a gap.
     * Open sides are inset by BEVEL and rounded.
     */
    private void renderWall(PoseStack ps, VertexConsumer c, int l, int o, BunkerBlockEntity be, NeighborInfo ni) {
        String nKey = ni.toCacheKey();
        CachedMeshRenderer.PrecomputedMesh mesh = CachedMeshRenderer.getOrCreateWithState("BunkerWall", be.getBlockPos(), nKey);
        if (mesh.needsRebuild(nKey.hashCode())) {
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();

            float r = BEVEL;


            // Insets apply only on open sides. With a bunker to the left and nothing to the right,
            // x0 = 0 and x1 = 0.85. A roof above counts as closed, so y1 reaches 1 under a roof
            // slab.
            float x0 = ni.bunkerLeft ? 0 : r, x1 = ni.bunkerRight ? 1 : (1-r);
            float y0 = ni.bunkerBelow ? 0 : r, y1 = (ni.bunkerAbove || ni.roofAbove) ? 1 : (1-r);


            // The core box always spans the full depth from the z 0 face to the z 1 face, whatever
            // the neighbours.
            b.boxShaded(x0, y0, 0, x1, y1, 1, CR, CG, CB, 1);


            // When the left side is open, rounded vertical edges are added at z 0 and z 1, with a
            // filler slab at 0.75 of the base tint in the 0..BEVEL strip between them. The
            // right-side block below mirrors this at 1 - BEVEL.
            if (!ni.bunkerLeft) {

                addVerticalBevel(b, r,   0, y0, y1, (float)Math.PI, r);
                addVerticalBevel(b, r,   1, y0, y1, (float)Math.PI/2, r);

                b.boxShaded(0, y0, r, r, y1, 1-r, CR*0.75f, CG*0.75f, CB*0.72f, 1);
            }

            if (!ni.bunkerRight) {
                addVerticalBevel(b, 1-r, 0, y0, y1, (float)Math.PI*1.5f, r);
                addVerticalBevel(b, 1-r, 1, y0, y1, 0, r);

                b.boxShaded(1-r, y0, r, 1, y1, 1-r, CR*0.75f, CG*0.75f, CB*0.72f, 1);
            }


            // The top is rounded with the full radius only when nothing is stacked above. Under a
            // roof a smaller radius of 0.09 (0.6 of BEVEL) is used. With a non-roof bunker block
            // above, the top stays square.
            if (!ni.bunkerAbove && !ni.roofAbove) {

                addHorizontalBevelX(b, x0, 1-r, 0, x1, (float)Math.PI/2, r);
                addHorizontalBevelX(b, x0, 1-r, 1, x1, 0, r);

                b.boxShaded(x0, 1-r, r, x1, 1, 1-r, CR*0.92f, CG*0.92f, CB*0.90f, 1);
            } else if (ni.roofAbove) {

                // Smaller rounding where the roof slab sits on top
                float tr = r * 0.6f;
                addHorizontalBevelX(b, x0, 1-tr, 0, x1, (float)Math.PI/2, tr);
                addHorizontalBevelX(b, x0, 1-tr, 1, x1, 0, tr);

                b.boxShaded(x0, 1-tr, tr, x1, 1, 1-tr, CR*0.88f, CG*0.88f, CB*0.86f, 1);
            }


            // An open bottom gets rounded lower edges and a foot slab shaded to 0.55 of the base
            // tint.
            if (!ni.bunkerBelow) {
                addHorizontalBevelX(b, x0, r, 0, x1, (float)Math.PI, r);
                addHorizontalBevelX(b, x0, r, 1, x1, (float)Math.PI*1.5f, r);

                b.boxShaded(x0, 0, r, x1, r, 1-r, CR*0.55f, CG*0.55f, CB*0.52f, 1);
            }


            // Arcs along Z are added only where both the top and that side are open.
            if (!ni.bunkerAbove && !ni.roofAbove && !ni.bunkerLeft) {
                addHorizontalBevelZ(b, r, 1-r, 0, 0, (float)Math.PI, r);
                addHorizontalBevelZ(b, r, 1-r, 1, 1, (float)Math.PI*1.5f, r);
            }
            if (!ni.bunkerAbove && !ni.roofAbove && !ni.bunkerRight) {
                addHorizontalBevelZ(b, 1-r, 1-r, 0, 0, (float)Math.PI/2, r);
                addHorizontalBevelZ(b, 1-r, 1-r, 1, 1, 0, r);
            }


            // Formwork seams on both faces
            float s = 0.003f;
            // Formwork seams are boxes 0.006 deep centred on the face planes z = 0 and z = 1. Half
            // of each box stands 0.003 proud of the surface instead of lying exactly in it. They
            // span x0..x1, so they follow the side insets.
            b.boxShaded(x0, 0.33f, -s, x1, 0.335f, s, CR*0.55f, CG*0.55f, CB*0.52f, 1);
            b.boxShaded(x0, 0.66f, -s, x1, 0.665f, s, CR*0.55f, CG*0.55f, CB*0.52f, 1);
            b.boxShaded(x0, 0.33f, 1-s, x1, 0.335f, 1+s, CR*0.55f, CG*0.55f, CB*0.52f, 1);
            b.boxShaded(x0, 0.66f, 1-s, x1, 0.665f, 1+s, CR*0.55f, CG*0.55f, CB*0.52f, 1);


            // A vertical joint 0.004 wide runs down the middle of both faces over the wall's
            // current height y0..y1.
            b.boxShaded(0.498f, y0, -s, 0.502f, y1, s, CR*0.58f, CG*0.58f, CB*0.55f, 1);
            b.boxShaded(0.498f, y0, 1-s, 0.502f, y1, 1+s, CR*0.58f, CG*0.58f, CB*0.55f, 1);


            // Two darker patches are placed on the z 0 face only, at fixed spots that ignore the
            // side insets.
            b.boxShaded(0.10f, 0.70f, -s, 0.35f, 0.85f, s, CR*0.62f, CG*0.62f, CB*0.58f, 1);
            b.boxShaded(0.60f, 0.15f, -s, 0.90f, 0.30f, s, CR*0.64f, CG*0.64f, CB*0.60f, 1);

            // Stores the key hash, so later calls with unchanged neighbours skip the build and
            // only draw.
            mesh.endBuild(nKey.hashCode());
        }
        // The stone sprite is resolved on every call and passed to mesh.render; it is not stored
        // in the mesh.
        mesh.render(ps, c, getSprite(CONCRETE), l, o);
    }


    /**
     * Builds a block of concrete whose +X/+Z quadrant is a quarter-round pillar of radius 0.28.
     * The pillar gets a domed cap when the top is open and a domed foot when the bottom is open.
     * The mesh is cached like the wall, under the same nine-letter neighbour key.
     */
    private void renderCorner(PoseStack ps, VertexConsumer c, int l, int o, BunkerBlockEntity be, NeighborInfo ni) {
        String nKey = ni.toCacheKey();
        CachedMeshRenderer.PrecomputedMesh mesh = CachedMeshRenderer.getOrCreateWithState("BunkerCorner", be.getBlockPos(), nKey);
        if (mesh.needsRebuild(nKey.hashCode())) {
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();

            float r = BEVEL;
            float pillarR = 0.28f;
            float cR = 0.6f;
            int segs = 12;


            // The pillar axis sits at (0.72, 0.72), so its radius reaches exactly the cell faces x
            // = 1 and z = 1. The five boxes fill the cell except the square where x and z are both
            // in 0.72..1, which the curved pillar face closes instead.
            float pCx = 1 - pillarR, pCz = 1 - pillarR;
            b.boxShaded(0, 0, 0, cR, 1, 1, CR, CG, CB, 1);
            b.boxShaded(cR, 0, 0, 1, 1, cR, CR, CG, CB, 1);
            b.boxShaded(cR, 0, cR, pCx, 1, pCz, CR, CG, CB, 1);
            b.boxShaded(cR, 0, pCz, pCx, 1, 1, CR, CG, CB, 1);
            b.boxShaded(pCx, 0, cR, 1, 1, pCz, CR, CG, CB, 1);


            // Quarter-round pillar on the outer corner
            for (int i = 0; i < segs; i++) {
                float a1 = (float)(i * Math.PI / 2 / segs);
                float a2 = (float)((i+1) * Math.PI / 2 / segs);
                float px1 = pCx + (float)Math.cos(a1) * pillarR;
                float pz1 = pCz + (float)Math.sin(a1) * pillarR;
                float px2 = pCx + (float)Math.cos(a2) * pillarR;
                float pz2 = pCz + (float)Math.sin(a2) * pillarR;
                float pnx = (float)Math.cos((a1+a2)/2);
                float pnz = (float)Math.sin((a1+a2)/2);
                // Shade mixes both normal components. The first of the twelve 7.5-degree segments,
                // with its normal 3.75 degrees off +X, gets 0.6 + 0.2 × 0.998 + 0.1 × 0.065 ≈
                // 0.806, and the last gets about 0.713, so the X-facing side reads lighter.
                float shade = 0.6f + 0.2f * Math.abs(pnx) + 0.1f * Math.abs(pnz);
                b.quadColored(px2, 0, pz2, px1, 0, pz1, px1, 1, pz1, px2, 1, pz2, pnx, 0, pnz, CR*shade, CG*shade, CB*shade, 1);
            }


            // The cap is drawn only when the top is open. A corner above is itself a bunker block,
            // and a roof above falls to the else branch with 0.8-of-BEVEL rounding.
            if (!ni.bunkerAbove && !ni.cornerAbove && !ni.roofAbove) {
                // Rounded cap on top of the pillar
                int capSegs = BEVEL_SEGS;
                for (int ring = 0; ring < capSegs; ring++) {

                    // Ring angles run from 0 to 90 degrees in six steps. Ring radius shrinks as
                    // 0.28 × cos(phi) while height rises as 0.72 + 0.28 × sin(phi). Ring 0
                    // therefore starts at the full pillar radius at y 0.72, and the last ring
                    // closes to a point at y 1, forming a quarter dome inside the top of the
                    // pillar.
                    float phi1 = (float)(ring * Math.PI / 2 / capSegs);
                    float phi2 = (float)((ring+1) * Math.PI / 2 / capSegs);
                    float rLo = pillarR * (float)Math.cos(phi1);
                    float rUp = pillarR * (float)Math.cos(phi2);
                    float yLo = (1 - pillarR) + pillarR * (float)Math.sin(phi1);
                    float yUp = (1 - pillarR) + pillarR * (float)Math.sin(phi2);

                    for (int i = 0; i < segs; i++) {
                        float a1 = (float)(i * Math.PI / 2 / segs);
                        float a2 = (float)((i+1) * Math.PI / 2 / segs);

                        float x1l = pCx + (float)Math.cos(a1) * rLo;
                        float z1l = pCz + (float)Math.sin(a1) * rLo;
                        float x2l = pCx + (float)Math.cos(a2) * rLo;
                        float z2l = pCz + (float)Math.sin(a2) * rLo;

                        float x1u = pCx + (float)Math.cos(a1) * rUp;
                        float z1u = pCz + (float)Math.sin(a1) * rUp;
                        float x2u = pCx + (float)Math.cos(a2) * rUp;
                        float z2u = pCz + (float)Math.sin(a2) * rUp;


                        // The normal at the middle of each patch is the sphere direction: the
                        // horizontal part cos(phi) is split by the azimuth, and the vertical part
                        // is sin(phi).
                        float nxm = (float)Math.cos((a1+a2)/2) * (float)Math.cos((phi1+phi2)/2);
                        float nym = (float)Math.sin((phi1+phi2)/2);
                        float nzm = (float)Math.sin((a1+a2)/2) * (float)Math.cos((phi1+phi2)/2);

                        // Upward-facing patches are brighter, from about 0.73 on the lowest ring
                        // to about 0.95 on the top ring.
                        float capShade = 0.70f + 0.25f * nym;
                        b.quadColored(x2l, yLo, z2l, x1l, yLo, z1l, x1u, yUp, z1u, x2u, yUp, z2u,
                                nxm, nym, nzm, CR*capShade, CG*capShade, CB*capShade, 1);
                    }
                }


                // Rounds the top edges of the concrete between the inner area and the pillar, then
                // caps the 0.6..0.72 square at 0.92 of the base tint.
                addHorizontalBevelX(b, cR, 1-r, 0, pCx, (float)Math.PI/2, r);
                addHorizontalBevelZ(b, 0, 1-r, cR, pCz, (float)Math.PI, r);

                b.boxShaded(cR, 1-r, cR, pCx, 1, pCz, CR*0.92f, CG*0.92f, CB*0.90f, 1);
            } else if (ni.roofAbove) {

                // Under a roof the corner uses a radius of 0.12 (0.8 of BEVEL), larger than the
                // wall's 0.6 factor.
                float tr = r * 0.8f;
                addHorizontalBevelX(b, cR, 1-tr, 0, pCx, (float)Math.PI/2, tr);
                addHorizontalBevelZ(b, 0, 1-tr, cR, pCz, (float)Math.PI, tr);
                b.boxShaded(cR, 1-tr, cR, pCx, 1, pCz, CR*0.88f, CG*0.88f, CB*0.86f, 1);
            }


            if (!ni.bunkerBelow && !ni.cornerBelow) {

                // Rounded foot at the bottom of the pillar
                int capSegs = 4;
                for (int ring = 0; ring < capSegs; ring++) {

                    // Foot rings mirror the cap downward in four steps. Ring 0 runs from the point
                    // at y 0 to radius 0.107 at y 0.021. Ring 3 runs from radius 0.259 at y 0.173
                    // to the full 0.28 at y 0.28, where the straight pillar face continues.
                    float phi1 = (float)(Math.PI / 2 - (ring+1) * Math.PI / 2 / capSegs);
                    float phi2 = (float)(Math.PI / 2 - ring * Math.PI / 2 / capSegs);
                    float rLo = pillarR * (float)Math.cos(phi1);
                    float rUp = pillarR * (float)Math.cos(phi2);
                    float yLo = pillarR - pillarR * (float)Math.sin(phi1);
                    float yUp = pillarR - pillarR * (float)Math.sin(phi2);

                    for (int i = 0; i < segs; i++) {
                        float a1 = (float)(i * Math.PI / 2 / segs);
                        float a2 = (float)((i+1) * Math.PI / 2 / segs);

                        float x1l = pCx + (float)Math.cos(a1) * rLo;
                        float z1l = pCz + (float)Math.sin(a1) * rLo;
                        float x2l = pCx + (float)Math.cos(a2) * rLo;
                        float z2l = pCz + (float)Math.sin(a2) * rLo;

                        float x1u = pCx + (float)Math.cos(a1) * rUp;
                        float z1u = pCz + (float)Math.sin(a1) * rUp;
                        float x2u = pCx + (float)Math.cos(a2) * rUp;
                        float z2u = pCz + (float)Math.sin(a2) * rUp;

                        float nxm = (float)Math.cos((a1+a2)/2) * (float)Math.cos((phi1+phi2)/2);
                        // The Y part of the normal is negated so these patches face down, and the
                        // vertex order is swapped relative to the cap loop. Shade stays low, 0.45
                        // to 0.60, and depends only on the X part of the normal.
                        float nym = -(float)Math.sin((phi1+phi2)/2);
                        float nzm = (float)Math.sin((a1+a2)/2) * (float)Math.cos((phi1+phi2)/2);

                        float capShade = 0.45f + 0.15f * Math.abs(nxm);
                        b.quadColored(x1l, yLo, z1l, x2l, yLo, z2l, x2u, yUp, z2u, x1u, yUp, z1u,
                                nxm, nym, nzm, CR*capShade, CG*capShade, CB*capShade, 1);
                    }
                }


                // The bottom edges and the 0.6..0.72 square get the same treatment as the top,
                // shaded to 0.55 of the base tint.
                addHorizontalBevelX(b, cR, r, 0, pCx, (float)Math.PI, r);
                addHorizontalBevelZ(b, 0, r, cR, pCz, (float)Math.PI*1.5f, r);

                b.boxShaded(cR, 0, cR, pCx, r, pCz, CR*0.55f, CG*0.55f, CB*0.52f, 1);
            }


            // Inner concave curve
            for (int i = 0; i < segs; i++) {
                float a1 = (float)(i * Math.PI / 2 / segs);
                float a2 = (float)((i+1) * Math.PI / 2 / segs);
                float x1c = (float)Math.cos(a1) * cR;
                float z1c = (float)Math.sin(a1) * cR;
                float x2c = (float)Math.cos(a2) * cR;
                float z2c = (float)Math.sin(a2) * cR;
                float nx = (float)Math.cos((a1+a2)/2);
                float nz = (float)Math.sin((a1+a2)/2);
                b.quadColored(x1c, 0, z1c, x2c, 0, z2c, x2c, 1, z2c, x1c, 1, z1c, nx, 0, nz, CR*0.65f, CG*0.65f, CB*0.62f, 1);
            }

            mesh.endBuild(nKey.hashCode());
        }
        mesh.render(ps, c, getSprite(CONCRETE), l, o);
    }


    /**
     * The concrete block has a splayed slit and is cached per position with no state key, since
     * its shape does not depend on neighbours. The gun parts after mesh.render are written
     * straight to the buffer on every call, each with its own sprite.
     */
    private void renderMGEmbrasure(PoseStack ps, VertexConsumer c, int l, int o, BunkerBlockEntity be) {
        CachedMeshRenderer.PrecomputedMesh mesh = CachedMeshRenderer.getOrCreate("BunkerMGEmb", be.getBlockPos());
        if (mesh.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();

            // Firing slit: narrow on the outer face, wider on the inner face
            float slitY0 = 6f/16f, slitY1 = 9f/16f;
            float slitX0out = 3f/16f, slitX1out = 13f/16f;
            float slitX0in = 0.100f, slitX1in = 0.900f;
            float slitY0in = 0.300f, slitY1in = 0.650f;

            // Solid concrete fills the cell below and above the slit band, with side columns 0.1
            // wide inside the band. The sloped quads that follow close the space between the two
            // openings.
            b.boxShaded(0, 0, 0, 1, slitY0, 1, CR, CG, CB, 1);


            b.boxShaded(0, slitY1, 0, 1, 1, 1, CR, CG, CB, 1);

            b.boxShaded(0, slitY0, 0, slitX0in, slitY1, 1, CR, CG, CB, 1);
            b.boxShaded(slitX1in, slitY0, 0, 1, slitY1, 1, CR, CG, CB, 1);


            // Four sloped splay quads each run from an outer edge at z 1 to the matching inner
            // edge at z 0. Their normals carry a 0.2 Z part (0.98² + 0.2² ≈ 1). Fixed shades of
            // 0.82 on top, 0.52 on the bottom and 0.62 on the sides give the lighting.
            b.quadColored(slitX0out, slitY1, 1, slitX1out, slitY1, 1, slitX1in, slitY1in, 0, slitX0in, slitY1in, 0,
                    0, 0.98f, 0.2f,
                    CR*0.82f, CG*0.82f, CB*0.80f, 1);

            b.quadColored(slitX0in, slitY0in, 0, slitX1in, slitY0in, 0, slitX1out, slitY0, 1, slitX0out, slitY0, 1,
                    0, -0.98f, 0.2f,
                    CR*0.52f, CG*0.52f, CB*0.50f, 1);

            b.quadColored(slitX0out, slitY0, 1, slitX0in, slitY0in, 0, slitX0in, slitY1in, 0, slitX0out, slitY1, 1,
                    -0.98f, 0, 0.2f,
                    CR*0.62f, CG*0.62f, CB*0.60f, 1);

            b.quadColored(slitX1in, slitY0in, 0, slitX1out, slitY0, 1, slitX1out, slitY1, 1, slitX1in, slitY1in, 0,
                    0.98f, 0, 0.2f,
                    CR*0.62f, CG*0.62f, CB*0.60f, 1);


            // A grey frame 0.04 wide surrounds the outer slit. It runs from z 0.97 to 1.01,
            // standing 0.01 proud of the face, and its colour is absolute rather than a multiple
            // of the concrete tint.
            float sf = 0.040f;
            b.boxShaded(slitX0out-sf, slitY1, 0.97f, slitX1out+sf, slitY1+sf, 1.01f, 0.55f, 0.55f, 0.58f, 1);
            b.boxShaded(slitX0out-sf, slitY0-sf, 0.97f, slitX1out+sf, slitY0, 1.01f, 0.55f, 0.55f, 0.58f, 1);
            b.boxShaded(slitX0out-sf, slitY0, 0.97f, slitX0out, slitY1, 1.01f, 0.55f, 0.55f, 0.58f, 1);
            b.boxShaded(slitX1out, slitY0, 0.97f, slitX1out+sf, slitY1, 1.01f, 0.55f, 0.55f, 0.58f, 1);


            // A ledge 0.04 thick sits just under the slit, from z 0 to 0.5.
            b.boxShaded(0.120f, slitY0-0.040f, 0, 0.880f, slitY0, 0.50f, CR*0.85f, CG*0.85f, CB*0.82f, 1);

            mesh.endBuild();
        }
        mesh.render(ps, c, getSprite(CONCRETE), l, o);
        // The gun axis is at x 0.5, y 0.46875, inside the slit band. Every part below is drawn in
        // the frame already rotated by render.
        float mgY = 7.5f/16f;
        TextureAtlasSprite blackMetal = getSprite(METAL_BLACK);
        TextureAtlasSprite darkMetal = getSprite(STEEL_DARK);
        TextureAtlasSprite ironMetal = getSprite(STEEL);
        TextureAtlasSprite woodTex = getSprite(WOOD_TEX);

        // The barrel runs from z 0.6 to 1.45, reaching 0.45 past the cell's z 1 face. A wider
        // jacket covers 0.65 to 1.22, with five 0.02-long rings at z 0.70, 0.80, 0.90, 1.00 and
        // 1.10.
        renderCylinderZ(ps, c, blackMetal, 0.600f, 1.450f, 0.5f, mgY, 0.020f, l, o);
        renderCylinderZ(ps, c, darkMetal, 0.650f, 1.220f, 0.5f, mgY, 0.035f, l, o);
        for (int i = 0; i < 5; i++) {
            float rz = 0.700f + i * 0.100f;
            renderCylinderZ(ps, c, ironMetal, rz, rz + 0.020f, 0.5f, mgY, 0.042f, l, o);
        }
        // The end piece spans 1.42 to 1.50, with four 0.005 rings at 1.430, 1.445, 1.460 and
        // 1.475.
        renderCylinderZ(ps, c, ironMetal, 1.420f, 1.500f, 0.5f, mgY, 0.030f, l, o);
        for (int i = 0; i < 4; i++) {
            float sz = 1.430f + i * 0.015f;
            renderCylinderZ(ps, c, darkMetal, sz, sz + 0.005f, 0.5f, mgY, 0.035f, l, o);
        }

        renderBoxSprite(ps, c, blackMetal, 0.460f, mgY - 0.050f, 0.200f, 0.540f, mgY + 0.050f, 0.580f, l, o);

        renderBoxSprite(ps, c, darkMetal, 0.450f, mgY + 0.050f, 0.220f, 0.550f, mgY + 0.080f, 0.520f, l, o);

        renderBoxSprite(ps, c, blackMetal, 0.470f, mgY - 0.130f, 0.300f, 0.530f, mgY - 0.050f, 0.420f, l, o);
        renderBoxSprite(ps, c, blackMetal, 0.470f, mgY - 0.180f, 0.320f, 0.530f, mgY - 0.130f, 0.440f, l, o);

        renderBoxSprite(ps, c, ironMetal, 0.495f, mgY + 0.020f, 1.300f, 0.505f, mgY + 0.045f, 1.330f, l, o);
        renderBoxSprite(ps, c, blackMetal, 0.498f, mgY + 0.045f, 1.305f, 0.502f, mgY + 0.060f, 1.325f, l, o);

        renderBoxSprite(ps, c, ironMetal, 0.490f, mgY + 0.050f, 0.550f, 0.510f, mgY + 0.075f, 0.600f, l, o);
        renderBoxSprite(ps, c, woodTex, 0.475f, mgY - 0.140f, 0.100f, 0.525f, mgY - 0.030f, 0.180f, l, o);

        // These two parts reach z -0.07, past the cell's z 0 face.
        renderBoxSprite(ps, c, woodTex, 0.480f, mgY - 0.040f, -0.050f, 0.520f, mgY + 0.040f, 0.120f, l, o);
        renderBoxSprite(ps, c, ironMetal, 0.475f, mgY - 0.050f, -0.070f, 0.525f, mgY + 0.050f, -0.030f, l, o);

        renderBoxSprite(ps, c, ironMetal, 0.487f, mgY - 0.060f, 0.220f, 0.513f, mgY - 0.020f, 0.300f, l, o);
    }


    /**
     * Follows the same layout as the machine-gun routine with a larger opening. The concrete is
     * cached per position without a state key, and the gun is drawn in immediate mode after it.
     */
    private void renderATEmbrasure(PoseStack ps, VertexConsumer c, int l, int o, BunkerBlockEntity be) {
        CachedMeshRenderer.PrecomputedMesh mesh = CachedMeshRenderer.getOrCreate("BunkerATEmb", be.getBlockPos());
        if (mesh.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();

            // The opening is 0.25..0.75 by 0.1875..0.6875 on the z 1 face. It widens to 0.12..0.88
            // by 0.1..0.78 on the z 0 face.
            float oxl = 4f/16f, oxr = 12f/16f;
            float oyb = 3f/16f, oyt = 11f/16f;
            float ixl = 0.120f, ixr = 0.880f;
            float iyb = 0.100f, iyt = 0.780f;


            // Concrete fills the cell above and below the outer opening band, with side columns
            // 0.12 wide inside it. The four splay quads then join the outer and inner rims using
            // the same fixed shades as the slit.
            b.boxShaded(0, 0, 0, 1, oyb, 1, CR, CG, CB, 1);
            b.boxShaded(0, oyt, 0, 1, 1, 1, CR, CG, CB, 1);

            b.boxShaded(0, oyb, 0, ixl, oyt, 1, CR, CG, CB, 1);
            b.boxShaded(ixr, oyb, 0, 1, oyt, 1, CR, CG, CB, 1);


            b.quadColored(oxl, oyt, 1, oxr, oyt, 1, ixr, iyt, 0, ixl, iyt, 0,
                    0, 0.98f, 0.2f, CR*0.82f, CG*0.82f, CB*0.80f, 1);
            b.quadColored(ixl, iyb, 0, ixr, iyb, 0, oxr, oyb, 1, oxl, oyb, 1,
                    0, -0.98f, 0.2f, CR*0.52f, CG*0.52f, CB*0.50f, 1);
            b.quadColored(oxl, oyb, 1, ixl, iyb, 0, ixl, iyt, 0, oxl, oyt, 1,
                    -0.98f, 0, 0.2f, CR*0.62f, CG*0.62f, CB*0.60f, 1);
            b.quadColored(ixr, iyb, 0, oxr, oyb, 1, oxr, oyt, 1, ixr, iyt, 0,
                    0.98f, 0, 0.2f, CR*0.62f, CG*0.62f, CB*0.60f, 1);


            // A frame 0.05 wide surrounds the outer opening, standing 0.01 proud of the z 1 face.
            float sf = 0.05f;
            b.boxShaded(oxl-sf, oyt, 0.97f, oxr+sf, oyt+sf, 1.01f, 0.5f, 0.5f, 0.53f, 1);
            b.boxShaded(oxl-sf, oyb-sf, 0.97f, oxr+sf, oyb, 1.01f, 0.5f, 0.5f, 0.53f, 1);
            b.boxShaded(oxl-sf, oyb, 0.97f, oxl, oyt, 1.01f, 0.5f, 0.5f, 0.53f, 1);
            b.boxShaded(oxr, oyb, 0.97f, oxr+sf, oyt, 1.01f, 0.5f, 0.5f, 0.53f, 1);

            mesh.endBuild();
        }
        mesh.render(ps, c, getSprite(CONCRETE), l, o);
        // The gun axis is at x 0.5, y 0.4375. The copper sprite has no constant, so it is looked
        // up by name on every call.
        float atY = 7f/16f;
        TextureAtlasSprite oliveTex = getSprite(OLIVE);
        TextureAtlasSprite darkMetal = getSprite(STEEL_DARK);
        TextureAtlasSprite ironMetal = getSprite(STEEL);
        TextureAtlasSprite copperTex = getSprite(ResourceLocation.withDefaultNamespace("block/copper_block"));

        // The barrel steps down from radius 0.055 (z 0.5 to 0.8) to radius 0.045 (out to 1.75).
        renderCylinderZ(ps, c, oliveTex, 0.500f, 0.800f, 0.5f, atY, 0.055f, l, o);
        renderCylinderZ(ps, c, oliveTex, 0.800f, 1.750f, 0.5f, atY, 0.045f, l, o);
        // This is a float loop: rz takes 0.9, 1.15 and 1.4, and the next value, 1.65, fails the <
        // 1.6 test, so three bands are drawn.
        for (float rz = 0.900f; rz < 1.600f; rz += 0.250f) {
            renderCylinderZ(ps, c, darkMetal, rz, rz + 0.040f, 0.5f, atY, 0.058f, l, o);
        }
        // The end assembly spans z 1.7 to 1.93, with bands at 1.73 and 1.81, an end ring and a
        // thinner 0.03-radius cylinder over 1.75..1.93. A thin rod runs 0.055 above the axis from
        // 0.9 to 1.6.
        renderCylinderZ(ps, c, ironMetal, 1.700f, 1.900f, 0.5f, atY, 0.060f, l, o);
        for (int i = 0; i < 2; i++) {
            float sz = 1.730f + i * 0.080f;
            renderCylinderZ(ps, c, darkMetal, sz, sz + 0.020f, 0.5f, atY, 0.068f, l, o);
        }
        renderCylinderZ(ps, c, darkMetal, 1.900f, 1.930f, 0.5f, atY, 0.065f, l, o);
        renderCylinderZ(ps, c, darkMetal, 1.750f, 1.930f, 0.5f, atY, 0.030f, l, o);
        renderCylinderZ(ps, c, ironMetal, 0.900f, 1.600f, 0.5f, atY + 0.055f, 0.015f, l, o);

        // Vertical offset of the two recoil cylinders above and below the barrel axis
        float rOff = 0.090f;

        // The upper and lower groups are identical apart from the sign of rOff. Each has a
        // cylinder from z -0.1 to 0.65, a collar at its rear, a copper band at its front and a
        // thin rod behind it reaching z -0.25.
        renderCylinderZ(ps, c, ironMetal, -0.100f, 0.650f, 0.5f, atY + rOff, 0.028f, l, o);
        renderCylinderZ(ps, c, darkMetal, -0.120f, -0.080f, 0.5f, atY + rOff, 0.032f, l, o);
        renderCylinderZ(ps, c, copperTex, 0.620f, 0.670f, 0.5f, atY + rOff, 0.032f, l, o);
        renderCylinderZ(ps, c, ironMetal, -0.250f, -0.100f, 0.5f, atY + rOff, 0.015f, l, o);

        renderCylinderZ(ps, c, ironMetal, -0.100f, 0.650f, 0.5f, atY - rOff, 0.028f, l, o);
        renderCylinderZ(ps, c, darkMetal, -0.120f, -0.080f, 0.5f, atY - rOff, 0.032f, l, o);
        renderCylinderZ(ps, c, copperTex, 0.620f, 0.670f, 0.5f, atY - rOff, 0.032f, l, o);
        renderCylinderZ(ps, c, ironMetal, -0.250f, -0.100f, 0.5f, atY - rOff, 0.015f, l, o);

        // Plates behind the cell from z -0.15 to -0.05. Each runs from 0.05 off the axis to just
        // past one of the offset cylinders.
        renderBoxSprite(ps, c, darkMetal, 0.460f, atY + 0.050f, -0.150f, 0.540f, atY + rOff + 0.030f, -0.050f, l, o);
        renderBoxSprite(ps, c, darkMetal, 0.460f, atY - rOff - 0.030f, -0.150f, 0.540f, atY - 0.050f, -0.050f, l, o);

        // A box around the axis spans z 0.05 to 0.48, followed by a smaller iron box straddling
        // the z 0 face at -0.05..0.08.
        renderBoxSprite(ps, c, oliveTex, 0.380f, atY - 0.100f, 0.050f, 0.620f, atY + 0.100f, 0.480f, l, o);

        renderBoxSprite(ps, c, ironMetal, 0.420f, atY - 0.080f, -0.050f, 0.580f, atY + 0.080f, 0.080f, l, o);
        renderCylinderZ(ps, c, darkMetal, -0.120f, -0.020f, 0.5f, atY, 0.020f, l, o);

        // A short cylinder off the axis at x 0.65, with a cross of two thin boxes on its face.
        renderCylinderZ(ps, c, darkMetal, 0.200f, 0.230f, 0.65f, atY, 0.070f, l, o);
        renderBoxSprite(ps, c, darkMetal, 0.650f, atY - 0.005f, 0.210f, 0.730f, atY + 0.005f, 0.220f, l, o);
        renderBoxSprite(ps, c, darkMetal, 0.690f, atY - 0.070f, 0.210f, 0.700f, atY + 0.070f, 0.220f, l, o);

        // A plate inside the cell near the z 1 face (z 0.88..0.92, x 0.18..0.82, y 0.15..0.67),
        // with two dark vertical strips just behind it.
        renderBoxSprite(ps, c, oliveTex, 0.180f, 0.150f, 0.880f, 0.820f, 0.670f, 0.920f, l, o);
        renderBoxSprite(ps, c, darkMetal, 0.350f, 0.150f, 0.860f, 0.370f, 0.670f, 0.880f, l, o);
        renderBoxSprite(ps, c, darkMetal, 0.630f, 0.150f, 0.860f, 0.650f, 0.670f, 0.880f, l, o);

        // Two small stacked boxes sit on top of the barrel near z 1.55, and a side cylinder runs
        // at x 0.38 above the axis.
        renderBoxSprite(ps, c, ironMetal, 0.495f, atY + 0.045f, 1.550f, 0.505f, atY + 0.065f, 1.580f, l, o);
        renderBoxSprite(ps, c, darkMetal, 0.498f, atY + 0.065f, 1.555f, 0.502f, atY + 0.085f, 1.575f, l, o);
        renderCylinderZ(ps, c, darkMetal, 0.250f, 0.500f, 0.380f, atY + 0.070f, 0.022f, l, o);
        renderCylinderZ(ps, c, ironMetal, 0.230f, 0.270f, 0.380f, atY + 0.070f, 0.028f, l, o);

        renderBoxSprite(ps, c, ironMetal, 0.470f, atY - 0.170f, 0.200f, 0.530f, atY - 0.100f, 0.280f, l, o);
    }


    /**
     * Builds a front row of three bags, each with a lower bag behind it, and an offset top row.
     * The mesh is cached per position with no state key and coloured with absolute sand tints over
     * the sand sprite instead of the concrete tint.
     */
    private void renderSandbag(PoseStack ps, VertexConsumer c, int l, int o, BunkerBlockEntity be) {
        CachedMeshRenderer.PrecomputedMesh mesh = CachedMeshRenderer.getOrCreate("BunkerSandbag", be.getBlockPos());
        if (mesh.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();

            float bagW = 0.280f, bagH = 0.160f, bagD = 0.420f;
            float puff = 0.020f;
            // Two sand tints; bags alternate between them so neighbouring bags differ.
            float sr1 = 0.85f, sg1 = 0.78f, sb1 = 0.55f;
            float sr2 = 0.62f, sg2 = 0.52f, sb2 = 0.36f;


            // Bottom row, alternating two sand tints
            for (int i = 0; i < 3; i++) {
                // Bottom bags start at x 0.04, 0.36 and 0.68 (a step of 0.28 plus a 0.04 gap) and
                // end at 0.96 at most. Even indices take the light tint, so the middle bag is
                // dark.
                float x = 0.040f + i * (bagW + 0.040f);
                float z = 0.050f;
                boolean alt = (i % 2 == 0);
                float sr = alt ? sr1 : sr2;
                float sg = alt ? sg1 : sg2;
                float sb = alt ? sb1 : sb2;

                b.boxShaded(x, 0, z, x + bagW, bagH, z + bagD, sr, sg, sb, 1);

                // Each bag gets a top bulge inset by 0.02 and side bulges 0.02 outside both ends.
                // A second bag sits behind it from z 0.50 to 0.87, 0.05 narrower at each side and
                // 0.02 lower.
                b.boxShaded(x + puff, bagH, z + puff, x + bagW - puff, bagH + 0.040f, z + bagD - puff, sr*0.93f, sg*0.93f, sb*0.93f, 1);

                b.boxShaded(x - puff, 0.020f, z + 0.050f, x, bagH - 0.020f, z + bagD - 0.050f, sr*0.88f, sg*0.88f, sb*0.88f, 1);
                b.boxShaded(x + bagW, 0.020f, z + 0.050f, x + bagW + puff, bagH - 0.020f, z + bagD - 0.050f, sr*0.88f, sg*0.88f, sb*0.88f, 1);

                float z2 = z + bagD + 0.030f;
                b.boxShaded(x + 0.050f, 0, z2, x + bagW - 0.050f, bagH - 0.020f, z2 + bagD - 0.050f, sr*0.92f, sg*0.92f, sb*0.92f, 1);
            }

            // Offset top row
            for (int i = 0; i < 3; i++) {
                // The top row starts at x 0.18. Bags at 0.18..0.46 and 0.50..0.78 fit, but a third
                // would end at 1.10, past the 0.98 limit, so the loop stops after two. These bags
                // rest at y 0.20 on the bottom bulges, start with the dark tint, and have a left
                // bulge only.
                float x = 0.180f + i * (bagW + 0.040f);
                if (x + bagW > 0.980f) break;
                float y = bagH + 0.040f;
                boolean alt = (i % 2 != 0);
                float sr = alt ? sr1 : sr2;
                float sg = alt ? sg1 : sg2;
                float sb = alt ? sb1 : sb2;

                b.boxShaded(x, y, 0.050f, x + bagW, y + bagH, 0.050f + bagD, sr, sg, sb, 1);

                b.boxShaded(x + puff, y + bagH, 0.050f + puff, x + bagW - puff, y + bagH + 0.035f, 0.050f + bagD - puff, sr*0.93f, sg*0.93f, sb*0.93f, 1);

                b.boxShaded(x - puff, y + 0.020f, 0.100f, x, y + bagH - 0.020f, 0.050f + bagD - 0.050f, sr*0.88f, sg*0.88f, sb*0.88f, 1);
            }

            mesh.endBuild();
        }
        mesh.render(ps, c, getSprite(SAND_TEX), l, o);
    }


    /**
     * Roof blocks have no FACING, so render leaves them unrotated and local -Z, +Z, +X and -X are
     * north, south, east and west. The four side checks and the roof-above check run against the
     * level on every call, not through NEIGHBOR_CACHE. Their five letters form a key with 32
     * possible values.
     */
    private void renderRoof(PoseStack ps, VertexConsumer c, int l, int o, BunkerBlockEntity be, NeighborInfo ni) {
        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();


        // Roof uses world directions, not the block's facing
        boolean roofN = isBunkerBlock(level, pos.north());
        boolean roofS = isBunkerBlock(level, pos.south());
        boolean roofE = isBunkerBlock(level, pos.east());
        boolean roofW = isBunkerBlock(level, pos.west());
        boolean roofAbove = isRoofBlock(level, pos.above());


        String rKey = (roofN?"N":"n")+(roofS?"S":"s")+(roofE?"E":"e")+(roofW?"W":"w")+(roofAbove?"U":"u");
        CachedMeshRenderer.PrecomputedMesh mesh = CachedMeshRenderer.getOrCreateWithState("BunkerRoof", be.getBlockPos(), rKey);
        if (mesh.needsRebuild(rKey.hashCode())) {
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();

            float slabBot = 0.200f;
            float slabTop = 0.500f;
            float edgeR = 0.200f;
            int edgeSegs = 8;


            // Open sides are inset by 0.2. A lone roof spans 0.2..0.8 both ways; a roof with a
            // bunker block to its north starts at z 0.
            float x0 = roofW ? 0f : edgeR, x1 = roofE ? 1f : (1f - edgeR);
            float z0 = roofN ? 0f : edgeR, z1 = roofS ? 1f : (1f - edgeR);


            // The slab spans y 0.2 to 0.5 over the inset footprint.
            b.boxShaded(x0, 0.200f, z0, x1, slabTop, z1, CR*0.90f, CG*0.90f, CB*0.88f, 1);


            // Rounded lower edges on open sides
            if (!roofN) {
                // Each open side gets eight quads sweeping the angle from 180 down to 90 degrees.
                // On the north side this runs from (y 0, z 0) at the cell's bottom edge up to (y
                // 0.2, z 0.2), the slab's lower edge. Shade 0.48 + 0.45 × |ny| gives about 0.93 on
                // the first, nearly flat quad and about 0.52 on the last.
                for (int i = 0; i < edgeSegs; i++) {
                    float a1 = (float)(Math.PI * 1.0 - i * Math.PI / 2 / edgeSegs);
                    float a2 = (float)(Math.PI * 1.0 - (i+1) * Math.PI / 2 / edgeSegs);
                    float y1a = slabBot + edgeR * (float)Math.cos(a1);
                    float z1a = edgeR * (float)Math.sin(a1);
                    float y2a = slabBot + edgeR * (float)Math.cos(a2);
                    float z2a = edgeR * (float)Math.sin(a2);
                    float ny = (float)Math.cos((a1+a2)*0.5);
                    float nz = (float)Math.sin((a1+a2)*0.5);
                    float sh = 0.48f + 0.45f * Math.abs(ny);
                    b.quadColored(x0, y1a, z1a, x1, y1a, z1a,
                                  x1, y2a, z2a, x0, y2a, z2a,
                                  0, ny, nz, CR*sh, CG*sh, CB*sh, 1);
                }
            }
            // South, west and east repeat the same sweep, mirrored onto their own sides of the
            // cell.
            if (!roofS) {
                for (int i = 0; i < edgeSegs; i++) {
                    float a1 = (float)(Math.PI * 1.0 - i * Math.PI / 2 / edgeSegs);
                    float a2 = (float)(Math.PI * 1.0 - (i+1) * Math.PI / 2 / edgeSegs);
                    float y1a = slabBot + edgeR * (float)Math.cos(a1);
                    float z1a = 1f - edgeR * (float)Math.sin(a1);
                    float y2a = slabBot + edgeR * (float)Math.cos(a2);
                    float z2a = 1f - edgeR * (float)Math.sin(a2);
                    float ny = (float)Math.cos((a1+a2)*0.5);
                    float nz = -(float)Math.sin((a1+a2)*0.5);
                    float sh = 0.48f + 0.45f * Math.abs(ny);
                    b.quadColored(x1, y1a, z1a, x0, y1a, z1a,
                                  x0, y2a, z2a, x1, y2a, z2a,
                                  0, ny, nz, CR*sh, CG*sh, CB*sh, 1);
                }
            }

            if (!roofW) {
                for (int i = 0; i < edgeSegs; i++) {
                    float a1 = (float)(Math.PI * 1.0 - i * Math.PI / 2 / edgeSegs);
                    float a2 = (float)(Math.PI * 1.0 - (i+1) * Math.PI / 2 / edgeSegs);
                    float x1a = edgeR * (float)Math.sin(a1);
                    float y1a = slabBot + edgeR * (float)Math.cos(a1);
                    float x2a = edgeR * (float)Math.sin(a2);
                    float y2a = slabBot + edgeR * (float)Math.cos(a2);
                    float nx = -(float)Math.sin((a1+a2)*0.5);
                    float ny = (float)Math.cos((a1+a2)*0.5);
                    float sh = 0.48f + 0.45f * Math.abs(ny);
                    b.quadColored(x1a, y1a, z1, x1a, y1a, z0,
                                  x2a, y2a, z0, x2a, y2a, z1,
                                  nx, ny, 0, CR*sh, CG*sh, CB*sh, 1);
                }
            }
            if (!roofE) {
                for (int i = 0; i < edgeSegs; i++) {
                    float a1 = (float)(Math.PI * 1.0 - i * Math.PI / 2 / edgeSegs);
                    float a2 = (float)(Math.PI * 1.0 - (i+1) * Math.PI / 2 / edgeSegs);
                    float x1a = 1f - edgeR * (float)Math.sin(a1);
                    float y1a = slabBot + edgeR * (float)Math.cos(a1);
                    float x2a = 1f - edgeR * (float)Math.sin(a2);
                    float y2a = slabBot + edgeR * (float)Math.cos(a2);
                    float nx = (float)Math.sin((a1+a2)*0.5);
                    float ny = (float)Math.cos((a1+a2)*0.5);
                    float sh = 0.48f + 0.45f * Math.abs(ny);
                    b.quadColored(x1a, y1a, z0, x1a, y1a, z1,
                                  x2a, y2a, z1, x2a, y2a, z0,
                                  nx, ny, 0, CR*sh, CG*sh, CB*sh, 1);
                }
            }


            // The rebar grid hangs at y 0.085..0.12, below the slab bottom at 0.2: three bars
            // along Z at x 0.15, 0.48 and 0.81, and three along X at z 0.19, 0.48 and 0.77.
            float rebarT = 0.120f;
            float rebarH = 0.035f;
            float rC = 0.300f, rCb = rC + 0.05f;


            // Exposed rebar grid under the slab
            b.boxShaded(0.150f, rebarT - rebarH, 0.040f, 0.190f, rebarT, 0.960f, rC, rC, rCb, 1);
            b.boxShaded(0.480f, rebarT - rebarH, 0.040f, 0.520f, rebarT, 0.960f, rC, rC, rCb, 1);
            b.boxShaded(0.810f, rebarT - rebarH, 0.040f, 0.850f, rebarT, 0.960f, rC, rC, rCb, 1);

            b.boxShaded(0.040f, rebarT - rebarH, 0.190f, 0.960f, rebarT, 0.230f, rC, rC, rCb, 1);
            b.boxShaded(0.040f, rebarT - rebarH, 0.480f, 0.960f, rebarT, 0.520f, rC, rC, rCb, 1);
            b.boxShaded(0.040f, rebarT - rebarH, 0.770f, 0.960f, rebarT, 0.810f, rC, rC, rCb, 1);


            // Tie points where the bars cross
            float[] xRods = {0.150f, 0.480f, 0.810f};
            // Nine tie boxes, one for each crossing of an X bar and a Z bar. Each reaches just
            // past both bars; for example, at x 0.150 a tie spans 0.138 to 0.192.
            float[] zRods = {0.190f, 0.480f, 0.770f};
            for (float xr : xRods) {
                for (float zr : zRods) {
                    b.boxShaded(xr - 0.012f, rebarT - rebarH - 0.008f, zr - 0.008f,
                               xr + 0.042f, rebarT + 0.008f, zr + 0.042f,
                               0.38f, 0.38f, 0.43f, 1);
                }
            }


            // Top skins are added only when no roof is stacked above. Layers starting at y 0.5,
            // 0.504 and 0.518, each narrower, build a shallow stepped crown up to 0.528.
            if (!roofAbove) {

                b.boxShaded(x0, 0.500f, z0, x1, 0.504f, z1, CR*0.96f, CG*0.96f, CB*0.94f, 1);

                b.boxShaded(0.100f, 0.504f, 0.100f, 0.900f, 0.518f, 0.900f, CR*0.94f, CG*0.94f, CB*0.92f, 1);

                b.boxShaded(0.260f, 0.518f, 0.260f, 0.740f, 0.528f, 0.740f, CR*0.93f, CG*0.93f, CB*0.91f, 1);

                b.boxShaded(x0, 0.498f, 0.496f, x1, 0.500f, 0.504f, CR*0.60f, CG*0.60f, CB*0.58f, 1);
            }

            mesh.endBuild(rKey.hashCode());
        }
        // The roof uses the smooth stone sprite, unlike the other concrete shells.
        mesh.render(ps, c, getSprite(CONCRETE_SMOOTH), l, o);
    }

    /**
     * Called only for the bottom part, this builds a frame three blocks tall from that cell: two
     * pillars 0.18 wide, a lintel from y 2.7 to 3, a dark recess under it and darker inner faces.
     * The mesh is keyed by the bottom position.
     */
    private void renderEntrance(PoseStack ps, VertexConsumer c, int l, int o, BunkerBlockEntity be) {
        CachedMeshRenderer.PrecomputedMesh mesh = CachedMeshRenderer.getOrCreate("BunkerEntrance", be.getBlockPos());
        if (mesh.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();
            float pw = 0.180f;
            b.boxShaded(0, 0, 0, pw, 3, 1, CR, CG, CB, 1);
            b.boxShaded(1-pw, 0, 0, 1, 3, 1, CR, CG, CB, 1);
            addVerticalBevel(b, 0.150f, 0.150f, 0, 3, (float)Math.PI, 0.150f);
            addVerticalBevel(b, 0.850f, 0.150f, 0, 3, (float)Math.PI*1.5f, 0.150f);
            b.boxShaded(0, 2.700f, 0, 1, 3, 1, CR*0.93f, CG*0.93f, CB*0.90f, 1);
            b.boxShaded(pw, 2.450f, 0.100f, 1-pw, 2.700f, 0.900f, 0.48f, 0.48f, 0.52f, 1);
            // Inner pillar faces and the underside of the opening at y 2.45. The normals face into
            // the opening or downward.
            b.quadColored(pw, 0, 0,   pw, 0, 1,   pw, 2.450f, 1,   pw, 2.450f, 0,
                         1, 0, 0, CR*0.55f, CG*0.55f, CB*0.53f, 1);
            b.quadColored(1-pw, 0, 1,   1-pw, 0, 0,   1-pw, 2.450f, 0,   1-pw, 2.450f, 1,
                         -1, 0, 0, CR*0.55f, CG*0.55f, CB*0.53f, 1);
            b.quadColored(pw, 2.450f, 0,   1-pw, 2.450f, 0,   1-pw, 2.450f, 1,   pw, 2.450f, 1,
                         0, -1, 0, CR*0.40f, CG*0.40f, CB*0.38f, 1);
            mesh.endBuild();
        }
        mesh.render(ps, c, getSprite(CONCRETE), l, o);
    }


    // Quarter-round vertical edge around (cx, cz)
    private void addVerticalBevel(CachedMeshRenderer.MeshBuilder b, float cx, float cz, float y0, float y1, float startAngle, float r) {
        // Sweeps a quarter turn from startAngle in BEVEL_SEGS quads of 15 degrees, each spanning
        // y0..y1 at radius r. With startAngle π the arc covers 180 to 270 degrees, the -X/-Z
        // quadrant around (cx, cz). Shade 0.6 + 0.15 × |nx| makes X-facing quads 0.75 and Z-facing
        // ones 0.6.
        for (int i = 0; i < BEVEL_SEGS; i++) {
            float a1 = startAngle + (float)(i * Math.PI / 2 / BEVEL_SEGS);
            float a2 = startAngle + (float)((i+1) * Math.PI / 2 / BEVEL_SEGS);
            float x1 = cx + (float)Math.cos(a1) * r, z1 = cz + (float)Math.sin(a1) * r;
            float x2 = cx + (float)Math.cos(a2) * r, z2 = cz + (float)Math.sin(a2) * r;
            float nx = (float)Math.cos((a1+a2)/2), nz = (float)Math.sin((a1+a2)/2);
            float shade = 0.6f + 0.15f * Math.abs(nx);
            b.quadColored(x1, y0, z1, x2, y0, z2, x2, y1, z2, x1, y1, z1,
                         nx, 0, nz, CR*shade, CG*shade, CB*shade, 1);
        }
    }


    // Quarter-round edge running along X
    private void addHorizontalBevelX(CachedMeshRenderer.MeshBuilder b, float x0, float cy, float cz, float x1, float startAngle, float r) {
        // The arc lies in the Y-Z plane, with cos driving Y and sin driving Z. startAngle 0 covers
        // the +Y/+Z quadrant and π/2 covers -Y/+Z. The arc is extruded along X from x0 to x1, and
        // shade 0.5 + 0.2 × |ny| favours up- and down-facing quads.
        for (int i = 0; i < BEVEL_SEGS; i++) {
            float a1 = startAngle + (float)(i * Math.PI / 2 / BEVEL_SEGS);
            float a2 = startAngle + (float)((i+1) * Math.PI / 2 / BEVEL_SEGS);
            float y1a = cy + (float)Math.cos(a1) * r, z1a = cz + (float)Math.sin(a1) * r;
            float y2a = cy + (float)Math.cos(a2) * r, z2a = cz + (float)Math.sin(a2) * r;
            float ny = (float)Math.cos((a1+a2)/2), nz = (float)Math.sin((a1+a2)/2);
            float shade = 0.5f + 0.2f * Math.abs(ny);
            b.quadColored(x0, y1a, z1a, x1, y1a, z1a, x1, y2a, z2a, x0, y2a, z2a,
                         0, ny, nz, CR*shade, CG*shade, CB*shade, 1);
        }
    }


    // Quarter-round edge running along Z
    private void addHorizontalBevelZ(CachedMeshRenderer.MeshBuilder b, float cx, float cy, float z0, float z1, float startAngle, float r) {
        // The arc lies in the X-Y plane, with cos driving X and sin driving Y, and is extruded
        // along Z from z0 to z1. startAngle π/2 covers the -X/+Y quadrant.
        for (int i = 0; i < BEVEL_SEGS; i++) {
            float a1 = startAngle + (float)(i * Math.PI / 2 / BEVEL_SEGS);
            float a2 = startAngle + (float)((i+1) * Math.PI / 2 / BEVEL_SEGS);
            float x1a = cx + (float)Math.cos(a1) * r, y1a = cy + (float)Math.sin(a1) * r;
            float x2a = cx + (float)Math.cos(a2) * r, y2a = cy + (float)Math.sin(a2) * r;
            float nx = (float)Math.cos((a1+a2)/2), ny = (float)Math.sin((a1+a2)/2);
            float shade = 0.5f + 0.2f * Math.abs(ny);
            b.quadColored(x1a, y1a, z0, x1a, y1a, z1, x2a, y2a, z1, x2a, y2a, z0,
                         nx, ny, 0, CR*shade, CG*shade, CB*shade, 1);
        }
    }


    /**
     * Draws the side wall of a cylinder along Z centred at (x, y), writing straight to the buffer
     * with the current pose. The segment count and the cos/sin tables come from
     * CachedMeshRenderer.CylinderTables, and each segment reads index i+1 for its closing edge. No
     * end caps are drawn, and each segment quad carries the whole sprite.
     */
    private void renderCylinderZ(PoseStack ps, VertexConsumer c, TextureAtlasSprite s, float z1, float z2, float x, float y, float r, int l, int o) {
        Matrix4f m = ps.last().pose();
        int segs = CachedMeshRenderer.CylinderTables.getSegmentCount();
        for (int i = 0; i < segs; i++) {
            float x1o = x + CachedMeshRenderer.CylinderTables.cos(i) * r;
            float y1o = y + CachedMeshRenderer.CylinderTables.sin(i) * r;
            float x2o = x + CachedMeshRenderer.CylinderTables.cos(i+1) * r;
            float y2o = y + CachedMeshRenderer.CylinderTables.sin(i+1) * r;
            float nx = CachedMeshRenderer.CylinderTables.normalCos(i);
            float ny = CachedMeshRenderer.CylinderTables.normalSin(i);
            renderQuadSprite(c, m, s, x1o, y1o, z1, x1o, y1o, z2, x2o, y2o, z2, x2o, y2o, z1, l, o, nx, ny, 0);
        }
    }

    /**
     * Draws six axis-aligned faces with axis normals. Each face maps the full sprite, so a part
     * 0.01 wide shows the whole texture squeezed into it.
     */
    private void renderBoxSprite(PoseStack ps, VertexConsumer c, TextureAtlasSprite s, float x1, float y1, float z1, float x2, float y2, float z2, int l, int o) {
        Matrix4f m = ps.last().pose();
        renderQuadSprite(c, m, s, x1,y1,z1, x2,y1,z1, x2,y2,z1, x1,y2,z1, l, o, 0,0,-1);
        renderQuadSprite(c, m, s, x2,y1,z2, x1,y1,z2, x1,y2,z2, x2,y2,z2, l, o, 0,0,1);
        renderQuadSprite(c, m, s, x1,y1,z2, x1,y1,z1, x1,y2,z1, x1,y2,z2, l, o, -1,0,0);
        renderQuadSprite(c, m, s, x2,y1,z1, x2,y1,z2, x2,y2,z2, x2,y2,z1, l, o, 1,0,0);
        renderQuadSprite(c, m, s, x1,y2,z1, x2,y2,z1, x2,y2,z2, x1,y2,z2, l, o, 0,1,0);
        renderQuadSprite(c, m, s, x1,y1,z2, x2,y1,z2, x2,y1,z1, x1,y1,z1, l, o, 0,-1,0);
    }

    private void renderQuadSprite(VertexConsumer c, Matrix4f m, TextureAtlasSprite s,
                                  float x1, float y1, float z1, float x2, float y2, float z2,
                                  float x3, float y3, float z3, float x4, float y4, float z4,
                                  int l, int o, float nx, float ny, float nz) {
        // The four corners get UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1) in the given vertex order,
        // and white vertex colour leaves the sprite untinted. The vertex order therefore decides
        // which way the texture faces.
        float u0 = s.getU0(), u1 = s.getU1(), v0 = s.getV0(), v1 = s.getV1();
        c.addVertex(m, x1, y1, z1).setColor(255,255,255,255).setUv(u0, v0).setOverlay(o).setLight(l).setNormal(nx, ny, nz);
        c.addVertex(m, x2, y2, z2).setColor(255,255,255,255).setUv(u1, v0).setOverlay(o).setLight(l).setNormal(nx, ny, nz);
        c.addVertex(m, x3, y3, z3).setColor(255,255,255,255).setUv(u1, v1).setOverlay(o).setLight(l).setNormal(nx, ny, nz);
        c.addVertex(m, x4, y4, z4).setColor(255,255,255,255).setUv(u0, v1).setOverlay(o).setLight(l).setNormal(nx, ny, nz);
    }

    /**
     * Every sprite lookup in this renderer goes through SpriteCache here.
     */
    private TextureAtlasSprite getSprite(ResourceLocation tex) {
        return SpriteCache.get(tex);
    }


}
