/*
 * Lets a player restrain a living entity by right-clicking it; all checks run on the server.
 * Player targets go through the court and crime records. The arrester needs a city or alliance
 * role, and the target must not already be cuffed and must have a warrant or a pending prison
 * sentence. Jurisdiction checks follow before HandcuffedPlayerManager records the arrest. Other
 * entities get slowness and weakness for 30 seconds and are tracked by MobArrestManager until they
 * expire. Each successful arrest costs one durability and starts a 5-second cooldown on the item,
 * while a failed check costs neither.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.prison.HandcuffedPlayerManager;
import com.fenravan.iv.prison.MobArrestManager;
import com.fenravan.iv.prison.PrisonCellManager;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Handcuffs item for officers to arrest players and mobs.
 * 
 * For players: Arrests via crime warrant or pending court sentence.
 * For other living entities: Applies effects to prevent action.
 */
public class HandcuffsItem extends Item {

    /**
     * 100 ticks is 5 seconds at 20 ticks per second; while the cooldown runs, every use returns
     * FAIL before any other check.
     */
    private static final int COOLDOWN_TICKS = 100; // 5 seconds
    /**
     * Sets how long the mob effects last and is also the offset for the expiry time stored in
     * MobArrestManager.
     */
    private static final int ARREST_DURATION_TICKS = 600; // 30 seconds for mobs

    public HandcuffsItem(Properties properties) {
        // Allows one pair per slot, worn out after 50 successful arrests.
        super(properties.stacksTo(1).durability(50));
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
            InteractionHand hand) {
        // Client-side: just return success
        if (player.level().isClientSide) {
            // The client only reports success; every check and state change happens on the server.
            return InteractionResult.SUCCESS;
        }

        // Check cooldown
        if (player.getCooldowns().isOnCooldown(this)) {
            // Checked before the target type, so the cooldown blocks both the player and the mob
            // path.
            return InteractionResult.FAIL;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }

        // Case 1: Target is a Player - use existing crime/court system
        if (target instanceof Player targetPlayer) {
            // The player path's own FAIL or CONSUME is returned unchanged to the game.
            return arrestPlayerForPrison((ServerPlayer) player, (ServerPlayer) targetPlayer, stack);
        }

        // Case 2: Target is any other living entity
        arrestMob(player, target, stack);
        // Returns CONSUME even when arrestMob stopped early because the target was already
        // restrained.
        return InteractionResult.CONSUME;
    }

    /**
     * Arrest a player using the crime/court prison system.
     */
    private InteractionResult arrestPlayerForPrison(ServerPlayer arrester, ServerPlayer target, ItemStack stack) {
        // Only server players reach this method, so their level is treated as a ServerLevel.
        ServerLevel level = (ServerLevel) arrester.level();
        UUID targetUUID = target.getUUID();

        // Check if arrester has permission (city owner or alliance king/landsherr/police/judge)
        if (!canArrest(arrester)) {
            // This and the other refusals below send a message and return FAIL without durability
            // loss or cooldown, so the arrester can retry at once.
            arrester.sendSystemMessage(Component.translatable("prison.no_arrest_permission"));
            return InteractionResult.FAIL;
        }

        // Check if already handcuffed
        HandcuffedPlayerManager handcuffManager = HandcuffedPlayerManager.get(level);
        // An existing handcuff record is never overwritten; a second arrest of the same player is
        // refused.
        if (handcuffManager.isHandcuffed(targetUUID)) {
            arrester.sendSystemMessage(Component.translatable("prison.already_handcuffed"));
            return InteractionResult.FAIL;
        }

        // Check for active court case with prison sentence
        CourtManager courtManager = CourtManager.get(level);
        // Null when the target has no active case with a pending or active prison sentence.
        CourtCase pendingCase = findPendingSentence(courtManager, targetUUID);

        // Check for crime warrant
        CrimeManager crimeManager = CrimeManager.get(level);
        boolean hasWarrant = crimeManager.hasArrestWarrantByUUID(targetUUID);

        // Must have either warrant or sentence to arrest
        if (!hasWarrant && pendingCase == null) {
            // A warrant or a sentence on its own is enough to continue.
            arrester.sendSystemMessage(Component.translatable("prison.no_active_warrant"));
            return InteractionResult.FAIL;
        }

        // These stay null and 0 unless an alliance prison is found below, and handcuffPlayer
        // receives them as they are, so a warrant-only arrest carries no prison or cell.
        UUID prisonId = null;
        BlockPos cellPos = null;
        int cellNumber = 0;

        // Three cases follow. An alliance court case needs an admin or an arrester in that same
        // alliance. A warrant-only arrest by a non-admin needs the arrester to be the warrant's
        // issuer. A non-alliance court case, or an admin holding only a warrant, skips both
        // checks.
        if (pendingCase != null && pendingCase.isAllianceCase()) {
            AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(arrester.getUUID());
            // Permission level 2 counts as admin here and in the warrant branch below.
            boolean isAdmin = arrester.hasPermissions(2);
            boolean sameAlliance = alliance != null && alliance.getId().equals(pendingCase.getAllianceId());
            if (!isAdmin && !sameAlliance) {
                arrester.sendSystemMessage(Component.literal("Keine Zust\u00e4ndigkeit f\u00fcr diesen Allianzfall."));
                return InteractionResult.FAIL;
            }
            // If no alliance prison is found, the arrest still goes ahead with a null prison and
            // cell.
            PrisonCellManager.PrisonData prison = PrisonCellManager.get(level)
                    .findAlliancePrison(level, pendingCase.getAllianceId());
            if (prison != null) {
                prisonId = prison.prisonId;
                cellPos = prison.prisonPos;
            }
        } else if (pendingCase == null && !arrester.hasPermissions(2)) {
            CrimeManager.PlayerWarrant warrant = crimeManager.getPlayerWarrant(targetUUID);
            // Objects.equals accepts a null issuer, which then never matches the arrester's UUID
            // and so fails the check.
            if (warrant == null || !Objects.equals(warrant.issuerUuid(), arrester.getUUID())) {
                arrester.sendSystemMessage(Component.literal("Dieser Haftbefehl geh\u00f6rt nicht zu deiner Stadtzust\u00e4ndigkeit."));
                return InteractionResult.FAIL;
            }
        }

        // Handcuff the player
        handcuffManager.handcuffPlayer(target, arrester, prisonId, cellPos, cellNumber);

        // Damage the item and set cooldown
        stack.hurtAndBreak(1, arrester, net.minecraft.world.entity.LivingEntity
                .getSlotForHand(arrester.getUsedItemHand()));
        // The cooldown is set only here, after a successful cuff.
        arrester.getCooldowns().addCooldown(this, COOLDOWN_TICKS);

        return InteractionResult.CONSUME;
    }

    /**
     * Check if player has permission to arrest (city owner or alliance king/landsherr/police/judge).
     */
    private boolean canArrest(ServerPlayer player) {
        // City owners may arrest even when they belong to no alliance.
        if (CityJurisdiction.ownsCity(player.getUUID())) {
            return true;
        }

        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        AllianceManager.Alliance alliance = allianceManager.getAlliance(player.getUUID());
        if (alliance == null) {
            return false;
        }

        // Any other rank, including a null rank, gives false.
        AllianceRank rank = alliance.getMemberRank(player.getUUID());
        return rank == AllianceRank.KING
                || rank == AllianceRank.LANDSHERR
                || rank == AllianceRank.POLICE
                || rank == AllianceRank.JUDGE;
    }

    /**
     * Walks the active cases in the order getActiveCases returns them and returns the first case
     * for this defendant whose sentence is pending or active and includes prison. Cases with no
     * sentence, another status, or no prison part are skipped; null means none matched.
     */
    private CourtCase findPendingSentence(CourtManager courtManager, UUID defendantId) {
        for (CourtCase courtCase : courtManager.getActiveCases()) {
            if (defendantId.equals(courtCase.getDefendantId()) && courtCase.hasSentence()) {
                Sentence sentence = courtCase.getSentence();
                if (sentence.getStatus() != Sentence.SentenceStatus.PENDING &&
                        sentence.getStatus() != Sentence.SentenceStatus.ACTIVE) {
                    continue;
                }
                if (sentence.hasPrisonSentence()) {
                    return courtCase;
                }
            }
        }
        return null;
    }

    /**
     * Arrest a mob - apply effects to prevent action.
     */
    private void arrestMob(Player arrester, LivingEntity target, ItemStack stack) {
        Level level = arrester.level();

        // Returns before touching the target, so nothing happens on the client.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        UUID targetUUID = target.getUUID();
        MobArrestManager manager = MobArrestManager.get(serverLevel);

        // Check if already arrested
        if (manager.isArrested(serverLevel, targetUUID)) {
            // Sends only a message: effects are not refreshed, and no durability or cooldown is
            // spent.
            arrester.sendSystemMessage(Component.translatable("prison.already_restrained"));
            return;
        }

        // Apply "arrest" effects
        // Slowness 5 + Weakness 3 = effectively immobilized
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ARREST_DURATION_TICKS, 4, false, true));
        // Amplifiers count from 0, so 4 above is Slowness V and 2 here is Weakness III; both last
        // 600 ticks with visible particles.
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ARREST_DURATION_TICKS, 2, false, true));

        // Start tracking via manager
        manager.arrest(targetUUID, serverLevel.getGameTime() + ARREST_DURATION_TICKS);

        // The expiry passed to manager.arrest above is an absolute game time: for example, game
        // time 1,000 gives 1,600, which matches the effect length.
        arrester.sendSystemMessage(Component.translatable("prison.mob_restrained"));

        // Damage the item and set cooldown
        stack.hurtAndBreak(1, arrester, net.minecraft.world.entity.LivingEntity
                .getSlotForHand(arrester.getUsedItemHand()));
        // Durability loss and cooldown are the same as on the player path.
        arrester.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
    }

    // ==================== Static Helper Methods ====================

    /**
     * Check if a mob is currently arrested.
     */
    public static boolean isArrested(ServerLevel level, UUID entityUUID) {
        // The static helpers go straight to the level's MobArrestManager, so callers outside the
        // item see the same records the item writes.
        return MobArrestManager.get(level).isArrested(level, entityUUID);
    }

    /**
     * Release a mob from arrest.
     */
    public static void releaseEntity(ServerLevel level, UUID entityUUID) {
        MobArrestManager.get(level).release(entityUUID);
    }

    /**
     * Cleanup expired arrests manually.
     */
    public static void cleanupExpired(ServerLevel level) {
        MobArrestManager.get(level).cleanupExpired(level);
    }
}
