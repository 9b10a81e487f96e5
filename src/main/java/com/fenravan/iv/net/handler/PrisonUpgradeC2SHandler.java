/*
 * Validates a client request to rebuild a prison one level higher, charges 6000, and hands a
 * delete/place plan to the creative-mode upgrade registry, which carries it out after the handler
 * returns. Before touching money, the handler checks the distance, the type string, the control
 * block, the facility kind and architecture, management rights, occupancy, running rebuilds and
 * the level cap. After the charge, each failure path refunds the full cost: a null blueprint, an
 * invalid plan, and a failure reported later by the task. The static helpers route each type
 * string to its blueprint class, and any unknown string falls to the plain prison.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.AlliancePrisonBlueprint;
import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.CityPrisonBlueprint;
import com.fenravan.iv.citizen.blueprint.PrisonBlueprint;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.prison.PrisonUpgradeC2S;
import com.fenravan.iv.prison.PrisonFacilityService;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeTask;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles prison upgrade requests from players.
 * Generates the upgrade plan from the current blueprint to the next level.
 */
public class PrisonUpgradeC2SHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PrisonUpgradeC2SHandler.class);
    
    /**
     * Handle prison upgrade packet from client.
     */
    public static void handlePacket(PrisonUpgradeC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Senders that are not server players are ignored without a message.
            if (ctx.player() instanceof ServerPlayer player) {
                BlockPos markerPos = msg.markerPos();
                String prisonType = msg.prisonType();
                
                Level level = player.level();
        
                // The player must be within 12 blocks (144 = 12 squared) of the centre of the
                // marker.
                if (player.distanceToSqr(markerPos.getX() + 0.5, markerPos.getY() + 0.5, markerPos.getZ() + 0.5) > 144) {
                    player.sendSystemMessage(Component.literal("§c[Gefängnis] Ungültige Upgrade-Anfrage."));
                    return;
                }
                // Only the three prison types can be upgraded.
                if (!prisonType.equals("prison") && !prisonType.equals("alliance_prison") && !prisonType.equals("city_prison")) {
                    player.sendSystemMessage(Component.literal("§c[Gefängnis] Ungültige Upgrade-Anfrage."));
                    return;
                }

                // Validate control block exists
                net.minecraft.world.level.block.state.BlockState markerState = level.getBlockState(markerPos);
                // The marker must be a prison control block; the block state is checked before the
                // block entity is read.
                if (!markerState.is(ModBlocks.PRISON_CONTROL.get())) {
                    player.sendSystemMessage(Component.literal("§c[Gefängnis] Kein gültiger Kontrollblock gefunden."));
                    return;
                }

                if (!(level instanceof ServerLevel)) {
                    return;
                }

                // The facility at the marker must match the requested type and architecture
                // version 2, and the player must be allowed to manage it, before any cost is charged.
                int currentLevel = 1;
                // currentLevel starts at 1 but is replaced by the facility's stored level; a block
                // entity that is not a prison ends the request silently.
                if (level instanceof ServerLevel serverLevel) {
                    net.minecraft.world.level.block.entity.BlockEntity fallbackBe = serverLevel.getBlockEntity(markerPos);
                    if (fallbackBe instanceof com.fenravan.iv.world.level.block.entity.PrisonBlockEntity facility) {
                        // The facility kind must equal the requested type string exactly, and the
                        // architecture version must be 2. This means an alliance prison cannot be
                        // upgraded as a city prison, and an older layout is not rebuilt.
                        if (!prisonType.equals(facility.getFacilityKind()) || facility.getArchitectureVersion() != 2) {
                            player.sendSystemMessage(Component.literal("Gefängnistyp/Architektur stimmen nicht. Altbauten werden nicht automatisch überbaut."));
                            return;
                        }
                        // Alliance management applies only when the player's alliance id equals
                        // the facility's alliance and the player's rank is KING or LANDSHERR.
                        AllianceManager.Alliance allianceAt = DiplomacyManager.getAllianceManager().getAlliance(player.getUUID());
                        boolean allianceFacility = allianceAt != null
                            && allianceAt.getId().equals(facility.getFacilityAlliance())
                            && (allianceAt.getMemberRank(player.getUUID()) == AllianceRank.KING
                                || allianceAt.getMemberRank(player.getUUID()) == AllianceRank.LANDSHERR);
                        // Access is granted by operator level 2, by direct ownership, or by the
                        // alliance rule above; any one of them is enough.
                        if (!player.hasPermissions(2)
                            && !player.getUUID().equals(facility.getOwnerUUID())
                            && !allianceFacility) {
                            player.sendSystemMessage(Component.literal("Dieses Gefängnis gehört nicht zu deiner Zuständigkeit."));
                            return;
                        }
                        // Occupancy is re-checked with a live survey before rebuilding.
                        if (facility.getPrisonerCount() > 0 || PrisonFacilityService.occupiedCount(PrisonFacilityService.survey(serverLevel, facility, true)) > 0) {
                            player.sendSystemMessage(Component.literal("Belegte oder reservierte Zellen dürfen nicht umgebaut werden."));
                            return;
                        }
                        // A second upgrade on the same marker is refused while a rebuild there is
                        // still running.
                        if (com.fenravan.iv.prison.PrisonFacilityService.isUnderConstruction(serverLevel, markerPos)) {
                            player.sendSystemMessage(Component.literal("Für dieses Gefängnis läuft bereits ein Umbau."));
                            return;
                        }
                        currentLevel = facility.getPrisonLevel();
                    } else return;
                }

                // Level 5 is the cap: from level 4 the upgrade goes to 5, and at level 5 the
                // request is refused before any charge.
                if (currentLevel >= 5) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.max_level"));
                    return;
                }

                // removeBalance is checked as well as hasBalance because the deduction reports its
                // own result; when it fails nothing was taken, so no refund follows.
                long cost = 6000L;
                if (!com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.hasBalance(player, cost)) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.not_enough_money", com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.format(cost)));
                    return;
                }
                if (!com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.removeBalance(player, cost, "BLUEPRINT_UPGRADE")) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.not_enough_money", com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.format(cost)));
                    return;
                }

                int newLevel = currentLevel + 1;

                // Get current and next blueprints
                if (level instanceof ServerLevel serverLevel) {
                    // The anchor is the blueprint origin, found as the marker minus that level's
                    // marker offset; for example, marker (100,64,100) with offset (5,1,3) gives
                    // anchor (95,63,97). Each level gets its own anchor because the offset can
                    // differ while the marker stays fixed.
                    int[] oldMarkerOffset = getMarkerOffset(prisonType, currentLevel);
                    BlockPos oldAnchor = markerPos.offset(-oldMarkerOffset[0], -oldMarkerOffset[1], -oldMarkerOffset[2]);

                    int[] oldDims = getStructureDimensions(prisonType, currentLevel);
                    int[] newDims = getStructureDimensions(prisonType, newLevel);
                    
                    int maxWidth = Math.max(oldDims[0], newDims[0]);
                    int maxHeight = Math.max(oldDims[1], newDims[1]);
                    int maxDepth = Math.max(oldDims[2], newDims[2]);

                    // Compute anchor for the NEW level.
                    int[] newMarkerOffset = getMarkerOffset(prisonType, newLevel);
                    BlockPos newAnchor = markerPos.offset(-newMarkerOffset[0], -newMarkerOffset[1], -newMarkerOffset[2]);

                    // The new blueprint is built at the new anchor, so the marker falls at the new
                    // level's offset inside it.
                    BuildBlueprint blueprint = createBlueprint(prisonType, newAnchor, newLevel);
                    
                    // The money was already removed at this point, so a null blueprint refunds the
                    // full cost and pushes the balance.
                    if (blueprint == null) {
                        player.sendSystemMessage(Component.literal("§c[Gefängnis] Blueprint konnte nicht erstellt werden."));
                        com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.addBalance(player, cost, "PRISON_UPGRADE_REFUND");
                        com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                        return;
                    }
                    
                    // Old structure bounds for clearing
                    BuildBlueprint oldBlueprint = createBlueprint(prisonType, oldAnchor, currentLevel);

                    // The plan compares the old and new blueprints against the live level and
                    // yields the positions to delete and to place. It is validated before any
                    // block changes, and a failed check refunds the cost and reports the first
                    // failure reason.
                    BlueprintUpgradePlan.Result upgradePlan = BlueprintUpgradePlan.create(
                        serverLevel, oldBlueprint, blueprint, markerPos, player.getUUID());
                    if (!upgradePlan.isValid()) {
                        com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.addBalance(player, cost, "PRISON_UPGRADE_PREFLIGHT_REFUND");
                        player.sendSystemMessage(Component.literal("§cGefängnis-Upgrade abgebrochen: " + upgradePlan.firstFailureReason()));
                        com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                        return;
                    }

                    // Collect the placement blocks, excluding the marker
                    java.util.List<BlockPos> blockPositions = new java.util.ArrayList<>();
                    java.util.List<BlockState> blockStates = new java.util.ArrayList<>();
                    
                    for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                        BlockPos pos = entry.getPosition();
                        if (pos.equals(markerPos)) continue;
                        blockPositions.add(pos);
                        blockStates.add(entry.getBlockState());
                    }

                    // The task takes the marker, the player's UUID and the validated plan; the
                    // registry runs it and calls back on completion or failure.
                    CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(
                        markerPos,
                        player.getUUID(),
                        upgradePlan
                    );
                    int finalNewLevel = newLevel;
                    String displayName = getPrisonDisplayName(prisonType);
                    
                    // On completion the player is told the new level, and the completion hooks run
                    // under the normalised blueprint id. blockChanged then resends the marker
                    // block to clients.
                    task.setOnComplete(() -> {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.complete", displayName, finalNewLevel));
                        BlueprintCompletionHooks.run(serverLevel, BlueprintRegistry.normalizeId(prisonType), finalNewLevel, blueprint, player.getUUID(), player.getName().getString());
                        serverLevel.getChunkSource().blockChanged(markerPos);
                    });
                    
                    // A failure reported by the task refunds the full cost and sends the reason
                    // and the new balance to the player.
                    task.setOnFailure(reason -> {
                        com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.addBalance(player, cost, "PRISON_UPGRADE_RUNTIME_REFUND");
                        player.sendSystemMessage(Component.literal("§cGefängnis-Upgrade fehlgeschlagen und wurde zurückgerollt: " + reason));
                        com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                    });
                    
                    task.setProgressCallback((deleted, placed, totalDel, totalPl) -> {});
                    
                    // Once registered, the task belongs to the registry for this level; the
                    // handler returns right after, so completion and failure arrive later through
                    // the callbacks.
                    CreativeModeUpgradeRegistry.registerTask(serverLevel, task);
                    
                    // These counts come from the plan, not from the blueprint, so they show what
                    // actually changes against the current world.
                    int deleteCount = upgradePlan.deletePositions().size();
                    int placeCount = upgradePlan.placePositions().size();
                    
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.starting", deleteCount, placeCount));
                    // This update reflects the deduction; the refund paths send their own updates.
                    com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                }
            }
        });
    }

    /**
     * Detect the current prison level by probing the far corner of each level's footprint,
     * from the highest level down.
     */
    private static int detectCurrentLevel(BlockPos markerPos, String prisonType, net.minecraft.world.level.Level level) {
        // Check from L5 down to L1: the first level whose probed corner is not air wins
        for (int testLevel = 5; testLevel >= 1; testLevel--) {
            int[] offset = getMarkerOffset(prisonType, testLevel);
            BlockPos anchor = markerPos.offset(-offset[0], -offset[1], -offset[2]);
            int[] dims = getStructureDimensions(prisonType, testLevel);
            // Probe the far corner: x = width-1, y = 1, z = depth-1
            BlockPos corner = anchor.offset(dims[0] - 1, 1, dims[2] - 1);
            if (!level.getBlockState(corner).isAir()) {
                return testLevel;
            }
        }
        return 1;
    }

    /** Yard depth per level: none at L1, then 8 to 14 in steps of 2. */
    private static int getYardDepth(int level) {
        switch (level) {
            case 1: return 0;
            case 2: return 8;
            case 3: return 10;
            case 4: return 12;
            case 5: return 14;
            default: return 0;
        }
    }

    /**
     * Any type other than the two named ones uses the plain prison dimensions; callers read
     * indices 0, 1 and 2 per axis.
     */
    private static int[] getStructureDimensions(String type, int level) {
        switch (type) {
            case "alliance_prison": return AlliancePrisonBlueprint.getStructureDimensions(level);
            case "city_prison": return CityPrisonBlueprint.getStructureDimensions(level);
            default: return PrisonBlueprint.getStructureDimensions(level);
        }
    }

    /**
     * Gives the marker's offset from the blueprint anchor for a level; callers subtract it from
     * the marker position to find the anchor.
     */
    private static int[] getMarkerOffset(String type, int level) {
        switch (type) {
            case "alliance_prison": return AlliancePrisonBlueprint.getMarkerOffset(level);
            case "city_prison": return CityPrisonBlueprint.getMarkerOffset(level);
            default: return PrisonBlueprint.getMarkerOffset(level);
        }
    }

    /**
     * Builds the blueprint relative to the given anchor; the handler treats a null return as a
     * failure and refunds.
     */
    private static BuildBlueprint createBlueprint(String type, BlockPos anchor, int level) {
        switch (type) {
            case "alliance_prison": return AlliancePrisonBlueprint.createAlliancePrison(anchor, level);
            case "city_prison": return CityPrisonBlueprint.createCityPrison(anchor, level);
            default: return PrisonBlueprint.createPrison(anchor, level);
        }
    }

    /**
     * Returns the name shown in the completion message, with the plain prison name as the fallback
     * for any other type.
     */
    private static String getPrisonDisplayName(String type) {
        switch (type) {
            case "alliance_prison": return "Allianz-Gefängnis";
            case "city_prison": return "Stadt-Gefängnis";
            default: return "Gefängnis";
        }
    }
}
