/*
 * Keeps a client-side copy of construction sites sent by the server and draws their still-missing
 * blocks as translucent ghosts. Packets passed to apply create, update or remove a site, whose
 * cells are grouped into 16-block sections keyed by section position. Each frame after translucent
 * blocks, onRender sorts all sections nearest-first, culls them by distance and frustum, re-checks
 * cells against the world every few ticks and draws only unmatched ones through the shared
 * transparent buffer. All state is static and is wiped when the level changes, the level unloads
 * or the player logs out.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.citizen.blueprint.BlueprintStateMatcher;
import com.fenravan.iv.net.s2c.ConstructionSiteS2C;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class ConstructionSitePreviewRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConstructionSitePreviewRenderer.class);
    /**
     * Expected states whose model threw while rendering; from then on they are drawn as glass, and
     * the first failure per state is logged once.
     */
    private static final Set<BlockState> FAILED_MODELS = new HashSet<>();
    /**
     * Per-frame caps: drawn counts blocks actually rendered, visited counts every cell looked at,
     * including skipped and already satisfied ones.
     */
    private static final int MAX_DRAWN_BLOCKS = 8192;
    private static final int MAX_VISITED_CELLS = 16384;
    /**
     * Squared distance, compared against the section centre, so sections whose centre is more than
     * 96 blocks from the camera are skipped.
     */
    private static final double RENDER_DISTANCE_SQ = 96.0 * 96.0;
    /**
     * Insertion order decides which site wins in getExpectedAt when two sites cover the same
     * position.
     */
    private static final Map<UUID, ClientSite> SITES = new LinkedHashMap<>();
    private static ClientLevel world;
    /**
     * Cached nearest-first section list; rebuilt when orderDirty is set or the camera block moves
     * away from orderedAt.
     */
    private static List<SectionView> orderedSections = List.of();
    private static boolean orderDirty = true;
    private static BlockPos orderedAt = BlockPos.ZERO;

    private static final class PreviewCell {
        final BlockState expected;
        /**
         * Sentinel for never checked; onRender tests it explicitly, since now minus Long.MIN_VALUE
         * would overflow and skip the first check.
         */
        long lastCheck = Long.MIN_VALUE;
        boolean satisfied;

        PreviewCell(BlockState expected) {
            this.expected = expected;
        }
    }

    private static final class SectionView {
        final ClientSite site;
        final AABB bounds;
        final Map<BlockPos, PreviewCell> cells = new LinkedHashMap<>();

        SectionView(ClientSite site, BlockPos pos) {
            this.site = site;
            // Shifting right then left floors to the section corner, also for negatives: x = -3
            // gives -3 >> 4 = -1, so the box spans -16 to 0.
            int x = (pos.getX() >> 4) << 4;
            int y = (pos.getY() >> 4) << 4;
            int z = (pos.getZ() >> 4) << 4;
            this.bounds = new AABB(x, y, z, x + 16, y + 16, z + 16);
        }
    }

    private static final class ClientSite {
        boolean visible;
        final Map<Long, SectionView> sections = new HashMap<>();
    }

    private ConstructionSitePreviewRenderer() {}

    public static void apply(ConstructionSiteS2C packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // Packets for another dimension are ignored, as are packets that arrive while no level is
        // loaded.
        if (level == null || !level.dimension().location().equals(packet.dimension())) return;
        // A new level object means all sites belong to the old world, so they are dropped first.
        if (world != level) {
            clear();
            world = level;
        }
        // Operation 2 removes the site
        if (packet.operation() == 2) {
            SITES.remove(packet.siteId());
            orderDirty = true;
            return;
        }
        // Operation 0 starts the site afresh
        if (packet.operation() == 0) {
            // Replaces any site with the same id, so its old sections and cells are discarded
            // before this packet's cells are added.
            SITES.put(packet.siteId(), new ClientSite());
            orderDirty = true;
        }
        ClientSite site = SITES.get(packet.siteId());
        // Update packets for a site that was never started are dropped.
        if (site == null) return;
        // Every packet overwrites visibility, even one with no cells.
        site.visible = packet.visible();
        for (ConstructionSiteS2C.Cell update : packet.cells()) {
            // Same shift as in SectionView, so the key and the section's bounds always refer to
            // the same 16-block cube.
            long key = SectionPos.asLong(
                    update.pos().getX() >> 4,
                    update.pos().getY() >> 4,
                    update.pos().getZ() >> 4);
            // A null or air state means the cell is finished or gone; an emptied section is
            // removed so the renderer no longer iterates it.
            if (update.state() == null || update.state().isAir()) {
                SectionView section = site.sections.get(key);
                if (section != null) {
                    section.cells.remove(update.pos());
                    if (section.cells.isEmpty()) {
                        site.sections.remove(key);
                        orderDirty = true;
                    }
                }
            } else {
                SectionView section = site.sections.get(key);
                if (section == null) {
                    section = new SectionView(site, update.pos());
                    site.sections.put(key, section);
                    orderDirty = true;
                }
                // A fresh cell resets lastCheck, so a changed expectation is compared with the
                // world on the very next frame.
                section.cells.put(update.pos(), new PreviewCell(update.state()));
            }
        }
    }

    /**
     * Returns the expected state from the first visible site holding this position; hidden sites
     * are ignored, and null means no site claims it.
     */
    public static BlockState getExpectedAt(BlockPos pos) {
        long key = SectionPos.asLong(
                pos.getX() >> 4,
                pos.getY() >> 4,
                pos.getZ() >> 4);
        for (ClientSite site : SITES.values()) {
            if (!site.visible) continue;
            SectionView section = site.sections.get(key);
            PreviewCell cell = section == null ? null : section.cells.get(pos);
            if (cell != null) return cell.expected;
        }
        return null;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The event fires once per stage, so this filter makes the ghosts draw once per frame, on
        // top of the world's translucent pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != world) { clear(); world = mc.level; }
        if (world == null || SITES.isEmpty()) return;
        Vec3 camera = event.getCamera().getPosition();
        BlockPos cameraBlock = BlockPos.containing(camera);
        // distSqr above 64 means the camera moved more than 8 blocks: moving 9 blocks along x
        // gives 81 and triggers a re-sort.
        if (orderDirty || orderedAt.distSqr(cameraBlock) > 64.0) {
            List<SectionView> ordered = new ArrayList<>();
            for (ClientSite site : SITES.values()) ordered.addAll(site.sections.values());
            // Nearest first, so when a cap is reached it is the farthest sections that are left
            // out.
            ordered.sort(Comparator.comparingDouble(s -> s.bounds.getCenter().distanceToSqr(camera)));
            orderedSections = ordered;
            orderDirty = false;
            orderedAt = cameraBlock;
        }
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        MultiBufferSource transparent = BuildPreviewRenderer.transparentBuffer(buffers);
        int drawn = 0, visited = 0;
        long now = world.getGameTime();
        for (SectionView section : orderedSections) {
            if (!section.site.visible) continue;
            if (section.bounds.getCenter().distanceToSqr(camera) > RENDER_DISTANCE_SQ) continue;
            if (!event.getFrustum().isVisible(section.bounds)) continue;
            for (Map.Entry<BlockPos, PreviewCell> entry : section.cells.entrySet()) {
                // Breaks only the inner loop; the check after it stops the outer loop as well.
                if (++visited > MAX_VISITED_CELLS) break;
                BlockPos pos = entry.getKey();
                PreviewCell cell = entry.getValue();
                // Cells in unloaded chunks are skipped but still count toward the visited cap.
                if (!world.hasChunkAt(pos)) continue;
                // Re-check the world block at most every 5 ticks
                if (cell.lastCheck == Long.MIN_VALUE || now - cell.lastCheck >= 5) {
                    // The result is cached on the cell, so between checks a block placed or broken
                    // keeps its old status for up to 5 ticks.
                    cell.satisfied = BlueprintStateMatcher.matches(cell.expected, world.getBlockState(pos));
                    cell.lastCheck = now;
                }
                if (cell.satisfied) continue;
                BlockState renderState = cell.expected;
                if (renderState.getRenderShape() != RenderShape.MODEL || FAILED_MODELS.contains(renderState)) {
                    renderState = renderState.getFluidState().isEmpty()
                            ? Blocks.GLASS.defaultBlockState()
                            : Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
                }
                pose.pushPose();
                pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
                try {
                    // 0xF000F0 is full sky and block light, so ghosts look the same at night or
                    // underground.
                    mc.getBlockRenderer().renderSingleBlock(renderState, pose, transparent,
                            0xF000F0, OverlayTexture.NO_OVERLAY);
                } catch (RuntimeException ex) {
                    // Set.add returns true only the first time, so each broken state is logged
                    // once and then rendered as glass.
                    if (FAILED_MODELS.add(cell.expected)) {
                        LOGGER.warn("Construction preview model failed for {}", cell.expected, ex);
                    }
                } finally {
                    // Popping in finally keeps the pose stack balanced even when the model throws.
                    pose.popPose();
                }
                // Failed attempts count too, since drawn is increased after the try block whatever
                // happened.
                if (++drawn >= MAX_DRAWN_BLOCKS) break;
            }
            if (visited > MAX_VISITED_CELLS || drawn >= MAX_DRAWN_BLOCKS) break;
        }
        // Flushes only the translucent batch the transparent wrapper writes into, and only if
        // something was queued.
        if (drawn > 0) buffers.endBatch(RenderType.translucent());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Unload events for other levels are ignored; only the tracked level's data is wiped.
        if (event.getLevel() == world) clear();
    }

    private static void clear() {
        SITES.clear();
        FAILED_MODELS.clear();
        orderedSections = List.of();
        world = null;
        // Marks the order dirty so the next frame with sites rebuilds orderedSections instead of
        // using a stale empty list.
        orderDirty = true;
    }
}
