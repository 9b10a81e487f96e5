/*
 * Holds the player's build projects as snapshots from the server together with one selected
 * project id, and draws the remaining blocks of visible projects as tinted translucent ghosts. The
 * project list is guarded by the class lock; the renderer copies it under the lock and draws from
 * the copy, so setProjects can run during rendering. The selected project is tinted warm and the
 * others cool, and each project's blocks are flushed as a separate batch so its tint applies.
 * getExpectedAt and findProjectAt let other code ask which ghost lies at a position.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.net.s2c.SyncPlayerBuildsS2C;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders the remaining blocks of visible player build projects as ghost blocks
 * in the world.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class PlayerBuildPreviewRenderer {

    private static final List<SyncPlayerBuildsS2C.ProjectSnapshot> PROJECTS = new ArrayList<>();

    /**
     * Read and written without the class lock in its plain getter and setter, unlike the project
     * list.
     */
    private static UUID selectedProjectId = null;

    public static synchronized void setProjects(List<SyncPlayerBuildsS2C.ProjectSnapshot> projects) {
        PROJECTS.clear();
        // The list itself is copied in, so later changes to the caller's list do not reach
        // PROJECTS.
        PROJECTS.addAll(projects);
        // Ensure selected ID is still valid
        if (selectedProjectId == null && !projects.isEmpty()) {
            selectedProjectId = projects.get(0).id();
        }
        if (selectedProjectId != null) {
            boolean stillExists = projects.stream().anyMatch(p -> p.id().equals(selectedProjectId));
            if (!stillExists) {
                selectedProjectId = projects.isEmpty() ? null : projects.get(0).id();
            }
        }
    }

    /**
     * Returns a copy so callers cannot change PROJECTS outside the lock.
     */
    public static synchronized List<SyncPlayerBuildsS2C.ProjectSnapshot> getProjects() {
        return new ArrayList<>(PROJECTS);
    }

    public static UUID getSelectedProjectId() {
        return selectedProjectId;
    }

    public static void setSelectedProjectId(UUID id) {
        selectedProjectId = id;
    }

    /** Cycle to the next project in the list. */
    public static synchronized UUID selectNext() {
        if (PROJECTS.isEmpty()) { selectedProjectId = null; return null; }
        if (selectedProjectId == null) {
            selectedProjectId = PROJECTS.get(0).id();
            return selectedProjectId;
        }
        // Wraps around: with three projects and the last one selected, (2 + 1) % 3 = 0 selects the
        // first.
        for (int i = 0; i < PROJECTS.size(); i++) {
            if (PROJECTS.get(i).id().equals(selectedProjectId)) {
                selectedProjectId = PROJECTS.get((i + 1) % PROJECTS.size()).id();
                return selectedProjectId;
            }
        }
        // Reached when the selected id is not in the list; the first project is chosen.
        selectedProjectId = PROJECTS.get(0).id();
        return selectedProjectId;
    }

    /** Returns the expected block state for a position, or null if no ghost block is there. */
    public static synchronized BlockState getExpectedAt(BlockPos pos) {
        // The first project in list order wins where projects overlap; hidden projects are
        // searched too, since previewVisible is not checked here.
        for (var snap : PROJECTS) {
            BlockState s = snap.remaining().get(pos);
            if (s != null) return s;
        }
        return null;
    }

    /** Returns the project ID that owns the given position, or null. */
    public static synchronized UUID findProjectAt(BlockPos pos) {
        for (var snap : PROJECTS) {
            // Same list order and visibility handling as getExpectedAt, so both methods agree on
            // the owner of a position.
            if (snap.remaining().containsKey(pos)) return snap.id();
        }
        return null;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        final List<SyncPlayerBuildsS2C.ProjectSnapshot> snapshot;
        synchronized (PlayerBuildPreviewRenderer.class) {
            if (PROJECTS.isEmpty()) return;
            // Copy taken under the lock, then drawn without holding it, so a concurrent
            // setProjects cannot break the iteration.
            snapshot = new ArrayList<>(PROJECTS);
        }

        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();

        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        RenderType renderType = RenderType.translucent();

        pose.pushPose();
        // Shifts the origin to the camera once, so each block below can be moved by its absolute
        // world coordinates.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);

        for (var project : snapshot) {
            if (!project.previewVisible()) continue;

            for (Map.Entry<BlockPos, BlockState> entry : project.remaining().entrySet()) {
                BlockPos pos = entry.getKey();
                BlockState state = entry.getValue();

                // Blocks with no shape of their own are skipped; other non-model shapes still go
                // through renderSingleBlock.
                if (state.getRenderShape() == RenderShape.INVISIBLE) continue;

                pose.pushPose();
                pose.translate(pos.getX(), pos.getY(), pos.getZ());

                // Tint by selection through the shader color used when this project's batch is drawn
                boolean isSelected = project.id().equals(selectedProjectId);
                // Selected project is tinted yellowish (1.0, 0.95, 0.7), others bluish (0.85,
                // 0.92, 1.0); alpha 0.5 is the same for both.
                float r = isSelected ? 1.0F : 0.85F;
                float g = isSelected ? 0.95F : 0.92F;
                float b = isSelected ? 0.7F : 1.0F;
                float a = 0.50F;
                RenderSystem.setShaderColor(r, g, b, a);

                // Draws every model layer into the translucent batch with full light 0xF000F0, so
                // the shader color supplies the ghost transparency and tint.
                mc.getBlockRenderer().renderSingleBlock(
                        state, pose, rt -> bufferSource.getBuffer(renderType), 0xF000F0,
                        OverlayTexture.NO_OVERLAY);

                pose.popPose();
            }
            // Draw this project's blocks while its tint is set, then restore the default color.
            bufferSource.endBatch(renderType);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

        // Undoes the camera translation pushed before the loop.
        pose.popPose();
        // Each project has already flushed its own blocks, so this only drains what is still
        // queued for the translucent type, drawn with the default color.
        bufferSource.endBatch(renderType);
    }
}
