/*
 * Turns a sword hit on a condemned player into an execution, and books execution dates at a
 * matching site. onPlayerAttack runs for each attack event. It looks up the victim's sentence
 * awaiting execution in CourtManager, checks the attacker's rights with canExecute, finds a
 * matching site near the victim and hands the hit to that site. scheduleExecution resolves a city
 * owner from the people in the case and picks a free city site for the method from
 * ExecutionSiteRegistry, falling back to an alliance hackblock; it then stores the date and site
 * position on the sentence and marks CourtManager dirty. Stale registry entries met during these
 * searches are unregistered.
 */
package com.fenravan.iv.court;

import com.fenravan.iv.city.CityResidencyUtil;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.entity.ExecutionSiteBlockEntity;
import com.fenravan.iv.world.level.block.entity.HackblockBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Orchestriert Hinrichtungen:
 * - Schwerthieb eines Berechtigten auf einen Verurteilten am passenden Hinrichtungsort
 * - Terminierung einer Hinrichtung an einem Hinrichtungsort der Stadt oder einem Hackblock der Allianz
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class ExecutionManager {

    private static final int EXECUTION_SITE_ATTACK_RADIUS = 3;
    /**
     * Squared reach used only for the scheduled-site shortcut in findNearbyExecutionSite;
     * comparing distSqr against 3*3 = 9 avoids a square root, so an offset of (2, 2, 0) gives 8
     * and passes while (3, 1, 0) gives 10 and fails.
     */
    private static final int EXECUTION_SITE_ATTACK_RADIUS_SQ = EXECUTION_SITE_ATTACK_RADIUS * EXECUTION_SITE_ATTACK_RADIUS;

    /**
     * Prueft ob ein Spieler einen Verurteilten an einem Hinrichtungsort attackiert.
     * Nur Berechtigte (Operatoren, Richter, Stadtbesitzer, Koenig/Landesherr/Richter der Allianz) duerfen schlagen.
     */
    @SubscribeEvent
    public static void onPlayerAttack(AttackEntityEvent event) {
        // Runs only on the logical server; the pattern casts below also bind attacker, victim and
        // level, and a non-player target ends the handler without touching the event.
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer attacker)) return;
        if (!(event.getTarget() instanceof ServerPlayer victim)) return;
        if (!(attacker.level() instanceof ServerLevel level)) return;

        // Stellt sicher, dass der Angreifer ein Schwert haelt
        ItemStack weapon = attacker.getMainHandItem();
        // A hit without a SwordItem in the main hand is left to normal combat.
        if (!(weapon.getItem() instanceof SwordItem)) return;

        // Findet den Strafspruch an dem der Verurteilte auf die Hinrichtung wartet
        Sentence sentence = findAwaitingExecution(level, victim.getUUID());
        // A victim with no sentence awaiting execution takes an ordinary attack; the event stays
        // uncanceled.
        if (sentence == null) return;

        // Stellt sicher, dass der Angreifer Exekutionsrechte hat
        if (!canExecute(level, attacker, sentence)) {
            attacker.sendSystemMessage(Component.translatable("execution.no_permission"));
            return;
        }

        // Absorbiert den Treffer am passenden Exekutionsort
        ExecutionSiteBlockEntity executionSite = findNearbyExecutionSite(level, victim.blockPosition(), sentence);
        if (executionSite == null) {
            attacker.sendSystemMessage(Component.literal(
                "Der Verurteilte ist nicht am passenden Hinrichtungsort."));
            return;
        }

        // Canceling stops the normal attack, so the site's executePlayer is the only effect of the
        // hit.
        event.setCanceled(true);
        executionSite.executePlayer(attacker, victim);
    }

    /**
     * Findet einen ausstehenden Strafspruch, bei dem der Verurteilte auf Hinrichtung wartet.
     */
    private static Sentence findAwaitingExecution(ServerLevel level, UUID victimId) {
        return CourtManager.get(level).findAwaitingExecutionSentence(victimId);
    }

    /**
     * Returns null for a null sentence, otherwise whatever case CourtManager links to the sentence
     * id.
     */
    private static CourtCase findCaseForSentence(ServerLevel level, Sentence sentence) {
        if (sentence == null) return null;
        return CourtManager.get(level).getCaseForSentence(sentence.getSentenceId());
    }

    /**
     * Grants rights in a fixed order, first match wins: permission level 2, the sentence's judge,
     * the city owner from findExecutionCityOwner, then alliance rank. For an alliance case the
     * player must be KING, LANDSHERR or JUDGE of exactly the case's alliance; for any other case,
     * or when no case is found, those ranks in whatever alliance the player belongs to suffice.
     */
    private static boolean canExecute(ServerLevel level, ServerPlayer player, Sentence sentence) {
        // Betreiber-Operator duerfen immer
        if (player.hasPermissions(2)) return true;

        // Der Richter selbst darf die Hinrichtung vollstrecken
        if (sentence.getJudgeId() != null && sentence.getJudgeId().equals(player.getUUID())) {
            return true;
        }

        CourtCase courtCase = findCaseForSentence(level, sentence);
        UUID cityOwnerId = findExecutionCityOwner(courtCase, sentence);
        // equals on a null cityOwnerId is false, so a case with no resolvable city falls through
        // to the rank checks.
        if (player.getUUID().equals(cityOwnerId)) {
            return true;
        }

        // Akzeptiert den Monarchen, die Landesherren und Richter der betroffenen Allianz.
        if (courtCase != null && courtCase.isAllianceCase()) {
            AllianceManager am = DiplomacyManager.getAllianceManager();
            AllianceManager.Alliance alliance = am.getAlliance(player.getUUID());
            if (alliance != null && alliance.getId().equals(courtCase.getAllianceId())) {
                AllianceRank rank = alliance.getMemberRank(player.getUUID());
                return rank == AllianceRank.KING
                    || rank == AllianceRank.LANDSHERR
                    || rank == AllianceRank.JUDGE;
            }
            // A player outside the case's alliance is refused here and never reaches the
            // any-alliance check below.
            return false;
        }

        // Bei Spieler-Faellen genuegt der passende Rang in einer beliebigen Allianz.
        AllianceManager am = DiplomacyManager.getAllianceManager();
        AllianceManager.Alliance alliance = am.getAlliance(player.getUUID());
        if (alliance == null) return false;

        AllianceRank rank = alliance.getMemberRank(player.getUUID());
        return rank == AllianceRank.KING
            || rank == AllianceRank.LANDSHERR
            || rank == AllianceRank.JUDGE;
    }

    /**
     * Findet einen ExecutionSiteBlockEntity in der Naehe (7x5x7 Bereich).
     */
    private static ExecutionSiteBlockEntity findNearbyExecutionSite(ServerLevel level, BlockPos playerPos, Sentence sentence) {
        // Fast path: the site position stored by scheduleExecution is used only if it lies within
        // the squared reach, is loaded and still matches the sentence.
        BlockPos scheduledPos = sentence.getExecutionSitePos();
        if (scheduledPos != null
                && scheduledPos.distSqr(playerPos) <= EXECUTION_SITE_ATTACK_RADIUS_SQ
                && level.isLoaded(scheduledPos)) {
            BlockEntity be = level.getBlockEntity(scheduledPos);
            if (isMatchingExecutionSite(be, sentence)) {
                return (ExecutionSiteBlockEntity) be;
            }
        }

        // Falls back to scanning a 7x5x7 box around the victim (x and z from -3 to 3, y from -2 to
        // 2, 245 positions), reusing one mutable position; the first match in x, then y, then z
        // order wins.
        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();
        int radius = 3;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -radius; z <= radius; z++) {
                    checkPos.set(playerPos.getX() + x, playerPos.getY() + y, playerPos.getZ() + z);
                    BlockEntity be = level.getBlockEntity(checkPos);
                    if (isMatchingExecutionSite(be, sentence)) {
                        return (ExecutionSiteBlockEntity) be;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A site matches only if its method equals the sentence's and its prisoner is the convict;
     * equals is called on the sentence's convict id, so a site with no prisoner set yields false.
     */
    private static boolean isMatchingExecutionSite(BlockEntity be, Sentence sentence) {
        return be instanceof ExecutionSiteBlockEntity site
            && site.getExecutionMethod() == sentence.getExecutionMethod()
            && sentence.getConvictId().equals(site.getPrisonerId());
    }

    // ===================== Public API =====================

    /**
     * Setzt den Hinrichtungstermin und reserviert den passenden Hinrichtungsort.
     */
    public static boolean scheduleExecution(ServerLevel level, Sentence sentence, int year, int month, int day) {
        // Looks up the case and keeps the method already on the sentence; the overload below turns
        // a null method into HACKBLOCK.
        CourtCase courtCase = findCaseForSentence(level, sentence);
        return scheduleExecution(level, courtCase, sentence, year, month, day, sentence.getExecutionMethod());
    }

    public static boolean scheduleExecution(ServerLevel level, CourtCase courtCase, Sentence sentence,
                                            int year, int month, int day,
                                            Sentence.ExecutionMethod method) {
        // Without a convict there is nobody to book, so no site is reserved.
        if (sentence == null || sentence.getConvictId() == null) return false;

        // The method is written to the sentence before any site is found, so it stays changed even
        // when this returns false.
        Sentence.ExecutionMethod finalMethod = method != null ? method : Sentence.ExecutionMethod.HACKBLOCK;
        sentence.setExecutionMethod(finalMethod);

        ExecutionSiteBlockEntity executionSite = null;
        // A city site is tried first whenever a city owner resolves. Example: with HACKBLOCK and
        // no free city hackblock, the case's alliance hackblock is tried next, while any other
        // method with no free city site fails outright.
        UUID cityOwnerId = findExecutionCityOwner(courtCase, sentence);
        if (cityOwnerId != null) {
            executionSite = findCityExecutionSite(level, cityOwnerId, finalMethod);
        }

        // Fallback: Hackblock der zum Fall gehoerenden Allianz.
        if (executionSite == null && finalMethod == Sentence.ExecutionMethod.HACKBLOCK) {
            AllianceManager.Alliance allianz = findAllianceForCase(courtCase);
            if (allianz != null) {
                executionSite = findAllianceHackblock(level, allianz.getId());
            }
        }

        // On false, no site, date, position or dirty flag has been touched.
        if (executionSite == null) return false;

        // Books the convict on the site, then mirrors date and position into the sentence so
        // findNearbyExecutionSite can take its fast path, and marks CourtManager dirty after
        // changing the sentence.
        executionSite.scheduleExecution(sentence.getConvictId(), sentence.getConvictName(), year, month, day);
        sentence.setExecutionDate(year, month, day);
        // Only a site that is a BlockEntity has a position to store; otherwise the sentence keeps
        // its previous site position.
        if (executionSite instanceof BlockEntity blockEntity) {
            sentence.setExecutionSitePos(blockEntity.getBlockPos());
        }
        CourtManager.get(level).setDirty();

        // An offline convict gets no message; the booking does not depend on it.
        ServerPlayer convict = level.getServer().getPlayerList().getPlayer(sentence.getConvictId());
        if (convict != null) {
            convict.sendSystemMessage(Component.translatable("execution.scheduled",
                day, month, year));
            convict.sendSystemMessage(Component.literal("Ort: " + finalMethod.getSiteName()));
        }
        return true;
    }

    /**
     * Asks the registry first and, only when no usable site comes back, rescans the city's loaded
     * chunks so unregistered sites can be picked up, then asks once more.
     */
    private static ExecutionSiteBlockEntity findCityExecutionSite(ServerLevel level, UUID cityOwnerId,
                                                                  Sentence.ExecutionMethod method) {
        ExecutionSiteRegistry registry = ExecutionSiteRegistry.get(level);
        ExecutionSiteBlockEntity site = findRegisteredCityExecutionSite(level, registry, cityOwnerId, method);
        if (site != null) return site;

        registry.rescanLoadedCitySites(level, cityOwnerId);
        return findRegisteredCityExecutionSite(level, registry, cityOwnerId, method);
    }

    /**
     * Returns the first loaded, still-matching site whose canScheduleExecution is true. Unloaded
     * positions are skipped but kept. Positions with no site entity, or whose site reports another
     * owner or method after registerExecutionOwner, are collected and unregistered only after the
     * loop. Removal has to wait because getPositions returns a live unmodifiable view, and
     * changing that set while iterating it would throw ConcurrentModificationException.
     */
    private static ExecutionSiteBlockEntity findRegisteredCityExecutionSite(ServerLevel level,
                                                                            ExecutionSiteRegistry registry,
                                                                            UUID cityOwnerId,
                                                                            Sentence.ExecutionMethod method) {
        List<BlockPos> stale = null;
        for (BlockPos pos : registry.getPositions(cityOwnerId, method)) {
            if (!level.isLoaded(pos)) continue;

            BlockEntity be = level.getBlockEntity(pos);
            if (!(be instanceof ExecutionSiteBlockEntity site)) {
                if (stale == null) stale = new ArrayList<>();
                stale.add(pos);
                continue;
            }

            site.registerExecutionOwner(level);
            if (!cityOwnerId.equals(site.getCityOwnerId())
                    || site.getExecutionMethod() != method) {
                if (stale == null) stale = new ArrayList<>();
                stale.add(pos);
                continue;
            }

            if (site.canScheduleExecution()) {
                if (stale != null) stale.forEach(registry::unregister);
                return site;
            }
        }

        if (stale != null) stale.forEach(registry::unregister);
        return null;
    }

    /**
     * Picks the city in the order judge, plaintiff, defendant, convict, returning the first person
     * that resolves; plaintiff and defendant are skipped when the case is null.
     */
    private static UUID findExecutionCityOwner(CourtCase courtCase, Sentence sentence) {
        UUID owner = resolveCityOwner(sentence.getJudgeId());
        if (owner != null) return owner;

        if (courtCase != null) {
            owner = resolveCityOwner(courtCase.getPlaintiffId());
            if (owner != null) return owner;

            owner = resolveCityOwner(courtCase.getDefendantId());
            if (owner != null) return owner;
        }

        return resolveCityOwner(sentence.getConvictId());
    }

    /**
     * A candidate who owns chunks is their own city owner; otherwise the owner of the city they
     * reside in counts, but only if that owner holds chunks. Example: a landless resident whose
     * city owner holds two chunks resolves to that owner; a landless owner gives null.
     */
    private static UUID resolveCityOwner(UUID candidate) {
        if (candidate == null) return null;
        if (!ChunkOwnership.getOwnedChunks(candidate).isEmpty()) return candidate;

        UUID residentOwner = CityResidencyUtil.getCityOwnerFor(candidate);
        if (residentOwner != null && !ChunkOwnership.getOwnedChunks(residentOwner).isEmpty()) {
            return residentOwner;
        }

        return null;
    }

    /**
     * Prefers the alliance stored on the case; if there is none or its id no longer resolves, uses
     * the plaintiff's alliance, then the defendant's.
     */
    private static AllianceManager.Alliance findAllianceForCase(CourtCase courtCase) {
        if (courtCase == null) return null;
        AllianceManager am = DiplomacyManager.getAllianceManager();
        if (courtCase.getAllianceId() != null) {
            AllianceManager.Alliance alliance = am.getAllianceById(courtCase.getAllianceId());
            if (alliance != null) return alliance;
        }

        AllianceManager.Alliance alliance = am.getAlliance(courtCase.getPlaintiffId());
        if (alliance == null) alliance = am.getAlliance(courtCase.getDefendantId());
        return alliance;
    }

    /**
     * Findet einen Hackblock der Allianz.
     */
    private static HackblockBlockEntity findAllianceHackblock(ServerLevel level, UUID allianzId) {
        // Returns the first loaded hackblock of the alliance with no execution scheduled.
        // Positions whose block is no longer a hackblock are collected and unregistered after the
        // loop; hackblocks of another alliance or already booked are skipped but stay registered.
        HackblockRegistry registry = HackblockRegistry.get(level);
        List<BlockPos> stale = null;

        for (BlockPos pos : registry.getPositionsForAlliance(allianzId)) {
            if (!level.isLoaded(pos)) continue;

            BlockState state = level.getBlockState(pos);
            if (!state.is(ModBlocks.HACKBLOCK.get())) {
                if (stale == null) stale = new ArrayList<>();
                stale.add(pos);
                continue;
            }

            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof HackblockBlockEntity hackblock
                    && allianzId.equals(hackblock.getAllianceId())
                    && !hackblock.isExecutionScheduled()) {
                if (stale != null) stale.forEach(registry::unregister);
                return hackblock;
            }
        }

        if (stale != null) stale.forEach(registry::unregister);
        return null;
    }
}
