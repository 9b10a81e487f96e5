/*
 * A court worker mob that presides over one case at a time. assignToCase registers it with the
 * world's CourtManager and opens a session; after that, startTrial, submitToJury and
 * deliverVerdict forward the stored case id to the manager. The session flag, name and verdict
 * count live in synched entity data so clients can read them, while the case id, courthouse
 * position and experience are plain fields saved to NBT. A session closes after an accepted
 * verdict or, on the server, after 6000 ticks without one. Interacting opens a generic worker menu
 * keyed by the entity id.
 */
package com.fenravan.iv.world.entity.court;

import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.goal.CourtroomFocusGoal;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

/**
 * Richter - Führt Gerichtsverhandlungen
 * 
 * Workflow:
 * 1. Übernimmt einen Fall
 * 2. Startet die Verhandlung
 * 3. Übergibt den Fall an die Jury
 * 4. Verkündet Urteil
 */
public class JudgeEntity extends BaseWorkerEntity implements MenuProvider {

    // Synched Data
    private static final EntityDataAccessor<String> DATA_JUDGE_NAME = 
        SynchedEntityData.defineId(JudgeEntity.class, EntityDataSerializers.STRING);
    /**
     * Shared with clients through synched data; tick reads it to decide whether the session timer
     * runs.
     */
    private static final EntityDataAccessor<Boolean> DATA_IN_SESSION = 
        SynchedEntityData.defineId(JudgeEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_CASES_JUDGED = 
        SynchedEntityData.defineId(JudgeEntity.class, EntityDataSerializers.INT);

    // State
    private BlockPos courthousePos = null;
    /**
     * Id of the case this judge was assigned; while it is null, every case action method returns
     * without doing anything.
     */
    private UUID currentCaseId = null;
    /**
     * Server-side tick count since assignToCase; it is not saved, so a reloaded session starts its
     * 6000-tick limit again from zero.
     */
    private int sessionTicks = 0;
    /**
     * Raised by 10 per accepted verdict and never lowered here; the judge level derives from it.
     */
    private int experiencePoints = 0;

    public JudgeEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults apply until a name is set or a saved tag is read; getDisplayName then
        // shows "Richter (Richter)".
        builder.define(DATA_JUDGE_NAME, "Richter");
        builder.define(DATA_IN_SESSION, false);
        builder.define(DATA_CASES_JUDGED, 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.23);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // The goal receives a method reference, so it sees a courthouse position set after goal
        // registration; priority 8 runs ahead of the look goals at 10 and 11.
        this.goalSelector.addGoal(8, new CourtroomFocusGoal(this, this::getCourthousePos));
        this.goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(11, new RandomLookAroundGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        
        // Only the server counts, so the timeout and the endSession it triggers are decided in one
        // place and reach clients through DATA_IN_SESSION.
        if (!this.level().isClientSide && isInSession()) {
            sessionTicks++;
            
            // Session endet automatisch nach 5 Minuten
            if (sessionTicks >= 6000) {
                endSession();
            }
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!this.level().isClientSide && player instanceof ServerPlayer sp) {
            // The entity id is written to the extra data sent with the screen, the same id
            // createMenu gives GenericWorkerMenu on the server.
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(getId()));
        }
        // Reports success on the client and consume on the server, so the interaction counts as
        // handled on both sides.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(getJudgeName() + " (Richter)");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
        return new GenericWorkerMenu(id, inv, getId());
    }

    /**
     * Zeigt offene Fälle an
     */
    private void showPendingCases(Player player) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        
        CourtManager manager = CourtManager.get(serverLevel);
        List<CourtCase> pendingCases = manager.getPendingCases();
        
        if (pendingCases.isEmpty()) {
            player.sendSystemMessage(Component.literal("§aRichter: Keine offenen Fälle vorhanden."));
        } else {
            player.sendSystemMessage(Component.literal("§6=== Offene Gerichtsfälle ==="));
            for (CourtCase c : pendingCases) {
                // One chat line per pending case: type, plaintiff vs defendant, then status; the §
                // codes are Minecraft colour formatting.
                player.sendSystemMessage(Component.literal(
                    String.format("§7• %s: §f%s vs %s §7(%s)",
                        c.getCaseType().getDisplayName(),
                        c.getPlaintiffName(),
                        c.getDefendantName(),
                        c.getStatus().getDisplayName())
                ));
            }
        }
    }

    /**
     * Weist sich einem Fall zu (als Vorsitzender Richter)
     */
    public void assignToCase(UUID caseId) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        
        CourtManager manager = CourtManager.get(serverLevel);
        CourtCase courtCase = manager.getCase(caseId);
        
        // An unknown case id leaves the judge unchanged, with no session opened.
        if (courtCase == null) return;
        
        this.currentCaseId = caseId;
        // The manager records this judge's UUID and current name before the session flag is set.
        manager.assignJudge(caseId, this.getUUID(), this.getJudgeName());
        setInSession(true);
        // Resetting here makes the 6000-tick timeout count from this assignment rather than from
        // any earlier session.
        sessionTicks = 0;
    }

    /**
     * Startet die Verhandlung
     */
    public void startTrial() {
        // Requires a prior successful assignToCase; without it, or on the client, the call does
        // nothing.
        if (currentCaseId == null) return;
        
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        
        CourtManager manager = CourtManager.get(serverLevel);
        manager.startTrial(serverLevel, currentCaseId);
    }

    /**
     * Sendet den Fall an die Jury
     */
    public void submitToJury() {
        if (currentCaseId == null) return;
        
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        
        CourtManager manager = CourtManager.get(serverLevel);
        // Same guards as startTrial; all case handling is left to the manager.
        manager.submitToJury(serverLevel, currentCaseId);
    }

    /**
     * Verkündet das Urteil
     */
    public void deliverVerdict(CourtCase.Verdict verdict, long awardedAmount, String reason) {
        if (currentCaseId == null) return;
        
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        
        CourtManager manager = CourtManager.get(serverLevel);
        boolean success = manager.deliverVerdict(serverLevel, currentCaseId, verdict, awardedAmount, reason);
        
        // The count, the experience and the session end happen only when the manager accepts the
        // verdict; on false the judge stays in session with the same case.
        if (success) {
            incrementCasesJudged();
            // Each level needs 100 experience, so ten accepted verdicts raise the level by one:
            // 250 experience gives 1 + 250 / 100 = 3.
            experiencePoints += 10;
            endSession();
        }
    }

    /**
     * Beendet die aktuelle Session
     */
    private void endSession() {
        // Used by both the timeout in tick and an accepted verdict; it only clears local state and
        // tells the manager nothing.
        setInSession(false);
        currentCaseId = null;
        sessionTicks = 0;
    }

    // === Getters/Setters ===

    public String getJudgeName() {
        return this.entityData.get(DATA_JUDGE_NAME);
    }

    public void setJudgeName(String name) {
        this.entityData.set(DATA_JUDGE_NAME, name);
    }

    public boolean isInSession() {
        return this.entityData.get(DATA_IN_SESSION);
    }

    public void setInSession(boolean inSession) {
        this.entityData.set(DATA_IN_SESSION, inSession);
    }

    public int getCasesJudged() {
        return this.entityData.get(DATA_CASES_JUDGED);
    }

    public void incrementCasesJudged() {
        this.entityData.set(DATA_CASES_JUDGED, getCasesJudged() + 1);
    }

    public void setCourthousePos(BlockPos pos) {
        this.courthousePos = pos;
        // A null position clears the field but keeps whatever anchor was set before.
        if (pos != null) {
            setAnchor(pos);
        }
    }

    public BlockPos getCourthousePos() {
        return courthousePos;
    }

    public UUID getCurrentCaseId() {
        return currentCaseId;
    }

    public int getExperiencePoints() {
        return experiencePoints;
    }

    /**
     * Berechnet das Level basierend auf Erfahrung
     */
    public int getJudgeLevel() {
        // 1 Level pro 100 XP
        return 1 + experiencePoints / 100;
    }

    // === NBT ===

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("JudgeName", getJudgeName());
        tag.putBoolean("InSession", isInSession());
        tag.putInt("CasesJudged", getCasesJudged());
        tag.putInt("ExperiencePoints", experiencePoints);
        // Coordinates are stored as three ints only when a courthouse is set; reading checks for
        // CourthouseX alone.
        if (courthousePos != null) {
            tag.putInt("CourthouseX", courthousePos.getX());
            tag.putInt("CourthouseY", courthousePos.getY());
            tag.putInt("CourthouseZ", courthousePos.getZ());
        }
        if (currentCaseId != null) {
            tag.putUUID("CurrentCaseId", currentCaseId);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("JudgeName")) setJudgeName(tag.getString("JudgeName"));
        if (tag.contains("InSession")) setInSession(tag.getBoolean("InSession"));
        // Written straight to entity data because no setter exists for the verdict count.
        if (tag.contains("CasesJudged")) this.entityData.set(DATA_CASES_JUDGED, tag.getInt("CasesJudged"));
        if (tag.contains("ExperiencePoints")) this.experiencePoints = tag.getInt("ExperiencePoints");
        if (tag.contains("CourthouseX")) {
            courthousePos = new BlockPos(
                tag.getInt("CourthouseX"),
                tag.getInt("CourthouseY"),
                tag.getInt("CourthouseZ")
            );
            // Re-applies the anchor that setCourthousePos would have set, since the field is
            // assigned directly here.
            setAnchor(courthousePos);
        }
        if (tag.contains("CurrentCaseId")) {
            currentCaseId = tag.getUUID("CurrentCaseId");
        }
    }
}
