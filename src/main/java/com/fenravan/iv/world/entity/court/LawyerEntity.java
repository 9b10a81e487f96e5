/*
 * Defines a court worker mob that a player can hire to represent one side of a case held by
 * CourtManager. Its name, role and win and loss tallies sync to clients through entity data, while
 * the case, client, fee and experience fields stay on the server. hireFor binds it to a case and a
 * side, and presentArgument then writes into that case for the side it holds. recordCaseResult
 * updates the tallies and experience, then releaseFromCase returns it to AVAILABLE. All of this
 * state is written to and read back from NBT, and interacting opens a GenericWorkerMenu keyed by
 * the entity id.
 */
package com.fenravan.iv.world.entity.court;

import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.goal.CourtroomFocusGoal;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;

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
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public class LawyerEntity extends BaseWorkerEntity implements MenuProvider {
    /**
     * The role is stored as its ordinal, both in DATA_ROLE and in the saved tag, so reordering or
     * inserting constants changes what existing saves and synced values decode to.
     */
    public enum LawyerRole {
        DEFENSE("Verteidiger"),
        PLAINTIFF("Klägeranwalt"),
        AVAILABLE("Verfügbar");

        private final String displayName;

        LawyerRole(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Synced accessors. Their defaults are registered in defineSynchedData, which must run before
     * any get or set on them.
     */
    private static final EntityDataAccessor<String> DATA_LAWYER_NAME = SynchedEntityData.defineId(LawyerEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_ROLE = SynchedEntityData.defineId(LawyerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CASES_WON = SynchedEntityData.defineId(LawyerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CASES_LOST = SynchedEntityData.defineId(LawyerEntity.class, EntityDataSerializers.INT);

    /**
     * Server-side only and not synced. courthousePos is also handed to setAnchor whenever it is
     * set to a non-null value or loaded.
     */
    private BlockPos courthousePos = null;
    private UUID currentCaseId = null;
    private UUID clientId = null;
    /**
     * Base fee before the per-level surcharge that getHiringFee adds.
     */
    private long hiringFee = 100;
    private int experiencePoints = 0;

    public LawyerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_LAWYER_NAME, "Anwalt");
        builder.define(DATA_ROLE, LawyerRole.AVAILABLE.ordinal());
        builder.define(DATA_CASES_WON, 0);
        builder.define(DATA_CASES_LOST, 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Priority 8 runs ahead of the look and stroll goals. The method reference lets the goal
        // see later changes to courthousePos without registering the goal again.
        this.goalSelector.addGoal(8, new CourtroomFocusGoal(this, this::getCourthousePos));
        this.goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(11, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(12, new WaterAvoidingRandomStrollGoal(this, 0.6D));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The screen opens only on the server. The entity id is written to the buffer, matching
        // the id passed to GenericWorkerMenu in createMenu.
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(this.getId()));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(getLawyerName() + " (Anwalt)");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
        return new GenericWorkerMenu(id, inv, getId());
    }

    private void offerServices(Player player) {
        player.sendSystemMessage(Component.literal("§6=== Anwaltsdienste ==="));
        player.sendSystemMessage(Component.literal("§7Gewonnene Fälle: §a" + getCasesWon()));
        player.sendSystemMessage(Component.literal("§7Verlorene Fälle: §c" + getCasesLost()));
        player.sendSystemMessage(Component.literal("§7Erfolgsquote: §e" + getWinRate() + "%"));
        player.sendSystemMessage(Component.literal("§7Honorar: §f" + hiringFee + "$"));
        player.sendSystemMessage(Component.literal("§7Level: §f" + getLawyerLevel()));
    }

    /**
     * Returns false without changing any state if a role is already held, if the level is not a
     * ServerLevel, or if the case id is unknown. Otherwise it stores the client and case, sets the
     * side's role and registers this entity's UUID as that side's lawyer on the case.
     */
    public boolean hireFor(UUID playerId, UUID caseId, boolean asPlaintiff) {
        if (getRole() != LawyerRole.AVAILABLE) return false;

        if (level() instanceof ServerLevel serverLevel) {
            CourtManager manager = CourtManager.get(serverLevel);
            CourtCase courtCase = manager.getCase(caseId);

            if (courtCase == null) return false;

            this.clientId = playerId;
            this.currentCaseId = caseId;

            if (asPlaintiff) {
                setRole(LawyerRole.PLAINTIFF);
                courtCase.assignPlaintiffLawyer(this.getUUID());
            } else {
                setRole(LawyerRole.DEFENSE);
                courtCase.assignDefendantLawyer(this.getUUID());
            }

            return true;
        }

        return false;
    }

    /**
     * Requires a prior successful hireFor. The argument goes to the case setter for the side given
     * by the current role, and nothing is written while the role is AVAILABLE.
     */
    public void presentArgument(String argument) {
        if (currentCaseId == null || clientId == null) return;

        if (level() instanceof ServerLevel serverLevel) {
            CourtManager manager = CourtManager.get(serverLevel);
            CourtCase courtCase = manager.getCase(currentCaseId);

            if (courtCase == null) return;

            if (getRole() == LawyerRole.PLAINTIFF) {
                courtCase.setPlaintiffArgument(argument);
            } else if (getRole() == LawyerRole.DEFENSE) {
                courtCase.setDefendantArgument(argument);
            }
        }
    }

    /**
     * A win adds 15 experience and a loss adds 5, so 6 wins and 2 losses give 100 points, which is
     * level 2. The lawyer is then released back to AVAILABLE.
     */
    public void recordCaseResult(boolean won) {
        if (won) {
            incrementCasesWon();
            experiencePoints += 15;
        } else {
            incrementCasesLost();
            experiencePoints += 5;
        }

        releaseFromCase();
    }

    /**
     * Clears only this entity's binding. The lawyer assignment stored on the CourtCase is not
     * changed here.
     */
    public void releaseFromCase() {
        setRole(LawyerRole.AVAILABLE);
        currentCaseId = null;
        clientId = null;
    }

    // Getters and Setters
    public String getLawyerName() {
        return entityData.get(DATA_LAWYER_NAME);
    }

    public void setLawyerName(String name) {
        entityData.set(DATA_LAWYER_NAME, name);
    }

    /**
     * Decodes the stored ordinal. A value outside the enum range throws
     * ArrayIndexOutOfBoundsException.
     */
    public LawyerRole getRole() {
        return LawyerRole.values()[entityData.get(DATA_ROLE)];
    }

    public void setRole(LawyerRole role) {
        entityData.set(DATA_ROLE, role.ordinal());
    }

    public int getCasesWon() {
        return entityData.get(DATA_CASES_WON);
    }

    public void incrementCasesWon() {
        entityData.set(DATA_CASES_WON, getCasesWon() + 1);
    }

    public int getCasesLost() {
        return entityData.get(DATA_CASES_LOST);
    }

    public void incrementCasesLost() {
        entityData.set(DATA_CASES_LOST, getCasesLost() + 1);
    }

    /**
     * Integer percentage truncated toward zero: 2 wins and 1 loss give 200 / 3 = 66. With no cases
     * it returns 0 instead of dividing by zero.
     */
    public int getWinRate() {
        int total = getCasesWon() + getCasesLost();
        if (total == 0) return 0;
        return (getCasesWon() * 100) / total;
    }

    /**
     * One level per 100 experience points, starting at 1: 0 to 99 is level 1, and 250 is level 3.
     */
    public int getLawyerLevel() {
        return 1 + experiencePoints / 100;
    }

    /**
     * Adds 50 per level to the base fee. With the default 100 at level 3 this returns 100 + 150 =
     * 250.
     */
    public long getHiringFee() {
        return hiringFee + (getLawyerLevel() * 50L);
    }

    /**
     * A null position clears the field but does not change the anchor set earlier.
     */
    public void setCourthousePos(BlockPos pos) {
        this.courthousePos = pos;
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

    public UUID getClientId() {
        return clientId;
    }

    /**
     * Writes the synced values alongside the server-side fields. The courthouse position is split
     * into three int keys, and each UUID is written only when set.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("LawyerName", getLawyerName());
        tag.putInt("Role", getRole().ordinal());
        tag.putInt("CasesWon", getCasesWon());
        tag.putInt("CasesLost", getCasesLost());
        tag.putInt("ExperiencePoints", experiencePoints);
        tag.putLong("HiringFee", hiringFee);

        if (courthousePos != null) {
            tag.putInt("CourthouseX", courthousePos.getX());
            tag.putInt("CourthouseY", courthousePos.getY());
            tag.putInt("CourthouseZ", courthousePos.getZ());
        }

        if (currentCaseId != null) {
            tag.putUUID("CurrentCaseId", currentCaseId);
        }

        if (clientId != null) {
            tag.putUUID("ClientId", clientId);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("LawyerName")) setLawyerName(tag.getString("LawyerName"));
        // The saved role goes through the same ordinal lookup, so an out-of-range value makes the
        // load throw.
        if (tag.contains("Role")) setRole(LawyerRole.values()[tag.getInt("Role")]);
        if (tag.contains("CasesWon")) entityData.set(DATA_CASES_WON, tag.getInt("CasesWon"));
        if (tag.contains("CasesLost")) entityData.set(DATA_CASES_LOST, tag.getInt("CasesLost"));
        if (tag.contains("ExperiencePoints")) experiencePoints = tag.getInt("ExperiencePoints");
        if (tag.contains("HiringFee")) hiringFee = tag.getLong("HiringFee");

        // Only the X key is checked. The Y and Z reads rely on all three being saved together, as
        // addAdditionalSaveData does. setAnchor is called again, matching setCourthousePos.
        if (tag.contains("CourthouseX")) {
            courthousePos = new BlockPos(tag.getInt("CourthouseX"), tag.getInt("CourthouseY"), tag.getInt("CourthouseZ"));
            setAnchor(courthousePos);
        }

        if (tag.contains("CurrentCaseId")) {
            currentCaseId = tag.getUUID("CurrentCaseId");
        }

        if (tag.contains("ClientId")) {
            clientId = tag.getUUID("ClientId");
        }
    }
}
