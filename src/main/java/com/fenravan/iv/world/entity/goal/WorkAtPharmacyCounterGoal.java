/*
 * Keeps a pharmacist at its pharmacy counter during the first half of each in-game day and cures
 * nearby citizens with mild diseases. canUse looks up the counter and a standing spot beside it
 * and caches both in fields, which start, tick and canContinueToUse then read; stop clears them so
 * the next canUse finds them again. Once at its spot, the pharmacist faces the counter and checks
 * for customers at most every 100 ticks. Each cure takes one medicine item from the pharmacy's
 * shelf inventories, puts it back if the cure fails, and reports empty shelves at most once per
 * 400 ticks.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.disease.DiseaseInstance;
import com.fenravan.iv.disease.DiseaseManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.medical.PharmacistEntity;
import com.fenravan.iv.world.level.block.entity.PharmacyBlockEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Pharmacist works behind counter during work hours.
 * Waits at pharmacy counter, serves customers, fills prescriptions.
 */
public class WorkAtPharmacyCounterGoal extends Goal {

    private final PharmacistEntity pharmacist;
    /**
     * Set only by canUse and cleared by stop; both must be non-null for the goal to start or keep
     * running.
     */
    private BlockPos counterPos = null;
    private BlockPos workPos = null;
    /**
     * Counts ticks since start and sets the pace for re-issuing navigation while the pharmacist is
     * still walking.
     */
    private int workingTicks = 0;
    /**
     * Neither start nor stop resets this, so after a restart the first customer check can come
     * sooner than 100 ticks.
     */
    private int customerCheckTimer = 0;
    /**
     * Long.MIN_VALUE means no report has been sent yet, so the first report goes out at once.
     */
    private long lastMissingMedicineReportTick = Long.MIN_VALUE;
    /**
     * Inclusive bounds within a 24000-tick day, as checked by isWorkingHours.
     */
    private static final long WORK_START_TIME = 0L; // Morning
    private static final long WORK_END_TIME = 12000L; // Evening

    public WorkAtPharmacyCounterGoal(PharmacistEntity pharmacist) {
        this.pharmacist = pharmacist;
        // Claiming MOVE and LOOK keeps other goals that need movement or head control from running
        // at the same time.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (pharmacist.isPaused()) return false;
        if (!pharmacist.isOnDuty()) return false;
        if (pharmacist.isSleeping()) return false;
        if (pharmacist.shouldStopWorking()) return false;
        if (pharmacist.shouldYieldForNeeds()) return false;
        if (pharmacist.getPharmacyPos() == null) return false;
        if (!isWorkingHours()) return false;

        BlockPos pharmacyPos = pharmacist.getPharmacyPos();
        if (!(pharmacist.level() instanceof ServerLevel serverLevel)) return false;
        // getChunkNow returns null for chunks that are not loaded, so the goal does not start and
        // does not force the chunk to load.
        if (serverLevel.getChunkSource().getChunkNow(
            SectionPos.blockToSectionCoord(pharmacyPos.getX()),
            SectionPos.blockToSectionCoord(pharmacyPos.getZ())) == null) return false;

        BlockEntity be = serverLevel.getBlockEntity(pharmacyPos);
        if (!(be instanceof PharmacyBlockEntity pharmacy)) return false;

        // Ensure counter is found
        if (pharmacy.getCounterPos() == null) {
            // Runs only when the pharmacy has no cached counter, so the search is not repeated
            // every time canUse is called.
            pharmacy.findCounter();
        }

        counterPos = pharmacy.getCounterPos();
        // Must follow the assignment above, because findPositionBehindCounter reads counterPos.
        workPos = findPositionBehindCounter();

        return counterPos != null && workPos != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (pharmacist.isPaused()) return false;
        if (!pharmacist.isOnDuty()) return false;
        if (pharmacist.isSleeping()) return false;
        if (pharmacist.shouldStopWorking()) return false;
        if (pharmacist.shouldYieldForNeeds()) return false;
        if (!isWorkingHours()) return false;
        // Checking walkability again ends the goal if the spot becomes blocked. The pharmacy block
        // entity itself is not checked again here.
        return counterPos != null && workPos != null && isWalkable(workPos);
    }

    @Override
    public void start() {
        GoalTracker.getInstance().onGoalStart(
            pharmacist.getId(),
            pharmacist.getName().getString(),
            "PharmacistEntity",
            "WorkAtPharmacyCounterGoal",
            pharmacist.level() != null ? pharmacist.level().getGameTime() : 0
        );
        workingTicks = 0;
        // Navigation only starts when canUse has set both positions.
        if (counterPos != null && workPos != null) {
            NavigationCommandRouter.moveToIndoorWaypoint(pharmacist, workPos, 0.6);
        }
    }

    @Override
    public void tick() {
        workingTicks++;
        customerCheckTimer++;

        // Both timers have already advanced, so this early return still moves the schedule
        // forward.
        if (counterPos == null || workPos == null) return;

        // Check if at work position
        double distToCounter = pharmacist.distanceToSqr(workPos.getX() + 0.5, workPos.getY(), workPos.getZ() + 0.5);
        // This is a squared distance to the centre of the spot, so 4.0 means the pharmacist is
        // within 2 blocks.
        if (distToCounter > 4.0) {
            // Move to position behind counter
            if (workingTicks % 40 == 0) {
                NavigationCommandRouter.moveToIndoorWaypoint(pharmacist, workPos, 0.6);
            }
            return;
        }

        // At counter - stand still and work
        NavigationCommandRouter.stop(pharmacist);

        // Look at counter
        lookAtCounter();

        // Check for customers periodically
        if (customerCheckTimer >= 100) {  // Every 5 seconds
            customerCheckTimer = 0;
            checkForCustomers();
        }
    }

    @Override
    public void stop() {
        GoalTracker.getInstance().onGoalComplete(
            pharmacist.getId(),
            "WorkAtPharmacyCounterGoal",
            pharmacist.level() != null ? pharmacist.level().getGameTime() : 0
        );
        NavigationCommandRouter.stop(pharmacist);
        workingTicks = 0;
        // Clearing the positions makes the next canUse look up the counter and spot again, picking
        // up any changes to the shop.
        counterPos = null;
        workPos = null;
    }

    private boolean isWorkingHours() {
        if (!(pharmacist.level() instanceof ServerLevel serverLevel)) return false;
        // The modulo folds the total day time into a single day. For example, 36000 becomes 12000,
        // which still counts as working hours because the end bound is inclusive.
        long dayTime = serverLevel.getDayTime() % 24000L;
        return dayTime >= WORK_START_TIME && dayTime <= WORK_END_TIME;
    }

    private BlockPos findPositionBehindCounter() {
        // Returns null when there is no counter, which makes canUse fail.
        if (counterPos == null) return null;

        // Check N, S, E, W for walkable position
        BlockPos[] possiblePositions = {
            counterPos.north(),
            counterPos.south(),
            counterPos.east(),
            counterPos.west()
        };

        // The first walkable neighbour wins, checked in the order north, south, east, west.
        for (BlockPos pos : possiblePositions) {
            if (isWalkable(pos)) {
                return pos;
            }
        }

        return null;
    }

    private boolean isWalkable(BlockPos pos) {
        if (!(pharmacist.level() instanceof ServerLevel level)) return false;
        // The feet block and head block must be air, and the block below must not be air.
        return level.getBlockState(pos).isAir() &&
               level.getBlockState(pos.above()).isAir() &&
               !level.getBlockState(pos.below()).isAir();
    }

    private void lookAtCounter() {
        if (counterPos == null) return;

        // Offsetting by 0.5 aims the gaze at the centre of the counter block, not its corner.
        Vec3 counterVec = new Vec3(counterPos.getX() + 0.5, counterPos.getY() + 0.5, counterPos.getZ() + 0.5);
        pharmacist.getLookControl().setLookAt(counterVec);
    }

    private void checkForCustomers() {
        if (!(pharmacist.level() instanceof ServerLevel serverLevel)) return;

        // Check for any sick citizens (mild severity = prescription service) near the pharmacist
        List<LivingEntity> nearbyEntities = serverLevel.getEntitiesOfClass(
            LivingEntity.class,
            pharmacist.getBoundingBox().inflate(8.0),
            entity -> {
                if (entity instanceof CitizenEntity citizen) {
                    List<DiseaseInstance> diseases = DiseaseManager.getDiseases(citizen.getUUID());
                    return diseases.stream().anyMatch(d -> d.getDisease().getSeverity() == Disease.Severity.MILD);
                }
                return false;
            }
        );

        for (LivingEntity entity : nearbyEntities) {
            if (entity instanceof CitizenEntity citizen) {
                // Check if citizen is near counter
                if (citizen.distanceToSqr(counterPos.getX(), counterPos.getY(), counterPos.getZ()) < 9.0) {
                    treatCustomer(citizen);
                    // At most one customer is served per check.
                    break;
                }
            }
        }
    }

    private void treatCustomer(CitizenEntity citizen) {
        List<DiseaseInstance> diseases = DiseaseManager.getDiseases(citizen.getUUID());
        for (DiseaseInstance diseaseInstance : diseases) {
            Disease disease = diseaseInstance.getDisease();
            // Diseases that are not mild are skipped here, even though the filter above already
            // matched a mild one.
            if (disease.getSeverity() != Disease.Severity.MILD) {
                continue;
            }

            // The item is taken before the cure is tried, so a failed cure has to return it.
            Treatment treatment = extractTreatment();
            if (treatment == null) {
                long now = pharmacist.level().getGameTime();
                // Testing the sentinel first avoids the overflow that now minus Long.MIN_VALUE
                // would cause. After that, reports are at least 400 ticks apart.
                if (this.lastMissingMedicineReportTick == Long.MIN_VALUE || now - this.lastMissingMedicineReportTick >= 400L) {
                    this.lastMissingMedicineReportTick = now;
                    pharmacist.reportMissingPharmacySupply("Bandagen, Schmerzmittel oder Heiltränke");
                }
                // When the shelves are empty, no other disease of this citizen is tried.
                return;
            }

            if (!DiseaseManager.cureDisease(citizen.getUUID(), disease)) {
                // When the cure fails, the item goes back and the next mild disease gets its own
                // item.
                rollbackTreatment(treatment);
                continue;
            }

            pharmacist.fillPrescription();
            PharmacyBlockEntity pharmacy = getPharmacy();
            if (pharmacy != null) {
                pharmacy.incrementPrescriptionsFilled();
            }

            // Notify players
            if (pharmacist.level() instanceof ServerLevel serverLevel) {
                for (ServerPlayer player : serverLevel.players()) {
                    // Only players within 32 blocks of the pharmacist get the message.
                    if (player.distanceTo(pharmacist) <= 32.0f) {
                        String citizenName = citizen.getCustomName() != null
                            ? citizen.getCustomName().getString() : "Buerger";
                        player.sendSystemMessage(Component.literal(
                            "§9[Apotheke] §f" + pharmacist.getPharmacistName() + " §7hat §f" + citizenName + " §7von §e" + disease.getGermanName() + " §7geheilt."
                        ));
                    }
                }
            }
            // At most one disease is cured per customer visit.
            break;
        }
    }

    private Treatment extractTreatment() {
        PharmacyBlockEntity pharmacy = getPharmacy();
        if (pharmacy == null || !(pharmacist.level() instanceof ServerLevel level)) {
            return null;
        }
        // Each preferred item is searched across all shelves before the next item is tried.
        // Healing potions are used only when none of these are found.
        List<Item> preferred = List.of(
            ModItems.BANDAGE.get(),
            ModItems.ANTISEPTIC.get(),
            ModItems.PAIN_KILLER.get()
        );
        for (Item item : preferred) {
            Treatment treatment = extractFromShelves(pharmacy, stack -> stack.is(item));
            if (treatment != null) {
                return treatment;
            }
        }
        return extractFromShelves(pharmacy, this::isHealingPotion);
    }

    private Treatment extractFromShelves(PharmacyBlockEntity pharmacy, Predicate<ItemStack> predicate) {
        if (!(pharmacist.level() instanceof ServerLevel level)) {
            return null;
        }
        // Shelves in chunks that are not loaded, and positions without an item handler, are
        // skipped.
        for (BlockPos shelfPos : pharmacy.getMedicineShelfPositions()) {
            if (level.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(shelfPos.getX()),
                SectionPos.blockToSectionCoord(shelfPos.getZ())) == null) {
                continue;
            }
            IItemHandler handler = InventoryUtils.getItemHandlerAt(level, shelfPos);
            if (handler == null) {
                continue;
            }
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack visible = handler.getStackInSlot(slot);
                if (visible.isEmpty() || !predicate.test(visible)) {
                    continue;
                }
                // A simulated extract runs first, so slots that hold a matching item but refuse
                // extraction are passed over without changing the inventory.
                ItemStack simulated = handler.extractItem(slot, 1, true);
                if (simulated.isEmpty()) {
                    continue;
                }
                ItemStack extracted = handler.extractItem(slot, 1, false);
                if (!extracted.isEmpty()) {
                    // Keeping the handler and slot lets rollbackTreatment put the item back
                    // exactly where it came from.
                    return new Treatment(handler, slot, extracted);
                }
            }
        }
        return null;
    }

    private boolean isHealingPotion(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Drinkable, splash and lingering potions all count.
        if (!(stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION))) {
            return false;
        }
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        // Only healing and regeneration potions, in any of these variants, count as medicine.
        return contents.is(Potions.HEALING)
            || contents.is(Potions.STRONG_HEALING)
            || contents.is(Potions.REGENERATION)
            || contents.is(Potions.LONG_REGENERATION)
            || contents.is(Potions.STRONG_REGENERATION);
    }

    private PharmacyBlockEntity getPharmacy() {
        // The pharmacy is looked up fresh on each call. It returns null when the chunk is not
        // loaded or the block there is no longer a pharmacy.
        if (!(pharmacist.level() instanceof ServerLevel level) || pharmacist.getPharmacyPos() == null) {
            return null;
        }
        BlockPos pos = pharmacist.getPharmacyPos();
        if (level.getChunkSource().getChunkNow(
            SectionPos.blockToSectionCoord(pos.getX()),
            SectionPos.blockToSectionCoord(pos.getZ())) == null) {
            return null;
        }
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof PharmacyBlockEntity pharmacy ? pharmacy : null;
    }

    private void rollbackTreatment(Treatment treatment) {
        if (treatment == null || treatment.stack().isEmpty()) {
            return;
        }
        // The item goes back to its original slot first. Whatever does not fit goes into the
        // pharmacist's inventory, and anything left after that is dropped at the pharmacist's
        // position.
        ItemStack remainder = treatment.handler().insertItem(treatment.slot(), treatment.stack(), false);
        if (!remainder.isEmpty()) {
            remainder = pharmacist.getInventory().addItem(remainder);
        }
        if (!remainder.isEmpty()) {
            Containers.dropItemStack(pharmacist.level(), pharmacist.getX(), pharmacist.getY(), pharmacist.getZ(), remainder);
        }
    }

    /**
     * Holds the handler, slot and stack from one extraction, so a failed cure can reverse it.
     */
    private record Treatment(IItemHandler handler, int slot, ItemStack stack) {
    }
}
