package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.util.BlockPredicates;
import com.fenravan.iv.world.TreeRegistry;
import com.fenravan.iv.world.entity.lumberjack.LumberjackWorkActorCache;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {

    private final LumberjackWorkGoal lumberjackWorkGoal;
    private boolean needsShears = false;
    private int plantableScanCursor = 0;
    private int plantableScanCooldown = 0;
    private Block lastCutLogType = null;
    private BlockPos areaA = null;
    private BlockPos areaB = null;
    private boolean objanimLegacyReplantPending = false;
    private String objanimReplantSpeciesKey = "";

    private enum ReplantAttempt {
        SUCCESS,
        RETRY,
        TERMINAL
    }

    /**
     * Search order favours climbing: straight up, then the diagonal ring above, then the four
     * sides, then the same-level ring, which repeats the sides, then straight down, then the ring
     * below. Returns null when no loaded log touches the given position.
     */
    private BlockPos findConnectedLog(BlockPos from) {
        if (isLog(from.above()))
            return from.above();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0)
                    continue;
                BlockPos check = from.above().offset(dx, 0, dz);
                if (isLog(check))
                    return check;
            }
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos check = from.relative(dir);
            if (isLog(check))
                return check;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0)
                    continue;
                BlockPos check = from.offset(dx, 0, dz);
                if (isLog(check))
                    return check;
            }
        }
        BlockPos below = from.below();
        if (isLog(below))
            return below;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0)
                    continue;
                BlockPos check = from.below().offset(dx, 0, dz);
                if (isLog(check))
                    return check;
            }
        }
        return null;
    }

    /**
     * Scans a 5x5x5 cube. A nest counts only inside a validated canopy and when it has not been
     * recorded as denied.
     */
    private BlockPos findNearbyBeeNest(BlockPos from) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos check = from.offset(dx, dy, dz);
                    if (!isLegacyModificationDenied(check)
                            && isValidatedLegacyCanopyBlock(check)
                            && isBeeNest(check))
                        return check;
                }
            }
        }
        return null;
    }

    /**
     * SUCCESS means a sapling was placed and one was taken from stock. TERMINAL means this spot
     * can never take a sapling as it stands: it is outside the area or world, has non-dirt ground,
     * or is occupied. RETRY covers conditions that may change later, such as unloaded chunks, no
     * sapling, mob griefing turned off, a missing actor or a refused placement.
     */
    private ReplantAttempt tryReplantTree(BlockPos soil) {
        if (!(level() instanceof ServerLevel serverLevel) || soil == null) {
            return ReplantAttempt.RETRY;
        }
        BlockPos below = soil.below();
        if (!isInWorkArea(soil)
                || !serverLevel.isInWorldBounds(soil)
                || !serverLevel.getWorldBorder().isWithinBounds(soil)) {
            return ReplantAttempt.TERMINAL;
        }
        if (!hasFullChunk(serverLevel, soil) || !hasFullChunk(serverLevel, below)) {
            return ReplantAttempt.RETRY;
        }
        BlockState stBelow = serverLevel.getBlockState(below);
        if (!(stBelow.is(Blocks.DIRT) || stBelow.is(Blocks.GRASS_BLOCK) || stBelow.is(Blocks.PODZOL)
                || stBelow.is(BlockTags.DIRT))) {
            return ReplantAttempt.TERMINAL;
        }
        if (!serverLevel.getBlockState(soil).isAir()) {
            return ReplantAttempt.TERMINAL;
        }
        ItemStack sap = findMatchingSapling();
        if (sap.isEmpty() || !(sap.getItem() instanceof BlockItem bi)) {
            return ReplantAttempt.RETRY;
        }
        BlockState planted = bi.getBlock().defaultBlockState();
        if (!planted.canSurvive(serverLevel, soil)
                || !serverLevel.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return ReplantAttempt.RETRY;
        }
        // Placement and permission checks run as a server player, so protection and place-event
        // handlers can veto the planting the same way they would for a player.
        ServerPlayer actor = LumberjackWorkActorCache.resolve(serverLevel, this);
        if (actor == null) {
            return ReplantAttempt.RETRY;
        }
        // A one-item copy goes into the actor's hand so the placement hooks see a single sapling.
        // The real stock is shrunk only after the placed block is confirmed.
        ItemStack placementStack = sap.copy();
        placementStack.setCount(1);
        ItemStack previousActorHand = actor.getMainHandItem();
        actor.setItemInHand(InteractionHand.MAIN_HAND, placementStack);
        try {
            if (!serverLevel.mayInteract(actor, soil)
                    || !actor.mayUseItemAt(below, Direction.UP, placementStack)) {
                return ReplantAttempt.RETRY;
            }
            BlockHitResult hit = new BlockHitResult(
                    Vec3.atCenterOf(below), Direction.UP, below, false);
            UseOnContext useContext = new UseOnContext(actor, InteractionHand.MAIN_HAND, hit);
            InteractionResult placement = CommonHooks
                    .onPlaceItemIntoWorld(useContext);
            // A consumed action alone is not enough; the sapling block must actually be at the
            // soil position before stock is taken.
            if (!placement.consumesAction()
                    || serverLevel.getBlockState(soil).getBlock() != bi.getBlock()) {
                return ReplantAttempt.RETRY;
            }
            sap.shrink(1);
            markInventoryDirty();
            TreeRegistry.get(serverLevel).registerSapling(soil);
            return ReplantAttempt.SUCCESS;
        } finally {
            actor.setItemInHand(InteractionHand.MAIN_HAND, previousActorHand);
        }
    }

    private boolean isLog(BlockPos pos) {
        if (!(level() instanceof ServerLevel serverLevel) || !hasFullChunk(serverLevel, pos)) {
            return false;
        }
        BlockState st = serverLevel.getBlockState(pos);
        return BlockPredicates.isLog(st);
    }

    private boolean isLeaves(BlockPos pos) {
        if (!(level() instanceof ServerLevel serverLevel) || !hasFullChunk(serverLevel, pos)) {
            return false;
        }
        BlockState st = serverLevel.getBlockState(pos);
        return st.is(BlockTags.LEAVES);
    }

    /**
     * X and Z follow the marked corners exactly. Y reaches 5 blocks below and 30 above, so roots
     * and tall crowns still count. Example: corners at Y 64 and 70 give the range 59 to 100.
     * Without both corners nothing is inside the area.
     */
    private boolean isInWorkArea(BlockPos pos) {
        if (areaA == null || areaB == null)
            return false;
        int minX = Math.min(areaA.getX(), areaB.getX());
        int maxX = Math.max(areaA.getX(), areaB.getX());
        int minY = Math.min(areaA.getY(), areaB.getY()) - 5;
        int maxY = Math.max(areaA.getY(), areaB.getY()) + 30;
        int minZ = Math.min(areaA.getZ(), areaB.getZ());
        int maxZ = Math.max(areaA.getZ(), areaB.getZ());
        return pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    private boolean isValidatedLegacyTreeLog(BlockPos pos) {
        return pos != null
                && lumberjackWorkGoal != null
                && lumberjackWorkGoal.treeLogs.contains(pos);
    }

    /**
     * A canopy block must lie in the work area and within 2 horizontally and 3 vertically of a
     * recorded tree log. With no recorded logs nothing qualifies, so blocks near unrelated trees
     * are left alone.
     */
    private boolean isValidatedLegacyCanopyBlock(BlockPos pos) {
        if (pos == null || lumberjackWorkGoal == null || !isInWorkArea(pos)
                || lumberjackWorkGoal.treeLogs.isEmpty()) {
            return false;
        }
        for (BlockPos log : lumberjackWorkGoal.treeLogs) {
            if (Math.abs(pos.getX() - log.getX()) <= 2
                    && Math.abs(pos.getY() - log.getY()) <= 3
                    && Math.abs(pos.getZ() - log.getZ()) <= 2) {
                return true;
            }
        }
        return false;
    }

    private boolean isBeeNest(BlockPos pos) {
        if (!(level() instanceof ServerLevel serverLevel)
                || !hasFullChunk(serverLevel, pos)
                || !isValidatedLegacyCanopyBlock(pos)) {
            return false;
        }
        BlockState st = serverLevel.getBlockState(pos);
        return st.is(Blocks.BEE_NEST);
    }

    private void harvestBeeNest(BlockPos pos) {
        if (!(level() instanceof ServerLevel serverLevel)
                || !hasFullChunk(serverLevel, pos)
                || !isValidatedLegacyCanopyBlock(pos)) {
            return;
        }
        BlockState st = serverLevel.getBlockState(pos);
        if (!st.is(Blocks.BEE_NEST)) {
            return;
        }
        // Denied positions are remembered so later scans skip this nest instead of retrying it
        // every tick.
        if (!mayDestroyLegacyBlock(serverLevel, pos, st, true)) {
            rememberDeniedLegacyBlock(pos);
            return;
        }
        // Honey is judged before the nest is destroyed, because the state cannot be read
        // afterward. Level 5 is the full value of the honey-level property.
        int honeyLevel = st.getValue(BeehiveBlock.HONEY_LEVEL);
        boolean harvestHoney = honeyLevel >= 5 && getCachedItemCount(Items.SHEARS) > 0;
        // The nest is broken with drops first. Bonus honeycomb is added only if that break
        // succeeds, and anything the inventory cannot hold is dropped at the nest.
        if (!serverLevel.destroyBlock(pos, true, this)) {
            return;
        }
        if (harvestHoney) {
            ItemStack honeycomb = new ItemStack(Items.HONEYCOMB, 3);
            ItemStack remainder = getInventory().addItem(honeycomb);
            if (!remainder.isEmpty()) {
                addDropToWorld(remainder, pos);
            }
            markInventoryDirty();
        }
        triggerWorkSwing();
    }

    /**
     * Clears at most one obstruction per call. It checks a nest first, then leaves, in the column
     * ahead at foot, body and head height, then each side at foot and head height.
     */
    private void clearBlockingBlocks() {
        BlockPos entityPos = blockPosition();
        Direction facing = Direction.fromYRot(getYRot());
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos checkPos = entityPos.above(dy).relative(facing);
            // A denied position skips to the next candidate rather than ending the scan.
            if (isLegacyModificationDenied(checkPos)) {
                continue;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isBeeNest(checkPos)) {
                harvestBeeNest(checkPos);
                return;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isLeaves(checkPos)) {
                // Shears wear down only when the break succeeds. The main hand is synced
                // afterwards whether or not the break worked.
                if (getCachedItemCount(Items.SHEARS) > 0) {
                    equipShearsInMainHand();
                    if (tryDestroyLegacyNaturalBlock(checkPos, true)) {
                        damageShears(1);
                    }
                    syncMainHandWithInventory();
                } else
                    tryDestroyLegacyNaturalBlock(checkPos, false);
                triggerWorkSwing();
                return;
            }
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos checkPos = entityPos.relative(dir);
            if (isLegacyModificationDenied(checkPos)) {
                continue;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isBeeNest(checkPos)) {
                harvestBeeNest(checkPos);
                return;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isLeaves(checkPos)) {
                if (getCachedItemCount(Items.SHEARS) > 0) {
                    equipShearsInMainHand();
                    if (tryDestroyLegacyNaturalBlock(checkPos, true)) {
                        damageShears(1);
                    }
                    syncMainHandWithInventory();
                } else
                    tryDestroyLegacyNaturalBlock(checkPos, false);
                triggerWorkSwing();
                return;
            }
            checkPos = entityPos.above().relative(dir);
            if (isLegacyModificationDenied(checkPos)) {
                continue;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isBeeNest(checkPos)) {
                harvestBeeNest(checkPos);
                return;
            }
            if (isValidatedLegacyCanopyBlock(checkPos) && isLeaves(checkPos)) {
                if (getCachedItemCount(Items.SHEARS) > 0) {
                    equipShearsInMainHand();
                    if (tryDestroyLegacyNaturalBlock(checkPos, true)) {
                        damageShears(1);
                    }
                    syncMainHandWithInventory();
                } else
                    tryDestroyLegacyNaturalBlock(checkPos, false);
                triggerWorkSwing();
                return;
            }
        }
    }

    /**
     * Breaks at most one leaf block per call in the 3x4x3 box from one below to two above the
     * center. Without shears this marks that shears are needed and breaks leaves by hand. Unlike
     * the layer variant it does not require a validated canopy.
     */
    private void breakNearbyLeavesWithShears(BlockPos center) {
        boolean hasShears = getCachedItemCount(Items.SHEARS) > 0;
        if (hasShears) {
            equipShearsInMainHand();
        } else {
            this.needsShears = true;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (isLegacyModificationDenied(checkPos)) {
                        continue;
                    }
                    if (isLeaves(checkPos)) {
                        if (hasShears) {
                            if (tryDestroyLegacyNaturalBlock(checkPos, true)) {
                                damageShears(1);
                            }
                            syncMainHandWithInventory();
                            collectNearbyItems();
                        } else {
                            tryDestroyLegacyNaturalBlock(checkPos, false);
                        }
                        triggerWorkSwing();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Breaks at most one validated canopy leaf on layer y within the square radius and returns
     * true if one was targeted, even when the break itself failed.
     */
    private boolean breakLeavesOnLayer(int y, BlockPos treeCenter, int radius) {
        boolean hasShears = getCachedItemCount(Items.SHEARS) > 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos checkPos = new BlockPos(treeCenter.getX() + dx, y, treeCenter.getZ() + dz);
                if (!isInWorkArea(checkPos)) {
                    continue;
                }
                if (isValidatedLegacyCanopyBlock(checkPos)
                        && !isLegacyModificationDenied(checkPos)
                        && isLeaves(checkPos)) {
                    getLookControl().setLookAt(checkPos.getX() + 0.5, checkPos.getY() + 0.5, checkPos.getZ() + 0.5);
                    if (hasShears) {
                        equipShearsInMainHand();
                        if (tryDestroyLegacyNaturalBlock(checkPos, true)) {
                            damageShears(1);
                        }
                        syncMainHandWithInventory();
                        collectNearbyItems();
                    } else {
                        this.needsShears = true;
                        tryDestroyLegacyNaturalBlock(checkPos, false);
                    }
                    triggerWorkSwing();
                    IntelligentVillagers.LOGGER.debug(
                            "Lumberjack {} broke leaves at {} on layer Y={} (radius={}, shears={})",
                            getId(), checkPos, y, radius, hasShears);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike breakLeavesOnLayer this does not require a validated canopy, so it can report leaves
     * that breakLeavesOnLayer will then skip.
     */
    private boolean hasLeavesOnLayer(int y, BlockPos treeCenter, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos checkPos = new BlockPos(treeCenter.getX() + dx, y, treeCenter.getZ() + dz);
                if (isInWorkArea(checkPos) && !isLegacyModificationDenied(checkPos) && isLeaves(checkPos)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the air block above the first dirt-like ground found on the coarse grid, or null
     * when the area is unset, a cooldown is running, or this call's budget found nothing.
     */
    private BlockPos findPlantableSpot() {
        if (areaA == null || areaB == null || plantableScanCooldown > 0
                || !(level() instanceof ServerLevel serverLevel))
            return null;
        int x1 = Math.min(areaA.getX(), areaB.getX()), y1 = Math.min(areaA.getY(), areaB.getY()),
                z1 = Math.min(areaA.getZ(), areaB.getZ());
        int x2 = Math.max(areaA.getX(), areaB.getX()), z2 = Math.max(areaA.getZ(), areaB.getZ());
        /*
         * Resumable scan over a 4-block grid with five Y levels per cell, limited to
         * 32 inspected cells and 32 block reads per call; after a full pass the scan
         * pauses for 200 ticks.
         */
        int xCount = (x2 - x1) / 4 + 1;
        int zCount = (z2 - z1) / 4 + 1;
        // The floor of 1 keeps the modulo and cursor logic defined; xCount and zCount are already
        // at least 1 whenever the corners are ordered.
        int total = Math.max(1, xCount * zCount * 5);
        // The area may have shrunk since the last call, so a cursor past the end restarts the
        // pass.
        if (plantableScanCursor >= total)
            plantableScanCursor = 0;
        int reads = 0;
        int inspected = 0;
        // Each step consumes one cursor slot; the pass stops after 32 slots or 32 block reads,
        // whichever comes first, and the next call resumes from the saved cursor.
        while (plantableScanCursor < total && inspected < 32 && reads < 32) {
            int flat = plantableScanCursor++;
            inspected++;
            // Cursor layout is five Y offsets per cell, -2..+2 around the lower area corner, with
            // z varying fastest. Example: flat 12 gives dy 0, cell 2; with zCount 3 that is zIndex
            // 2, xIndex 0.
            int dy = (flat % 5) - 2;
            int cell = flat / 5;
            int zIndex = cell % zCount;
            int xIndex = cell / zCount;
            BlockPos ground = new BlockPos(x1 + xIndex * 4, y1 + dy, z1 + zIndex * 4);
            BlockPos above = ground.above();
            if (!isInWorkArea(above)
                    || !hasFullChunk(serverLevel, ground)
                    || !hasFullChunk(serverLevel, above)) {
                continue;
            }
            BlockState stGround = serverLevel.getBlockState(ground);
            reads++;
            boolean plantableGround = stGround.is(Blocks.DIRT) || stGround.is(Blocks.GRASS_BLOCK)
                    || stGround.is(Blocks.PODZOL) || stGround.is(BlockTags.DIRT);
            if (!plantableGround)
                continue;
            // The budget is spent before the block above can be read, so the cursor is stepped
            // back and this cell's ground is read again on the next call instead of being skipped.
            if (reads >= 32) {
                plantableScanCursor--;
                break;
            }
            BlockState stAbove = serverLevel.getBlockState(above);
            reads++;
            if (stAbove.isAir())
                return above;
        }
        // Only a completed pass starts the 200-tick cooldown; a pass that ran out of budget or
        // returned a spot leaves the cursor where it stopped.
        if (plantableScanCursor >= total) {
            plantableScanCursor = 0;
            plantableScanCooldown = 200;
        }
        return null;
    }

    private boolean isSaplingAt(BlockPos pos) {
        return level().getBlockState(pos).is(net.minecraft.tags.BlockTags.SAPLINGS);
    }

    /**
     * Picks a sapling by priority: an inventory match, then the main hand, then the offhand, then
     * any sapling found. During a pending objanim replant only the exact species item matches, and
     * with a non-empty species key no fallback is allowed, so the wrong tree is never planted.
     * Otherwise the match is by substring of the last cut log's id, with the "_log" or "_stem"
     * suffix removed.
     */
    private ItemStack findMatchingSapling() {
        ItemStack matchingSapling = ItemStack.EMPTY;
        ItemStack anySapling = ItemStack.EMPTY;
        // With no log cut yet the prefix is empty, and an empty prefix never matches, so the first
        // sapling found is used.
        String logName = lastCutLogType != null ? BuiltInRegistries.BLOCK.getKey(lastCutLogType).getPath() : "";
        String expectedSaplingPrefix = objanimLegacyReplantPending
                ? objanimReplantSpeciesKey
                : logName.replace("_log", "").replace("_stem", "");
        Item exactObjanimSapling = objanimLegacyReplantPending
                ? saplingItemForSpecies(expectedSaplingPrefix)
                : null;
        // The first matching inventory stack is taken, yet a matching held item is still returned
        // ahead of it.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (isSapling(stack)) {
                if (anySapling.isEmpty()) {
                    anySapling = stack;
                }
                String saplingName = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
                if (exactObjanimSapling != null
                        ? stack.is(exactObjanimSapling)
                        : !expectedSaplingPrefix.isEmpty() && saplingName.contains(expectedSaplingPrefix)) {
                    matchingSapling = stack;
                    break;
                }
            }
        }
        ItemStack mh = getMainHandItem();
        if (isSapling(mh)) {
            String saplingName = BuiltInRegistries.ITEM.getKey(mh.getItem()).getPath();
            if (exactObjanimSapling != null
                    ? mh.is(exactObjanimSapling)
                    : !expectedSaplingPrefix.isEmpty() && saplingName.contains(expectedSaplingPrefix)) {
                return mh;
            }
            if (anySapling.isEmpty()) {
                anySapling = mh;
            }
        }
        ItemStack oh = getOffhandItem();
        if (isSapling(oh)) {
            String saplingName = BuiltInRegistries.ITEM.getKey(oh.getItem()).getPath();
            if (exactObjanimSapling != null
                    ? oh.is(exactObjanimSapling)
                    : !expectedSaplingPrefix.isEmpty() && saplingName.contains(expectedSaplingPrefix)) {
                return oh;
            }
            if (anySapling.isEmpty()) {
                anySapling = oh;
            }
        }
        if (!matchingSapling.isEmpty()) {
            return matchingSapling;
        }
        if (objanimLegacyReplantPending && !expectedSaplingPrefix.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return anySapling;
    }

    private boolean isSapling(ItemStack st) {
        if (st == null || st.isEmpty())
            return false;
        // Fungi and propagules are handled explicitly because their blocks are not checked through
        // the sapling tag here.
        if (st.is(net.minecraft.world.item.Items.CRIMSON_FUNGUS)
                || st.is(net.minecraft.world.item.Items.WARPED_FUNGUS)
                || st.is(net.minecraft.world.item.Items.MANGROVE_PROPAGULE))
            return true;
        if (st.getItem() instanceof BlockItem bi) {
            // Check for Trees and Landscape saplings by item id
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(st.getItem());
            if (id != null && id.getNamespace().equals("vrrw_trees_and_landscape")) {
                String path = id.getPath();
                if (path.equals("oak_sapling") || path.equals("birch_sapling") || path.equals("spruce_sapling")
                        || path.equals("jungle_sapling") ||
                        path.equals("dark_oak_sapling") || path.equals("acacia_sapling")) {
                    return true;
                }
            }
            return bi.getBlock().defaultBlockState().is(net.minecraft.tags.BlockTags.SAPLINGS);
        }
        return false;
    }

    /**
     * Sums the saplings as counted by isSapling across the inventory and both hands.
     */
    private int countAllSaplings() {
        int count = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (isSapling(stack))
                count += stack.getCount();
        }
        if (isSapling(getMainHandItem()))
            count += getMainHandItem().getCount();
        if (isSapling(getOffhandItem()))
            count += getOffhandItem().getCount();
        return count;
    }
}
