package com.fenravan.iv.net.handler;

import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;

import net.minecraft.network.chat.Component;

/**
 * Server handler that adds an existing player-following professor
 * as a scholar of the research center.
 *
 * It spawns a ScholarEntity at the professor's current position,
 * assigns the nearest home bed, registers the scholar with the home and the
 * research center, then discards the original professor entity.
 *
 * Validation pipeline:
 *   - inRange: research center within 512 blocks of the player
 *   - blockEntity: present and instanceof ResearchCenterBlockEntity
 *
 * The professor lookup ("must be following this player") is kept inline.
 */
public class ResearchCenterAddScholarC2SHandler extends PacketHandlerBase<com.fenravan.iv.net.c2s.researchcenter.ResearchCenterAddScholarC2S> {

    @Override
    protected String getHandlerName() { return "ResearchCenterAddScholarC2S"; }

    @Override
    protected boolean validate(com.fenravan.iv.net.c2s.researchcenter.ResearchCenterAddScholarC2S msg) {
        // Both checks must pass before execute runs; the range limit is 512 blocks from the
        // player.
        return new com.fenravan.iv.validation.ValidationPipeline(player)
                .requireInRange(msg.researchCenterPos(), 512)
                .requireBlockEntity(msg.researchCenterPos(), com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity.class)
                .validate();
    }

    @Override
    protected void execute(com.fenravan.iv.net.c2s.researchcenter.ResearchCenterAddScholarC2S msg) throws Exception {
        ResearchCenterBlockEntity researchCenter =
                (ResearchCenterBlockEntity) level.getBlockEntity(msg.researchCenterPos());
        // The pipeline already checked for this block entity; the check here guards against it
        // disappearing in between.
        if (researchCenter == null) {
            MessageUtil.sendBlockNotFound(player);
            return;
        }

        // Check capacity.
        if (researchCenter.getResearcherCount() >= researchCenter.getResearcherCapacity()) {
            player.displayClientMessage(
                    Component.literal("§cMaximale Anzahl an Forschern erreicht! (" +
                            researchCenter.getResearcherCapacity() + ")"),
                    false
            );
            return;
        }

        // Find all professors near this research center, and check if any are following this player.
        net.minecraft.server.level.ServerLevel serverLevel = level;
        net.minecraft.core.BlockPos centerPos = msg.researchCenterPos();

        // Searches a 128-block cube centred on the research center, 64 blocks in each direction; a
        // professor further away is not found.
        net.minecraft.world.phys.AABB searchBox = net.minecraft.world.phys.AABB.ofSize(
                centerPos.getCenter(), 128, 128, 128);

        java.util.List<com.fenravan.iv.world.entity.WanderingProfessorEntity> professors =
                serverLevel.getEntitiesOfClass(
                        com.fenravan.iv.world.entity.WanderingProfessorEntity.class,
                        searchBox
                );

        // Find a professor that's following this player.
        com.fenravan.iv.world.entity.WanderingProfessorEntity prof = null;
        for (com.fenravan.iv.world.entity.WanderingProfessorEntity p : professors) {
            // The first following professor in list order is taken; if several follow the player,
            // which one is taken depends on entity order.
            if (p.isFollowingOf(player)) {
                prof = p;
                break;
            }
        }

        if (prof == null) {
            player.displayClientMessage(
                    Component.literal("§eDu hast keinen Professor, der dich begleitet."),
                    false
            );
            return;
        }

        // Assign a home bed. If none available, tell player to build a home
        // and DO NOT consume the professor.
        com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity home =
                findNearestHome(serverLevel, centerPos, 48);
        // The bed is reserved under the professor's UUID before the scholar exists; the scholar is
        // later registered under its own, different UUID.
        net.minecraft.core.BlockPos bed = null;
        if (home != null) {
            bed = home.assignBedToWorker(prof.getUUID());
        }
        // The method returns before anything is spawned or discarded, so the professor stays with
        // the player.
        if (bed == null) {
            com.fenravan.iv.tts.CitizenSpeechSystem.speakToPlayer(prof, "Professor",
                    "Du musst ein neues Home bauen — kein Bett ist frei.", player);
            player.displayClientMessage(
                    Component.literal("§cKein freies Bett in der Nähe — baue ein neues Home."),
                    false);
            return;
        }

        // Spawn new ScholarEntity at the professor position.
        com.fenravan.iv.world.entity.ScholarEntity scholar =
                com.fenravan.iv.registry.ModEntities.SCHOLAR.get().create(serverLevel);
        // If entity creation fails, the method returns while the bed reserved above stays
        // assigned.
        if (scholar == null) return;
        scholar.moveTo(prof.getX(), prof.getY(), prof.getZ(), prof.getYRot(), prof.getXRot());
        scholar.finalizeSpawn(serverLevel, serverLevel.getCurrentDifficultyAt(prof.blockPosition()),
                net.minecraft.world.entity.MobSpawnType.CONVERSION, null);

        // Apply Scholar defaults.
        scholar.setLevel(10);
        scholar.setResearchCenterPos(centerPos);

        // Find nearest LecturePodium and assign it.
        net.minecraft.core.BlockPos podium = findNearestPodium(serverLevel, centerPos, 32);
        if (podium != null) {
            scholar.setPodiumPos(podium);
        }

        scholar.setAssignedBedPos(bed);
        // Register scholar as worker of the home.
        if (home != null) {
            home.registerWorker(scholar.getUUID(), "Professor", "scholar");
        }
        // Position, level, center, podium and bed are all set before the entity is added, so it
        // enters the world fully configured.
        serverLevel.addFreshEntity(scholar);

        // Register in research center; increment researcher count.
        researchCenter.addScholar(scholar.getUUID());
        // The count is raised by hand next to addScholar; the capacity checks here and in the hire
        // handler compare against this count.
        researchCenter.setResearcherCount(researchCenter.getResearcherCount() + 1);

        // Discard the wandering professor -- he has now become the scholar.
        prof.discard();

        com.fenravan.iv.tts.CitizenSpeechSystem.speakToPlayer(scholar, "Professor",
                "Ich bin nun Professor dieser Einrichtung und werde hier Vorlesungen halten.", player);

        player.displayClientMessage(
                Component.literal("§aProfessor der Einrichtung hinzugefügt!"),
                false
        );
    }

    /** Find nearest VillagersHomeBlockEntity within radius (scans block entities of loaded chunks). */
    private com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity findNearestHome(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, int radius) {
        com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity nearest = null;
        double bestDist = Double.MAX_VALUE;
        // Checks every block entity of the chunks overlapping the cube of the given radius.
        int minCx = (pos.getX() - radius) >> 4, maxCx = (pos.getX() + radius) >> 4;
        int minCz = (pos.getZ() - radius) >> 4, maxCz = (pos.getZ() + radius) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Unloaded chunks are skipped instead of loading them.
                net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (net.minecraft.world.level.block.entity.BlockEntity be : chunk.getBlockEntities().values()) {
                    net.minecraft.core.BlockPos p = be.getBlockPos();
                    if (Math.abs(p.getX() - pos.getX()) > radius || Math.abs(p.getY() - pos.getY()) > radius
                            || Math.abs(p.getZ() - pos.getZ()) > radius) continue;
                    if (be instanceof com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity home) {
                        double d = p.distSqr(pos);
                        if (d < bestDist) { bestDist = d; nearest = home; }
                    }
                }
            }
        }
        return nearest;
    }

    /** Find nearest LecturePodiumBlock pos within radius (sparse scan). */
    private net.minecraft.core.BlockPos findNearestPodium(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, int radius) {
        net.minecraft.core.BlockPos nearest = null;
        double bestDist = Double.MAX_VALUE;
        // Scans only the center's own Y layer, at every 2nd block. With radius 32 that is 33 × 33
        // = 1,089 probes, so a podium on another height is missed.
        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                net.minecraft.core.BlockPos p = pos.offset(dx, 0, dz);
                if (!level.hasChunk(p.getX() >> 4, p.getZ() >> 4)) continue;
                net.minecraft.world.level.block.state.BlockState state = level.getBlockState(p);
                if (state.getBlock() instanceof com.fenravan.iv.world.level.block.LecturePodiumBlock) {
                    double d = p.distSqr(pos);
                    if (d < bestDist) { bestDist = d; nearest = p; }
                }
            }
        }
        return nearest;
    }
}
