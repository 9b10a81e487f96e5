/*
 * Defines a court worker mob that prosecutes one case held by CourtManager. Its name, in-case
 * flag, prosecuted count and conviction count sync to clients, while the case id and experience
 * stay on the server. assignToCase binds it to an existing case, and presentEvidence and
 * requestVerdict then append tagged lines to that case's plaintiff argument text. recordCaseResult
 * updates the tallies and experience, then releaseFromCase clears the binding. This state is saved
 * to and restored from NBT, and interacting opens a GenericWorkerMenu keyed by the entity id.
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
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public class ProsecutorEntity extends BaseWorkerEntity implements MenuProvider {
    /**
     * Synced accessors with defaults set in defineSynchedData. Unlike currentCaseId, the in-case
     * flag is visible to clients.
     */
    private static final EntityDataAccessor<String> DATA_PROSECUTOR_NAME = SynchedEntityData.defineId(ProsecutorEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_IN_CASE = SynchedEntityData.defineId(ProsecutorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_CASES_PROSECUTED = SynchedEntityData.defineId(ProsecutorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CONVICTIONS = SynchedEntityData.defineId(ProsecutorEntity.class, EntityDataSerializers.INT);

    /**
     * Server-side only and not synced. courthousePos is passed to setAnchor whenever it is set to
     * a non-null value or loaded.
     */
    private BlockPos courthousePos = null;
    private UUID currentCaseId = null;
    private int experiencePoints = 0;

    public ProsecutorEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PROSECUTOR_NAME, "Staatsanwalt");
        builder.define(DATA_IN_CASE, false);
        builder.define(DATA_CASES_PROSECUTED, 0);
        builder.define(DATA_CONVICTIONS, 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Priority 8 puts the courthouse goal ahead of the look and stroll goals. The goal reads
        // the position through the method reference, so later changes take effect.
        this.goalSelector.addGoal(8, new CourtroomFocusGoal(this, this::getCourthousePos));
        this.goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(11, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(12, new WaterAvoidingRandomStrollGoal(this, 0.6D));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The menu is opened only on the server, with the entity id written for the client,
        // matching createMenu.
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(this.getId()));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(getProsecutorName() + " (Staatsanwalt)");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
        return new GenericWorkerMenu(id, inv, getId());
    }

    /**
     * Sends the stats lines and then the number of pending cases from CourtManager. The pending
     * count line appears only on a ServerLevel.
     */
    private void showStats(Player player) {
        player.sendSystemMessage(Component.literal("§c=== Staatsanwaltschaft ==="));
        player.sendSystemMessage(Component.literal("§7Staatsanwalt: §f" + getProsecutorName()));
        player.sendSystemMessage(Component.literal("§7Angeklagte Fälle: §f" + getCasesProsecuted()));
        player.sendSystemMessage(Component.literal("§7Verurteilungen: §a" + getConvictions()));
        player.sendSystemMessage(Component.literal("§7Verurteilungsrate: §e" + getConvictionRate() + "%"));
        player.sendSystemMessage(Component.literal("§7Level: §f" + getProsecutorLevel()));

        if (level() instanceof ServerLevel serverLevel) {
            CourtManager manager = CourtManager.get(serverLevel);
            List<CourtCase> pendingCases = manager.getPendingCases();
            player.sendSystemMessage(Component.literal("§7Offene Fälle: §f" + pendingCases.size()));
        }
    }

    /**
     * Binds only when the level is a ServerLevel and the case exists. A second call replaces the
     * bound case id, and the flag stays true.
     */
    public void assignToCase(UUID caseId) {
        if (level() instanceof ServerLevel serverLevel) {
            CourtManager manager = CourtManager.get(serverLevel);
            CourtCase courtCase = manager.getCase(caseId);

            if (courtCase == null) return;

            this.currentCaseId = caseId;
            setInCase(true);
        }
    }

    /**
     * Appends rather than replaces: a null plaintiff argument is treated as empty, then a newline
     * and a [Beweis] line are added. The text grows with each call.
     */
    public void presentEvidence(String evidence) {
        if (currentCaseId == null) return;

        if (level() instanceof ServerLevel serverLevel) {
            CourtManager manager = CourtManager.get(serverLevel);
            CourtCase courtCase = manager.getCase(currentCaseId);

            if (courtCase == null) return;

            // Add evidence to plaintiff argument
            String existingArg = courtCase.getPlaintiffArgument();
            if (existingArg == null) existingArg = "";
            courtCase.setPlaintiffArgument(existingArg + "\n[Beweis] " + evidence);
        }
    }

    /**
     * Appends a line with the verdict's display name, the amount and the reason; amount 500 and
     * reason r give a final line of "[Antrag] <name> - 500$ - r". Only the text is changed, and no
     * verdict is set on the case here.
     */
    public void requestVerdict(CourtCase.Verdict recommendedVerdict, long recommendedAmount, String reason) {
        if (currentCaseId == null) return;

        if (level() instanceof ServerLevel serverLevel) {
            CourtManager manager = CourtManager.get(serverLevel);
            CourtCase courtCase = manager.getCase(currentCaseId);

            if (courtCase == null) return;

            // Record prosecutor's recommendation
            String existingArg = courtCase.getPlaintiffArgument();
            if (existingArg == null) existingArg = "";
            courtCase.setPlaintiffArgument(existingArg + "\n[Antrag] " + recommendedVerdict.getDisplayName() +
                    " - " + recommendedAmount + "$ - " + reason);
        }
    }

    /**
     * Every result counts as one prosecuted case. A conviction adds 20 experience and an acquittal
     * adds 5, so five convictions reach 100 points, which is level 2.
     */
    public void recordCaseResult(boolean convicted) {
        incrementCasesProsecuted();

        if (convicted) {
            incrementConvictions();
            experiencePoints += 20;
        } else {
            experiencePoints += 5;
        }

        releaseFromCase();
    }

    /**
     * Clears the flag and the case id. Lines already appended to the case's argument remain.
     */
    public void releaseFromCase() {
        setInCase(false);
        currentCaseId = null;
    }

    // Getters and Setters
    public String getProsecutorName() {
        return entityData.get(DATA_PROSECUTOR_NAME);
    }

    public void setProsecutorName(String name) {
        entityData.set(DATA_PROSECUTOR_NAME, name);
    }

    public boolean isInCase() {
        return entityData.get(DATA_IN_CASE);
    }

    public void setInCase(boolean inCase) {
        entityData.set(DATA_IN_CASE, inCase);
    }

    public int getCasesProsecuted() {
        return entityData.get(DATA_CASES_PROSECUTED);
    }

    public void incrementCasesProsecuted() {
        entityData.set(DATA_CASES_PROSECUTED, getCasesProsecuted() + 1);
    }

    public int getConvictions() {
        return entityData.get(DATA_CONVICTIONS);
    }

    public void incrementConvictions() {
        entityData.set(DATA_CONVICTIONS, getConvictions() + 1);
    }

    /**
     * Integer percentage of convictions over prosecuted cases, truncated: 2 of 3 gives 66. It
     * returns 0 when nothing has been prosecuted.
     */
    public int getConvictionRate() {
        int total = getCasesProsecuted();
        if (total == 0) return 0;
        return (getConvictions() * 100) / total;
    }

    /**
     * Starts at 1 and rises by one for every 100 experience points, so 199 points is level 2.
     */
    public int getProsecutorLevel() {
        return 1 + experiencePoints / 100;
    }

    /**
     * A null position clears the field but leaves the anchor set earlier in place.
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

    /**
     * The courthouse position is split into three int keys, and the case id is written only while
     * one is bound.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("ProsecutorName", getProsecutorName());
        tag.putBoolean("InCase", isInCase());
        tag.putInt("CasesProsecuted", getCasesProsecuted());
        tag.putInt("Convictions", getConvictions());
        tag.putInt("ExperiencePoints", experiencePoints);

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
        if (tag.contains("ProsecutorName")) setProsecutorName(tag.getString("ProsecutorName"));
        // InCase and CurrentCaseId are read independently, each only if its key is present.
        if (tag.contains("InCase")) setInCase(tag.getBoolean("InCase"));
        if (tag.contains("CasesProsecuted")) entityData.set(DATA_CASES_PROSECUTED, tag.getInt("CasesProsecuted"));
        if (tag.contains("Convictions")) entityData.set(DATA_CONVICTIONS, tag.getInt("Convictions"));
        if (tag.contains("ExperiencePoints")) experiencePoints = tag.getInt("ExperiencePoints");

        // Only the X key is checked. Y and Z are assumed to be saved alongside it, and the anchor
        // is set again from the loaded position.
        if (tag.contains("CourthouseX")) {
            courthousePos = new BlockPos(tag.getInt("CourthouseX"), tag.getInt("CourthouseY"), tag.getInt("CourthouseZ"));
            setAnchor(courthousePos);
        }

        if (tag.contains("CurrentCaseId")) {
            currentCaseId = tag.getUUID("CurrentCaseId");
        }
    }
}
