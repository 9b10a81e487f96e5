/*
 * Turns a citizen chat message containing an upgrade keyword into a paid building-upgrade request.
 * handle resolves the mentioned blueprint and rejects types with no multi-level path, no marker
 * offset or no positive configured cost. It then uses findNearestBuilding to locate the closest
 * matching marker block within 64 blocks of the citizen. After checking the marker's level against
 * the lower of the two maximums, it deducts the cost, syncs the balance and passes the request to
 * BuilderUpgradeManager, refunding if it is refused. Once the keyword matches, every path returns
 * true, so the message counts as handled whatever the outcome.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.blueprint.BlueprintBuildingLevelAccess;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.citizen.blueprint.BlueprintStateMatcher;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.economy.TownHallManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.performance.BuildingRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.builder.BuilderUpgradeManager;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles deterministic building-upgrade intents from citizen commands.
 */
public final class UpgradeCommandHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeCommandHandler.class);

    /**
     * Case-insensitive and whole words only: "Upgrade the farm" matches, "upgrades" does not.
     */
    private static final Pattern UPGRADE_PATTERN = Pattern.compile(
            "(?i)\\b(upgrade|ausbau|erweitere|verbessere)\\b");
    /**
     * A chunk radius of 4 covers a 9×9 area of 81 chunks around the citizen's chunk; candidates
     * are further limited to 64 blocks by squared distance (4,096).
     */
    private static final int SEARCH_CHUNK_RADIUS = 4;
    private static final double SEARCH_RADIUS_SQR = 64.0D * 64.0D;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static UpgradeCommandHandler instance;

    private UpgradeCommandHandler() {}

    public static UpgradeCommandHandler getInstance() {
        if (instance == null) instance = new UpgradeCommandHandler();
        return instance;
    }

    /**
     * Handles explicit upgrade commands. Returns true when the message was an upgrade command.
     */
    public boolean handle(ServerPlayer player, CitizenEntity citizen, String message) {
        if (player == null || citizen == null || message == null || message.isBlank()) return false;
        if (!UPGRADE_PATTERN.matcher(message).find()) return false;

        String typeId = BlueprintRegistry.findMentionedInText(message);
        BlueprintRegistry.BlueprintDefinition definition = BlueprintRegistry.get(typeId);
        if (definition == null) {
            player.sendSystemMessage(Component.literal("§cKein bekanntes Gebäude im Upgrade-Befehl gefunden."));
            return true;
        }


        // A single-level type, or one without a marker offset, has no upgrade path here.
        if (definition.maxLevel() <= 1 || !BlueprintRegistry.hasMarkerOffset(definition.id())) {
            player.sendSystemMessage(Component.literal("§c" + definition.displayName() + " besitzt keinen Gebäude-Upgradepfad."));
            return true;
        }
        long cost = BuildingCostConfig.getUpgradeCost(definition.id());
        if (cost <= 0L) {
            player.sendSystemMessage(Component.literal("§cFür " + definition.displayName() + " ist kein sicherer Upgrade-Preis konfiguriert."));
            return true;
        }

        // When the citizen is not in a server level, no message is sent, but the command still
        // counts as handled.
        if (!(citizen.level() instanceof ServerLevel level)) return true;
        BlockPos buildingPos = findNearestBuilding(level, citizen.blockPosition(), definition.id());
        if (buildingPos == null) {
            player.sendSystemMessage(Component.translatable("upgrade.building_not_found", definition.displayName()));
            return true;
        }

        BlockEntity marker = level.getBlockEntity(buildingPos);
        if (!BlueprintBuildingLevelAccess.supports(marker)) {
            player.sendSystemMessage(Component.literal("§cDer Funktionsblock von " + definition.displayName()
                    + " ist nicht upgradefähig."));
            return true;
        }
        int currentLevel = BlueprintBuildingLevelAccess.getLevel(marker);
        // The effective cap is the lower of the blueprint's and the marker's maximum; e.g.
        // blueprint 5, marker 3 and current level 3 stop with max_level.
        int maxLevel = Math.min(definition.maxLevel(), BlueprintBuildingLevelAccess.getMaxLevel(marker));
        if (currentLevel >= maxLevel) {
            player.sendSystemMessage(Component.translatable("upgrade.max_level"));
            return true;
        }
        int newLevel = currentLevel + 1;

        if (!BuildingPayment.hasBalance(player, cost)) {
            player.sendSystemMessage(Component.translatable("upgrade.not_enough_balance",
                    BuildingPayment.format(cost)));
            return true;
        }
        // Even after the balance check, deduct can report failure; at this point nothing has been
        // requested yet, so stopping here needs no refund.
        if (!BuildingPayment.deduct(player, cost)) {
            player.sendSystemMessage(Component.translatable("upgrade.deduct_error"));
            return true;
        }
        // Runs after each balance change, so the client sees both the deduction and any later
        // refund.
        syncCurrency(player);

        // Payment comes before the request; a refusal leads to a refund of the same amount below.
        boolean accepted = BuilderUpgradeManager.requestUpgrade(
                player,
                citizen,
                buildingPos,
                definition.id(),
                newLevel,
                cost);
        if (!accepted) {
            // A refusal sends no message from here.
            BuildingPayment.refund(player, cost);
            syncCurrency(player);
            return true;
        }

        citizen.sendTranslatedMessage("upgrade.citizen_confirm");
        LOGGER.info("Builder upgrade accepted: {} at {} from level {} to {}",
                definition.id(), buildingPos, currentLevel, newLevel);
        return true;
    }

    private BlockPos findNearestBuilding(ServerLevel level, BlockPos center, String blueprintId) {
        Set<BlockPos> candidates = new LinkedHashSet<>();
        ChunkPos centerChunk = new ChunkPos(center);

        // Town halls come from the manager's list, keeping only those within 64 blocks whose block
        // entity is still a town hall.
        if ("townhall".equals(blueprintId)) {
            TownHallManager.getAllTownHalls().keySet().stream()
                    .filter(pos -> pos.distSqr(center) <= SEARCH_RADIUS_SQR)
                    .filter(pos -> level.getBlockEntity(pos) instanceof TownHallBlockEntity)
                    .forEach(candidates::add);
        }

        // Indexed types are also looked up in BuildingRegistry within the chunk radius; other ids
        // rely on the town hall list and the chunk scan alone.
        BuildingRegistry.BuildingType indexedType = indexedType(blueprintId);
        if (indexedType != null) {
            BuildingRegistry.getInstance()
                    .getBuildingsInRadius(level.dimension(), centerChunk, SEARCH_CHUNK_RADIUS, indexedType)
                    .stream()
                    .filter(pos -> pos.distSqr(center) <= SEARCH_RADIUS_SQR)
                    .forEach(candidates::add);
        }

        // Scan only already-loaded neighbouring chunks for upgradeable markers
        // so this interactive action stays bounded.
        for (int dx = -SEARCH_CHUNK_RADIUS; dx <= SEARCH_CHUNK_RADIUS; dx++) {
            for (int dz = -SEARCH_CHUNK_RADIUS; dz <= SEARCH_CHUNK_RADIUS; dz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(
                        centerChunk.x + dx, centerChunk.z + dz);
                if (chunk == null) continue;
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (!BlueprintBuildingLevelAccess.supports(blockEntity)) continue;
                    BlockPos markerPos = blockEntity.getBlockPos();
                    if (markerPos.distSqr(center) > SEARCH_RADIUS_SQR) continue;
                    if (matchesBlueprintMarker(level, markerPos, blockEntity, blueprintId)) {
                        // immutable() keeps the stored key fixed while it sits in the set.
                        candidates.add(markerPos.immutable());
                    }
                }
            }
        }

        // Every candidate, including those from the town hall list and the registry, is checked
        // again against the live block entity before the nearest by squared distance is chosen;
        // the result is null if none match.
        return candidates.stream()
                .filter(pos -> matchesBlueprintMarker(
                        level, pos, level.getBlockEntity(pos), blueprintId))
                .min(Comparator.comparingDouble(pos -> pos.distSqr(center)))
                .orElse(null);
    }

    private boolean matchesBlueprintMarker(ServerLevel level, BlockPos markerPos,
                                           BlockEntity markerEntity, String blueprintId) {
        if (markerEntity == null || !BlueprintBuildingLevelAccess.supports(markerEntity)) {
            return false;
        }
        int levelValue = BlueprintBuildingLevelAccess.getLevel(markerEntity);
        // The anchor is derived from the marker position and the current level, and the blueprint
        // for that level is rebuilt at that anchor.
        BlockPos anchor = BlueprintRegistry.anchorFromMarker(blueprintId, markerPos, levelValue);
        BuildBlueprint blueprint;
        // A reconstruction error is logged and treated as no match rather than aborting the
        // command.
        try {
            blueprint = BlueprintRegistry.create(blueprintId, anchor, levelValue);
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not reconstruct blueprint {} at {}",
                    blueprintId, markerPos, exception);
            return false;
        }
        if (blueprint == null) return false;
        // Matches only when the rebuilt blueprint has a block at the marker position and the world
        // block there fits its expected state, so a marker of another building type is rejected.
        BuildBlockEntry markerEntry = blueprint.getBlocks().get(markerPos);
        return markerEntry != null
                && BlueprintStateMatcher.matches(
                        markerEntry.getBlockState(), level.getBlockState(markerPos));
    }

    private BuildingRegistry.BuildingType indexedType(String blueprintId) {
        // Only these ids have a registry index; any other id yields null.
        return switch (blueprintId) {
            case "home" -> BuildingRegistry.BuildingType.HOME;
            case "sawmill" -> BuildingRegistry.BuildingType.SAWMILL;
            case "builders_hut" -> BuildingRegistry.BuildingType.BUILDERS_HUT;
            case "farm" -> BuildingRegistry.BuildingType.FARM;
            case "rancher_farm" -> BuildingRegistry.BuildingType.RANCHER;
            case "windmill" -> BuildingRegistry.BuildingType.WINDMILL;
            case "mine" -> BuildingRegistry.BuildingType.MINE;
            case "warehouse" -> BuildingRegistry.BuildingType.WAREHOUSE;
            case "barracks" -> BuildingRegistry.BuildingType.BARRACKS;
            case "lumberjack_hut" -> BuildingRegistry.BuildingType.LUMBERJACK_HUT;
            default -> null;
        };
    }

    private void syncCurrency(ServerPlayer player) {
        // The balance update is sent only when payment is not in emeralds; the inventory is marked
        // changed in both modes.
        if (!BuildingCostConfig.useEmeralds()) {
            OnlineSafeCurrencyV39.sendBalanceUpdate(player);
        }
        player.getInventory().setChanged();
    }
}
