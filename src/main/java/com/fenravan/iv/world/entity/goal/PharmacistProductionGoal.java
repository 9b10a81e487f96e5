/*
 * Keeps a pharmacist's pharmacy stocked by picking one production job at a time: storing finished
 * potions, feeding the brewing stand fuel, ingredients or water bottles, filling the cauldron, or
 * crafting a medicine at the prescription desk. canUse throttles selection by game time and lets
 * chooseAction record the job in the action, targetPos and selectedMedicine fields. start, tick
 * and stop read and clear those fields while the pharmacist walks to the block, works for a fixed
 * number of ticks and then performs the job. Items move through three handler lists: raw storage
 * (the pharmacist's inventory plus ingredient storage), shelves, and both together. Cursors kept
 * on the entity rotate medicine plans and brewing ingredients between runs.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.medical.PharmacistEntity;
import com.fenravan.iv.world.level.block.entity.PharmacyBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class PharmacistProductionGoal extends Goal {
    /**
     * Minimum game ticks between two selection attempts in canUse; at 20 ticks per second,
     * selection runs at most once a second.
     */
    private static final int ACTION_CHECK_INTERVAL = 20;

    /**
     * Pause after a completed job before canUse may select again; an interrupted job waits 100
     * ticks instead, set in stop.
     */
    private static final int ACTION_COOLDOWN_TICKS = 40;

    /**
     * canContinueToUse keeps the goal alive only while actionTicks is at most this, so walking
     * plus working must finish within 241 ticks.
     */
    private static final int MAX_ACTION_TICKS = 240;

    /**
     * Ticks spent working at the desk before a CRAFT_MEDICINE job is performed.
     */
    private static final int MEDICINE_WORK_TICKS = 60;

    /**
     * Ticks spent working at the target before any job other than CRAFT_MEDICINE is performed.
     */
    private static final int BREWING_WORK_TICKS = 20;

    /**
     * Shelf count of one exact potion (same item and components) below which a finished potion is
     * always pulled from the stand. At or above it, the potion stays in the stand while raw
     * storage holds an ingredient that mixes with it.
     */
    private static final int POTION_VARIANT_TARGET = 3;

    /**
     * Cap on finished potions across all shelves. Once the capped count reaches 36, new water
     * bottles are loaded only to complete a batch that still holds unfinished potions.
     */
    private static final int MAX_FINISHED_POTION_STOCK = 36;

    /**
     * Arguments are output, output count, target shelf stock, minimum pharmacist level and
     * materials. For example, the bandage plan makes 4 bandages while shelves hold fewer than 12,
     * needs level 1, and consumes 3 string and 3 paper. findCraftableMedicine scans this list in
     * order from the cursor. The first aid kit consumes bandages and antiseptic made by earlier
     * plans.
     */
    private static final List<MedicinePlan> MEDICINE_PLANS = List.of(
            plan(ModItems.BANDAGE.get(), 4, 12, 1, material(Items.STRING, 3), material(Items.PAPER, 3)),
            plan(ModItems.ANTISEPTIC.get(), 2, 8, 1, material(Items.GLASS_BOTTLE, 1), material(Items.CHARCOAL, 1),
                    material(Items.SUGAR, 1)),
            plan(ModItems.PAIN_KILLER.get(), 4, 12, 1, material(Items.SUGAR, 1), material(Items.WHEAT, 1),
                    material(Items.PAPER, 1)),
            plan(ModItems.ANTIBIOTIC.get(), 2, 8, 2, material(Items.NETHER_WART, 1), material(Items.SPIDER_EYE, 1),
                    material(Items.GLASS_BOTTLE, 1)),
            plan(ModItems.FEVER_MEDICINE.get(), 2, 8, 2, material(Items.ICE, 1), material(Items.SUGAR, 1),
                    material(Items.GLASS_BOTTLE, 1)),
            plan(ModItems.COUGH_SYRUP.get(), 2, 8, 2, material(Items.HONEY_BOTTLE, 1), material(Items.SUGAR, 1),
                    material(Items.GLASS_BOTTLE, 1)),
            plan(ModItems.VITAMIN_SUPPLEMENT.get(), 2, 8, 2, material(Items.APPLE, 1), material(Items.CARROT, 1),
                    material(Items.GLASS_BOTTLE, 1)),
            plan(ModItems.FIRST_AID_KIT.get(), 1, 2, 3, material(ModItems.BANDAGE.get(), 5),
                    material(ModItems.ANTISEPTIC.get(), 1), material(Items.LEATHER, 3)),
            plan(ModItems.ANTIVIRAL.get(), 1, 4, 4, material(Items.BLAZE_POWDER, 1), material(Items.NETHER_WART, 1),
                    material(Items.GLASS_BOTTLE, 1)),
            plan(ModItems.SURGICAL_KIT.get(), 1, 2, 4, material(Items.IRON_INGOT, 2), material(Items.SHEARS, 1),
                    material(Items.LEATHER, 3)),
            plan(ModItems.BLOOD_TRANSFUSION.get(), 1, 2, 4, material(Items.GLASS, 3), material(Items.RED_DYE, 1),
                    material(Items.IRON_NUGGET, 1)),
            plan(ModItems.EMERGENCY_INJECTION.get(), 1, 2, 5, material(Items.GOLD_INGOT, 3),
                    material(Items.BLAZE_POWDER, 1), material(Items.GLASS, 1)),
            plan(ModItems.EXPERIMENTAL_CURE.get(), 1, 1, 5, material(Items.GLOWSTONE_DUST, 4), material(Items.DIAMOND, 3),
                    material(Items.NETHER_STAR, 1), material(Items.GLASS_BOTTLE, 1)));

    private final PharmacistEntity pharmacist;

    /**
     * The job chosen by chooseAction. It is NONE while idle and is reset to NONE after a job
     * completes and in stop.
     */
    private ProductionAction action = ProductionAction.NONE;

    /**
     * Immutable block position the pharmacist walks to and works at; null means there is no job.
     */
    private BlockPos targetPos;

    /**
     * Set only when chooseAction reaches the desk branch; craftMedicine re-validates it, so a
     * stale plan only makes the craft return early.
     */
    private MedicinePlan selectedMedicine;

    /**
     * Game time before which canUse refuses to select. canUse, job completion and stop all push it
     * forward.
     */
    private long nextActionCheckTick;

    /**
     * Ticks since start, counting both walking and working; this is what MAX_ACTION_TICKS limits.
     */
    private int actionTicks;

    /**
     * Ticks spent standing at the target. It drives the work swing and the moment the job is
     * performed.
     */
    private int workTicks;

    /**
     * Set when tick performs a job, so stop can tell a completed job from an interrupted one.
     */
    private boolean actionFinished;

    public PharmacistProductionGoal(PharmacistEntity pharmacist) {
        this.pharmacist = pharmacist;
        // MOVE and LOOK let the goal selector keep this goal from running alongside other goals
        // that claim movement or looking.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The duty check comes before the throttle, so the throttle is only spent on ticks when
        // the pharmacist could actually work.
        if (!this.canWork()) {
            return false;
        }

        long now = this.pharmacist.level().getGameTime();
        if (now < this.nextActionCheckTick) {
            return false;
        }

        // The next check time is advanced before the pharmacy lookup, so a missing or unloaded
        // pharmacy is also retried only every 20 ticks.
        this.nextActionCheckTick = now + ACTION_CHECK_INTERVAL;
        PharmacyBlockEntity pharmacy = this.getPharmacy();
        if (pharmacy == null) {
            return false;
        }

        // The workstations are refreshed before chooseAction reads the stand, desk, cauldron,
        // storage and shelf positions from the pharmacy.
        pharmacy.refreshWorkstationsIfNeeded();
        // chooseAction returns true only when it has stored both an action and a non-null target.
        return this.chooseAction(pharmacy);
    }

    @Override
    public boolean canContinueToUse() {
        // After a job completes, tick clears action and targetPos, so this returns false on the
        // next check and the goal stops.
        return this.canWork()
                && this.action != ProductionAction.NONE
                && this.targetPos != null
                && this.actionTicks <= MAX_ACTION_TICKS;
    }

    private boolean canWork() {
        // Every condition must hold. Because the level must be a ServerLevel, the goal never runs
        // on the client.
        return this.pharmacist.isOnDuty()
                && !this.pharmacist.isPaused()
                && !this.pharmacist.isSleeping()
                && !this.pharmacist.shouldStopWorking()
                && !this.pharmacist.shouldYieldForNeeds()
                && this.pharmacist.getPharmacyPos() != null
                && this.pharmacist.level() instanceof ServerLevel;
    }

    @Override
    public void start() {
        // Counters reset on each start. targetPos was already set by chooseAction during canUse.
        this.actionTicks = 0;
        this.workTicks = 0;
        this.actionFinished = false;
        if (this.targetPos != null) {
            NavigationCommandRouter.moveToInteraction(this.pharmacist, this.targetPos, 0.6D);
        }
    }

    @Override
    public void tick() {
        this.actionTicks++;
        // Without a target there is nothing to walk to; setting NONE makes canContinueToUse end
        // the goal.
        if (this.targetPos == null) {
            this.action = ProductionAction.NONE;
            return;
        }

        if (!NavigationCommandRouter.isAtInteraction(this.pharmacist, this.targetPos)) {
            // The path is re-issued when navigation has stopped, and also every 30 action ticks as
            // a refresh while it is still in progress.
            if (!NavigationCommandRouter.isInProgress(this.pharmacist) || this.actionTicks % 30 == 0) {
                NavigationCommandRouter.moveToInteraction(this.pharmacist, this.targetPos, 0.6D);
            }
            return;
        }

        // Navigation stops once the target is in reach, and the pharmacist faces the centre of the
        // block, offset by 0.5 on each axis.
        NavigationCommandRouter.stop(this.pharmacist);
        this.pharmacist.getLookControl().setLookAt(this.targetPos.getX() + 0.5D,
                this.targetPos.getY() + 0.5D,
                this.targetPos.getZ() + 0.5D);

        this.workTicks++;
        // A hand swing plays every 15 work ticks. A 60-tick craft swings at 15, 30, 45 and 60; a
        // 20-tick brewing job swings once, at 15.
        if (this.workTicks % 15 == 0) {
            this.pharmacist.triggerWorkSwing(WorkToolAnimator.ToolKind.HAND);
        }

        int requiredTicks = this.action == ProductionAction.CRAFT_MEDICINE
                ? MEDICINE_WORK_TICKS
                : BREWING_WORK_TICKS;
        if (this.workTicks < requiredTicks) {
            return;
        }

        // The pharmacy is fetched again because its chunk may have unloaded during the walk; the
        // job then goes undone but still counts as finished.
        PharmacyBlockEntity pharmacy = this.getPharmacy();
        if (pharmacy != null) {
            this.performAction(pharmacy);
        }
        // Clearing the job here ends the goal through canContinueToUse. Because action is NONE by
        // then, stop adds no extra back-off on top of the 40-tick cooldown.
        this.actionFinished = true;
        this.nextActionCheckTick = this.pharmacist.level().getGameTime() + ACTION_COOLDOWN_TICKS;
        this.action = ProductionAction.NONE;
        this.targetPos = null;
        this.selectedMedicine = null;
    }

    @Override
    public void stop() {
        // An interrupted action backs off longer than a completed one
        if (!this.actionFinished && this.action != ProductionAction.NONE && this.pharmacist.level() != null) {
            // Math.max keeps any later deadline already set, so the 100-tick back-off never
            // shortens an existing wait.
            this.nextActionCheckTick = Math.max(this.nextActionCheckTick,
                    this.pharmacist.level().getGameTime() + 100L);
        }
        // Every run ends fully reset, so the next canUse starts selection from a clean state.
        NavigationCommandRouter.stop(this.pharmacist);
        this.action = ProductionAction.NONE;
        this.targetPos = null;
        this.selectedMedicine = null;
        this.actionTicks = 0;
        this.workTicks = 0;
        this.actionFinished = false;
    }

    /**
     * Jobs are tried in a fixed priority: store finished potions, craft medicine, load fuel, load
     * an ingredient, load stored water bottles, fill bottles from the water cauldron, fill an
     * empty cauldron. The first job that applies is returned.
     */
    private boolean chooseAction(PharmacyBlockEntity pharmacy) {
        BrewingStandBlockEntity stand = this.getBrewingStand(pharmacy);
        // Storing finished potions comes first because it frees bottle slots for the next batch.
        if (stand != null && this.hasPotionReadyForExtraction(pharmacy, stand)) {
            return this.select(ProductionAction.EXTRACT_POTION, pharmacy.getBrewingStandPos());
        }

        BlockPos desk = pharmacy.getPrescriptionDeskPos();
        if (desk != null) {
            this.selectedMedicine = this.findCraftableMedicine(pharmacy);
            if (this.selectedMedicine != null) {
                return this.select(ProductionAction.CRAFT_MEDICINE, desk);
            }
        }

        // Every job below needs the brewing stand, so without one only extraction or crafting
        // could have applied.
        if (stand == null) {
            return false;
        }

        BlockPos standPos = pharmacy.getBrewingStandPos();
        // Slot 4 is the fuel slot, slot 3 the ingredient slot
        if (stand.getItem(4).isEmpty()
                && this.countInRawStorage(pharmacy, stack -> stack.is(Items.BLAZE_POWDER), 1) > 0) {
            return this.select(ProductionAction.LOAD_FUEL, standPos);
        }

        // An ingredient is chosen only when the ingredient slot is empty and some stored
        // ingredient mixes with a bottle already in the stand.
        if (stand.getItem(3).isEmpty()
                && this.findBrewingIngredient(pharmacy, stand) != null) {
            return this.select(ProductionAction.LOAD_INGREDIENT, standPos);
        }

        // New bottles may be loaded while the stand still holds an unfinished potion, or while
        // shelves hold fewer than 36 finished potions. For example, with 36 on the shelves and
        // only empty slots in the stand, no bottles are loaded.
        boolean mayStartOrCompleteBottleBatch = this.hasUnfinishedPotion(stand)
                || this.countInShelves(pharmacy, this::isFinishedPotion, MAX_FINISHED_POTION_STOCK)
                < MAX_FINISHED_POTION_STOCK;
        if (this.findEmptyBottleSlot(stand) >= 0 && mayStartOrCompleteBottleBatch) {
            // Stored water bottles are counted across raw storage and shelves, and the pharmacist
            // walks to the stand to load them.
            if (this.countInAllStorage(pharmacy, this::isWaterPotion, 1) > 0) {
                return this.select(ProductionAction.LOAD_BOTTLES, standPos);
            }

            BlockPos cauldronPos = pharmacy.getCauldronPos();
            // Without stored water, glass bottles from raw storage can be filled at the cauldron.
            // A water cauldron makes the cauldron the LOAD_BOTTLES target. An empty cauldron plus
            // a stored water bucket makes FILL_CAULDRON the job. A cauldron in any other state
            // leads to no job.
            if (cauldronPos != null && this.countInRawStorage(pharmacy, stack -> stack.is(Items.GLASS_BOTTLE), 1) > 0) {
                BlockState cauldronState = this.pharmacist.level().getBlockState(cauldronPos);
                if (cauldronState.is(Blocks.WATER_CAULDRON)) {
                    return this.select(ProductionAction.LOAD_BOTTLES, cauldronPos);
                }
                if (cauldronState.is(Blocks.CAULDRON)
                        && this.countInRawStorage(pharmacy, stack -> stack.is(Items.WATER_BUCKET), 1) > 0) {
                    return this.select(ProductionAction.FILL_CAULDRON, cauldronPos);
                }
            }
        }

        return false;
    }

    /**
     * The action is stored even when the target is null, but the false result then stops canUse
     * from starting the goal. immutable() keeps a later change to a mutable position from moving
     * the target.
     */
    private boolean select(ProductionAction selected, BlockPos target) {
        this.action = selected;
        this.targetPos = target != null ? target.immutable() : null;
        return this.targetPos != null;
    }

    /**
     * NONE does nothing; each other value has exactly one handler method.
     */
    private void performAction(PharmacyBlockEntity pharmacy) {
        switch (this.action) {
            case EXTRACT_POTION -> this.extractFinishedPotions(pharmacy);
            case LOAD_FUEL -> this.loadFuel(pharmacy);
            case FILL_CAULDRON -> this.fillCauldron(pharmacy);
            case LOAD_BOTTLES -> this.loadBottles(pharmacy);
            case LOAD_INGREDIENT -> this.loadIngredient(pharmacy);
            case CRAFT_MEDICINE -> this.craftMedicine(pharmacy, this.selectedMedicine);
            case NONE -> {
            }
        }
    }

    /**
     * Returns null when there is no stand position, when its chunk is not loaded, or when the
     * block entity there is not a brewing stand.
     */
    private BrewingStandBlockEntity getBrewingStand(PharmacyBlockEntity pharmacy) {
        BlockPos pos = pharmacy.getBrewingStandPos();
        BlockEntity blockEntity = this.getLoadedBlockEntity(pos);
        return blockEntity instanceof BrewingStandBlockEntity stand ? stand : null;
    }

    private PharmacyBlockEntity getPharmacy() {
        BlockEntity blockEntity = this.getLoadedBlockEntity(this.pharmacist.getPharmacyPos());
        return blockEntity instanceof PharmacyBlockEntity pharmacy ? pharmacy : null;
    }

    /**
     * getChunkNow returns null for a chunk that is not loaded, so this lookup never loads one.
     * Shifting right by 4 turns block coordinates into chunk coordinates, for example x = -1
     * becomes chunk -1 and x = 31 becomes chunk 1.
     */
    private BlockEntity getLoadedBlockEntity(BlockPos pos) {
        if (pos == null || !(this.pharmacist.level() instanceof ServerLevel level)) {
            return null;
        }
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return null;
        }
        return level.getBlockEntity(pos);
    }

    /**
     * While the ingredient in slot 3 still mixes with any bottle, brewing is still under way and
     * nothing is pulled. Otherwise one bottle slot must hold a potion that should be stored and
     * that fits entirely on the shelves.
     */
    private boolean hasPotionReadyForExtraction(PharmacyBlockEntity pharmacy, BrewingStandBlockEntity stand) {
        if (this.hasPendingMix(stand)) {
            return false;
        }

        for (int slot = 0; slot < 3; slot++) {
            ItemStack potion = stand.getItem(slot);
            if (this.shouldExtractPotion(pharmacy, potion) && this.canInsertIntoShelves(pharmacy, potion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only potions with effects are stored. Example: with 2 identical Swiftness potions on the
     * shelves, the potion is extracted. With 3 on the shelves and a stored ingredient that mixes
     * with it, it stays in the stand for further brewing.
     */
    private boolean shouldExtractPotion(PharmacyBlockEntity pharmacy, ItemStack potion) {
        if (!this.isFinishedPotion(potion)) {
            return false;
        }

        // The count stops at 3, so the comparison below only needs to know whether the target was
        // reached.
        int stocked = this.countInShelves(pharmacy,
                stored -> ItemStack.isSameItemSameComponents(stored, potion),
                POTION_VARIANT_TARGET);
        return stocked < POTION_VARIANT_TARGET || !this.hasAvailablePotionUpgrade(pharmacy, potion);
    }

    /**
     * True when the ingredient slot is filled and that ingredient has a brewing mix with at least
     * one filled bottle slot.
     */
    private boolean hasPendingMix(BrewingStandBlockEntity stand) {
        ItemStack ingredient = stand.getItem(3);
        if (ingredient.isEmpty()) {
            return false;
        }

        for (int slot = 0; slot < 3; slot++) {
            ItemStack potion = stand.getItem(slot);
            if (!potion.isEmpty()
                    && this.pharmacist.level().potionBrewing().hasMix(potion, ingredient)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only raw storage is searched, so an ingredient kept on the shelves never holds a potion back
     * in the stand.
     */
    private boolean hasAvailablePotionUpgrade(PharmacyBlockEntity pharmacy, ItemStack potion) {
        for (IItemHandler handler : this.rawHandlers(pharmacy)) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack ingredient = handler.getStackInSlot(slot);
                if (!ingredient.isEmpty()
                        && this.pharmacist.level().potionBrewing().hasMix(potion, ingredient)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Water and awkward potions carry no effects, so they count as unfinished here even though
     * they are potion items.
     */
    private boolean isFinishedPotion(ItemStack stack) {
        if (stack.isEmpty()
                || (!stack.is(Items.POTION) && !stack.is(Items.SPLASH_POTION)
                && !stack.is(Items.LINGERING_POTION))) {
            return false;
        }
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return contents.hasEffects();
    }

    /**
     * Only the plain potion item holding water counts; splash or lingering water does not.
     */
    private boolean isWaterPotion(ItemStack stack) {
        return !stack.isEmpty()
                && stack.is(Items.POTION)
                && stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).is(Potions.WATER);
    }

    /**
     * True when a bottle slot holds a potion-type item without effects, such as water or an
     * awkward potion, that can still be brewed on.
     */
    private boolean hasUnfinishedPotion(BrewingStandBlockEntity stand) {
        for (int slot = 0; slot < 3; slot++) {
            ItemStack bottle = stand.getItem(slot);
            if (!bottle.isEmpty()
                    && (bottle.is(Items.POTION) || bottle.is(Items.SPLASH_POTION)
                    || bottle.is(Items.LINGERING_POTION))
                    && !this.isFinishedPotion(bottle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each slot is checked again at the moment of the job, because shelves and storage may have
     * changed during the walk. A stack that does not fully fit is put back in its slot. Only
     * stacks stored in full add to the count passed to recordPotionBatch.
     */
    private void extractFinishedPotions(PharmacyBlockEntity pharmacy) {
        BrewingStandBlockEntity stand = this.getBrewingStand(pharmacy);
        if (stand == null) {
            return;
        }

        int extracted = 0;
        for (int slot = 0; slot < 3; slot++) {
            ItemStack potion = stand.getItem(slot);
            if (!this.shouldExtractPotion(pharmacy, potion) || !this.canInsertIntoShelves(pharmacy, potion)) {
                continue;
            }

            ItemStack output = stand.removeItem(slot, potion.getCount());
            ItemStack remainder = this.insertIntoShelves(pharmacy, output, false);
            if (remainder.isEmpty()) {
                extracted += output.getCount();
            } else {
                stand.setItem(slot, remainder);
            }
        }

        if (extracted > 0) {
            stand.setChanged();
            this.pharmacist.recordPotionBatch(extracted);
        }
    }

    /**
     * The fuel slot is checked again so fuel loaded during the walk is not overwritten. A single
     * blaze powder is moved from raw storage.
     */
    private void loadFuel(PharmacyBlockEntity pharmacy) {
        BrewingStandBlockEntity stand = this.getBrewingStand(pharmacy);
        if (stand == null || !stand.getItem(4).isEmpty()) {
            return;
        }

        Extraction extraction = this.extractOne(this.rawHandlers(pharmacy), stack -> stack.is(Items.BLAZE_POWDER));
        if (extraction == null) {
            return;
        }

        stand.setItem(4, extraction.stack());
        stand.setChanged();
    }

    /**
     * The cauldron must still be empty. One water bucket is taken from raw storage and the
     * cauldron is set to a full water cauldron (level 3). If the block change fails, the bucket
     * goes back. The empty bucket goes to raw storage, then the pharmacist's inventory, and any
     * leftover is dropped at the pharmacist's feet.
     */
    private void fillCauldron(PharmacyBlockEntity pharmacy) {
        BlockPos cauldronPos = pharmacy.getCauldronPos();
        if (cauldronPos == null || !this.pharmacist.level().getBlockState(cauldronPos).is(Blocks.CAULDRON)) {
            return;
        }

        Extraction water = this.extractOne(this.rawHandlers(pharmacy), stack -> stack.is(Items.WATER_BUCKET));
        if (water == null) {
            return;
        }

        if (!this.pharmacist.level().setBlockAndUpdate(cauldronPos,
                Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3))) {
            this.rollback(water);
            return;
        }

        ItemStack emptyBucket = new ItemStack(Items.BUCKET);
        ItemStack bucketRemainder = this.insertIntoHandlers(this.rawHandlers(pharmacy), emptyBucket, false);
        if (!bucketRemainder.isEmpty()) {
            bucketRemainder = this.pharmacist.getInventory().addItem(bucketRemainder);
            if (!bucketRemainder.isEmpty()) {
                Containers.dropItemStack(this.pharmacist.level(), this.pharmacist.getX(),
                        this.pharmacist.getY(), this.pharmacist.getZ(), bucketRemainder);
            }
        }
    }

    /**
     * Each empty bottle slot is filled with a stored water bottle, taken from raw storage or
     * shelves. Failing that, one glass bottle is consumed and the cauldron is lowered one level.
     * The cauldron state is re-read every pass. Example: a full cauldron and three empty slots
     * give three water bottles and leave an empty cauldron. The loop stops at the first slot it
     * cannot fill.
     */
    private void loadBottles(PharmacyBlockEntity pharmacy) {
        BrewingStandBlockEntity stand = this.getBrewingStand(pharmacy);
        if (stand == null) {
            return;
        }

        for (int slot = 0; slot < 3; slot++) {
            if (!stand.getItem(slot).isEmpty()) {
                continue;
            }

            Extraction suppliedWater = this.extractOne(this.allSourceHandlers(pharmacy), this::isWaterPotion);
            if (suppliedWater != null) {
                stand.setItem(slot, suppliedWater.stack());
                continue;
            }

            // No stored water bottles: fill a glass bottle from the cauldron instead
            BlockPos cauldronPos = pharmacy.getCauldronPos();
            if (cauldronPos == null) {
                break;
            }

            BlockState state = this.pharmacist.level().getBlockState(cauldronPos);
            if (!state.is(Blocks.WATER_CAULDRON)) {
                break;
            }

            Extraction bottle = this.extractOne(this.rawHandlers(pharmacy), stack -> stack.is(Items.GLASS_BOTTLE));
            if (bottle == null) {
                break;
            }

            stand.setItem(slot, PotionContents.createItemStack(Items.POTION, Potions.WATER));
            LayeredCauldronBlock.lowerFillLevel(state, this.pharmacist.level(), cauldronPos);
        }

        stand.setChanged();
    }

    /**
     * The ingredient slot and the candidate are resolved again at job time. A single item is
     * extracted; if it is no longer a brewing ingredient, it goes back to its slot. The ingredient
     * cursor advances only after a successful load.
     */
    private void loadIngredient(PharmacyBlockEntity pharmacy) {
        BrewingStandBlockEntity stand = this.getBrewingStand(pharmacy);
        if (stand == null || !stand.getItem(3).isEmpty()) {
            return;
        }

        SlotRef ingredient = this.findBrewingIngredient(pharmacy, stand);
        if (ingredient == null) {
            return;
        }

        ItemStack extracted = ingredient.handler().extractItem(ingredient.slot(), 1, false);
        if (extracted.isEmpty()) {
            return;
        }

        if (!this.pharmacist.level().potionBrewing().isIngredient(extracted)) {
            this.rollback(new Extraction(ingredient.handler(), ingredient.slot(), extracted));
            return;
        }

        stand.setItem(3, extracted);
        stand.setChanged();
        this.pharmacist.advanceBrewIngredientCursor();
    }

    /**
     * Candidates are raw-storage slots holding a brewing ingredient that mixes with at least one
     * filled bottle slot; the same item in two slots is two candidates. While any water bottle is
     * in the stand, only nether wart is accepted. Otherwise the cursor picks a candidate modulo
     * their number. Example: cursor 7 with 3 candidates picks index 1, and cursor -1 picks index
     * 2.
     */
    private SlotRef findBrewingIngredient(PharmacyBlockEntity pharmacy, BrewingStandBlockEntity stand) {
        if (stand == null || !stand.getItem(3).isEmpty()) {
            return null;
        }

        List<SlotRef> candidates = new ArrayList<>();
        SlotRef netherWart = null;
        boolean hasWater = false;
        for (int bottleSlot = 0; bottleSlot < 3; bottleSlot++) {
            hasWater |= this.isWaterPotion(stand.getItem(bottleSlot));
        }
        for (IItemHandler handler : this.rawHandlers(pharmacy)) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack ingredient = handler.getStackInSlot(slot);
                if (ingredient.isEmpty()
                        || !this.pharmacist.level().potionBrewing().isIngredient(ingredient)) {
                    continue;
                }

                boolean mixes = false;
                for (int bottleSlot = 0; bottleSlot < 3; bottleSlot++) {
                    ItemStack bottle = stand.getItem(bottleSlot);
                    if (!bottle.isEmpty()
                            && this.pharmacist.level().potionBrewing().hasMix(bottle, ingredient)) {
                        mixes = true;
                        break;
                    }
                }
                if (mixes) {
                    SlotRef candidate = new SlotRef(handler, slot);
                    candidates.add(candidate);
                    if (hasWater && ingredient.is(Items.NETHER_WART)) {
                        netherWart = candidate;
                    }
                }
            }
        }

        // Water bottles are only brewed with nether wart; otherwise rotate through the candidates
        if (netherWart != null) {
            return netherWart;
        }
        if (hasWater) {
            return null;
        }
        if (candidates.isEmpty()) {
            return null;
        }
        return candidates.get(Math.floorMod(this.pharmacist.getBrewIngredientCursor(), candidates.size()));
    }

    /**
     * Returns the first empty bottle slot among 0 to 2, or -1 when all three are filled.
     */
    private int findEmptyBottleSlot(BrewingStandBlockEntity stand) {
        for (int slot = 0; slot < 3; slot++) {
            if (stand.getItem(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Plans are tried round robin from the cursor. Example: cursor 14 with 13 plans starts at
     * index 1 and wraps back to index 0 last. A plan is skipped when the pharmacist's level is too
     * low, when shelves already hold its target stock (matched by item only), when its output
     * would not fit on the shelves, or when raw storage and shelves together lack a material.
     */
    private MedicinePlan findCraftableMedicine(PharmacyBlockEntity pharmacy) {
        int planCount = MEDICINE_PLANS.size();
        int startIndex = Math.floorMod(this.pharmacist.getMedicinePlanCursor(), planCount);
        for (int offset = 0; offset < planCount; offset++) {
            MedicinePlan plan = MEDICINE_PLANS.get((startIndex + offset) % planCount);
            if (this.pharmacist.getLevel() < plan.minimumLevel()) {
                continue;
            }
            if (this.countInShelves(pharmacy, stack -> stack.is(plan.output()), plan.targetStock())
                    >= plan.targetStock()) {
                continue;
            }

            ItemStack result = new ItemStack(plan.output(), plan.outputCount());
            if (!this.canInsertIntoShelves(pharmacy, result)) {
                continue;
            }

            boolean hasMaterials = true;
            for (Material material : plan.materials()) {
                if (this.countInAllStorage(pharmacy, stack -> stack.is(material.item()), material.count())
                        < material.count()) {
                    hasMaterials = false;
                    break;
                }
            }
            if (hasMaterials) {
                return plan;
            }
        }
        return null;
    }

    /**
     * Every condition is checked again, because storage may have changed during the walk.
     * Materials are then taken one item at a time from raw storage and shelves. If any item runs
     * out part way, every extraction made so far is returned.
     */
    private void craftMedicine(PharmacyBlockEntity pharmacy, MedicinePlan plan) {
        if (plan == null || this.pharmacist.getLevel() < plan.minimumLevel()) {
            return;
        }

        ItemStack output = new ItemStack(plan.output(), plan.outputCount());
        if (!this.canInsertIntoShelves(pharmacy, output)) {
            return;
        }

        for (Material material : plan.materials()) {
            if (this.countInAllStorage(pharmacy, stack -> stack.is(material.item()), material.count())
                    < material.count()) {
                return;
            }
        }

        List<Extraction> consumed = new ArrayList<>();
        for (Material material : plan.materials()) {
            int remaining = material.count();
            while (remaining > 0) {
                Extraction extraction = this.extractOne(this.allSourceHandlers(pharmacy),
                        stack -> stack.is(material.item()));
                if (extraction == null) {
                    consumed.forEach(this::rollback);
                    return;
                }
                consumed.add(extraction);
                // extractOne always yields a single item, so each material needs count
                // extractions.
                remaining -= extraction.stack().getCount();
            }
        }

        // Output that does not fit on the shelves goes to the pharmacist's inventory, and any
        // remainder is dropped at the pharmacist's feet.
        ItemStack remainder = this.insertIntoShelves(pharmacy, output, false);
        if (!remainder.isEmpty()) {
            remainder = this.pharmacist.getInventory().addItem(remainder);
            if (!remainder.isEmpty()) {
                Containers.dropItemStack(this.pharmacist.level(), this.pharmacist.getX(),
                        this.pharmacist.getY(), this.pharmacist.getZ(), remainder);
            }
        }

        // Return containers such as empty bottles left over by consumed materials
        for (Extraction extraction : consumed) {
            // Each extraction is one item, so each one returns at most one container, for example
            // a glass bottle from a honey bottle.
            ItemStack consumedStack = extraction.stack();
            Item consumedItem = consumedStack.getItem();
            if (!consumedItem.hasCraftingRemainingItem()) {
                continue;
            }

            ItemStack container = new ItemStack(consumedItem.getCraftingRemainingItem());
            container = this.insertIntoHandlers(this.rawHandlers(pharmacy), container, false);
            if (!container.isEmpty()) {
                container = this.pharmacist.getInventory().addItem(container);
            }
            if (!container.isEmpty()) {
                Containers.dropItemStack(this.pharmacist.level(), this.pharmacist.getX(),
                        this.pharmacist.getY(), this.pharmacist.getZ(), container);
            }
        }

        // Recording the batch and advancing the cursor happen only after a craft completes, so the
        // next search starts at the following plan.
        this.pharmacist.recordMedicineBatch();
        this.pharmacist.advanceMedicinePlanCursor();
    }

    /**
     * The pharmacist's own inventory comes first, so extraction and insertion use it before
     * ingredient storage.
     */
    private List<IItemHandler> rawHandlers(PharmacyBlockEntity pharmacy) {
        List<IItemHandler> handlers = new ArrayList<>();
        handlers.add(new InvWrapper(this.pharmacist.getInventory()));
        handlers.addAll(this.handlersAt(pharmacy.getIngredientStoragePositions()));
        return handlers;
    }

    private List<IItemHandler> shelfHandlers(PharmacyBlockEntity pharmacy) {
        return this.handlersAt(pharmacy.getMedicineShelfPositions());
    }

    /**
     * The HashSet drops any handler equal to one already added. The result lists raw handlers
     * first and shelves after them.
     */
    private List<IItemHandler> allSourceHandlers(PharmacyBlockEntity pharmacy) {
        List<IItemHandler> all = new ArrayList<>();
        Set<IItemHandler> seen = new HashSet<>();
        for (IItemHandler handler : this.rawHandlers(pharmacy)) {
            if (seen.add(handler)) {
                all.add(handler);
            }
        }
        for (IItemHandler handler : this.shelfHandlers(pharmacy)) {
            if (seen.add(handler)) {
                all.add(handler);
            }
        }
        return all;
    }

    /**
     * Positions in unloaded chunks, or with no item handler, are skipped. Outside a server level
     * the list is empty.
     */
    private List<IItemHandler> handlersAt(List<BlockPos> positions) {
        List<IItemHandler> handlers = new ArrayList<>();
        if (!(this.pharmacist.level() instanceof ServerLevel level)) {
            return handlers;
        }
        for (BlockPos pos : positions) {
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
                continue;
            }
            IItemHandler handler = InventoryUtils.getItemHandlerAt(level, pos);
            if (handler != null) {
                handlers.add(handler);
            }
        }
        return handlers;
    }

    private int countInRawStorage(PharmacyBlockEntity pharmacy, Predicate<ItemStack> predicate, int limit) {
        return this.countInHandlers(this.rawHandlers(pharmacy), predicate, limit);
    }

    private int countInShelves(PharmacyBlockEntity pharmacy, Predicate<ItemStack> predicate, int limit) {
        return this.countInHandlers(this.shelfHandlers(pharmacy), predicate, limit);
    }

    private int countInAllStorage(PharmacyBlockEntity pharmacy, Predicate<ItemStack> predicate, int limit) {
        return this.countInHandlers(this.allSourceHandlers(pharmacy), predicate, limit);
    }

    /**
     * Counts are summed across all slots and capped at limit. Example: limit 3 with matching
     * stacks of 2 and 5 returns 3 after the second stack. A limit of zero or less returns 0
     * without scanning.
     */
    private int countInHandlers(List<IItemHandler> handlers, Predicate<ItemStack> predicate, int limit) {
        if (limit <= 0) {
            return 0;
        }
        int found = 0;
        for (IItemHandler handler : handlers) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.isEmpty() && predicate.test(stack)) {
                    found += stack.getCount();
                    if (found >= limit) {
                        return limit;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Uses a simulated insert; true only if the whole stack fits across the shelves.
     */
    private boolean canInsertIntoShelves(PharmacyBlockEntity pharmacy, ItemStack stack) {
        return this.insertIntoShelves(pharmacy, stack, true).isEmpty();
    }

    private ItemStack insertIntoShelves(PharmacyBlockEntity pharmacy, ItemStack stack, boolean simulate) {
        return this.insertIntoHandlers(this.shelfHandlers(pharmacy), stack, simulate);
    }

    /**
     * The stack is copied, so the caller's stack is never changed. Slots are filled in handler and
     * slot order until nothing is left, and the leftover is returned. With simulate set to true,
     * no handler is modified.
     */
    private ItemStack insertIntoHandlers(List<IItemHandler> handlers, ItemStack stack, boolean simulate) {
        ItemStack remaining = stack.copy();
        for (IItemHandler handler : handlers) {
            for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) {
                remaining = handler.insertItem(slot, remaining, simulate);
            }
            if (remaining.isEmpty()) {
                break;
            }
        }
        return remaining;
    }

    /**
     * Each slot is simulated first so slots that refuse extraction are skipped. At most one item
     * is taken, from the first matching slot. The handler and slot are returned so the item can be
     * rolled back; null means nothing matched.
     */
    private Extraction extractOne(List<IItemHandler> handlers, Predicate<ItemStack> predicate) {
        for (IItemHandler handler : handlers) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack.isEmpty() || !predicate.test(stack)) {
                    continue;
                }

                ItemStack simulated = handler.extractItem(slot, 1, true);
                if (simulated.isEmpty()) {
                    continue;
                }

                ItemStack extracted = handler.extractItem(slot, 1, false);
                if (!extracted.isEmpty()) {
                    return new Extraction(handler, slot, extracted);
                }
            }
        }
        return null;
    }

    /**
     * A returned item tries its original slot first, then the pharmacist's inventory, and is
     * dropped at the pharmacist's feet if both are full. A null or empty extraction is ignored.
     */
    private void rollback(Extraction extraction) {
        if (extraction == null || extraction.stack().isEmpty()) {
            return;
        }

        ItemStack remaining = extraction.handler().insertItem(extraction.slot(), extraction.stack(), false);
        if (!remaining.isEmpty()) {
            remaining = this.pharmacist.getInventory().addItem(remaining);
        }
        if (!remaining.isEmpty()) {
            Containers.dropItemStack(this.pharmacist.level(), this.pharmacist.getX(), this.pharmacist.getY(),
                    this.pharmacist.getZ(), remaining);
        }
    }

    /**
     * Counts below 1 are raised to 1, so every material consumes at least one item.
     */
    private static Material material(Item item, int count) {
        return new Material(item, Math.max(1, count));
    }

    /**
     * Output count, target stock and minimum level are each raised to at least 1.
     */
    private static MedicinePlan plan(Item output, int outputCount, int targetStock,
                                     int minimumLevel, Material... materials) {
        return new MedicinePlan(output, Math.max(1, outputCount), Math.max(1, targetStock),
                Math.max(1, minimumLevel), List.of(materials));
    }

    /**
     * Each value other than NONE maps to one branch of performAction and to one kind of target
     * block.
     */
    private enum ProductionAction {
        NONE,
        EXTRACT_POTION,
        LOAD_FUEL,
        FILL_CAULDRON,
        LOAD_BOTTLES,
        LOAD_INGREDIENT,
        CRAFT_MEDICINE
    }

    private record Material(Item item, int count) {
    }

    /**
     * targetStock is compared against the shelf count of output; minimumLevel against the
     * pharmacist's level.
     */
    private record MedicinePlan(Item output, int outputCount, int targetStock, int minimumLevel,
                                List<Material> materials) {
    }

    private record SlotRef(IItemHandler handler, int slot) {
    }

    /**
     * Records where a single extracted item came from, so rollback can return it to the same slot.
     */
    private record Extraction(IItemHandler handler, int slot, ItemStack stack) {
    }
}
