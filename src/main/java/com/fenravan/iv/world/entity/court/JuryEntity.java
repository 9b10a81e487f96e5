/*
 * A juror mob that moves through IDLE, SEATED, DELIBERATING and VOTED. assignToCase seats it and
 * startDeliberation starts a server-side timer; after 200 ticks, tick calls castVote, which rolls
 * a random vote weighted by this juror's bias and the case arguments and reports it to the
 * CourtManager. Only a vote the manager accepts is kept and moves the juror to VOTED, and
 * releaseFromCase returns it to IDLE. State, name and served count are synched to clients, and the
 * other fields, including the bias and any kept vote, are saved to NBT.
 */
package com.fenravan.iv.world.entity.court;

import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.goal.CourtroomFocusGoal;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;

import java.util.Random;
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
 * Geschworener - Trifft Urteile in Gerichtsverfahren
 * 
 * Workflow:
 * 1. Wartet auf Zuweisung zu einem Fall
 * 2. Sitzt im Gerichtssaal
 * 3. Berät sich
 * 4. Stimmt für oder gegen den Kläger ab
 */
public class JuryEntity extends BaseWorkerEntity implements MenuProvider {

    /**
     * Stored by ordinal in synched data and in NBT, so reordering the constants changes what
     * existing saves and clients decode.
     */
    public enum JuryState {
        IDLE("Wartet"),
        SEATED("Im Gerichtssaal"),
        DELIBERATING("Berät sich"),
        VOTED("Hat abgestimmt");
        
        private final String displayName;
        
        JuryState(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }

    // Synched Data
    private static final EntityDataAccessor<String> DATA_JUROR_NAME = 
        SynchedEntityData.defineId(JuryEntity.class, EntityDataSerializers.STRING);
    /**
     * Holds a JuryState ordinal; getState maps values outside the enum range back to IDLE.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE = 
        SynchedEntityData.defineId(JuryEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CASES_SERVED = 
        SynchedEntityData.defineId(JuryEntity.class, EntityDataSerializers.INT);

    // State
    private BlockPos courthousePos = null;
    private BlockPos seatPos = null;
    private UUID currentCaseId = null;
    /**
     * Three-valued: null means no vote yet, true a vote for the plaintiff, false one for the
     * defendant; tick uses null to decide whether to vote.
     */
    private Boolean hasVoted = null;
    /**
     * Server ticks spent in DELIBERATING; saved to NBT, so a reload keeps the progress toward the
     * 200-tick vote.
     */
    private int deliberationTicks = 0;
    
    // Bias für die Abstimmung
    private int biasPlaintiff = 50; // 0 = pro Beklagter, 100 = pro Kläger

    public JuryEntity(EntityType<? extends PathfinderMob> type, Level level) {
        // The constructor also runs when the entity is loaded, so the random bias below is kept
        // only if the saved tag has no BiasPlaintiff; it lies in 40..60, since nextInt(21) gives
        // 0..20.
        super(type, level);
        // Zufälliger Bias
        this.biasPlaintiff = 40 + new Random().nextInt(21);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_JUROR_NAME, "Geschworener");
        builder.define(DATA_STATE, JuryState.IDLE.ordinal());
        builder.define(DATA_CASES_SERVED, 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.22);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Same courtroom goal as the judge, reading the courthouse position on demand; the player
        // look range here is 6 blocks.
        this.goalSelector.addGoal(8, new CourtroomFocusGoal(this, this::getCourthousePos));
        this.goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 6.0f));
        this.goalSelector.addGoal(11, new RandomLookAroundGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        
        if (!this.level().isClientSide) {
            JuryState state = getState();
            
            if (state == JuryState.DELIBERATING) {
                // The counter keeps rising after the vote; once it reaches 200, every tick with no
                // kept vote calls castVote again, so a vote rejected by the manager or blocked by
                // a missing case is retried each tick.
                deliberationTicks++;
                
                // Nach 10 Sekunden automatisch abstimmen
                if (deliberationTicks >= 200 && hasVoted == null) {
                    castVote();
                }
            }
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!this.level().isClientSide && player instanceof ServerPlayer sp) {
            // Writes the entity id into the screen's extra data, matching the id createMenu passes
            // to GenericWorkerMenu.
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(getId()));
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(getJurorName() + " (Geschworener)");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
        return new GenericWorkerMenu(id, inv, getId());
    }

    /**
     * Weist zum Fall zu
     */
    public void assignToCase(UUID caseId) {
        // Accepts any id, including null, and drops a previous vote; the deliberation counter is
        // reset only by startDeliberation.
        this.currentCaseId = caseId;
        this.hasVoted = null;
        setState(JuryState.SEATED);
    }

    /**
     * Startet die Beratung
     */
    public void startDeliberation() {
        // Without an assigned case the juror stays in its current state.
        if (currentCaseId == null) return;
        
        setState(JuryState.DELIBERATING);
        // Resetting here makes the 200-tick wait count from this call.
        deliberationTicks = 0;
    }

    /**
     * Trifft Urteil basierend auf Argumenten und Bias
     */
    private void castVote() {
        if (currentCaseId == null) return;
        
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        
        CourtManager manager = CourtManager.get(serverLevel);
        CourtCase courtCase = manager.getCase(currentCaseId);
        
        // If the manager no longer knows the case, no vote is recorded and tick retries later.
        if (courtCase == null) return;
        
        // Zufallsurteil basierend auf Bias
        boolean votesForPlaintiff = new Random().nextInt(100) < biasPlaintiff;
        
        // Vorgebrachte Argumente beeinflussen Urteil
        if (courtCase.getPlaintiffArgument() != null && !courtCase.getPlaintiffArgument().isEmpty()) {
            // Each present argument replaces the earlier result with a fresh roll, so with both
            // present only the last roll counts: at bias 50 the plaintiff chance is 60% with only
            // a plaintiff argument and 40% with both or with only a defendant argument.
            votesForPlaintiff = new Random().nextInt(100) < (biasPlaintiff + 10);
        }
        if (courtCase.getDefendantArgument() != null && !courtCase.getDefendantArgument().isEmpty()) {
            // A bias of 40 gives threshold 30, so 30 of the 100 possible rolls vote for the
            // plaintiff.
            votesForPlaintiff = new Random().nextInt(100) < (biasPlaintiff - 10);
        }
        
        // A rejected vote leaves hasVoted null and the state DELIBERATING, so the next tick rolls
        // again.
        if (!manager.recordJuryVote(serverLevel, currentCaseId, getUUID(), votesForPlaintiff)) {
            return;
        }

        // Setting hasVoted stops further castVote calls from tick.
        this.hasVoted = votesForPlaintiff;
        setState(JuryState.VOTED);
    }

    /**
     * Setzt zurück nach Urteil
     */
    public void releaseFromCase() {
        // Counts a served case on every call, whether or not a case was assigned.
        incrementCasesServed();
        setState(JuryState.IDLE);
        this.currentCaseId = null;
        this.hasVoted = null;
        this.deliberationTicks = 0;
    }

    // === Getters/Setters ===

    public String getJurorName() {
        return this.entityData.get(DATA_JUROR_NAME);
    }

    public void setJurorName(String name) {
        this.entityData.set(DATA_JUROR_NAME, name);
    }

    public JuryState getState() {
        int ordinal = this.entityData.get(DATA_STATE);
        JuryState[] values = JuryState.values();
        // Falls back to IDLE for any ordinal outside the enum instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : JuryState.IDLE;
    }

    public void setState(JuryState state) {
        this.entityData.set(DATA_STATE, state.ordinal());
    }

    public int getCasesServed() {
        return this.entityData.get(DATA_CASES_SERVED);
    }

    public void incrementCasesServed() {
        this.entityData.set(DATA_CASES_SERVED, getCasesServed() + 1);
    }

    public void setCourthousePos(BlockPos pos) {
        this.courthousePos = pos;
        if (pos != null) {
            setAnchor(pos);
        }
    }

    public BlockPos getCourthousePos() {
        return courthousePos;
    }

    public void setSeatPos(BlockPos pos) {
        this.seatPos = pos;
    }

    public BlockPos getSeatPos() {
        return seatPos;
    }

    public UUID getCurrentCaseId() {
        return currentCaseId;
    }

    /**
     * Null until a vote has been accepted, so the result must be checked before unboxing.
     */
    public Boolean getVote() {
        return hasVoted;
    }

    public boolean hasVoted() {
        return hasVoted != null;
    }

    // === NBT ===

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("JurorName", getJurorName());
        tag.putInt("State", getState().ordinal());
        tag.putInt("CasesServed", getCasesServed());
        // Saving the bias keeps the juror's tendency across reloads instead of using the one
        // rolled in the constructor.
        tag.putInt("BiasPlaintiff", biasPlaintiff);
        tag.putInt("DeliberationTicks", deliberationTicks);
        if (courthousePos != null) {
            tag.putInt("CourthouseX", courthousePos.getX());
            tag.putInt("CourthouseY", courthousePos.getY());
            tag.putInt("CourthouseZ", courthousePos.getZ());
        }
        if (seatPos != null) {
            tag.putInt("SeatX", seatPos.getX());
            tag.putInt("SeatY", seatPos.getY());
            tag.putInt("SeatZ", seatPos.getZ());
        }
        if (currentCaseId != null) {
            tag.putUUID("CurrentCaseId", currentCaseId);
        }
        // A null Boolean cannot be stored, so the HasVoted marker records whether Vote holds a
        // real vote.
        if (hasVoted != null) {
            tag.putBoolean("HasVoted", true);
            tag.putBoolean("Vote", hasVoted);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("JurorName")) setJurorName(tag.getString("JurorName"));
        if (tag.contains("State")) {
            int ordinal = tag.getInt("State");
            JuryState[] values = JuryState.values();
            setState(ordinal >= 0 && ordinal < values.length ? values[ordinal] : JuryState.IDLE);
        }
        if (tag.contains("CasesServed")) this.entityData.set(DATA_CASES_SERVED, tag.getInt("CasesServed"));
        if (tag.contains("BiasPlaintiff")) this.biasPlaintiff = tag.getInt("BiasPlaintiff");
        if (tag.contains("DeliberationTicks")) this.deliberationTicks = tag.getInt("DeliberationTicks");
        if (tag.contains("CourthouseX")) {
            courthousePos = new BlockPos(
                tag.getInt("CourthouseX"),
                tag.getInt("CourthouseY"),
                tag.getInt("CourthouseZ")
            );
            // Re-applies the anchor, as setCourthousePos would, because the field is assigned
            // directly.
            setAnchor(courthousePos);
        }
        if (tag.contains("SeatX")) {
            seatPos = new BlockPos(
                tag.getInt("SeatX"),
                tag.getInt("SeatY"),
                tag.getInt("SeatZ")
            );
        }
        if (tag.contains("CurrentCaseId")) {
            currentCaseId = tag.getUUID("CurrentCaseId");
        }
        // Without the marker, hasVoted keeps its earlier value, which is null for a freshly
        // constructed juror.
        if (tag.contains("HasVoted") && tag.getBoolean("HasVoted")) {
            hasVoted = tag.getBoolean("Vote");
        }
    }
}
