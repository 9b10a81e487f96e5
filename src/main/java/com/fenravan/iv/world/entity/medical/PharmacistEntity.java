/*
 * Runs a pharmacy worker mob that is tied to one pharmacy block position and earns experience
 * toward a level from 1 to 10. Name, duty state, prescriptions filled and level are kept in
 * synched entity data. Experience, work cursors, batch counters and the pharmacy position are
 * plain server fields, and they persist only through the save and load methods. Filling a
 * prescription or recording a potion or medicine batch adds experience and then recomputes the
 * level through updateLevel. On the server, tick periodically re-registers the pharmacist with its
 * pharmacy block entity and reports either a missing workplace or the pharmacy structures that are
 * not set.
 */
package com.fenravan.iv.world.entity.medical;

import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.goal.FetchMedicineGoal;
import com.fenravan.iv.world.entity.goal.PharmacistProductionGoal;
import com.fenravan.iv.world.entity.goal.WorkAtPharmacyCounterGoal;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;
import com.fenravan.iv.world.level.block.entity.PharmacyBlockEntity;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public class PharmacistEntity extends BaseWorkerEntity implements MenuProvider {

    /**
     * These four values live in synched entity data so the client sees them; they get their
     * defaults in defineSynchedData and are restored from tags in readAdditionalSaveData.
     */
    private static final EntityDataAccessor<String> DATA_NAME = SynchedEntityData.defineId(PharmacistEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_ON_DUTY = SynchedEntityData.defineId(PharmacistEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_PRESCRIPTIONS_FILLED = SynchedEntityData.defineId(PharmacistEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.defineId(PharmacistEntity.class, EntityDataSerializers.INT);

    /**
     * Null means no pharmacy is assigned; tick uses this to choose between reporting a missing
     * workplace and checking the pharmacy's structures.
     */
    private BlockPos pharmacyPos = null;
    /**
     * Total experience; level is derived from it in updateLevel as 1 + experiencePoints / 80,
     * capped at 10.
     */
    private int experiencePoints = 0;
    /**
     * Both cursors only count upward and wrap to 0 instead of overflowing, and their getters clamp
     * to 0, so readers never see a negative value.
     */
    private int brewIngredientCursor = 0;
    private int medicinePlanCursor = 0;
    private int potionBatchesCompleted = 0;
    private int medicineBatchesCrafted = 0;

    public PharmacistEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The parent's synched values are defined before this class adds its own four.
        super.defineSynchedData(builder);
        builder.define(DATA_NAME, "Pharmacist");
        builder.define(DATA_ON_DUTY, true);
        builder.define(DATA_PRESCRIPTIONS_FILLED, 0);
        builder.define(DATA_LEVEL, 1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win in the goal selector, so fetching medicine outranks production, which
        // outranks counter work; looking and strolling fill idle time.
        super.registerGoals();
        this.goalSelector.addGoal(6, new FetchMedicineGoal(this));
        this.goalSelector.addGoal(7, new PharmacistProductionGoal(this));
        this.goalSelector.addGoal(8, new WorkAtPharmacyCounterGoal(this));
        this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(11, new RandomStrollGoal(this, 0.5));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            // The entity id written into the buffer is what createMenu also passes to
            // GenericWorkerMenu, letting the client-side menu find this entity.
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(this.getId()));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public Component getDisplayName() {
        // Used as the menu title, since this class is the MenuProvider passed to openScreen.
        return Component.literal(getPharmacistName() + " (Apotheker)");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
        return new GenericWorkerMenu(id, inv, getId());
    }

    @Override
    public void tick() {
        super.tick();
        // The checks below run only on the server and are skipped while the worker sleeps.
        if (level().isClientSide) return;
        if (this.isSleepingIV) return;

        // The offsets keep these jobs on separate ticks: registration runs at 40, 240, 440…, the
        // workplace report at 200, 600, 1000…, and the structure check at 300, 900, 1500…; a tick
        // that is 300 mod 600 is always 100 mod 200, so it never meets registration.
        if (pharmacyPos != null && tickCount % 200 == 40) {
            ensurePharmacyRegistration();
        }

        // Report missing workplace
        if (pharmacyPos == null && tickCount % 400 == 200) {
            reportMissingItemWithTTS("eine zugewiesene Apotheke");
        } else if (pharmacyPos != null && tickCount % 600 == 300) {
            // Report missing pharmacy structures
            if (level() instanceof ServerLevel serverLevel) {
                // The block entity is read only if its chunk is already loaded (block coordinates
                // >> 4 give chunk coordinates), so this check never forces a chunk to load.
                if (serverLevel.getChunkSource().getChunkNow(pharmacyPos.getX() >> 4, pharmacyPos.getZ() >> 4) != null &&
                    level().getBlockEntity(pharmacyPos) instanceof PharmacyBlockEntity pharmacy) {

                    List<String> missing = new ArrayList<>();
                    if (pharmacy.getBrewingStandPos() == null) missing.add("einen Braustand");
                    if (pharmacy.getCauldronPos() == null) missing.add("einen Kessel");
                    if (pharmacy.getIngredientStoragePositions().isEmpty()) missing.add("ein Zutatenlager");
                    if (pharmacy.getMedicineShelfPositions().isEmpty()) missing.add("Medizinregale");

                    if (!missing.isEmpty()) {
                        // Every missing part goes into one report, for example a pharmacy lacking
                        // a cauldron and medicine shelves yields "einen Kessel, Medizinregale in
                        // der Apotheke".
                        reportMissingItemWithTTS(String.join(", ", missing) + " in der Apotheke");
                    }
                }
            }
        }
    }

    public void fillPrescription() {
        incrementPrescriptionsFilled();
        experiencePoints += 10;
        updateLevel();
    }
    
    private void updateLevel() {
        // Example: 250 experience gives 1 + 250 / 80 = 4; 800 or more would give 11 and is capped
        // at 10.
        int newLevel = 1 + (experiencePoints / 80);
        if (newLevel > 10) newLevel = 10;
        setLevel(newLevel);
    }

    public boolean canMakeAdvancedMedicine() {
        // Level 3 needs 160 experience and level 5 needs 320, per updateLevel.
        return getLevel() >= 3;
    }

    public boolean canMakeRareMedicine() {
        return getLevel() >= 5;
    }

    public int getBrewIngredientCursor() {
        return Math.max(0, brewIngredientCursor);
    }

    public void advanceBrewIngredientCursor() {
        // Wrapping at Integer.MAX_VALUE avoids overflowing into negative numbers.
        brewIngredientCursor = brewIngredientCursor == Integer.MAX_VALUE ? 0 : brewIngredientCursor + 1;
    }

    public int getMedicinePlanCursor() {
        return Math.max(0, medicinePlanCursor);
    }

    public void advanceMedicinePlanCursor() {
        medicinePlanCursor = medicinePlanCursor == Integer.MAX_VALUE ? 0 : medicinePlanCursor + 1;
    }

    public void recordPotionBatch(int potionCount) {
        // Zero or negative counts change nothing, not even the batch counter.
        if (potionCount <= 0) return;
        potionBatchesCompleted++;
        // Two experience per potion, capped at 12: three potions give 6, six or more give 12.
        experiencePoints += Math.min(12, potionCount * 2);
        updateLevel();
    }

    public void recordMedicineBatch() {
        medicineBatchesCrafted++;
        experiencePoints += 10;
        updateLevel();
    }

    public int getPotionBatchesCompleted() {
        return potionBatchesCompleted;
    }

    public int getMedicineBatchesCrafted() {
        return medicineBatchesCrafted;
    }

    public void reportMissingPharmacySupply(String supplyName) {
        reportMissingItemWithTTS(supplyName);
    }

    private void ensurePharmacyRegistration() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (pharmacyPos == null || serverLevel.getChunkSource().getChunkNow(pharmacyPos.getX() >> 4, pharmacyPos.getZ() >> 4) == null) return;
        if (!(serverLevel.getBlockEntity(pharmacyPos) instanceof PharmacyBlockEntity pharmacy)) return;
        // The UUID is added only when it is not already listed and the pharmacy still has room, so
        // repeated checks never add it twice.
        if (!pharmacy.getPharmacistIds().contains(getUUID()) && pharmacy.canHirePharmacist()) {
            pharmacy.addPharmacist(getUUID());
        }
    }

    public String getPharmacistName() {
        return this.entityData.get(DATA_NAME);
    }

    public void setPharmacistName(String name) {
        this.entityData.set(DATA_NAME, name);
    }

    public boolean isOnDuty() {
        return this.entityData.get(DATA_ON_DUTY);
    }

    public void setOnDuty(boolean onDuty) {
        this.entityData.set(DATA_ON_DUTY, onDuty);
    }

    public int getPrescriptionsFilled() {
        return this.entityData.get(DATA_PRESCRIPTIONS_FILLED);
    }

    public void incrementPrescriptionsFilled() {
        this.entityData.set(DATA_PRESCRIPTIONS_FILLED, getPrescriptionsFilled() + 1);
    }

    public int getLevel() {
        return this.entityData.get(DATA_LEVEL);
    }
    
    public void setLevel(int level) {
        this.entityData.set(DATA_LEVEL, level);
    }

    public void setPharmacyPos(BlockPos pos) {
        // An immutable copy is stored so later changes to the caller's position cannot move the
        // workplace; passing null clears the position but leaves the anchor as it was.
        this.pharmacyPos = pos != null ? pos.immutable() : null;
        // Also set this as the worker's anchor point
        if (pos != null) {
            setAnchor(pos);
        }
    }

    public BlockPos getPharmacyPos() {
        return pharmacyPos;
    }

    public int getExperiencePoints() {
        return experiencePoints;
    }

    public String getRankName() {
        // The default covers levels 6 to 10 and any other value, such as 0 read from a tag.
        return switch (getLevel()) {
            case 1 -> "Trainee";
            case 2 -> "Assistant";
            case 3 -> "Pharmacist";
            case 4 -> "Senior Pharmacist";
            case 5 -> "Lead Pharmacist";
            default -> "Chief Pharmacist";
        };
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("PharmacistName", getPharmacistName());
        tag.putBoolean("OnDuty", isOnDuty());
        tag.putInt("PrescriptionsFilled", getPrescriptionsFilled());
        tag.putInt("Level", getLevel());
        tag.putInt("ExperiencePoints", experiencePoints);
        tag.putInt("BrewIngredientCursor", brewIngredientCursor);
        tag.putInt("MedicinePlanCursor", medicinePlanCursor);
        tag.putInt("PotionBatchesCompleted", potionBatchesCompleted);
        tag.putInt("MedicineBatchesCrafted", medicineBatchesCrafted);
        if (pharmacyPos != null) {
            tag.putInt("PharmacyX", pharmacyPos.getX());
            tag.putInt("PharmacyY", pharmacyPos.getY());
            tag.putInt("PharmacyZ", pharmacyPos.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is read only when present, so older saves keep the defaults from
        // defineSynchedData and the field initializers.
        if (tag.contains("PharmacistName")) setPharmacistName(tag.getString("PharmacistName"));
        if (tag.contains("OnDuty")) setOnDuty(tag.getBoolean("OnDuty"));
        if (tag.contains("PrescriptionsFilled")) this.entityData.set(DATA_PRESCRIPTIONS_FILLED, tag.getInt("PrescriptionsFilled"));
        // Level is restored as stored and is not recomputed from experience, so the two can
        // disagree until the next updateLevel.
        if (tag.contains("Level")) setLevel(tag.getInt("Level"));
        if (tag.contains("ExperiencePoints")) experiencePoints = tag.getInt("ExperiencePoints");
        // Cursors and batch counters are clamped to 0 on load, matching the non-negative rule
        // their methods keep.
        if (tag.contains("BrewIngredientCursor")) brewIngredientCursor = Math.max(0, tag.getInt("BrewIngredientCursor"));
        if (tag.contains("MedicinePlanCursor")) medicinePlanCursor = Math.max(0, tag.getInt("MedicinePlanCursor"));
        if (tag.contains("PotionBatchesCompleted")) potionBatchesCompleted = Math.max(0, tag.getInt("PotionBatchesCompleted"));
        if (tag.contains("MedicineBatchesCrafted")) medicineBatchesCrafted = Math.max(0, tag.getInt("MedicineBatchesCrafted"));
        if (tag.contains("PharmacyX")) {
            // Only PharmacyX is checked; a missing Y or Z reads as 0. The anchor is set again
            // because setPharmacyPos is not called here.
            pharmacyPos = new BlockPos(tag.getInt("PharmacyX"), tag.getInt("PharmacyY"), tag.getInt("PharmacyZ"));
            setAnchor(pharmacyPos);
        }
    }
}
